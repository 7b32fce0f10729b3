package com.dalvotia.app.and.dailylife.login.forgot_password;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseFragment;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step: the user enters the 4-character code sent to mPhone and can request a new code once
 * the countdown ends.
 */
public class ForgotPasswordCodeFragment extends BaseFragment implements JSONTask.IJSONResponse {
    private String mPhone = "";
    private EditText mCodeView;
    private TextView mGetCodeAgain;
    private View mNextView;
    private View mHintView;
    private TextView mEscapeView;
    /**
     * Seconds left until a resend is allowed. It starts at 60, so the countdown runs on first
     * display, and a resend is accepted only when the value is 0 or less.
     */
    private volatile int mGetAgainEscape = G.SMS_ESCAPE;
    /**
     * The ticker whose ticks count. A resend starts a new one, and the one before it stops.
     */
    private volatile GetAgainThread mTicker;

    private OnFragmentInteractionListener mListener;

    /**
     * Command ids returned in handleHttpResult.
     */
    private static final int JSON_CODE = 0;
    private static final int JSON_CHECK = 1;

public ForgotPasswordCodeFragment(){
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

/**
 * This may run before the view exists, in which case only mPhone is stored. selectAll highlights
 * the old input so new typing replaces it.
 */
public void setPhone(String phone){
    mPhone = phone;
    if (mCodeView != null) {
        mCodeView.selectAll();
    }
}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflateRootView(inflater, container, R.layout.fragment_forgot_password_code);
        mCodeView = (EditText) root.findViewById(R.id.edtCode);
        mHintView = root.findViewById(R.id.rllHint);
        mEscapeView = (TextView) root.findViewById(R.id.txvEscape);

        mHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Taps are ignored while the countdown is above 0. A resend resets it to 60,
               // disables the hint and starts a new ticker thread in place of the old one.
               if (mGetAgainEscape <= 0) {
                   mGetAgainEscape = G.SMS_ESCAPE;
                   mHintView.setEnabled(false);
                   new Thread(mTicker = new GetAgainThread()).start();
                   mEscapeView.setText(mGetAgainEscape + "秒");

                   JSONTask task = JSONTask.getTaskWithCity(ForgotPasswordCodeFragment.this);
                   task.getParams().put("phone", mPhone);
                   task.execute("svr/common/identifyingCode");
               }
            }
        });
        mNextView = root.findViewById(R.id.btnNext);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏键盘
                InputMethodManager inputMethodManager
                        = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mCodeView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String code = mCodeView.getText().toString().trim();
                // Only exactly 4 characters after trimming are sent. The button stays disabled
                // until the response re-enables it.
                if (code.length() == 4) {
                    //防止重复提交
                    mNextView.setEnabled(false);
                    JSONTask task = JSONTask.getTaskWithCity(JSON_CHECK, ForgotPasswordCodeFragment.this);
                    task.getParams().put("phone", mPhone);
                    task.getParams().put("code", code);
                    task.execute("svr/user/preForgotPassword");
                } else {
                    Snackbar.make(mHintView, "请输入正确验证码", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        TextView phoneView = (TextView) root.findViewById(R.id.txvPhone);
        // mPhone is read once here, when the view is created, and shown as "+86", a tab, then the
        // number.
        phoneView.setText("+86\t" + mPhone);

        new Thread(mTicker = new GetAgainThread()).start();

        return root;
    }

    @Override
    public boolean goBack() {
        mListener.onGoto(Constants.PHONE_STYLE, Constants.CODE_STYLE);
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
    public void handleHttpResult(int command, Object data) throws JSONException {

        // The controls are re-enabled before the null check, so a failed request still lets the
        // user retry.
        if (command == JSON_CODE) {
            mHintView.setEnabled(true);
        } else if (command == JSON_CHECK) {
            mNextView.setEnabled(true);
        }
        // A reply that comes after the screen was left (onDetach) is dropped.
        if (data != null && mListener != null) {
            if (((JSONObject) data).getBoolean("ok")) {
                // A resend's countdown was already started by the tap.
                if (command == JSON_CHECK) {
                    //去下一个页面，更改密码
                    mListener.onGotoReset(mPhone, mCodeView.getText().toString().trim());
                }
            } else {
                if (command == JSON_CODE) {
                    DialogHelper.alert(getContext(), "验证码获取失败", "请稍后再试~");
                } else if (command == JSON_CHECK) {
                    DialogHelper.alert(getContext(), "验证码不正确", "请重新输入~");
                }
            }
        }//else do nothing
    }

    public interface OnFragmentInteractionListener {
        void onGoto(int to, int from);

        void onGotoReset(String phone, String code);
    }

    /**
     * 每秒发送一次消息，驱动倒计时，直到计数小于0
     */
    public class GetAgainThread implements Runnable {

        @Override
        public void run() {
            // Each pass sleeps 1 s and posts a tick, and only the handler decrements the counter.
            // Starting from 60, the label shows 59 down to 1 seconds, then "点我" at 0. The loop
            // stops after the counter reaches -1, or once a resend has started another ticker. An
            // interrupt is printed and the loop continues.
            while (mGetAgainEscape >= 0 && mTicker == this) {
                try {
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = this;
                    mGetAgainHandler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The handler is bound to the looper of the thread that built the fragment, so the counter and
     * label change there, not on the ticker thread.
     */
    Handler mGetAgainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A tick of a ticker that a resend replaced is dropped.
            if (msg.obj != mTicker) return;
            mGetAgainEscape--;
            if (mGetAgainEscape > 0) {
                mEscapeView.setText(mGetAgainEscape + "秒");
            } else {
                mEscapeView.setText("点我");
            }
            super.handleMessage(msg);
        }
    };


}
