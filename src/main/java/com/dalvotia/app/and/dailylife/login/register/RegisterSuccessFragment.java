package com.dalvotia.app.and.dailylife.login.register;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseFragment;

/**
 * Last registration step. It tells the user the account is ready and offers to bind the official
 * account now or to finish; back finishes too.
 */
public class RegisterSuccessFragment extends BaseFragment {

    private OnFragmentInteractionListener mListener;

    public RegisterSuccessFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflateRootView(inflater, container, R.layout.fragment_register_success);

        // 绑定圈圈号
        mainView.findViewById(R.id.btnBind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onGoto(Constants.GOTO_BINDING, Constants.STEP_SUCCESS);
            }
        });

        // 完成
        mainView.findViewById(R.id.btnFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onGoto(Constants.BACK_TO_LOGIN, Constants.STEP_SUCCESS);
            }
        });

        return mainView;
    }

    @Override
    public boolean goBack() {
        // The account already exists, so back is the same as finishing.
        if (mListener != null) mListener.onGoto(Constants.BACK_TO_LOGIN, Constants.STEP_SUCCESS);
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onGoto(int step, int current);
    }
}
