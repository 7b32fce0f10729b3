package com.dalvotia.app.and.dailylife.helper;

import com.dalvotia.app.and.dailylife.AppLauncher;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the jobs started by callers (web links, pushes, banners, chat notices) share. */
public final class Callers {
    public static final String PHONE = "13800000000", PASSWORD = "daily123";
    private static int sPhone = 0;

    private Callers() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs posted and delayed work (~10 s) and waits for server replies, as AppLauncher.settle does. */
    public static void settle() throws InterruptedException {
        AppLauncher.settle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent.setClass(app(), cls))
                .setup().get();
        settle();
        return activity;
    }

    /** The next activity the app asked for, which must be of the given class, started. */
    public static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        Intent intent = nextIntent(cls);
        return start(cls, intent);
    }

    public static Intent nextIntent(Class<?> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Logs in through the login screen, as the user does. */
    public static void login(String phone, String password) throws InterruptedException {
        fill(start(LoginActivity.class, null), phone, password);
    }

    private static void fill(LoginActivity login, String phone, String password) throws InterruptedException {
        ((TextView) login.findViewById(R.id.edtPhone)).setText(phone);
        ((TextView) login.findViewById(R.id.edtPassword)).setText(password);
        click(login.findViewById(R.id.btnLogin));
        assertTrue(G.isLogin());
    }

    /**
     * The login that the activity asked for with the request code: the seed account logs in on it, and its
     * result goes back to the activity.
     */
    public static void loginFor(Activity caller, int requestCode) throws InterruptedException {
        LoginActivity login = next(LoginActivity.class);
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        fill(login, PHONE, PASSWORD);
        assertTrue(login.isFinishing());
        shadowOf(caller).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        settle();
    }

    /** A new account (phone 1393000xxxx, no official account bound, city 1) registered on the server. */
    public static String newAccount() throws Exception {
        while (true) {
            String phone = String.format("1393000%04d", ++sPhone);
            JSONObject code = (JSONObject) call("svr/common/identifyingCode", "phone=" + phone + "&process=1");
            if (code.getBoolean("ok")) {
                call("svr/user/register", "phone=" + phone + "&code=" + code.getString("code")
                        + "&password=" + PASSWORD + "&nickname=caller" + sPhone + "&city=1");
                return phone;
            }
        }
    }

    /** City 1 chosen from the server's list, stored as CityActivity stores it, for a user who is not logged in. */
    public static void chooseCity() throws Exception {
        JSONObject city = ((JSONObject) call("svr/common/cities", "")).getJSONArray("cities").getJSONObject(0);
        assertEquals(1, city.getInt("id"));
        G.setUserDailyLifeID(1);
        G.setUserDailyLife(city.getString("name"));
        G.setUserCity(city.getString("city"));
    }

    /** Whether a shown TextView under the view reads the text. */
    public static boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    public static void click(View view) throws InterruptedException {
        assertNotNull(view);
        view.performClick();
        settle();
    }

    /** A call to the server stand-in, as a page or another device would make it. */
    public static Object call(String path, String form) throws Exception {
        return new JSONTokener(fetch(path, form)).nextValue();
    }

    /** The text the server stand-in answers to a POST of the form to the path. */
    public static String fetch(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dailylife.host") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        }
        return b.toString("UTF-8");
    }

    /** The open case listed first on the home page of city 1 (its id, name, ...). */
    public static JSONObject openCase() throws Exception {
        return ((JSONArray) call("svr/goods", "style=0&start=0&city=1")).getJSONObject(0);
    }
}
