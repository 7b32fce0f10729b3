/*
 * Sets a new password for a phone number: the typed password is trimmed, rejected locally when
 * VerificationHelper.weakPassword flags it, and otherwise posted with mPhone and mCode to
 * svr/user/forgotPassword through a JSONTask. The reply comes back to handleHttpResult, which
 * picks the next step and reports it to the host activity through
 * OnFragmentInteractionListener.onGoto. setPhone and setCode must be called before the complete
 * button is pressed, or the empty defaults are sent. A toggle button switches the field between
 * masked and plain text.
 */
package com.dalvotia.app.and.dailylife.login.forgot_password;

import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseFragment;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.VerificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordResetFragment extends BaseFragment implements JSONTask.IJSONResponse, DialogHelper.IAsk{
    private EditText mPasswordView;
    private Button mCompleteButton;
    private boolean mPasswordShown = false;            // 是否需要显示密码

    private String mPhone = "";
    private String mCode = "";
    /**
     * Set by the first onBackPressed call and not cleared anywhere in this class.
     */
    private boolean mHandledPress = false;

    private OnFragmentInteractionListener mListener;
    public ForgotPasswordResetFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the phone number sent with the reset request and shown in the not-registered prompt.
     */
    public void setPhone(String phone){mPhone = phone;}

    /**
     * Stores the verification code sent with the reset request; it is not checked here.
     */
    public void setCode(String code){mCode = code;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateRootView(inflater, container, R.layout.fragment_forgot_password_reset);
        mPasswordView = (EditText) root.findViewById(R.id.edtPassword);
        final ImageButton plainToggle = (ImageButton) root.findViewById(R.id.checkPlainCode);
        plainToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mPasswordShown records whether the password is currently shown as plain text. The
                // eye icon is switched to match.
                if (!mPasswordShown){
                    mPasswordShown = true;
                    plainToggle.setBackgroundResource(R.mipmap.register_eye_icon);
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else {
                    mPasswordShown = false;
                    plainToggle.setBackgroundResource(R.mipmap.eye_icon_gray);
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Only the hide branch moves the cursor to the end of the text after changing
                    // the transformation.
                    mPasswordView.setSelection(mPasswordView.length());
                }
            }
        });

        mCompleteButton = (Button) root.findViewById(R.id.btnComplete);
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is both checked and sent, so surrounding spaces never reach the
                // server.
                String password = mPasswordView.getText().toString().trim();
                if (VerificationHelper.weakPassword(password)){
                    DialogHelper.alert(getContext(), "密码过于简单", "密码由6-12位数字、字母、字符组成");
                    mPasswordView.requestFocus();
                }
                else {
                    // Disabled until handleHttpResult runs, so repeated taps cannot post the same
                    // reset twice while a request is open.
                    mCompleteButton.setEnabled(false);

                    JSONTask task = JSONTask.getTaskWithCity(ForgotPasswordResetFragment.this);
                    task.getParams().put("phone", mPhone);
                    task.getParams().put("code", mCode);
                    task.getParams().put("password", password);
                    task.execute("svr/user/forgotPassword");
                }
            }
        });
        return root;
    }

    /**
     * The first press returns true, which the caller can take as consumed; because mHandledPress
     * stays set, every later press returns false.
     */
    public boolean onBackPressed(){
        boolean handled;
        if (!mHandledPress) {
            handled = true;
            mHandledPress = true;
        }
        else
            handled = false;
        return handled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not an OnFragmentInteractionListener fails here at attach time rather
        // than on the first onGoto call.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void handleHttpResult(int command, Object result) throws JSONException{
        // Re-enabled before any check, so a null reply or a detached fragment still leaves the
        // button usable for a retry.
        mCompleteButton.setEnabled(true);
        // A reply that comes after the screen was left (onDetach) is dropped.
        if (result != null && mListener != null) {
            JSONObject json = (JSONObject) result;
            // Success leaves, any non-2 error goes back to the code step, and doIt goes to
            // register. The current step is always passed as the reset step.
            if (json.getBoolean("ok"))
                mListener.onGoto(Constants.BACK_STYLE, Constants.RESET_STYLE);
            else {
                // Only error 2 gets the registration prompt; every other code, including unknown
                // ones, is treated as a wrong code.
                int err = json.getInt("error");
                if (err == 2){
                    // The host activity is no IAsk, so the yes is routed to this fragment's doIt.
                    DialogHelper.confirm("手机号"+mPhone+"没有注册", "现在去注册？", new String[]{"确定", "取消"},
                            new ConfirmDialogActivity.IOnClickListener() {
                                @Override
                                public void onClick(int which) {
                                    // Only a click reported as index 1 leads on to registration;
                                    // other indices do nothing here.
                                    if (which == 1) doIt();
                                }
                            });
                } else {
                    DialogHelper.alert(getContext(), "验证码错误", "请您重新输入");
                    // The alert is shown and the host is told to go back to the CODE_STYLE step in
                    // the same call, so the user re-enters the code there.
                    mListener.onGoto(Constants.CODE_STYLE, Constants.RESET_STYLE);
                }
            }
        }
    }

    @Override
    public void doIt(){
        mListener.onGoto(Constants.REGISTER_STYLE, Constants.RESET_STYLE);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the target step first and the step being left second; both are values from the
         * Constants class of this package.
         */
        void onGoto(int step, int current);
    }
}
