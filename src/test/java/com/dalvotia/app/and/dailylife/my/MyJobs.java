package com.dalvotia.app.and.dailylife.my;

import com.dalvotia.app.and.dailylife.AppLauncher;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.helper.dialogs.AlertDialogActivity;
import com.dalvotia.app.and.dailylife.login.LoginActivity;
import com.dalvotia.app.and.dailylife.service.JPushReceiver;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;

import cn.jpush.android.api.JPushInterface;
import me.iwf.photopicker.PhotoPickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the "my" jobs share: starting screens as Android would, logging in, and setting up accounts. */
public final class MyJobs {
    private MyJobs() {}

    /** The seed account; and this helper's seed account, with two won records not shown yet (帆布袋, periods 1 and 2). */
    public static final String SEED = "13800000000", WINNER = "13920000000", PASSWORD = "daily123";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs posted and delayed work and waits for server replies, as the launcher does. */
    public static void settle() throws InterruptedException {
        AppLauncher.settle();
    }

    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    public static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(cls,
                intent == null ? new Intent(app(), cls) : intent.setClass(app(), cls)).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** The activity's window gains focus, as it does once it shows. */
    public static void focus(Activity activity) throws InterruptedException {
        controllers.get(activity).windowFocusChanged(true);
        settle();
    }

    /** The user leaves the screen for another app and comes back to it. */
    public static void leaveAndReturn(Activity activity) throws InterruptedException {
        controllers.get(activity).pause().stop().restart().start().resume();
        settle();
    }

    /** The next activity the app asked for, which must be of the given class, started. */
    public static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        return start(cls, nextIntent(cls));
    }

    public static Intent nextIntent(Class<?> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the finished activity's result back to the one that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) throws InterruptedException {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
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

    public static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The user pulls the list down to refresh it. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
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

    public static void click(Activity activity, int id) throws InterruptedException {
        click(activity.findViewById(id));
    }

    public static void click(View view) throws InterruptedException {
        assertNotNull(view);
        view.performClick();
        settle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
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
        click(home, R.id.rllMy);
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.edtPhone, phone);
        type(login, R.id.edtPassword, PASSWORD);
        click(login, R.id.btnLogin);
        returnResult(home, login);
        return home;
    }

    /** A new account of this helper's range (1392000xxxx), registered with the server directly. */
    public static String newAccount() throws Exception {
        while (true) {
            String phone = String.format("1392000%04d", ++accounts);
            JSONObject sent = server("svr/common/identifyingCode", "phone", phone, "process", "1");
            if (!sent.getBoolean("ok")) continue; // taken by an earlier test
            assertEquals(true, MyJobs.<JSONObject>server("svr/user/register", "phone", phone, "code", sent.getString("code"),
                    "password", PASSWORD, "nickname", "测试" + phone.substring(7), "city", "1").getBoolean("ok"));
            return phone;
        }
    }

    private static int accounts = 0;

    /** An official-account bind code that the server stand-in printed, for the given follower number (read from its state). */
    @SuppressWarnings("unchecked")
    public static String bindCode(String number) throws Exception {
        Field shop = ClassLoader.getSystemClassLoader().loadClass("server.StubServer").getDeclaredField("shop");
        shop.setAccessible(true);
        Object state = shop.get(null);
        Field codes = state.getClass().getDeclaredField("bindCodes");
        codes.setAccessible(true);
        synchronized (state) {
            for (Map.Entry<String, String> e : ((Map<String, String>) codes.get(state)).entrySet()) {
                if (e.getValue().equals(number)) return e.getKey();
            }
        }
        return null;
    }

    /** A session of the account, from the server directly (set-up, not the app's login). */
    public static String session(String phone) throws Exception {
        return MyJobs.<JSONObject>server("svr/user/login", "phone", phone, "password", PASSWORD).getString("session");
    }

    /** A call to the server stand-in, as test set-up: its JSON reply. */
    @SuppressWarnings("unchecked")
    public static <T> T server(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("dailylife.host") + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return (T) new JSONTokener(s.useDelimiter("\\A").next()).nextValue();
        }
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
