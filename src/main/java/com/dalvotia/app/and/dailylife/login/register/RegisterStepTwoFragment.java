/*
 * Collects a nickname and an optional avatar for the second registration step, then posts them
 * with the phone, code and password to svr/user/register. The host must implement
 * OnFragmentInteractionListener, or onAttach throws, and must call setPhone, setCode and
 * setPassword before the user submits. The avatar picker is started on the host activity, and
 * setAvatarPath is how a chosen image path gets shown here and later uploaded. The complete button
 * stays disabled from submit until handleHttpResult runs. On success that method moves the host to
 * the success step, and on error 2 it offers a jump back to login.
 */
package com.dalvotia.app.and.dailylife.login.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseFragment;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.AvatarCuttingActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStepTwoFragment extends BaseFragment implements JSONTask.IJSONResponse {

    /**
     * Set in onAttach and cleared in onDetach, so every callback null-checks it before use.
     */
    private OnFragmentInteractionListener mListener;

    public RegisterStepTwoFragment() {}

    private EditText mNicknameView;
    private Button mCompleteButton;

    /**
     * Supplied by the host through the setters below and passed as-is into the request params; no
     * check is made here.
     */
    private String mPhone;
    private String mCode;
    private String mPassword;

    public void setPhone(String phone) { mPhone = phone; }
    public void setCode(String code) { mCode = code; }
    public void setPassword(String password) { mPassword = password; }

    /**
     * Kept so setAvatarPath, which is called from outside, can find the avatar views; it is
     * assigned at the end of onCreateView, so setAvatarPath needs the view to exist first.
     */
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflateRootView(inflater, container, R.layout.fragment_register_step_two);

        mNicknameView = (EditText) mainView.findViewById(R.id.edtNickname);
        mCompleteButton = (Button) mainView.findViewById(R.id.btnComplete);
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed first, so a nickname of only spaces counts as empty and shows the alert
                // instead of submitting.
                String nickname = mNicknameView.getText().toString().trim();
                if (nickname.length() == 0) {
                    DialogHelper.alert(getContext(), "没有填写昵称", "请输入昵称");
                    mNicknameView.requestFocus();
                    return;
                }

                // Blocks duplicate submits while the request runs; handleHttpResult turns it back
                // on for every response, including a null one.
                mCompleteButton.setEnabled(false);

                JSONTask task = JSONTask.getTaskWithCity(RegisterStepTwoFragment.this);
                task.getParams().put("phone", mPhone);
                task.getParams().put("code", mCode);
                task.getParams().put("password", mPassword);
                task.getParams().put("nickname", nickname);
                // mAvatarPath starts as an empty string and changes only through setAvatarPath, so
                // without a chosen picture no file is attached and the loading flag stays unset.
                if (mAvatarPath.length() > 0) {
                    task.addFile(mAvatarPath);
                    task.setLoading(true);
                }
                task.execute("svr/user/register");
            }
        });

        mainView.findViewById(R.id.lnlAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // This is started on the host activity, so the avatar result reaches the activity's
                // onActivityResult and not this fragment's.
                activity.startActivityForResult(new Intent(activity, AvatarCuttingActivity.class), com.dalvotia.app.and.dailylife.config.Constants.CALL_AVATAR);
            }
        });

        mRootView = mainView;
        return mainView;
    }

    @Override
    public boolean goBack() {
        // Always returns true after asking the host for step one.
        if (mListener != null) mListener.onGoto(Constants.STEP_ONE, Constants.STEP_TWO);
        return true;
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

        // Releases the decoded avatar along with the fragment; setAvatarPath recycles the previous
        // bitmap before decoding, so at most one is held.
        if (mAvatarBitmap != null) mAvatarBitmap.recycle();
    }

    @Override
    public void handleHttpResult(int command, Object result) throws JSONException {
        // Re-enabled before anything else so the user can retry after any outcome; a null result
        // changes nothing further.
        mCompleteButton.setEnabled(true);
        if (result != null) {
            JSONObject json = (JSONObject)result;
            // For example {"ok":true,...} passes the whole object to G.setUserSession and asks the
            // host to go from STEP_TWO to STEP_SUCCESS.
            if (json.getBoolean("ok")) {
                G.setUserSession(json);
                if (mListener != null) mListener.onGoto(Constants.STEP_SUCCESS, Constants.STEP_TWO);
            } else {
                // Any code other than 2 shows the verification-code alert; a response without an
                // "error" key makes getInt throw JSONException out of this method.
                if (json.getInt("error") == 2) {
                    // The host activity is no IAsk, so the yes is routed back to the login screen here.
                    DialogHelper.confirm("该手机号已注册", "现在去登陆？", new String[]{"确定", "取消"},
                            new ConfirmDialogActivity.IOnClickListener() {
                                @Override
                                public void onClick(int which) {
                                    // Only which == 1 leads to the login screen; any other value
                                    // does nothing here.
                                    if (which == 1 && mListener != null) mListener.onGoto(Constants.BACK_TO_LOGIN, Constants.STEP_TWO);
                                }
                            });
                } else {
                    DialogHelper.alert(getContext(), "验证码错误", "请您重新输入");
                }
            }
        }
    }


    /**
     * An empty string means no avatar was chosen; the field is never set to null here, so the
     * length check on submit can rely on it.
     */
    private String mAvatarPath = "";
    private Bitmap mAvatarBitmap = null;

    public void setAvatarPath(String avatarPath) {
        mAvatarPath = avatarPath;
        // An empty path still updates mAvatarPath, but it leaves the camera placeholder and any
        // earlier image on screen unchanged.
        if (avatarPath.length() != 0) {
            mRootView.findViewById(R.id.imvCamera).setVisibility(View.GONE);
            ImageView imvAvatar = (ImageView)mRootView.findViewById(R.id.imvAvatar);
            imvAvatar.setVisibility(View.VISIBLE);

            if (mAvatarBitmap != null) mAvatarBitmap.recycle();
            // decodeFile returns null for a file it cannot read, and passing that null on leaves
            // the ImageView without an image.
            mAvatarBitmap = BitmapFactory.decodeFile(avatarPath);
            imvAvatar.setImageBitmap(mAvatarBitmap);
        }
    }


    /**
     * onGoto takes the target step first and the calling step second; every call in this class
     * passes STEP_TWO as the second.
     */
    public interface OnFragmentInteractionListener {
        void onGoto(int step, int current);
        void updateAvatar(String path);
    }
}
