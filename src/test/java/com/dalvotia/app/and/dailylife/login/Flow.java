package com.dalvotia.app.and.dailylife.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.Jobs;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;

import java.time.Duration;
import java.util.List;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the login tests share beyond Jobs: home in Beijing, snackbars, dialogs, the back key, and the server's codes. */
final class Flow {
    private Flow() {}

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

    /** Registers an account of its own through the server's calls, nicknamed "n" and its phone. */
    static void account(String phone, String password) throws Exception {
        assertTrue(Jobs.account(phone, password, "n" + phone));
    }

    /** Drops the account from the server, as if it had never registered. */
    static void unregister(String phone) throws Exception {
        List<?> users = (List<?>) field(shop(), "users");
        for (Object u : users.toArray()) {
            if (phone.equals(field(u, "phone"))) users.remove(u);
        }
    }
}
