/*
 * First screen of the forgot-password flow. It checks the typed phone number and asks the server
 * to send a code for the forgot-password process. On success it hands the number to the host
 * through onGotoCode. The next button is disabled while the request runs and re-enabled when
 * handleHttpResult is called. The host must implement OnFragmentInteractionListener, which
 * onAttach enforces.
 */
package com.dalvotia.app.and.dailylife.login.forgot_password;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseFragment;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.VerificationHelper;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ForgotPasswordPhoneFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ForgotPasswordPhoneFragment extends BaseFragment implements JSONTask.IJSONResponse {
    private EditText mPhoneView;
    private TextView mNextButton;

    private OnFragmentInteractionListener mListener;

    public ForgotPasswordPhoneFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflateRootView(inflater, container, R.layout.fragment_forgot_password_phone);
        mPhoneView = (EditText) root.findViewById(R.id.edtPhone);
        mNextButton = (TextView) root.findViewById(R.id.txvNext);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneView.getText().toString().trim();
                // An empty input and a number rejected by VerificationHelper.phone get separate
                // alerts, and no request is sent for either.
                if (TextUtils.isEmpty(phone)) {
                    DialogHelper.alert("请输入手机号", "请填写您注册时的手机号");
                } else if (!VerificationHelper.phone(phone)) {
                    DialogHelper.alert("该手机号不存在", "请填写正确、常用的手机号");
                    mPhoneView.requestFocus();
                } else {
                //发送postJson
                mNextButton.setEnabled(false);
                // The button was just disabled so a second tap cannot send another code request
                // while this one runs.
                JSONTask task = JSONTask.getTaskWithCity(ForgotPasswordPhoneFragment.this);
                task.getParams().put("phone", phone);
                // The process constant is fully qualified because otherwise this package's own
                // Constants class would be used.
                task.getParams().put("process", String.valueOf(com.dalvotia.app.and.dailylife.config.Constants.PROCESS_FORGET_PASSWORD));
                task.execute("svr/common/identifyingCode");
                }
            }
        });
        return root;
    }

    @Override
    public boolean goBack(){
        // The phone screen is first in the flow, so going back finishes the host activity instead
        // of switching screens.
        getActivity().finish();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host that does not implement the listener fails here, when the fragment attaches,
            // rather than at the first callback.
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
    public void handleHttpResult(int command, Object json) throws JSONException {

        // Re-enabled before any check, so the button works again even after a null reply or one
        // that arrives after onDetach.
        mNextButton.setEnabled(true);
        // A reply that comes after the screen was left (onDetach) is dropped.
        if (json != null && mListener != null) {
            JSONObject data = (JSONObject) json;
            if (data.getBoolean("ok")) {
                //发送验证码成功
                mListener.onGotoCode(mPhoneView.getText().toString().trim());
            } else {
                // getInt throws JSONException when "error" is missing; error 1 is shown as a
                // failed send and any other value as an unregistered number.
                int error = data.getInt("error");
                //发送失败
                if (error == 1) {
                    DialogHelper.alert("验证码获取失败", "请稍后再试~");
                } else {
                    DialogHelper.alert("输入的手机号未注册", "请填写您注册时的手机号");
                }
            }
        }
    }

    //to代表要到哪个界面 从code返回phone：0，1
    public interface OnFragmentInteractionListener {
        void onGoto(int to, int from);

        //String 是手机
        void onGotoCode(String phone);
    }
}
