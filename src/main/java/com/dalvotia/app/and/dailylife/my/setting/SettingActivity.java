/*
 * Drives the account settings screen. It fills rows for the bound number, the stored phone, the
 * notice switch, the app version and the image cache size, and onClick handles the taps on them.
 * Two JSONTask requests answer through handleHttpResult, told apart by command id. One is the
 * customer-service phone, which onCreate fetches only while the static mPhone is empty. The other
 * is the version check, which starts when the version row is tapped. Bind screens return through
 * onActivityResult to reload their row, and the exit row asks through DialogHelper before doIt
 * runs.
 */
package com.dalvotia.app.and.dailylife.my.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.base.FragmentActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.PreferenceHandler;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;
import com.dalvotia.app.and.dailylife.my.info.BindPhoneActivity;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements JSONTask.IJSONResponse, View.OnClickListener, DialogHelper.IAsk {
    /**
     * Request codes for startActivityForResult; they reuse the values 0 and 1 of the JSON_ command
     * ids but do not clash, since onActivityResult and handleHttpResult each match only their own
     * set.
     */
    private static final int CALL_BIND_DAILY_LIFE = 0;
    private static final int CALL_BIND_PHONE = 1;
    private static final int JSON_CUSTOMER_SERVICE = 0;
    private static final int JSON_VERSION = 1;
    /**
     * Static, so a fetched phone carries over to later instances of this screen in the same
     * process and onCreate skips the request; if the request fails it stays empty and the next
     * onCreate asks again.
     */
    private static String mPhone = "";
    private PreferenceHandler preference;
    /**
     * Set only when the server reports a newer version; the download dialog's positive button
     * opens it.
     */
    private String mVersionUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.dLog("setting", "creating");
        findViewById(R.id.btnAcceptNotice).setOnClickListener(this);
        loadNumber();
        loadPhone();
        findViewById(R.id.rllCustomerService).setOnClickListener(this);
        findViewById(R.id.rllVersion).setOnClickListener(this);
        findViewById(R.id.rllCache).setOnClickListener(this);
        findViewById(R.id.rllAbout).setOnClickListener(this);
        findViewById(R.id.txvExit).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btnAcceptNotice)).setImageResource(!G.getAcceptNotice() ? R.mipmap.switch_off : R.mipmap.switch_on);
        ((TextView) findViewById(R.id.txvVersion)).setText(G.getVersion(G.VERSION));
        ((TextView) findViewById(R.id.txvCache)).setText(ImageCacheManager.size());
        // With no cached phone the text is filled later by handleHttpResult, and only if that
        // request succeeds.
        if (mPhone.length() == 0) {
            JSONTask.getTaskWithCity(JSON_CUSTOMER_SERVICE, this).execute("svr/common/customerService");
        } else
            ((TextView) findViewById(R.id.txvServicePhone)).setText(mPhone);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_setting;
    }

    /**
     * The row is clickable only while the stored number is empty; a bound row gets a null
     * listener, so taps on it do nothing. Runs again from onActivityResult after a successful bind
     * so the row switches to its bound state.
     */
    private void loadNumber() {
        String number = G.preference.getString("number");
        if (number.length() == 0) {
            findViewById(R.id.rllNumber).setOnClickListener(this);
            ((TextView) findViewById(R.id.txvNumberHint)).setText("未绑定");
        } else {
            findViewById(R.id.rllNumber).setOnClickListener(null);
            ((TextView) findViewById(R.id.txvNumber)).setText(number);
            ((TextView) findViewById(R.id.txvNumberHint)).setText("（圈圈号 已绑定）");
        }
    }

    /**
     * Same pattern as loadNumber: the phone row opens BindPhoneActivity only while no phone is
     * stored.
     */
    private void loadPhone() {
        String phone = G.preference.getString("phone");
        if (phone.length() == 0) {
            ((TextView) findViewById(R.id.txvPhoneHint)).setText("未绑定");
            findViewById(R.id.rllPhone).setOnClickListener(this);
        } else {
            findViewById(R.id.rllPhone).setOnClickListener(null);
            ((TextView) findViewById(R.id.txvPhone)).setText(phone);
            ((TextView) findViewById(R.id.txvPhoneHint)).setText("(已验证 不可修改)");
        }
    }

    /**
     * A null response or an "ok" of false is dropped without any message, so a failed version
     * check shows only the starting toast; org.json's getBoolean throws JSONException when "ok" is
     * missing.
     */
    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        if (json != null) {
            JSONObject result = (JSONObject) json;
            if (result.getBoolean("ok")) {
                switch (command) {
                    case JSON_CUSTOMER_SERVICE:
                        mPhone = result.getString("phone");
                        ((TextView) findViewById(R.id.txvServicePhone)).setText(mPhone);
                        break;
                    case JSON_VERSION:
                        int version = result.getInt("version");
                        TextView txvVersionHint = (TextView) findViewById(R.id.txvVersionHint);
                        // Only a server version above this app's counts as newer. Equal or lower
                        // shows the up-to-date hint and toast.
                        if (version > G.VERSION) {
                            mVersionUrl = result.getString("url");
                            // A newer version with an empty url changes nothing on screen: no
                            // hint, no dialog, no toast.
                            if (mVersionUrl.length() != 0) {
                                txvVersionHint.setText("(发现新版本)");
                                txvVersionHint.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage("现在开始下载安装吗？");
                                builder.setTitle("发现新版本");
                                builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                mVersionUrl)));
                                    }
                                });
                                builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                // Back and outside taps will not close it; only the two buttons
                                // dismiss it.
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        } else {
                            txvVersionHint.setText("(当前已是最新版本)");
                            G.showToastText("您的应用版本已经是最新的");
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rllNumber:
                startActivityForResult(new Intent(this, BindActivity.class), CALL_BIND_DAILY_LIFE);
                break;
            case R.id.rllPhone:
                startActivityForResult(new Intent(this, BindPhoneActivity.class), CALL_BIND_PHONE);
                break;
            case R.id.btnAcceptNotice:
                // Writes the negation of the current value, then reads it back to pick the icon,
                // so the icon follows what was stored.
                G.setAcceptNotice(!G.getAcceptNotice());
                ((ImageButton) v).setImageResource(!G.getAcceptNotice() ? R.mipmap.switch_off : R.mipmap.switch_on);
                break;
            case R.id.rllCustomerService:
                // Taps do nothing until the phone has loaded; ACTION_DIAL opens the dialer with
                // the number filled in but places no call.
                if (mPhone.length() > 0)
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhone)));
                break;
            case R.id.rllVersion:
                G.showToastText("开始检查新版本");
                // Every tap sends a new request; its answer arrives in handleHttpResult under
                // JSON_VERSION.
                JSONTask.getTaskWithCity(JSON_VERSION, this).execute("svr/common/version/android");
                break;
            case R.id.rllCache:
                G.showToastText("开始清理缓存");
                // The done toast and the 0M label follow the clear() call directly; the size is
                // not read again.
                ImageCacheManager.clear();
                G.showToastText("缓存清理完毕");
                ((TextView) findViewById(R.id.txvCache)).setText("0M");
                break;
            case R.id.rllAbout:
                WebActivity.showWeb(this, getString(R.string.about), G.getFullUrl("web/about?city=" + G.getUserDailyLifeID()));
                break;
            case R.id.txvExit:
                DialogHelper.ask(this, "提示", "确定要退出账号？");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads a row; a cancelled bind leaves the screen as it was.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case CALL_BIND_DAILY_LIFE:
                    loadNumber();
                    break;
                case CALL_BIND_PHONE:
                    loadPhone();
                    break;
            }
    }

    /**
     * Implements DialogHelper.IAsk; this activity passes itself to DialogHelper.ask only for the
     * exit prompt. It empties the user ID and session, casts G.main to FragmentActivity to switch
     * it to fragment 0, then closes this screen.
     */
    @Override
    public void doIt() {
        G.setUserID("");
        G.setSession("");
        ((FragmentActivity) G.main).switchFragment(0);
        finish();
    }
}
