/*
 * Shows a splash screen for three seconds, then opens the guide or the home screen, depending on a
 * stored boolean preference. At the same time it asks the version endpoint through JSONTask. When
 * handleHttpResult gets a version above G.VERSION with a non-empty url, it shows an update dialog
 * that cannot be cancelled and removes the pending timer message, so the dialog alone decides
 * where to go. Both buttons go home, and the update button also opens the url.
 */
package com.dalvotia.app.and.dailylife;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import cn.jpush.android.api.JPushInterface;

import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.PreferenceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity
        implements JSONTask.IJSONResponse {

    /**
     * Delay before the timer message fires; GO_HOME and GO_GUIDE are its message codes.
     */
    private static final long SPLASH_DELAY_MILLIS = 3000;
    private static final int GO_HOME = 1000;
    private static final int GO_GUIDE = 1001;

    private boolean mGuideDone = false;
    /**
     * Kept in a field so the dialog's button listener can read the url after this method returns.
     */
    private String mVersionUrl = "";

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The request starts before the timer, so a reply that comes within the three seconds can
        // still stop the timer.
        JSONTask.getTaskWithCity(this).execute("svr/common/version/android");
        initView();
    }

    private void initView() {
        // False, the default on a first launch, sends the user to the guide; true sends them home.
        mGuideDone = PreferenceHandler.getBoolean("config", false);
        if (mGuideDone) {
            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
        } else {
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
        }
    }

    private void goGuide() {
        startActivity(new Intent(SplashActivity.this, GuideActivity.class));
        finish();
    }

    private void goHome() {
        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    protected void onDestroy() {
        // A splash left with back opens nothing later.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // With no response, the timer alone decides navigation. Once the timer has moved on and
        // finished this screen, the reply is dropped.
        if (json == null || isFinishing()) return;
        JSONObject reply = (JSONObject) json;
        // getBoolean, getInt and getString throw JSONException when a key is missing, and this
        // method passes that on to its caller.
        if (reply.getBoolean("ok")) {
            int version = reply.getInt("version");
            mVersionUrl = reply.getString("url");
            // With an empty url no update is offered, and the timer keeps running.
            if (mVersionUrl.length() == 0) return;
            // For example, a reply version of 12 against a G.VERSION of 11 shows the dialog; 11
            // against 11 does nothing.
            if (version > G.VERSION) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("发现新版本");
                builder.setMessage("现在开始下载安装吗?");
                builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Update, like "later", moves on home, never to the guide. Home opens
                        // first, so the url opens over it and the user comes back to home.
                        goHome();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVersionUrl)));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        goHome();
                    }
                });
                AlertDialog alertDialog = builder.create();
                // Because the timer is removed below, cancelling the dialog would leave the splash
                // with nowhere to go, so only the two buttons close it.
                alertDialog.setCancelable(false);
                alertDialog.show();
                // Drops the pending GO_HOME or GO_GUIDE message so the timer cannot navigate
                // behind the dialog.
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }
}
