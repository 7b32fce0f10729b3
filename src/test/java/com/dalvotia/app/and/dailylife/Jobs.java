package com.dalvotia.app.and.dailylife;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: starting screens as Android would, tapping, and waiting for the server. */
final class Jobs {
    private Jobs() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as Android would, then lets its posted work and server replies run. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent.setClass(app(), cls))
                .setup().get();
        AppLauncher.settle();
        return activity;
    }

    /** Starts the next activity that the app asked for, which must be of the given class. */
    static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started, expected " + cls.getSimpleName(), intent);
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    static void click(Activity activity, int id) throws InterruptedException {
        click(activity.findViewById(id));
    }

    static void click(View view) throws InterruptedException {
        assertNotNull(view);
        view.performClick();
        AppLauncher.settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
