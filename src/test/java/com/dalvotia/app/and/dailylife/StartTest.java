/*
 * Drives the app's start-up as a user would: the first-run guide and later direct starts from
 * SplashActivity, the update prompt decided by the version and url the server answers, the city
 * choice that home asks for, CityActivity's location requests, and the double-back exit on home.
 * Each test starts screens through Jobs or Robolectric, then runs the main looper so that posted
 * work, timers and server replies take effect before it asserts. splashWithServerVersion swaps the
 * server's version and url for one launch and restores them in a finally block. cityWithFix holds
 * CityActivity's background requests in a list so that a test can run them in its own order.
 */
package com.dalvotia.app.and.dailylife;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.login.CityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 (start), job 2 (choose a city) and job 7 (exit), from the launcher's SplashActivity and home. */
@RunWith(AppRunner.class)
public class StartTest {

    /**
     * After btnStart finishes the guide, a second SplashActivity in the same test finishes itself
     * and goes straight to HomeActivity, so what the first start stored carries over within the
     * test.
     */
    @Test
    public void firstStartShowsTheGuideThenHomeAndLaterStartsGoStraightHome() throws Exception {
        Jobs.start(SplashActivity.class, null);
        GuideActivity guide = Jobs.next(GuideActivity.class);
        Jobs.click(guide, R.id.btnStart);
        assertTrue(guide.isFinishing());
        Jobs.next(HomeActivity.class);

        SplashActivity splash = Jobs.start(SplashActivity.class, null);
        assertTrue(splash.isFinishing());
        Jobs.next(HomeActivity.class);
    }

    @Test
    public void backOnTheSplashOpensNothingLater() throws Exception {
        // Built directly rather than through Jobs.start, whose settle would let the splash's timer
        // move on before back is pressed; settling after destroy runs any delayed work left
        // behind, and that work must start no activity.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        pressBack(splash.get());
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        AppLauncher.settle();
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }

    @Test
    public void newerServerVersionWithUrlPromptsAndLaterGoesHome() throws Exception {
        // Version 1000017 with a non-empty url prompts; settling afterwards still starts nothing,
        // because the timer waits, and only the negative answer lets the splash go on to home.
        AlertDialog prompt = splashWithServerVersion(1000017, "http://127.0.0.1/dailylife.apk", false);
        assertNotNull(prompt);
        assertEquals("现在开始下载安装吗?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        AppLauncher.settle();
        assertNull("the timer waits for the answer", shadowOf(Jobs.app()).getNextStartedActivity());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppLauncher.settle();
        Jobs.next(HomeActivity.class);
    }

    @Test
    public void noPromptWithoutUrlOrWithTheSameVersion() throws Exception {
        // Either condition alone keeps the prompt away: an empty url with 1000017, or a url with
        // 1000016; each launch then goes on to GuideActivity.
        assertNull(splashWithServerVersion(1000017, "", false));
        Jobs.next(GuideActivity.class);
        assertNull(splashWithServerVersion(1000016, "http://127.0.0.1/dailylife.apk", false));
        Jobs.next(GuideActivity.class);
    }

    @Test
    public void newerVersionAnsweredAfterTheTimerMovedOnPromptsNothing() throws Exception {
        // With late set, the reply is held until 3.5 s of virtual time have run, past the 3 s
        // timer, so the splash has already moved on and even a newer version prompts nothing.
        assertNull(splashWithServerVersion(1000017, "http://127.0.0.1/dailylife.apk", true));
        Jobs.next(GuideActivity.class);
    }

    /**
     * The fixed screen qualifiers and native graphics give the list and the dialog real layout, so
     * getChildCount counts laid-out rows and the buttons' heights checked below can be non-zero.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeAsksForACityAndTheChoiceIsStoredAndTitled() throws Exception {
        HomeActivity home = Jobs.start(HomeActivity.class, null);
        CityActivity city = Jobs.next(CityActivity.class);
        ListView list = (ListView) city.findViewById(R.id.lsvCities);
        assertEquals(3, list.getChildCount());
        assertEquals("广州生活圈", ((TextView) list.getChildAt(1).findViewById(R.id.txvName)).getText().toString());

        Jobs.click(list.getChildAt(1));
        ConfirmDialogActivity confirm = Jobs.next(ConfirmDialogActivity.class);
        assertEquals("确定要加入广州生活圈吗?", Jobs.text(confirm, R.id.txvTitle));
        assertTrue("the buttons show", confirm.findViewById(R.id.btnYes).getHeight() > 0 && confirm.findViewById(R.id.btnNo).getHeight() > 0);
        // Answering no leaves CityActivity open and stores nothing: the city id stays 0.
        Jobs.click(confirm, R.id.btnNo);
        assertFalse(city.isFinishing());
        assertEquals(0, G.getUserDailyLifeID());

        Jobs.click(list.getChildAt(1));
        // Answering yes finishes CityActivity, but id 2, the name and the title are only checked
        // once its result reaches home through returnResult; the title reads 广州, a tab-padded
        // middle dot, then the app name.
        Jobs.click(Jobs.next(ConfirmDialogActivity.class), R.id.btnYes);
        assertTrue(city.isFinishing());
        Jobs.returnResult(home, city);
        assertEquals(2, G.getUserDailyLifeID());
        assertEquals("广州生活圈", G.getUserDailyLife());
        assertEquals("广州\t·\t" + home.getString(R.string.app_name), Jobs.text(home, R.id.txvTitle));

        Jobs.start(HomeActivity.class, null);
        assertNull("a stored city is not asked again", shadowOf(Jobs.app()).getNextStartedActivity());
    }

    @Test
    public void theLocatedListStaysWhenTheZeroCoordinateReplyComesLater() throws Exception {
        // The located request (index 0) runs before the zero-coordinate one (index 1): the default
        // row shows 广州生活圈 first, and the later reply must leave that row visible.
        List<Runnable> requests = new ArrayList<>();
        CityActivity city = cityWithFix(requests);
        requests.get(0).run(); // the located reply first
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("广州生活圈", Jobs.text(city, R.id.txvDefaultCity));
        requests.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, city.findViewById(R.id.rllDefault).getVisibility());
    }

    @Test
    public void aFailedLocatedRequestKeepsTheListShown() throws Exception {
        // The zero-coordinate reply comes first; then the located request runs offline, so it
        // fails, and the list must still hold three cities.
        List<Runnable> requests = new ArrayList<>();
        CityActivity city = cityWithFix(requests);
        requests.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        Jobs.offline(() -> requests.get(0).run()); // the located request fails
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ListView) city.findViewById(R.id.lsvCities)).getAdapter().getCount());
    }

    @Test
    public void locationUpdatesEndWithTheCityScreen() throws Exception {
        // Locating registers network-provider updates; destroying CityActivity must remove every
        // one of them.
        CityActivity city = cityWithFix(new ArrayList<Runnable>());
        LocationManager manager = (LocationManager) Jobs.app().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        Jobs.controller(city).pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void twoBacksWithinTwoSecondsOnHomeExit() throws Exception {
        // City id 1 keeps home from opening CityActivity. The first back shows the warning; a
        // second back 2.5 s later only warns again, since the window is 2 s; a third back 1 s
        // after that falls inside the window and finishes home.
        G.setUserDailyLifeID(1);
        HomeActivity home = Jobs.start(HomeActivity.class, null);
        pressBack(home);
        assertEquals("再按一次退出", Jobs.text(home, android.support.design.R.id.snackbar_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        pressBack(home);
        assertFalse("a press after 2 s only warns again", home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        pressBack(home);
        assertTrue(home.isFinishing());
        AppLauncher.settle();
    }

    @Test
    public void loggedInStartWithoutChatNameStillSetsUpWechat() {
        // On a start with a session stored and G.wechatAPI cleared, G.init must create the WeChat
        // API object again.
        G.setSession("s1");
        G.wechatAPI = null;
        G.init(Jobs.app());
        assertNotNull(G.wechatAPI);
    }

    /**
     * The city screen, allowed to locate, with a network fix near Guangzhou; its requests (the located one, then the
     * zero-coordinate one) wait in the list until the test runs them.
     */
    private static CityActivity cityWithFix(List<Runnable> requests) throws Exception {
        // The executor override adds each AsyncTask to the list instead of running it. The
        // permission, the enabled network provider and the last known fix at 113.26 E, 23.13 N let
        // the activity locate at once, so exactly two requests are queued by the time start
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        shadowOf(Jobs.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) Jobs.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(113.26);
        fix.setLatitude(23.13);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        CityActivity city = Jobs.start(CityActivity.class, null);
        assertEquals(2, requests.size());
        return city;
    }

    /**
     * Starts the app from its launcher with the server answering this version (late: only after the 3 s timer has
     * run); the update prompt, if any.
     */
    private static AlertDialog splashWithServerVersion(int version, String url, boolean late) throws Exception {
        // The seed object is reached by reflection, as Jobs.shop loads it from the system class
        // loader; the old version and url are read first so that the finally block can put them
        // back for later tests.
        Object seed = Jobs.field(Jobs.shop(), "seed"); // the server stand-in's, whose version and url it answers
        Method put = seed.getClass().getMethod("put", String.class, Object.class);
        Object oldVersion = seed.getClass().getMethod("get", String.class).invoke(seed, "version");
        Object oldUrl = seed.getClass().getMethod("get", String.class).invoke(seed, "url");
        put.invoke(seed, "version", version);
        put.invoke(seed, "url", url);
        try {
            Intent launch = Jobs.app().getPackageManager().getLaunchIntentForPackage(Jobs.app().getPackageName());
            Activity splash;
            // Holding the server's state blocks its replies while the lock is held. When late is
            // set, 3.5 s of virtual time run inside the lock so the 3 s timer fires first;
            // otherwise the lock is on the local intent, which no other thread holds, so nothing
            // is delayed.
            synchronized (late ? Jobs.shop() : launch) { // the server stand-in answers nothing while its state is held
                splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
                if (late) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            }
            // the reply is awaited without running the clock, as it comes well within the 3 s
            for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == null; i++) {
                // Polls up to 20 times, 100 ms of real time each, idling the looper so a reply can
                // post the dialog, and stops as soon as one exists.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // With no dialog, the timer is left to run and must finish the splash; with a dialog,
            // the splash must stay open.
            if (dialog == null) AppLauncher.settle();
            assertEquals("a prompt only on a splash still open", dialog == null, splash.isFinishing());
            return (AlertDialog) dialog;
        } finally {
            put.invoke(seed, "version", oldVersion);
            put.invoke(seed, "url", oldUrl);
        }
    }

    /**
     * A full down-and-up pair makes a complete back press; 300 ms of virtual time then let the
     * work it posts, such as the snackbar, take effect.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
