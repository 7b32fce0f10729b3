package com.dalvotia.app.and.dailylife.helper;

import android.app.Activity;

import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the jobs started by callers (web links, pushes, banners, chat notices) share beyond Jobs. */
public final class Callers {
    private Callers() {}

    /** Logs in through the login screen, as the user does. */
    public static void login(String phone, String password) throws InterruptedException {
        logIn(start(LoginActivity.class, null), phone, password);
    }

    /**
     * The login that the activity asked for with the request code: the seed account logs in on it, and its
     * result goes back to the activity.
     */
    public static void loginFor(Activity caller, int requestCode) throws InterruptedException {
        LoginActivity login = next(LoginActivity.class);
        assertEquals(requestCode, shadowOf(caller).getNextStartedActivityForResult().requestCode);
        logIn(login, SEED, PASSWORD);
        assertTrue(login.isFinishing());
        returnResult(caller, login);
    }

    /** City 1 chosen from the server's list, stored as CityActivity stores it, for a user who is not logged in. */
    public static void chooseCity() throws Exception {
        JSONObject city = ((JSONObject) server("svr/common/cities")).getJSONArray("cities").getJSONObject(0);
        assertEquals(1, city.getInt("id"));
        G.setUserDailyLifeID(1);
        G.setUserDailyLife(city.getString("name"));
        G.setUserCity(city.getString("city"));
    }

    /** Whether a shown TextView of the activity reads the text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The open case listed first on the home page of city 1 (its id, name, ...). */
    public static JSONObject openCase() throws Exception {
        return ((JSONArray) server("svr/goods", "style", "0", "start", "0", "city", "1")).getJSONObject(0);
    }
}
