package com.dalvotia.app.and.dailylife.product;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.Jobs;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.WebActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.Scanner;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

    /** Job: the home goods, with the carousel, the pictures, the latest-orders bar, the tabs, paging by 10 and refresh. */
    @Test
    public void browsesTheGoods() throws Exception {
        HomeActivity home = Steps.home();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcvCases);
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.lnlDots)).getChildCount());
        assertNotNull(((ImageView) ((ViewGroup) home.findViewById(R.id.vipImages)).getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) Steps.row(list, "保温杯").findViewById(R.id.imvImage)).getDrawable());

        // the push of the latest orders runs on the bar, one every 5 s, stopping at the last
        home.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"record\":[{\"user\":\"阿明\",\"name\":\"保温杯\",\"time\":\"2025-06-01 10:00:00\"},"
                        + "{\"user\":\"小红\",\"name\":\"丝绸围巾\",\"time\":\"2025-06-01 10:01:00\"}]}"));
        Jobs.settle();
        View bar = home.findViewById(R.id.rllBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("小红", Jobs.text(bar, R.id.txvName));
        assertEquals("丝绸围巾", Jobs.text(bar, R.id.txvProductName));

        Jobs.click(home, R.id.rllQuickEnd);
        assertEquals("剩余:2", Jobs.text(Steps.row(list, "丝绸围巾"), R.id.txvQuantity));

        // drawn: a page of 10 and the "more" row, which fetches the next page once it shows; the oldest draw ends it
        Jobs.click(home, R.id.rllEnd);
        assertEquals(1 + 10 + 1, list.getAdapter().getItemCount());
        Steps.scrollToEnd(list);
        Steps.scrollToEnd(list);
        int rows = list.getAdapter().getItemCount();
        assertTrue(rows > 12);
        assertEquals("蓝牙耳机", Jobs.text(Steps.lastRow(list), R.id.txvName));
        assertEquals("期号:第1期", Jobs.text(Steps.lastRow(list), R.id.txvPeriod));

        // pull to refresh starts again from the first page
        Steps.scrollToTop(list);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.srlCases);
        Jobs.pull(refresh);
        assertFalse(refresh.isRefreshing());
        assertEquals(1 + 10 + 1, list.getAdapter().getItemCount());
    }

    /** A tab tapped with the goods scrolled down and back: the list scrolls on before the tab's goods come. */
    @Test
    public void scrollsWhileATabLoads() throws Exception {
        HomeActivity home = Steps.home();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcvCases);
        Jobs.click(home, R.id.rllEnd);
        list.scrollBy(0, 1500);
        list.scrollBy(0, -1500);
        Jobs.view(home, R.id.rllQuickEnd).performClick();
        list.scrollBy(0, 1500);
        Jobs.settle();
        assertEquals("丝绸围巾", Jobs.text(Steps.row(list, "丝绸围巾"), R.id.txvName));
    }

    /** The drawn goods' first page and the next, each once. */
    private static int firstPages() throws Exception {
        int next = ((JSONArray) Jobs.server("svr/goods/", "city", "3", "style", "2", "start", "10")).length();
        return 1 + 10 + next + (next == 10 ? 1 : 0);
    }

    /** The "more" row shown and then tapped before its page comes: the page comes once. */
    @Test
    public void aPageAskedTwiceComesOnce() throws Exception {
        HomeActivity home = Steps.home();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcvCases);
        Jobs.click(home, R.id.rllEnd);
        list.scrollToPosition(11);
        Steps.layout(list);
        Jobs.click(Steps.lastRow(list));
        assertEquals(firstPages(), list.getAdapter().getItemCount());
    }

    /** The "more" row shown while a pull to refresh loads: the refresh replaces the goods. */
    @Test
    public void aRefreshReplacesWithMoreShown() throws Exception {
        HomeActivity home = Steps.home();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcvCases);
        Jobs.click(home, R.id.rllEnd);
        Steps.startPull((SwipeRefreshLayout) home.findViewById(R.id.srlCases));
        list.scrollToPosition(11);
        Steps.layout(list);
        Jobs.settle();
        assertEquals(firstPages(), list.getAdapter().getItemCount());
    }

    /** Job: the information pages of the home shortcuts, each in WebActivity. */
    @Test
    public void readsTheInformationPages() throws Exception {
        HomeActivity home = Steps.home();
        int[] shortcuts = {R.id.rllFree, R.id.rllRule, R.id.rllFAQ};
        String[] titles = {"免费领圈币", "夺宝规则", "常见问题"}, paths = {"web/free?city=3", "web/rule?city=3", "web/faq?city=3"};
        for (int i = 0; i < shortcuts.length; i++) {
            Jobs.click(home, shortcuts[i]);
            WebActivity web = Jobs.next(WebActivity.class);
            assertEquals(titles[i], Jobs.text(web, R.id.txvTitle));
            String url = shadowOf((WebView) web.findViewById(R.id.wbvWeb)).getLastLoadedUrl();
            assertEquals(G.HOST + paths[i], url);
            assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h3>" + titles[i]));
        }
    }
}
