/*
 * Shows the user's avatar, nickname, bound number and balance, and opens the matching screen when
 * one of the rows is tapped. onCreateView binds the views and calls reloadMy. The response from
 * reloadMy comes back through handleHttpResult, which fills the views and writes the avatar,
 * nickname and number with G.preference.setString. The info and bind screens are started with
 * request code 1000, and onActivityResult reloads the data when they return. The unread badge is
 * set visible in onStart and hidden when the message row is tapped.
 */
package com.dalvotia.app.and.dailylife.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseFragment;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;
import com.dalvotia.app.and.dailylife.my.address.AddressActivity;
import com.dalvotia.app.and.dailylife.my.info.InfoActivity;
import com.dalvotia.app.and.dailylife.my.message.MessageActivity;
import com.dalvotia.app.and.dailylife.my.purchase.PurchaseRecordActivity;
import com.dalvotia.app.and.dailylife.my.setting.SettingActivity;
import com.dalvotia.app.and.dailylife.my.show.ShowActivity;
import com.dalvotia.app.and.dailylife.my.wallet.WalletActivity;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends BaseFragment implements JSONTask.IJSONResponse, View.OnClickListener {
    /**
     * The interface has no methods, so onAttach only checks that the host implements it.
     */
    private OnFragmentInteractionListener mListener;
    public interface OnFragmentInteractionListener {}

    public MyFragment() {}
    private TextView mNicknameView;
    private TextView mNumberView;
    private TextView mBalanceView;
    private CircleImageView mAvatarView;
    private TextView mMsgIcon;

    @Override
    public void onStart() {
        super.onStart();
        // This only ever turns the badge on; hiding it happens in onClick when the message screen
        // opens.
        if (G.easemobHelper.customServiceUnreadCount() > 0) {
            mMsgIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_my, container, false);
        mAvatarView = (CircleImageView) mainView.findViewById(R.id.imvAvatar);
        mNicknameView = (TextView) mainView.findViewById(R.id.txvNickname);
        mNumberView = (TextView) mainView.findViewById(R.id.txvNumber);
        mBalanceView = (TextView) mainView.findViewById(R.id.txvBalance);
        mMsgIcon = (TextView) mainView.findViewById(R.id.txvMsgIcon);

        mAvatarView.setOnClickListener(this);
        mNicknameView.setOnClickListener(this);
        mNumberView.setOnClickListener(this);
        mainView.findViewById(R.id.rllWallet).setOnClickListener(this);
        mainView.findViewById(R.id.rllPurchaseRecord).setOnClickListener(this);
        mainView.findViewById(R.id.rllAddress).setOnClickListener(this);
        mainView.findViewById(R.id.rllShow).setOnClickListener(this);
        mainView.findViewById(R.id.rllMessage).setOnClickListener(this);
        mainView.findViewById(R.id.rllSetting).setOnClickListener(this);

        // Runs after all views are bound, because handleHttpResult writes into them; each new view
        // triggers a fresh fetch.
        reloadMy();
        return mainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public void reloadMy() {
        JSONTask task = JSONTask.getTaskWithSession(this);
        // The response arrives in handleHttpResult; a later call to reloadMy repeats the same
        // request and overwrites the views again.
        task.execute("svr/user/my");
    }

    /**
     * Last avatar value from the server; an empty string means the user has none.
     */
    private String avatar;
    @Override
    public void handleHttpResult(int command, Object result) throws JSONException {
        if (result != null) {
            JSONObject json = (JSONObject)result;
            // When "ok" is false or the result is null, the views and stored values keep what they
            // showed before.
            if (json.getBoolean("ok")) {
                avatar = json.getString("avatar");
                G.preference.setString("avatar", avatar);
                // With an empty avatar the bundled placeholder is shown and nothing is loaded.
                if (avatar.length() > 0) ImageCacheManager.show(avatar, mAvatarView);
                else mAvatarView.setImageResource(R.mipmap.not_loaded_heads);

                String nickname = json.getString("nickname");
                G.preference.setString("nickname", nickname);
                mNicknameView.setText(nickname);

                // The number is optional. If it is absent, an empty string is stored, and a later
                // tap on the number opens BindActivity; if it is present, the same tap does
                // nothing.
                if (json.has("number")) {
                    String number = json.getString("number");
                    G.preference.setString("number", number);
                    mNumberView.setText(number);
                } else {
                    G.preference.setString("number", "");
                    mNumberView.setText("还没有绑定生活圈公众号");
                }

                // The balance is read as an int, so a balance of 25 displays as "余额:25圈币"; a
                // missing key throws JSONException.
                mBalanceView.setText("余额:" + json.getInt("balance") + "圈币");

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 is used for both InfoActivity and BindActivity below; resultCode is not
        // checked, so returning by cancel reloads too.
        if (requestCode == 1000) {
            reloadMy();
        }
    }

    @Override
    public void onClick(View v) {
        // cls stays null for the rows that start their own activity or do nothing, so the final
        // startActivity is skipped for them.
        Class<?> cls = null;

        switch (v.getId()) {
            case R.id.imvAvatar:
                startActivityForResult(new Intent(getContext(), InfoActivity.class), 1000);
                break;
            case R.id.txvNumber:
                // Reads the value stored by the last handleHttpResult, so this decision only
                // tracks what the server last reported.
                if (G.preference.getString("number").length() == 0) {
                    startActivityForResult(new Intent(getContext(), BindActivity.class), 1000);
                }
                break;
            case R.id.txvNickname:
                startActivityForResult(new Intent(getContext(), InfoActivity.class), 1000);
                break;
            case R.id.rllShow:
                cls = ShowActivity.class;
                break;
            case R.id.rllWallet:
                cls = WalletActivity.class;
                break;
            case R.id.rllPurchaseRecord:
                cls = PurchaseRecordActivity.class;
                break;
            case R.id.rllAddress:
                cls = AddressActivity.class;
                break;
            case R.id.rllMessage:
                // When the messaging username equals the customer-service username, an alert is
                // shown and the method returns before any screen opens or the badge changes.
                if (G.easemobHelper.username.equals(G.easemobHelper.customServiceUsername)) {
                    DialogHelper.alert("客服账号, 请登录运营后台使用消息");
                    return;
                } else {
                    cls = MessageActivity.class;
                    // The badge is hidden as the message screen opens; onStart sets it visible
                    // again only if the unread count is still positive.
                    mMsgIcon.setVisibility(View.GONE);
                }
                break;
            case R.id.rllSetting:
                cls = SettingActivity.class;
                break;
        }
        if (cls != null) startActivity(new Intent(getContext(), cls));
    }
}
