/*
 * Base fragment whose goBack hook lets the hosting FragmentActivity offer it the back key, with
 * false, the default, passing the key on. inflateRootView inflates a layout without attaching it
 * and wires an optional btnBack to goBack.
 */
package com.dalvotia.app.and.dailylife.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvotia.app.and.dailylife.R;

public abstract class BaseFragment extends Fragment {

    public boolean goBack() {
        return false;
    }

    protected View inflateRootView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        View rootView = inflater.inflate(layoutId, container, false);
        View v = rootView.findViewById(R.id.btnBack);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        }
        return rootView;
    }
}
