/*
 * Hosts fragments keyed by an integer style in mFragments and shows one at a time in the frlMain
 * container. Subclasses register FragmentItems, then call switchFragment. It hides every created
 * fragment, then creates the requested one by reflection on first use or shows it if it exists,
 * and records the style in mCurrentFragment. The current style is saved and restored across
 * recreation, the back key is offered first to the current fragment's goBack, and onDestroy
 * removes all created fragments.
 */
package com.dalvotia.app.and.dailylife.base;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.dalvotia.app.and.dailylife.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FragmentActivity extends BaseActivity {
    public static final int DEFAULT_STYLE = 0;
    protected FragmentManager mFragmentManager;
    /**
     * Maps each style to its item; an item's fragmentObject stays null until the first switch to
     * that style.
     */
    protected HashMap<Integer, FragmentItem> mFragments = new HashMap<Integer, FragmentItem>();
    /**
     * -1 means no fragment has been shown yet.
     */
    protected Integer mCurrentFragment = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onDestroy() {
        // Removes every created fragment in one transaction; commitAllowingStateLoss avoids an
        // exception when state has already been saved.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        Iterator<Map.Entry<Integer, FragmentItem>> it = mFragments.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, FragmentItem> entry = it.next();
            FragmentItem fm = entry.getValue();
            if (fm.fragmentObject != null) {
                transaction.remove(fm.fragmentObject);
            }
        }

        transaction.commitAllowingStateLoss();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so subclass registrations already exist; on a recreated
        // activity the map objects start null, so the switch creates the fragment again.
        mCurrentFragment = savedInstanceState.getInt("position");
        switchFragment(mCurrentFragment);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the current style, which onRestoreInstanceState reads back.
        outState.putInt("position", mCurrentFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The current fragment, if one was created, gets the back key first, and super runs
            // only when goBack returns false.
            FragmentItem item = mFragments.get(mCurrentFragment);
            if (item != null && item.fragmentObject != null) {
                ret = item.fragmentObject.goBack();
            }
        }

        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected boolean cleanActivity() {
        return super.cleanActivity();
    }

    @Override
    protected int getLayoutResourceId() {
        // Subclasses return their real layout; HomeActivity returns activity_home.
        return 0;
    }

    public void switchFragment(int style) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        clearSelection(transaction);

        // An unknown style leaves everything hidden and keeps mCurrentFragment unchanged.
        if (mFragments.containsKey(style)) {
            FragmentItem item = mFragments.get(style);
            if (item.fragmentObject == null) {
                try {
                    // Needs a public no-argument constructor. If creation fails, fragmentObject
                    // stays null but mCurrentFragment still changes.
                    item.fragmentObject = (BaseFragment) item.fragmentClass.newInstance();
                    transaction.add(R.id.frlMain, item.fragmentObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                transaction.show(item.fragmentObject);
            mCurrentFragment = style;
        }
        // The commit is asynchronous, so a newly added fragment is not yet attached when this
        // method returns.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hides every created fragment, including the one about to be shown; switchFragment then shows
     * or adds that one.
     */
    protected void clearSelection(FragmentTransaction transaction) {
        Iterator<Map.Entry<Integer, FragmentItem>> it = mFragments.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, FragmentItem> entry = it.next();
            FragmentItem fm = entry.getValue();
            if (fm.fragmentObject != null) {
                transaction.hide(fm.fragmentObject);
            }
        }
    }

    /**
     * An inner, non-static class, so each item is built from within an activity instance, as the
     * subclasses' onCreate does.
     */
    public class FragmentItem {
        public Class<?> fragmentClass = null;
        public BaseFragment fragmentObject = null;

        public FragmentItem(Class<?> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }
    }
}
