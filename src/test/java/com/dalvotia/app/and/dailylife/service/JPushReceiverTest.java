/*
 * Drives the app's push receiver the way Android would, by broadcasting JPush intents to the app's
 * own package, and then checks which screen opens or what the home and message screens show.
 * push() sends a broadcast and then runs the main looper, so every assertion after it sees the
 * receiver's work. notice() builds the extras for notifications, orders() builds a custom message
 * of order records, and tick() advances the main looper by one 5 s step of the home bar.
 * G.latestOrders is static state that outlives a test, so it is cleared after each one.
 */
package com.dalvotia.app.and.dailylife.service;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import com.dalvotia.app.and.dailylife.my.info.BindPhoneActivity;
import com.dalvotia.app.and.dailylife.my.message.MessageActivity;
import com.dalvotia.app.and.dailylife.product.CaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;

import cn.jpush.android.api.JPushInterface;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.helper.Callers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as Android delivers them to the manifest's receiver: J38 opened, J39 received, J40 custom message. */
@RunWith(AppRunner.class)
public class JPushReceiverTest {

    /**
     * Runs after every test, so orders pushed by one test never appear in the home bar of the
     * next.
     */
    @After
    public void noOrdersLeft() {
        G.latestOrders.clear();
    }

    /** Sends the push as the push service does; Android delivers it on the main thread. */
    private static void push(String action, String alert, String extras) {
        // setPackage keeps the broadcast inside this app. Both extras are always set, with ""
        // where a test has no alert text.
        app().sendBroadcast(new Intent(action).setPackage(app().getPackageName())
                .putExtra(JPushInterface.EXTRA_ALERT, alert).putExtra(JPushInterface.EXTRA_EXTRA, extras));
        // A broadcast is only delivered when the main looper runs. idle() runs everything already
        // due, so the receiver has acted before push() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String notice(int style, int module, String data) throws Exception {
        // For example, notice(1, 2, "7") gives an object holding style 1, module 2 and data "7".
        // data carries the id that the module opens.
        return new JSONObject().put("style", style).put("module", module).put("data", data).toString();
    }

    @Test
    public void openedNotificationOpensItsModule() throws Exception {
        JSONObject item = openCase();
        login(SEED, PASSWORD);
        start(HomeActivity.class, null);
        // Style 1 with module 2 is expected to open the case screen for the pushed id.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "", notice(1, 2, item.getString("id")));
        assertTrue(shows(next(CaseActivity.class), item.getString("name")));

        // The same module with style 0 is expected to lead to the message screen instead of the
        // case.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "", notice(0, 2, item.getString("id")));
        nextIntent(MessageActivity.class);
        // Extras with no module must start no activity at all.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "", "{\"style\":1}");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** J7 (301): a push to bind the phone, opened while logged out, opens the login, then binding. */
    @Test
    public void openedNotificationAsksForTheLoginFirst() throws Exception {
        chooseCity();
        HomeActivity home = start(HomeActivity.class, null);
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "", notice(1, 301, ""));
        loginFor(home, 10301);
        next(BindPhoneActivity.class);
    }

    /** Styles 0 and 1 are saved as notices, 2 as an announcement, others not; "点击查看" opens the notice's module. */
    @Test
    public void receivedNoticesAreSavedUnreadAndOpenTheirModule() throws Exception {
        JSONObject item = openCase();
        // A fresh account is used because the counts below assume no earlier messages.
        login(newAccount(), PASSWORD);
        HomeActivity home = start(HomeActivity.class, null);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "新品上架", notice(0, 2, item.getString("id")));
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "看看晒单", notice(1, 5, ""));
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "春节放假公告", notice(2, 0, ""));
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "不保存", notice(3, 0, ""));
        // Three pushes are counted as unread, one for each of styles 0, 1 and 2. The style 3 push
        // adds nothing.
        assertEquals(3, G.easemobHelper.customServiceUnreadCount());

        click(home.findViewById(R.id.rllMy));
        assertEquals(View.VISIBLE, home.findViewById(R.id.txvMsgIcon).getVisibility());
        click(home.findViewById(R.id.rllMessage));
        MessageActivity messages = next(MessageActivity.class);
        assertTrue(shows(messages, "新品上架") && shows(messages, "看看晒单") && shows(messages, "春节放假公告"));
        assertFalse(shows(messages, "不保存"));
        // Opening the message screen brings the unread count back to 0.
        assertEquals(0, G.easemobHelper.customServiceUnreadCount());

        List<View> links = withId(messages.findViewById(R.id.rcvMessages), R.id.txvClickToView, new ArrayList<View>());
        // Only the two notices (styles 0 and 1) carry a "点击查看" link; the announcement does not.
        // The first link belongs to the module 2 notice.
        assertEquals(2, links.size());
        click(links.get(0));
        assertTrue(shows(next(CaseActivity.class), item.getString("name")));
    }

    /**
     * Walks the tree depth first and adds a view before its children. In a RecyclerView this
     * reaches only the rows that are laid out.
     */
    private static List<View> withId(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            withId(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found;
    }

    /**
     * Takes user and name in pairs, so an odd count of arguments fails on userAndName[i + 1].
     * 360000 ms is six minutes, and every record gets that same time.
     */
    private static String orders(String... userAndName) throws Exception {
        JSONArray records = new JSONArray();
        String sixMinutesAgo = DateHelper.datetimeToString(new Date(System.currentTimeMillis() - 360000L));
        for (int i = 0; i < userAndName.length; i += 2) {
            records.put(new JSONObject().put("user", userAndName[i]).put("name", userAndName[i + 1]).put("time", sixMinutesAgo));
        }
        return new JSONObject().put("record", records).toString();
    }

    /** The home bar shows the pushed orders one by one, every 5 s; a new list replaces the old, an empty push does not. */
    @Test
    public void customMessageReplacesTheOrdersTheHomeBarShows() throws Exception {
        chooseCity();
        HomeActivity home = start(HomeActivity.class, null);
        // The bar stays hidden while no orders have been pushed.
        assertEquals(View.GONE, home.findViewById(R.id.rllBar).getVisibility());

        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "", orders("阿明", "智能手机", "小红", "蓝牙耳机"));
        tick();
        assertTrue(shows(home, "阿明") && shows(home, "5分钟前参与了") && shows(home, "智能手机"));
        tick();
        assertTrue(shows(home, "小红") && shows(home, "蓝牙耳机"));

        // The rotation goes on from where it stopped rather than restarting. After two ticks, the
        // next tick shows the third record of the new list, 老张.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "", orders("老王", "电饭煲", "老李", "台灯", "老张", "雨伞"));
        tick();
        assertTrue(shows(home, "老张") && shows(home, "雨伞"));
        // A blank push leaves the current list, so the bar stays visible.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "", " ");
        tick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rllBar).getVisibility());
    }

    private static void tick() {
        // idleFor moves the clock on by 5 s and runs every task that falls due, which is one step
        // of the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
