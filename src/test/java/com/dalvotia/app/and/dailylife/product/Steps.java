package com.dalvotia.app.and.dailylife.product;

import com.dalvotia.app.and.dailylife.AppLauncher;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.login.LoginActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the shopping jobs' tests share. Their accounts are seed accounts of the server stand-in in Hangzhou (city 3),
 * whose goods no other account sees: 13910000000 (coins, won periods of 龙井茶试饮装 with shows, 11 buyers' orders of
 * 保温杯, 8 of 10 丝绸围巾) and 13910000001 (5 yuan of coins).
 */
public final class Steps {
    private Steps() {}

    public static final String BUYER = "13910000000", SMALL = "13910000001";
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs posted and delayed work and waits for server replies, as the launcher does. */
    public static void settle() throws InterruptedException {
        AppLauncher.settle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent.setClass(app(), cls)).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    public static ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Starts the next activity that the app asked for, which must be of the given class. */
    public static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** The app's home in Hangzhou, as after choosing that city. */
    public static HomeActivity home() throws InterruptedException {
        G.setUserDailyLifeID(3);
        G.setUserCity("杭州");
        return start(HomeActivity.class, new Intent());
    }

    /** Home, logged in from the "我的" tab, back on the goods. */
    public static HomeActivity home(String phone) throws Exception {
        HomeActivity home = home();
        click(home, R.id.rllMy);
        LoginActivity login = next(LoginActivity.class);
        login(login, phone);
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        click(home, R.id.rllHome);
        return home;
    }

    public static void login(LoginActivity login, String phone) throws InterruptedException {
        ((TextView) login.findViewById(R.id.edtPhone)).setText(phone);
        ((TextView) login.findViewById(R.id.edtPassword)).setText("daily123");
        click(login, R.id.btnLogin);
        assertEquals(phone, G.preference.getString(G.KEY_PHONE));
    }

    public static void click(Activity activity, int id) throws InterruptedException {
        click(activity.findViewById(id));
    }

    public static void click(View view) throws InterruptedException {
        assertNotNull(view);
        view.performClick();
        settle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown row whose view `id` reads `text`. */
    public static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(id);
            if (name instanceof TextView && ((TextView) name).getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    public static View row(RecyclerView list, String name) {
        return row(list, R.id.txvName, name);
    }

    /** Scrolls to the last row, which binds it, then to the top again. */
    public static void scrollToEnd(RecyclerView list) throws InterruptedException {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
    }

    public static void scrollToTop(RecyclerView list) throws InterruptedException {
        list.scrollToPosition(0);
        settle();
    }

    public static View lastRow(RecyclerView list) {
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
    }

    /** A pull to refresh, as the user's swipe ends it. */
    public static void pull(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();
    }

    /** The shares that the app reported to the server stand-in (which runs outside the sandbox). */
    public static List<JSONObject> reportedShares() throws Exception {
        Field shop = Class.forName("server.StubServer", true, ClassLoader.getSystemClassLoader()).getDeclaredField("shop");
        shop.setAccessible(true);
        Object state = shop.get(null);
        Field shares = state.getClass().getDeclaredField("shares");
        shares.setAccessible(true);
        List<JSONObject> out = new ArrayList<>();
        synchronized (state) {
            for (Object share : (List<?>) shares.get(state)) out.add(new JSONObject(share.toString()));
        }
        return out;
    }
}
