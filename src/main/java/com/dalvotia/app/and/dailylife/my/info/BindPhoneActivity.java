/*
 * Lets the user bind a phone number in two server round trips. One button checks the number and
 * requests an SMS code at svr/common/identifyingCode. The other checks the number and a
 * four-character code and posts both to svr/user/my/phone. Both replies arrive in handleHttpResult
 * and are told apart by the JSON_CODE or JSON_PHONE command. After a code request succeeds, a
 * background GetAgainThread posts one message a second to mGetAgainHandler, which counts
 * mGetAgainEscape down on the UI thread.
 */
package com.dalvotia.app.and.dailylife.my.info;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.VerificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity implements JSONTask.IJSONResponse{

    /**
     * Command ids passed to JSONTask and handed back in handleHttpResult, so the code reply can be
     * told from the bind reply.
     */
    private static final int JSON_CODE = 0;
    private static final int JSON_PHONE = 1;

    private EditText mPhoneView, mCodeView;
    private TextView mOKButton, mCodeButton;
    /**
     * Seconds left before another code may be requested; handleHttpResult resets it before each
     * countdown, and only mGetAgainHandler decrements it.
     */
    private int mGetAgainEscape = G.SMS_ESCAPE;

    Handler mGetAgainHandler = new Handler() {
        // This runs on the thread that built the handler, so the TextView may be changed here
        // while the ticks come from a worker thread. For example, from a count of 3 the first two
        // ticks show 2 and 1 seconds, and the third reaches 0, relabels the button to get a code
        // again and enables it.
        @Override
        public void handleMessage(Message msg) {
            mGetAgainEscape--;
            if (mGetAgainEscape > 0)
                mCodeButton.setText(String.valueOf(mGetAgainEscape) + "秒后可重新获取");
            else {
                mCodeButton.setText("重新获取");
                mCodeButton.setEnabled(true);
            }
            super.handleMessage(msg);
        }
    };


    // Sends one countdown tick per second until the countdown has run out
    public class GetAgainThread implements Runnable{

        @Override
        public void run() {
            // Counts its own ticks, so it has stopped by the time the button is enabled again.
            int ticks = mGetAgainEscape;
            // The post-decrement makes the loop run the starting count times, with one sleep and
            // one message per pass unless the sleep is interrupted.
            while (ticks-- > 0) {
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

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_bind_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhoneView = (EditText) findViewById(R.id.edtPhone);
        mCodeView = (EditText) findViewById(R.id.edtCode);
        if (G.debug)
            mPhoneView.setText("13800000000");
        mCodeButton = (TextView) findViewById(R.id.txvGetCode);
        mCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneView.getText().toString().trim();
                // The number is checked locally first, and the button is disabled only once a
                // request is actually sent, so a second tap can't send another request while the
                // first is pending.
                if (!VerificationHelper.phone(phone)) {
                    DialogHelper.alert(BindPhoneActivity.this, "该手机号不存在", "请填写正确、常用的手机号");
                    mPhoneView.requestFocus();
                } else {
                    mCodeButton.setEnabled(false);
                    JSONTask task = JSONTask.getTaskWithCity(JSON_CODE, BindPhoneActivity.this);
                    task.getParams().put("phone", phone);
                    task.execute("svr/common/identifyingCode");
                }
            }
        });

        mOKButton = (TextView) findViewById(R.id.txvNext);
        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneView.getText().toString().trim();
                String code = mCodeView.getText().toString().trim();
                if (!VerificationHelper.phone(phone)) {
                    DialogHelper.alert(BindPhoneActivity.this, "该手机号不存在", "请填写正确、常用的手机号");
                    mPhoneView.requestFocus();
                } else if (code.length() != 4) {
                    DialogHelper.alert(BindPhoneActivity.this, "验证码错误", "请您重新输入");
                    mCodeView.requestFocus();
                } else {
                    mOKButton.setEnabled(false);
                    JSONTask task = JSONTask.getTaskWithSession(JSON_PHONE, BindPhoneActivity.this);
                    task.getParams().put("phone", phone);
                    task.getParams().put("code", code);
                    task.execute("svr/user/my/phone");
                }
            }
        });
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {

        // Every bind reply, success or not, re-enables the bind button. Here the code button is
        // re-enabled only for a null reply; after a successful request the countdown does it.
        if (command == JSON_PHONE)
            mOKButton.setEnabled(true);
        if (json == null) {
            if (command == JSON_CODE)
                mCodeButton.setEnabled(true);
        } else {
            JSONObject data = (JSONObject) json;
            if (data.getBoolean("ok")) {
                if (command == JSON_CODE) {
                    mGetAgainEscape = G.SMS_ESCAPE;
                    new Thread(new GetAgainThread()).start();
                } else {
                    // This re-reads the field rather than the value that was sent, so the stored
                    // phone is whatever the field holds when the reply arrives.
                    G.preference.setString("phone", mPhoneView.getText().toString().trim());
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            } else {
                if (command == JSON_CODE)
                    DialogHelper.alert(this, "验证码请求间隔太短", "请您稍候再试");
                else {
                    // A failed bind with error 2 means the number is already registered; any other
                    // error is reported as a wrong code.
                    if (data.getInt("error") == 2)
                        DialogHelper.alert(this, "该手机号已注册", "请使用其他手机绑定");
                    else
                        DialogHelper.alert(this, "验证码错误", "请您重新输入");
                }
            }
        }
    }
}
