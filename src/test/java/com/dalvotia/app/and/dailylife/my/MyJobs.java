package com.dalvotia.app.and.dailylife.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.Jobs;
import com.dalvotia.app.and.dailylife.helper.dialogs.AlertDialogActivity;
import com.dalvotia.app.and.dailylife.service.JPushReceiver;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import me.iwf.photopicker.PhotoPickerActivity;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the "my" jobs share beyond Jobs: the "my" page, lists, the photo picker, pushes and the seed winner. */
public final class MyJobs {
    private MyJobs() {}

    /** This helper's seed account, with two won records not shown yet (帆布袋, periods 1 and 2). */
    public static final String WINNER = "13920000000";

    /** The activity's window gains focus, as it does once it shows. */
    public static void focus(Activity activity) throws InterruptedException {
        controller(activity).windowFocusChanged(true);
        settle();
    }

    /** The user leaves the screen for another app and comes back to it. */
    public static void leaveAndReturn(Activity activity) throws InterruptedException {
        controller(activity).pause().stop().restart().start().resume();
        settle();
    }

    /** Drops the screens asked for so far that the test does not follow. */
    public static void skipStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) ;
    }

    /** The title of the next alert the app asked for. */
    public static String alert() {
        return nextIntent(AlertDialogActivity.class).getStringExtra("title");
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The "my" page of the home screen. */
    public static View myPage(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) return f.getView();
        }
        throw new AssertionError("no my page");
    }

    /** Taps the row (or button) that shows the text: the nearest view with a click listener around it. */
    public static void tap(View root, String text) throws InterruptedException {
        View v = find(root, text);
        assertNotNull("nothing shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    /** The row of the list that shows all the texts. */
    public static View row(View list, String... texts) {
        rows:
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            for (String text : texts) if (find(row, text) == null) continue rows;
            return row;
        }
        throw new AssertionError("no row shows " + String.join(", ", texts));
    }

    /** In the photo picker the app opened: ticks the first n pictures (newest first) and taps 完成. */
    public static void pick(Activity caller, int n) throws InterruptedException {
        PhotoPickerActivity picker = next(PhotoPickerActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        for (int i = 0; i < n; i++) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        click(root.getChildAt(3));
        returnResult(caller, picker);
    }

    /** A push notice arrives, as JPush hands it to the app's receiver. */
    public static void push(String alert, String extras) {
        new JPushReceiver().onReceive(app(), new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .putExtra(JPushInterface.EXTRA_ALERT, alert).putExtra(JPushInterface.EXTRA_EXTRA, extras));
    }

    /** From the app's start: HomeActivity, the "my" tab, the login screen; returns home showing the "my" page. */
    public static HomeActivity login(String phone) throws InterruptedException {
        HomeActivity home = start(HomeActivity.class, null);
        skipStarted(); // the city screen: the login sets the city
        logIn(home, phone, PASSWORD);
        return home;
    }

    /** An official-account bind code that the server stand-in printed, for the given follower number (read from its state). */
    @SuppressWarnings("unchecked")
    public static String bindCode(String number) throws Exception {
        Object shop = shop();
        synchronized (shop) {
            for (Map.Entry<String, String> e : ((Map<String, String>) field(shop, "bindCodes")).entrySet()) {
                if (e.getValue().equals(number)) return e.getKey();
            }
        }
        return null;
    }

    /** A session of the account, from the server directly (set-up, not the app's login). */
    public static String session(String phone) throws Exception {
        return Jobs.<JSONObject>server("svr/user/login", "phone", phone, "password", PASSWORD).getString("session");
    }

    /** A small picture in the pictures folder, which the photo picker lists. */
    public static File picture(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
