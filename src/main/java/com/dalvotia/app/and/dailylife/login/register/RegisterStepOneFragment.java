/*
 * Collects a phone number, SMS code and password for registration and checks them locally before
 * any request. The get-code button posts to svr/common/identifyingCode, and the next button posts
 * only phone and code to svr/user/preRegister; both replies arrive in handleHttpResult and are
 * told apart by the command id given to the JSONTask. A successful code request starts a
 * GetAgainThread that ticks mGetAgainHandler once a second to count down before another code can
 * be requested. A successful pre-registration hands all three values to the host through
 * onGotoStep2, and error 2 on either request offers the way back to login.
 */
package com.dalvotia.app.and.dailylife.login.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseFragment;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.VerificationHelper;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegisterStepOneFragment
 */

public class RegisterStepOneFragment
        extends BaseFragment
        implements JSONTask.IJSONResponse{

    // 网络操作类型
    private static final int JSON_CODE = 0;
    /**
     * Both ids come back as the command argument of handleHttpResult, which branches on them to
     * know which button to restore.
     */
    private static final int JSON_PRE_REGISTER = 1;

    // 剩余秒数
    private int mGetAgainEscape = G.SMS_ESCAPE;

    private EditText mPhoneView;
    private EditText mCodeView;
    private EditText mPasswordView;
    private TextView mGetCodeButton;
    private TextView mNextButton;

    private OnFragmentInteractionListener mListener;

    public RegisterStepOneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateRootView(inflater, container, R.layout.fragment_register_step_one);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(lp);

        mPhoneView = (EditText)root.findViewById(R.id.edtPhone);
        mCodeView = (EditText)root.findViewById(R.id.edtCode);
        mPasswordView = (EditText)root.findViewById(R.id.edtPassword);
        mGetCodeButton = (TextView) root.findViewById(R.id.txvGetCode);
        mNextButton= (TextView)root.findViewById(R.id.txvNext);

        // 发送验证码按钮
        mGetCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneView.getText().toString().trim();
                if (phone.length() == 0){
                    DialogHelper.alert("手机号码不能为空", "请输入正确、常用的手机号");
                }
                else if (!VerificationHelper.phone(phone)){
                    DialogHelper.alert("该手机号不存在", "请填写正确、常用的手机号");
                    mPhoneView.requestFocus();
                }
                else {
                    // Stays disabled while the request is open; a failed or empty reply re-enables
                    // it, while a successful one leaves it off until the countdown ends.
                    mGetCodeButton.setEnabled(false);
                    // 发送网络请求
                    JSONTask task = JSONTask.getTaskWithCity(JSON_CODE, RegisterStepOneFragment.this);
                    task.getParams().put("phone", phone);
                    // The config Constants is written out in full because this package's Constants
                    // class hides it.
                    task.getParams().put("process", String.valueOf(com.dalvotia.app.and.dailylife.config.Constants.PROCESS_REGISTER));
                    task.execute("svr/common/identifyingCode");
                }
            }
        });

        // 下一步的按钮
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneView.getText().toString().trim();
                String code = mCodeView.getText().toString().trim();
                String password = mPasswordView.getText().toString().trim();
                if (phone.length() == 0) {
                    DialogHelper.alert("手机号码不能为空", "请输入正确、常用的手机号");
                }
                else if (!VerificationHelper.phone(phone)) {
                    DialogHelper.alert("该手机号不存在", "请填写正确、常用的手机号");
                    mPhoneView.requestFocus();
                }
                else if (code.length() == 0) {
                    DialogHelper.alert("验证码不能为空", "请输入验证码");
                    mCodeView.requestFocus();
                }
                else if (code.length() != 4) {
                    DialogHelper.alert("验证码错误", "请您重新输入");
                    mCodeView.requestFocus();
                }
                else if (VerificationHelper.weakPassword(password)){
                    DialogHelper.alert("密码过于简单", "密码由6-12位数字、字母、字符组成");
                    mPasswordView.requestFocus();
                }
                else {
                    mNextButton.setEnabled(false);
                    // 发送网络请求
                    JSONTask task = JSONTask.getTaskWithCity(JSON_PRE_REGISTER, RegisterStepOneFragment.this);
                    task.getParams().put("phone", phone);
                    task.getParams().put("code", code);
                    // The password is not sent here; it is only checked locally and forwarded
                    // later through onGotoStep2.
                    task.execute("svr/user/preRegister");
                }
            }
        });

        root.findViewById(R.id.txvAgreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement page URL carries the user's city id from G as a query parameter.
                WebActivity.showWeb(getContext(), "用户使用协议",
                        G.getFullUrl("web/agreement?city="+G.getUserDailyLifeID()));
            }
        });

        return root;
    }

    /**
     * Back is always consumed by returning true; the user only leaves after the confirm dialog
     * reports index 1, and no dialog appears while no listener is attached.
     */
    @Override
    public boolean goBack(){
        String[] buttons = new String[2];
        buttons[0] = "确定";
        buttons[1] = "取消";
        if (mListener != null){
            DialogHelper.confirm("注册未完成\t\t", "确定要返回吗？", buttons, new ConfirmDialogActivity.IOnClickListener() {
                @Override
                public void onClick(int index) {
                    if (index == 1)
                        mListener.onGoto(Constants.BACK_TO_LOGIN, Constants.STEP_ONE);
                }
            });
        }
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
    }

    @Override
    public void handleHttpResult(int command, Object result) throws JSONException {
        // Any preRegister reply, even a null one, re-enables the next button; the code button is
        // handled per case below.
        if (command == JSON_PRE_REGISTER)
            mNextButton.setEnabled(true);

        if (result != null){
            JSONObject json = (JSONObject)result;
            if (json.getBoolean("ok")) {
                if (command == JSON_CODE) {
                    // 启动另外一个线程，确保60s后才能重新获取
                    mGetAgainEscape = G.SMS_ESCAPE;
                    new Thread(new GetAgainThread()).start();
                }
                else if (mListener != null)
                    mListener.onGotoStep2(mPhoneView.getText().toString().trim(),
                            mCodeView.getText().toString().trim(),
                            mPasswordView.getText().toString().trim());
            }
            else {
                int err = json.getInt("error");
                if (command == JSON_CODE){
                    mGetCodeButton.setEnabled(true);
                    // Error 1 and error 2 get a message; any other code only re-enables the
                    // button.
                    switch (err){
                        case 1:
                            DialogHelper.alert("验证码请求间隔太短", "请您稍候再试");
                            break;
                        case 2:
                            confirmGotoLogin();
                            break;
                    }
                }
                else {
                    // For pre-registration, error 2 is treated as an already registered number and
                    // offers login; every other code is shown as a wrong code.
                    if (err == 2)
                        confirmGotoLogin();
                    else
                        DialogHelper.alert("验证码错误", "请您重新输入");
                }
            }
        }
        else {
            // A null reply to the code request re-enables its button so the user can ask again.
            if (command == JSON_CODE)
                mGetCodeButton.setEnabled(true);
        }
    }

    /**
     * Shared by the error 2 path of both requests; only index 1 from the dialog goes on to
     * gotoLogin.
     */
    private void confirmGotoLogin(){
        String[] buttons = new String[2];
        buttons[0] = "去登陆";
        buttons[1] = "取消";
        DialogHelper.confirm("该手机号已注册", "现在去登陆？", buttons,  new ConfirmDialogActivity.IOnClickListener() {
            @Override
            public void onClick(int index) {
                if (index == 1)
                    gotoLogin();
            }
        });
    }

    private void gotoLogin(){
        // The null check matters because the dialog callback can run after onDetach cleared
        // mListener.
        if (mListener != null)
            mListener.onGoto(Constants.BACK_TO_LOGIN, Constants.STEP_ONE);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onGoto(int step, int current);
        void onGotoStep2(String phone, String code, String password);
    }

    /**
     * Created with the fragment, so it posts to the looper of the constructing thread; each
     * message from GetAgainThread takes one second off mGetAgainEscape and updates the button.
     * Example with a start of 3: the ticks show 2 and 1 seconds left in small text, then at 0 the
     * button gets its normal label, size 14 and is enabled again; any later tick with a value at
     * or below 0 repeats that restored state.
     */
    Handler mGetAgainHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mGetAgainEscape --;
            if (mGetAgainEscape > 0) {
                mGetCodeButton.setText(mGetAgainEscape + "秒后可重新获取");
                mGetCodeButton.setTextSize(11);
            }
            else{
                mGetCodeButton.setText("重新获取");
                mGetCodeButton.setTextSize(14);
                mGetCodeButton.setEnabled(true);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sends one message per second while mGetAgainEscape is not below 0; the count itself is only
     * changed by the handler, so the loop only ends after a handler tick has taken it below 0.
     */
    public class GetAgainThread implements Runnable {
        @Override
        public void run() {
            while (mGetAgainEscape >= 0){
                try {
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = 1;
                    mGetAgainHandler.sendMessage(message);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
