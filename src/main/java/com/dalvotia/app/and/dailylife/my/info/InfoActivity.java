/*
 * Shows the user's avatar, nickname, number and phone from G.preference and opens a separate
 * screen to change each one. Each screen is started with startActivityForResult under its own
 * CALL_ request code. onActivityResult then reloads only the matching row when that screen returns
 * RESULT_OK. The number and phone rows listen for clicks only while their stored value is empty,
 * so once bound they can't be opened again.
 */
package com.dalvotia.app.and.dailylife.my.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.AvatarCuttingActivity;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class InfoActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "infoAvatar";
    /**
     * Request codes that onActivityResult maps back to the row it must refresh.
     */
    private static final int CALL_AVATAR = 0;
    private static final int CALL_NICKNAME = 1;
    private static final int CALL_NUMBER = 2;
    private static final int CALL_PHONE = 3;

    private CircleImageView mAvatarView;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAvatarView = (CircleImageView) findViewById(R.id.cclPhoto);
        findViewById(R.id.rllAvatar).setOnClickListener(this);
        loadNickname();
        findViewById(R.id.rllNickname).setOnClickListener(this);
        loadNumber();
        loadPhone();

        String avatar = G.preference.getString("avatar");
        Log.d(TAG, avatar);
        // An empty stored avatar leaves the view's default image in place.
        if (avatar.length() > 0)
            ImageCacheManager.show(avatar, mAvatarView);
    }
    ArrayList<String> selectedPhotos = new ArrayList<>();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rllAvatar:
                startActivityForResult(new Intent(this, AvatarCuttingActivity.class),CALL_AVATAR);
                break;
            case R.id.rllNickname:
                startActivityForResult(new Intent(this, NicknameActivity.class),CALL_NICKNAME);
                break;
            case R.id.rllNumber:
                startActivityForResult(new Intent(this,BindActivity.class),CALL_NUMBER);
                break;
            case R.id.rllPhone:
                startActivityForResult(new Intent(this, BindPhoneActivity.class), CALL_PHONE);
                break;
        }
    }

    /**
     * Besides redrawing the avatar, this sets RESULT_OK on this activity, so whoever started this
     * screen gets that result after an avatar change; the other reloads set no result.
     */
    private void loadAvatar(int requestCode, int resultCode, Intent data){
        if ((resultCode == Activity.RESULT_OK) && (requestCode == CALL_AVATAR)) {
            ImageCacheManager.show(G.preference.getString("avatar"), mAvatarView);
            setResult(Activity.RESULT_OK);
        }
    }

    private void loadNickname() {
        ((TextView)findViewById(R.id.txvNickname)).setText(G.preference.getString("nickname"));
    }

    /**
     * Ties the row's click listener to the stored value. When the value is empty, the row shows
     * 未绑定 (not bound) and stays clickable. Otherwise it shows the number and the listener is
     * removed, so the rllNumber case in onClick is reachable only while unbound.
     */
    private void loadNumber() {
        String number = G.preference.getString("number");
        if (number.length() == 0) {
            findViewById(R.id.rllNumber).setOnClickListener(this);
            ((TextView) findViewById(R.id.txvNumber)).setText("未绑定");
        } else {
            findViewById(R.id.rllNumber).setOnClickListener(null);
            ((TextView) findViewById(R.id.txvNumber)).setText(number);
        }
    }

    /**
     * Follows the same rule as loadNumber, for the phone. A bound phone is marked as verified and
     * unchangeable, and txvPhone is filled only in that branch.
     */
    private void loadPhone() {
        String phone = G.preference.getString("phone");
        if (phone.length() == 0) {
            ((TextView)findViewById(R.id.txvPhoneHint)).setText("未绑定");
            findViewById(R.id.rllPhone).setOnClickListener(this);
        } else {
            findViewById(R.id.rllPhone).setOnClickListener(null);
            ((TextView) findViewById(R.id.txvPhone)).setText(phone);
            ((TextView) findViewById(R.id.txvPhoneHint)).setText("(已验证 不可修改)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed edits come back with other result codes and leave the screen
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CALL_AVATAR:
                    loadAvatar(requestCode, resultCode, data);
                    break;
                case CALL_NICKNAME:
                    loadNickname();
                    break;
                case CALL_NUMBER:
                    loadNumber();
                    break;
                case CALL_PHONE:
                    loadPhone();
                    break;
            }
        }
    }
}
