/*
 * Hosts the forgot-password flow as three fragments registered under the Constants keys, starting
 * on the phone screen. The phone fragment calls onGotoCode, the code fragment calls onGotoReset,
 * and the fragments move back or out through onGoto, which switches screens or finishes the
 * activity. Every screen change goes through switchFragment, which also sets the title. Once the
 * reset screen has been reached, back presses are offered to it first.
 */
package com.dalvotia.app.and.dailylife.login.forgot_password;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.FragmentActivity;

public class ForgotPasswordActivity extends FragmentActivity
        implements ForgotPasswordPhoneFragment.OnFragmentInteractionListener,
        ForgotPasswordCodeFragment.OnFragmentInteractionListener,
        ForgotPasswordResetFragment.OnFragmentInteractionListener {


    private ForgotPasswordResetFragment resetFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frlMain, new ForgotPasswordCodeFragment(), "one");
        // onGotoCode and onGotoReset cast the fragments under their keys, so the classes must
        // stay at these keys.
        mFragments.put(Constants.PHONE_STYLE, new FragmentItem(ForgotPasswordPhoneFragment.class));
        mFragments.put(Constants.CODE_STYLE, new FragmentItem(ForgotPasswordCodeFragment.class));
        mFragments.put(Constants.RESET_STYLE, new FragmentItem(ForgotPasswordResetFragment.class));
        switchFragment(Constants.PHONE_STYLE);

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_forgot_password;
    }

    @Override
    public void switchFragment(int index) {
        super.switchFragment(index);
        // Any index other than phone and code, RESET_STYLE included, gets the new-password title.
        switch (index) {
            case Constants.PHONE_STYLE:
                setTitle(getString(R.string.forgotPassword));
                break;
            case Constants.CODE_STYLE:
                setTitle(getString(R.string.code));
                break;
            default:
                setTitle(getString(R.string.hintNewPassword));
                break;
        }


    }

    /**
     * 跳转到输入验证码界面
     *
     * @param phone 传递的手机号
     */
    @Override
    public void onGotoCode(String phone) {
        switchFragment(Constants.CODE_STYLE);
        // The phone is handed over after the switch.
        ForgotPasswordCodeFragment fragment = (ForgotPasswordCodeFragment) mFragments.get(Constants.CODE_STYLE).fragmentObject;
        fragment.setPhone(phone);
    }

    @Override
    public void onGotoReset(String phone, String code) {
        switchFragment(Constants.RESET_STYLE);
        //传递手机号和验证码
        ForgotPasswordResetFragment fragment = (ForgotPasswordResetFragment) mFragments.get(Constants.RESET_STYLE).fragmentObject;
        fragment.setPhone(phone);
        fragment.setCode(code);
        // Storing the fragment here makes onBackPressed offer every later back press to it.
        setSelectedFragment(fragment);
    }

    /**
     * Public setter for the fragment that gets first say on back presses; onGotoReset calls it
     * once the reset screen is shown.
     */
    public void setSelectedFragment(ForgotPasswordResetFragment backHandledFragment) {
        this.resetFragment = backHandledFragment;
    }

    @Override
    public void onBackPressed() {
        // If the reset fragment returns true from its onBackPressed, the press is consumed; if
        // none has been set yet, or it returns false, the activity's default back handling runs.
        if (resetFragment == null || !resetFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onGoto(int to, int from) {
        // REGISTER_STYLE finishes with RESULT_OK, while BACK_STYLE finishes without setting a
        // result. Unknown values do nothing.
        switch (to) {
            case Constants.BACK_STYLE:
                finish();
                break;
            // The code fragment's goBack sends PHONE_STYLE with CODE_STYLE as the source, which
            // lands here and shows the phone screen again.
            case Constants.PHONE_STYLE:
                switchFragment(Constants.PHONE_STYLE);
                break;
            case Constants.CODE_STYLE:
                switchFragment(Constants.CODE_STYLE);
                break;
            case Constants.RESET_STYLE:
                switchFragment(Constants.RESET_STYLE);
                break;
            case Constants.REGISTER_STYLE:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }


}
