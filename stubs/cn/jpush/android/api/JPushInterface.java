/*
 * Stand-in for the JPush SDK: no push service is rebuilt. It holds the action and extra names that
 * the app's receiver tests, and keeps as state whether the app has stopped or resumed the push. A
 * push reaches the app as Android delivers it: a broadcast of one of the ACTION_* actions, with
 * EXTRA_* extras, to service.JPushReceiver, which a run or a test sends itself.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    /** Extra holding the push's custom JSON string. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    /** Extra holding a notification's text. */
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    /** Resume/stop survives a restart, as the push service would remember it. */
    private static final String PREFERENCES = "jpush_stand_in";
    private static final String KEY_STOPPED = "push_stopped";

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setTags(Context context, Set<String> tags) {
    }

    public static void resumePush(Context context) {
        preferences(context).edit().putBoolean(KEY_STOPPED, false).apply();
    }

    public static void stopPush(Context context) {
        preferences(context).edit().putBoolean(KEY_STOPPED, true).apply();
    }

    public static boolean isPushStopped(Context context) {
        return preferences(context).getBoolean(KEY_STOPPED, false);
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
