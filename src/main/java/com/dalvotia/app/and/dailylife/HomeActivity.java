/*
 * Runs the main screen, with a home tab and a "my" tab that are registered in the inherited
 * fragment map and shown through switchFragment. Opening "my" needs a login; without one,
 * LoginActivity starts with request code 0. onActivityResult routes each result by its request
 * code: city selection reloads the title and the push tags, a login switches to "my" and may start
 * binding, and other codes refresh parts of the screen. onResume sends the user to city selection
 * while the daily-life id is 0. The back key quits only on a second press within two seconds.
 */
package com.dalvotia.app.and.dailylife;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.dalvotia.app.and.dailylife.base.FragmentActivity;
import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JPushHelper;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.helper.activity_lifecycle.ActivityContrl;
import com.dalvotia.app.and.dailylife.login.CityActivity;
import com.dalvotia.app.and.dailylife.login.LoginActivity;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;
import com.dalvotia.app.and.dailylife.my.MyFragment;
import com.dalvotia.app.and.dailylife.product.HomeFragment;

/**
 * Main screen with a home tab and a "my" tab.
 */
public class HomeActivity extends FragmentActivity implements
        View.OnClickListener,
        MyFragment.OnFragmentInteractionListener,
        HomeFragment.OnFragmentInteractionListener {

    /**
     * HOME_STYLE and MY_STYLE are the keys into mFragments and the style values passed to
     * switchFragment.
     */
    private static final int HOME_STYLE = 0;
    private static final int MY_STYLE = 1;
    /**
     * Request code for BindActivity; it must differ from 0, which login uses, and from
     * CALL_SELECT_CITY.
     */
    private final static int CALL_BINDING = 2;
    private RadioGroup mRadioGroup;

    private final static int CALL_SELECT_CITY = 20;
    /**
     * Static, so it is shared by all instances; the first back press sets it, and mHandler clears
     * it 2000 ms later.
     */
    private static boolean isExit = false;

    /**
     * Any message clears the exit flag; only exit() posts to this handler.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        G.main = this;

        // Both styles are registered before the first switch, because switchFragment ignores
        // styles that are not in the map; each fragment object is created on its first switch.
        mFragments.put(HOME_STYLE, new FragmentItem(HomeFragment.class));
        mFragments.put(MY_STYLE, new FragmentItem(MyFragment.class));

        switchFragment(HOME_STYLE);

        // The radio group serves only as the anchor view for the exit Snackbar.
        mRadioGroup = (RadioGroup) findViewById(R.id.main_radios);

        findViewById(R.id.rllHome).setOnClickListener(this);
        findViewById(R.id.rllMy).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 选择城市
        if (G.getUserDailyLifeID() == 0) {
            Intent it = new Intent(this, CityActivity.class);
            startActivityForResult(it, CALL_SELECT_CITY);
        }
        // 推送开始
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 推送停止
        JPushInterface.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;

        // Back always goes to exit(), so FragmentActivity's goBack routing is bypassed here; only
        // other keys reach super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * The first press shows the hint and schedules the reset; a second press before the reset
     * quits. For example, presses at 0 s and 1.5 s quit, while presses at 0 s and 2.5 s show the
     * hint twice.
     */
    private void exit() {
        if (!isExit) {
            isExit = true;
            Snackbar.make(mRadioGroup, "再按一次退出", Snackbar.LENGTH_LONG).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            ActivityContrl.finishProgram();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rllHome:
                switchFragment(HOME_STYLE);
                break;
            case R.id.rllMy: {
                // Without a login, LoginActivity opens with request code 0, and a RESULT_OK from
                // it switches to "my" in onActivityResult.
                if (G.isLogin()) {
                    switchFragment(MY_STYLE);
                } else {
                    Intent it = new Intent(this, LoginActivity.class);
                    startActivityForResult(it, 0);
                }
            }
            break;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void switchFragment(int style) {
        super.switchFragment(style);
        // Every switch to "my" reloads its data, and the matching radio button is checked so the
        // tab bar also follows switches made from code.
        if (style == MY_STYLE) {
            reloadMy();
            ((RadioButton) findViewById(R.id.rllMy)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.rllHome)).setChecked(true);
        }
        // The "my" tab uses its own status bar color; home goes back to the default.
        setStatusColor(style == MY_STYLE ?
                ContextCompat.getColor(this, R.color.myTitleBg) : defaultStatusColor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The city result is handled whatever the result code, so the title and the push tags
        // refresh even when the user backs out.
        if (requestCode == CALL_SELECT_CITY) {
            reloadTitle();
            // 设置标签
            JPushHelper.setTags(
                    G.debug,
                    G.getUserDailyLifeID(),
                    G.getUserID());
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                reloadTitle();
                switchFragment(MY_STYLE);
                if (data != null) {
                    final Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // 调用绑定页面
                        if (bundle.containsKey("binding") && bundle.getBoolean("binding")) {
                            Intent it = new Intent(this, BindActivity.class);
                            startActivityForResult(it, CALL_BINDING);
                        }
                    }
                }
            } else if (requestCode == CALL_BINDING) { // 绑定成功，重新加载用户信息
                reloadMy();
            } else if (requestCode == Constants.CALL_BIND_PHONE) {
                ModuleHelper.showModule(Constants.MODULE_BIND_PHONE);
            } else if (requestCode == Constants.CALL_BIND_OFFICIAL_ACCOUNT) {
                ModuleHelper.showModule(Constants.MODULE_BIND_OFFICIAL_ACCOUNT);
            } else if (requestCode == Constants.CALL_ORDER) {
                // The cast relies on the home fragment existing, which the first switchFragment in
                // onCreate creates.
                HomeFragment home = (HomeFragment) mFragments.get(HOME_STYLE).fragmentObject;
                home.loadData(false);
            }
        }
    }

    private void reloadTitle() {
        // Unlike reloadMy, this does not check for null; it relies on the home fragment created in
        // onCreate.
        HomeFragment home = (HomeFragment) mFragments.get(HOME_STYLE).fragmentObject;
        home.reloadTitle();
    }

    private void reloadMy() {
        // The "my" fragment is null until that tab has been opened once, hence the check.
        MyFragment my = (MyFragment) mFragments.get(MY_STYLE).fragmentObject;
        if (my != null) {
            my.reloadMy();
        }
    }
}
