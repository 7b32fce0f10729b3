package com.dalvotia.app.and.dailylife;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.login.LoginActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of every package share: starting screens as Android would, tapping and typing, logging in, and the
 * server stand-in's calls and state.
 */
public final class Jobs {
    private Jobs() {}

    /** The seed account, and the password of the server stand-in's seed accounts and of the new accounts. */
    public static final String SEED = "13800000000", PASSWORD = "daily123";
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();
    private static int accounts = 0;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs posted and delayed work (10 s of virtual time) and waits for server replies, as the launcher does. */
    public static void settle() throws InterruptedException {
        AppLauncher.settle();
    }

    /** Starts an activity as Android would, then lets its posted work and server replies run. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(cls,
                intent == null ? new Intent(app(), cls) : intent.setClass(app(), cls)).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** What drives a started activity through its life (pause, stop, focus, ...). */
    public static ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Starts the next activity that the app asked for, which must be of the given class. */
    public static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        return start(cls, nextIntent(cls));
    }

    /** The next activity that the app asked for, which must be of the given class, not started. */
    public static Intent nextIntent(Class<?> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Hands the finished activity's result back to the one that started it for a result, and destroys the finished
     * one, as Android does: its window is gone, so work that it left running (a countdown) lays nothing out later.
     */
    public static void returnResult(Activity caller, Activity finished) throws InterruptedException {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        if (finished.isFinishing()) controller(finished).pause().stop().destroy();
        settle();
    }

    /** The shown view with this id (fragments of other steps stay in the window, hidden), else the first one. */
    public static View view(Activity activity, int id) {
        View view = find(activity.getWindow().getDecorView(), id);
        return view != null ? view : activity.findViewById(id);
    }

    private static View find(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown TextView under the view that reads the text. */
    public static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static void click(Activity activity, int id) throws InterruptedException {
        click(view(activity, id));
    }

    public static void click(View view) throws InterruptedException {
        assertNotNull(view);
        view.performClick();
        settle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A pull to refresh, as the user's swipe ends it. */
    public static void pull(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();
    }

    /** Taps "my" on home while logged out: the login screen. */
    public static LoginActivity login(HomeActivity home) throws InterruptedException {
        click(home, R.id.rllMy);
        return next(LoginActivity.class);
    }

    /** Logs in from home's "my" tab, back on home. */
    public static void logIn(HomeActivity home, String phone, String password) throws InterruptedException {
        LoginActivity login = login(home);
        logIn(login, phone, password);
        returnResult(home, login);
    }

    /** Logs in on the login screen, as the user does. */
    public static void logIn(LoginActivity login, String phone, String password) throws InterruptedException {
        type(login, R.id.edtPhone, phone);
        type(login, R.id.edtPassword, password);
        click(login, R.id.btnLogin);
        assertTrue(G.isLogin());
        assertEquals(phone, G.preference.getString(G.KEY_PHONE));
    }

    /** A new account (1392000xxxx, nickname 测试 and its last 4 digits, city 1, no official account bound). */
    public static String newAccount() throws Exception {
        while (true) {
            String phone = String.format("1392000%04d", ++accounts);
            if (account(phone, PASSWORD, "测试" + phone.substring(7))) return phone;
        }
    }

    /** Registers an account with the server directly (the SMS code comes back in the reply); false if the phone is taken. */
    public static boolean account(String phone, String password, String nickname) throws Exception {
        JSONObject sent = server("svr/common/identifyingCode", "phone", phone, "process", "1");
        if (!sent.getBoolean("ok")) return false;
        assertEquals(true, Jobs.<JSONObject>server("svr/user/register", "phone", phone, "code", sent.getString("code"),
                "password", password, "nickname", nickname, "city", "1").getBoolean("ok"));
        return true;
    }

    /** A call to the server stand-in, as test set-up, a page or another device would make it: its JSON reply. */
    @SuppressWarnings("unchecked")
    public static <T> T server(String path, String... fields) throws Exception {
        return (T) new JSONTokener(fetch(path, fields)).nextValue();
    }

    /** The text the server stand-in answers to a POST of the fields (name, value, ...) to the path. */
    public static String fetch(String path, String... fields) throws Exception {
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
            return s.useDelimiter("\\A").next();
        }
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the network down: each request the app sends in it fails. */
    public static void offline(Step step) throws Exception {
        String host = G.HOST;
        G.HOST = "http://127.0.0.1:1/";
        try {
            step.run();
        } finally {
            G.HOST = host;
        }
    }

    /** The SMS code the server stand-in sent to this phone for this process ("1" register, "2" reset, "" bind), as the user reads it. */
    public static String smsCode(String phone, String process) throws Exception {
        return ((String[]) ((Map<?, ?>) field(shop(), "codes")).get(phone + "|" + process))[0];
    }

    /** The server stand-in's state (it runs outside the sandbox). */
    public static Object shop() throws Exception {
        Field shop = ClassLoader.getSystemClassLoader().loadClass("server.StubServer").getDeclaredField("shop");
        shop.setAccessible(true);
        return shop.get(null);
    }

    /** A field of the object, however private (the server stand-in's state keeps its own). */
    public static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
