/*
 * Logs a user in with a phone number and password. The login button checks the input locally,
 * saves the phone to preferences and posts to "svr/user/login". handleHttpResult stores the
 * session through G when "ok" is true and finishes with RESULT_OK; otherwise it counts failures
 * and, from the third on, offers the forgot-password flow, which doIt opens. Registration and
 * password recovery are started for a result: a successful registration finishes this screen with
 * RESULT_OK and passes a "binding" flag on, and a successful recovery opens registration.
 */
package com.dalvotia.app.and.dailylife.login;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.login.forgot_password.ForgotPasswordActivity;
import com.dalvotia.app.and.dailylife.login.register.RegisterActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements JSONTask.IJSONResponse, DialogHelper.IAsk {
    /**
     * Request codes that onActivityResult matches against.
     */
    public static final int CALL_REGISTER = 0;
    public static final int CALL_FORGOT_PASSWORD = 1;

    public static final int FROM_MY = 0;
    public static final int FROM_ORDER = 1;

    private EditText mPhone;
    private EditText mPassword;
    private ScrollView mScroll;
    private TextView txvWechatLogin;

    /**
     * Never reset while the screen lives. The first and second failures show an alert, and the
     * third and any later failure ask about a forgotten password.
     */
    private int mFailCount = 0;

    private static final String WEIXIN_STATE = "login_state" ;
    private static final String WEIXIN_SCOPE = "snsapi_userinfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.login));

        mScroll = (ScrollView) findViewById(R.id.scroll);
        mPhone = (EditText) findViewById(R.id.edtPhone);
        // Prefills the phone saved on the last login attempt, and selectAll lets typing replace
        // it.
        mPhone.setText(G.preference.getString("phone"));
        mPhone.selectAll();
        mPassword = (EditText) findViewById(R.id.edtPassword);

        // A tap on either field scrolls the form to its bottom after a delay.
        mPhone.setOnClickListener(mOnClick);
        mPassword.setOnClickListener(mOnClick);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhone.getText().toString().trim();
                String password = mPassword.getText().toString().trim();

                // Lengths are counted after trimming, so a 10-digit entry or one with an inner
                // space is rejected before any request is sent.
                if( phone.length() == 0 ){
                    showSnackBar(mScroll, "手机号码不能为空，请重新输入");
                }else if( phone.length() != 11 ){
                    showSnackBar(mScroll, "手机号错误，请重新输入");
                    mPhone.requestFocus();
                }else if( password.length() == 0 ){
                    showSnackBar(mScroll, "没有输入密码");
                    mPassword.requestFocus();
                }else{
                    // Saved before the server answers, so a failed login still prefills this
                    // number next time.
                    G.preference.setString("phone", phone);
                    JSONTask task = JSONTask.getTaskWithCity(LoginActivity.this);
                    task.getParams().put("phone", phone);
                    task.getParams().put("password", password);
                    task.execute("svr/user/login");
                }
            }
        });

        findViewById(R.id.txvRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this,RegisterActivity.class), CALL_REGISTER);
            }
        });

        findViewById(R.id.txvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, ForgotPasswordActivity.class), CALL_FORGOT_PASSWORD);
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras;

        // Cancelled or failed child screens are ignored.
        if( resultCode == RESULT_OK ){
            switch( requestCode ){
                case CALL_REGISTER:
                    // Plain RESULT_OK is set first and replaced by an intent carrying binding=true
                    // only when the register screen returned that flag as true.
                    setResult(RESULT_OK);
                    if( data != null ) {
                        extras = data.getExtras();
                        if (extras != null && extras.containsKey("binding")) {
                            if (extras.getBoolean("binding")) {
                                Intent intent = new Intent();
                                Bundle back = new Bundle();
                                back.putBoolean("binding", true);
                                intent.putExtras(back);
                                setResult(RESULT_OK, intent);
                            }
                        }
                    }
                    finish();
                    break;
                case CALL_FORGOT_PASSWORD:
                    // The register screen started here reports back under CALL_REGISTER, so its
                    // success takes the case above.
                    startActivityForResult(new Intent(this, RegisterActivity.class), CALL_REGISTER);
                    break;
            }
        }
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // A null reply does nothing and leaves mFailCount unchanged.
        if( json != null ){
            JSONObject data = (JSONObject) json;
            if (data.getBoolean("ok")) {
                G.setUserSession(data);
                setResult(RESULT_OK);
                finish();
            }else {
                mFailCount++;
                if( mFailCount < 3 ) {
                    DialogHelper.alert(this, "登录失败", "手机号或密码错误，请重新填写哦~");
                }else{
                    DialogHelper.ask(this, "登录失败", "是否忘记密码啦？");
                }
            }
        }
    }

    @TargetApi(15)
    @Override
    public void doIt() {
        findViewById(R.id.txvForgotPassword).callOnClick();
    }

    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new Handler is made on each tap, and the scroll runs 200 ms later rather than at
            // once.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScroll.fullScroll(View.FOCUS_DOWN);
                }
            }, 200L);
        }
    };
}
