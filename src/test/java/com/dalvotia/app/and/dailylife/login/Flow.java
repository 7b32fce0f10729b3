package com.dalvotia.app.and.dailylife.login;

import com.dalvotia.app.and.dailylife.AppLauncher;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the login tests share: the screens as Android starts them, taps and keys, and the server stand-in. */
final class Flow {
    private Flow() {}

    /** Runs posted and delayed work (10 s of virtual time) and waits for server replies. */
    static void settle() throws InterruptedException {
        AppLauncher.settle();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
        settle();
        return activity;
    }

    /** Starts the activity the app asked for last, which must be of the given class. */
    static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Hands the finished activity's result to the one that started it for a result. */
    static void back(Activity caller, Activity finished) throws InterruptedException {
        shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** The shown view with this id (fragments of other steps stay in the window, hidden). */
    static View view(Activity activity, int id) {
        View view = find(activity.getWindow().getDecorView(), id);
        assertNotNull("no shown view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    private static View find(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int id) throws InterruptedException {
        view(activity, id).performClick();
        settle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** Taps the view, then reads the snackbar it shows (before it times out) and lets it go. */
    static String snack(Activity activity, int id) throws InterruptedException {
        view(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String text = text(activity, android.support.design.R.id.snackbar_text);
        settle();
        return text;
    }

    /** What a dialog activity says: "title|message". */
    static String says(Activity dialog) {
        return text(dialog, R.id.txvTitle) + "|" + text(dialog, R.id.txvMessage);
    }

    static void pressBack(Activity activity) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Home with a city chosen, as it opens on a later start. */
    static HomeActivity home() throws InterruptedException {
        G.setUserDailyLifeID(1);
        G.setUserDailyLife("北京生活圈");
        G.setUserCity("北京");
        return start(HomeActivity.class, new Intent());
    }

    /** Taps "my" while logged out: the login screen. */
    static LoginActivity login(HomeActivity home) throws InterruptedException {
        click(home, R.id.rllMy);
        return next(LoginActivity.class);
    }

    /** Logs in from home's "my" tab, back on home. */
    static void logIn(HomeActivity home, String phone, String password) throws InterruptedException {
        LoginActivity login = login(home);
        type(login, R.id.edtPhone, phone);
        type(login, R.id.edtPassword, password);
        click(login, R.id.btnLogin);
        back(home, login);
    }

    // ---- the server stand-in (stubs/server), reached through its public calls or, outside the sandbox, its state

    static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(G.HOST + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Registers an account of its own through the server's calls (the SMS code comes back in the reply). */
    static void account(String phone, String password) throws Exception {
        String code = post("svr/common/identifyingCode", "process=1&phone=" + phone).getString("code");
        assertEquals(true, post("svr/user/register", "city=1&nickname=n" + phone + "&phone=" + phone
                + "&code=" + code + "&password=" + password).getBoolean("ok"));
    }

    static Object shop() throws Exception {
        return field(ClassLoader.getSystemClassLoader().loadClass("server.StubServer"), null, "shop");
    }

    /** The SMS code the server sent to this phone for this process ("1" register, "2" reset). */
    static String smsCode(String phone, String process) throws Exception {
        return ((String[]) ((Map<?, ?>) field(shop().getClass(), shop(), "codes")).get(phone + "|" + process))[0];
    }

    /** Drops the account from the server, as if it had never registered. */
    static void unregister(String phone) throws Exception {
        List<?> users = (List<?>) field(shop().getClass(), shop(), "users");
        for (Object u : users.toArray()) {
            if (phone.equals(field(u.getClass(), u, "phone"))) users.remove(u);
        }
    }

    private static Object field(Class<?> cls, Object object, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }
}
