/*
 * Covers the settings screen through the UI. Push is switched off and on. The image cache's
 * reported size grows with a file written into it, and clearing the cache removes the file. The
 * service phone is dialled, and the about page is opened with the user's city. One test feeds a
 * version reply straight into handleHttpResult to reach the download offer. Another binds a phone
 * starting from the settings row.
 */
package com.dalvotia.app.and.dailylife.my.setting;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.my.info.BindPhoneActivity;
import com.dalvotia.app.and.dailylife.service.Utils;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.my.MyJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class SettingTest {

    /** Job 12: push off and on, the image cache's size and clearing, the service phone, about, the version check. */
    @Test
    public void settings() throws Exception {
        HomeActivity home = login(newAccount());
        File cache = Utils.getDiskCacheDir("images");
        // Closed by try-with-resources, so the file is complete before the settings screen
        // measures the cache.
        try (RandomAccessFile f = new RandomAccessFile(new File(cache, "cached"), "rw")) {
            // 3 << 20 is 3,145,728 bytes, exactly 3 MB. setLength gives the file that size without
            // writing its bytes.
            f.setLength(3 << 20); // pictures seen so far
        }
        click(myPage(home).findViewById(R.id.rllSetting));
        SettingActivity setting = next(SettingActivity.class);
        // The same button toggles push: the first click stops it and the second resumes it.
        click(setting, R.id.btnAcceptNotice);
        assertTrue(JPushInterface.isPushStopped(app()));
        click(setting, R.id.btnAcceptNotice);
        assertFalse(JPushInterface.isPushStopped(app()));

        // The "M" is stripped and the rest parsed. The size is only at least 3, since other cached
        // files may add to it.
        assertTrue(Double.parseDouble(text(setting, R.id.txvCache).replace("M", "")) >= 3);
        click(setting, R.id.rllCache);
        assertEquals("0M", text(setting, R.id.txvCache));
        // Clearing deletes the files, not just the shown size.
        assertFalse(new File(cache, "cached").exists());

        assertEquals("400-800-1234", text(setting, R.id.txvServicePhone));
        click(setting, R.id.rllCustomerService);
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:400-800-1234", dial.getAction() + " " + dial.getData());
        click(setting, R.id.rllAbout);
        // The about page's url carries the user's daily-life id as its city.
        assertEquals(G.getFullUrl("web/about?city=" + G.getUserDailyLifeID()),
                nextIntent(WebActivity.class).getExtras().getSerializable("url"));

        assertEquals("V1.0.16", text(setting, R.id.txvVersion));
        click(setting, R.id.rllVersion);
        // With no newer version, the hint and a toast both say so.
        assertEquals("(当前已是最新版本)", text(setting, R.id.txvVersionHint));
        assertEquals("您的应用版本已经是最新的", toast());
    }

    /** A newer version with a link: the hint says so, and "好的" opens the link to download it. */
    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        SettingActivity setting = start(SettingActivity.class, null);
        skipStarted();
        // This reply counts as newer, as the hint then shows, and its url is offered.
        setting.handleHttpResult(1, new JSONObject("{\"ok\":true,\"version\":1000017,\"url\":\"http://127.0.0.1/a.apk\"}"));
        assertEquals("(发现新版本)", text(setting, R.id.txvVersionHint));
        // The positive button opens the reply's url with ACTION_VIEW.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/a.apk", view.getAction() + " " + view.getData());
    }

    /** Job 4 from the settings: the unbound phone row leads to binding; once bound it shows the number and stays put. */
    @Test
    public void bindPhoneFromSettings() throws Exception {
        HomeActivity home = login(newAccount());
        G.preference.setString(G.KEY_PHONE, ""); // as for an account that has no phone bound
        click(myPage(home).findViewById(R.id.rllSetting));
        SettingActivity setting = next(SettingActivity.class);
        assertEquals("未绑定", text(setting, R.id.txvPhoneHint));
        click(setting, R.id.rllPhone);
        BindPhoneActivity bind = next(BindPhoneActivity.class);
        type(bind, R.id.edtPhone, "13920009902");
        click(bind, R.id.txvGetCode);
        type(bind, R.id.edtCode, smsCode("13920009902", ""));
        click(bind, R.id.txvNext);
        // Back in settings, the bound number shows with its hint, and the row takes no more
        // clicks.
        returnResult(setting, bind);
        assertEquals("13920009902 (已验证 不可修改)", text(setting, R.id.txvPhone) + " " + text(setting, R.id.txvPhoneHint));
        assertFalse(setting.findViewById(R.id.rllPhone).hasOnClickListeners());
    }
}
