/*
 * Hosts the registration steps as three fragments keyed by the step constants and shows step one
 * first. Fragments report progress through onGoto and onGotoStep2, which either switch to another
 * fragment, retitling the screen in switchFragment, or finish the activity with a result for the
 * caller. The avatar picked in another activity returns through onActivityResult and is handed to
 * the step-two fragment.
 */
package com.dalvotia.app.and.dailylife.login.register;

import android.content.Intent;
import android.os.Bundle;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.FragmentActivity;

/**
 * 注册Activity
 */

public class RegisterActivity extends FragmentActivity implements RegisterStepOneFragment.OnFragmentInteractionListener,
                                                                RegisterStepTwoFragment.OnFragmentInteractionListener,
                                                                RegisterSuccessFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys match the step values that switchFragment and onGoto receive.
        mFragments.put(Constants.STEP_ONE, new FragmentItem(RegisterStepOneFragment.class));
        mFragments.put(Constants.STEP_TWO, new FragmentItem(RegisterStepTwoFragment.class));
        mFragments.put(Constants.STEP_SUCCESS, new FragmentItem(RegisterSuccessFragment.class));
        switchFragment(Constants.STEP_ONE);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_register;
    }

    @Override
    public void switchFragment(int index){
        super.switchFragment(index);
        switch (index){
            case Constants.STEP_ONE:
                setTitle(getString(R.string.registerTitle));
                break;
            case Constants.STEP_TWO:
                setTitle(getString(R.string.registerStep2Title));
                break;
            // STEP_SUCCESS and any index not listed get the success title.
            default:
                setTitle(getString(R.string.registerSuccessTitle));
                break;
        }
    }

    @Override
    public void onGotoStep2(String phone, String code, String password){
        // The switch comes first, then the values are set on the object held by the STEP_TWO
        // entry.
        switchFragment(Constants.STEP_TWO);
        RegisterStepTwoFragment fragment = (RegisterStepTwoFragment)mFragments.get(Constants.STEP_TWO).fragmentObject;
        fragment.setPhone(phone);
        fragment.setCode(code);
        fragment.setPassword(password);
    }

    @Override
    public void onGoto(int step, int current){
        switch (step){
            case Constants.BACK_TO_LOGIN:
                // Only a leave from the success step reports RESULT_OK; leaving from step one sets
                // no result, which Android returns to the caller as RESULT_CANCELED.
                if (current == Constants.STEP_SUCCESS)
                    setResult(RESULT_OK);
                finish();
                break;
            case Constants.STEP_ONE:
                switchFragment(Constants.STEP_ONE);
                break;
            case Constants.GOTO_BINDING: {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The binding extra lets the caller tell this exit apart from the plain RESULT_OK
                // after success.
                bundle.putBoolean("binding", true);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish(); }
                break;
            case Constants.STEP_SUCCESS:
                switchFragment(Constants.STEP_SUCCESS);
                break;
            // STEP_TWO is not handled here; step two is only reached through onGotoStep2, which
            // carries the entered values.
            default:
                break;
        }
    }

    @Override
    public void updateAvatar(String path){
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fully qualified config Constants is needed because this package's Constants hides
        // it; the path extra may still be null and is passed on as is.
        if (resultCode == RESULT_OK && requestCode == com.dalvotia.app.and.dailylife.config.Constants.CALL_AVATAR && data!= null){
            String path = data.getStringExtra("path");
            RegisterStepTwoFragment fragment = (RegisterStepTwoFragment)mFragments.get(Constants.STEP_TWO).fragmentObject;
            fragment.setAvatarPath(path);
        }
    }
}
