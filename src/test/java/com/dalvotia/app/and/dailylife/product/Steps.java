package com.dalvotia.app.and.dailylife.product;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.dalvotia.app.and.dailylife.Jobs.*;

/**
 * What the shopping jobs' tests share beyond Jobs. Their accounts are seed accounts of the server stand-in in Hangzhou
 * (city 3), whose goods no other account sees: 13910000000 (coins, won periods of 龙井茶试饮装 with shows, 11 buyers'
 * orders of 保温杯, 8 of 10 丝绸围巾) and 13910000001 (5 yuan of coins).
 */
public final class Steps {
    private Steps() {}

    public static final String BUYER = "13910000000", SMALL = "13910000001";

    /** The app's home in Hangzhou, as after choosing that city. */
    public static HomeActivity home() throws InterruptedException {
        G.setUserDailyLifeID(3);
        G.setUserCity("杭州");
        return start(HomeActivity.class, new Intent());
    }

    /** Home, logged in from the "我的" tab, back on the goods. */
    public static HomeActivity home(String phone) throws Exception {
        HomeActivity home = home();
        logIn(home, phone, PASSWORD);
        click(home, R.id.rllHome);
        return home;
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

    /** Lays the list out at once, as its next frame would, binding the rows that it shows. */
    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** A pull to refresh as Jobs.pull makes it, whose reply has not come yet. */
    public static void startPull(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    public static View lastRow(RecyclerView list) {
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
    }

    /** The shares that the app reported to the server stand-in (which runs outside the sandbox). */
    public static List<JSONObject> reportedShares() throws Exception {
        Object shop = shop();
        List<JSONObject> out = new ArrayList<>();
        synchronized (shop) {
            for (Object share : (List<?>) field(shop, "shares")) out.add(new JSONObject(share.toString()));
        }
        return out;
    }
}
