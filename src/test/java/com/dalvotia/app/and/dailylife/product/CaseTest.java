package com.dalvotia.app.and.dailylife.product;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.Jobs;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ShareDialogActivity;
import com.dalvotia.app.and.dailylife.purchase.BoughtActivity;
import com.dalvotia.app.and.dailylife.purchase.OrderActivity;
import com.dalvotia.app.and.dailylife.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed screen qualifiers keep the same rows laid out on every run, which matters because
 * Steps.row and focused search only the shown children of a list.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CaseTest {

    /**
     * Taps the home tab so the goods list shows that tab's goods, then taps the shown row whose
     * name reads `name`; if that row is not laid out, Steps.row throws an AssertionError before
     * any case screen opens.
     */
    private static CaseActivity open(HomeActivity home, int tab, String name) throws Exception {
        Jobs.click(home, tab);
        Jobs.click(Steps.row((RecyclerView) home.findViewById(R.id.rcvCases), name));
        return Jobs.next(CaseActivity.class);
    }

    /** A footer button's caption, its first child. */
    private static String caption(CaseActivity c, int button) {
        // The casts hold only while the button is a ViewGroup whose first child is a TextView; any
        // other layout throws ClassCastException here.
        return ((TextView) ((ViewGroup) c.findViewById(button)).getChildAt(0)).getText().toString();
    }

    /** The period in the header, the buyers list's first row. */
    private static int period(CaseActivity c) {
        // findViewHolderForAdapterPosition(0) is null unless the header is laid out, which is why
        // the tests scroll back to the top before calling this.
        View header = ((RecyclerView) c.findViewById(R.id.rcyRecord)).findViewHolderForAdapterPosition(0).itemView;
        // Every non-digit is stripped before parsing, so a header reading 第12期 gives 12.
        return Integer.parseInt(Jobs.text(header, R.id.txvNumber).replaceAll("\\D", ""));
    }

    /** The period that the strip of periods underlines. */
    private static String focused(CaseActivity c) {
        // R.id.rcvCases is looked up inside the case screen, so this is the period strip, not the
        // home goods list that shares the id.
        ViewGroup strip = (ViewGroup) c.findViewById(R.id.rcvCases);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Only laid-out cells are scanned, and the first one with a visible underline wins.
            if (strip.getChildAt(i).findViewById(R.id.viwFocus).getVisibility() == View.VISIBLE) return Jobs.text(strip.getChildAt(i), R.id.txvNumber);
        }
        // Null means no shown cell is underlined, and the caller's assertEquals then fails on it.
        return null;
    }

    /** Job: a drawn case from home, with its winner, buyers, period strip and product page; "去夺宝" moves to the latest period. */
    @Test
    public void viewsADrawnCaseThenTheLatestPeriod() throws Exception {
        // The rllEnd tab lists drawn goods, so the case opens on a period that already has a
        // winner.
        CaseActivity c = open(Steps.home(), R.id.rllEnd, "龙井茶试饮装");
        RecyclerView records = (RecyclerView) c.findViewById(R.id.rcyRecord);
        // The header's period is read first, because every later check on the strip and on the
        // previous period is worked out from it.
        int drawn = period(c);
        assertEquals("第" + drawn + "期", focused(c));
        assertEquals(View.VISIBLE, c.findViewById(R.id.rllLuckyDog).getVisibility());
        assertEquals("杭州小圈", Jobs.text(c.findViewById(R.id.rllLuckyDog), R.id.txvWinning));
        assertEquals("11", Jobs.text(c.findViewById(R.id.rllLuckyDog), R.id.txvLuckyCode));
        // A drawn period hides the progress block and shows the winner panel instead.
        assertEquals(View.GONE, c.findViewById(R.id.llContent).getVisibility());
        // Scrolling to the end binds the last row; the count 1 + 1 is the header and a single
        // buyer, the winner.
        Steps.scrollToEnd(records);
        assertEquals(1 + 1, records.getAdapter().getItemCount());
        assertEquals("杭州小圈", Jobs.text(Steps.lastRow(records), R.id.txvPersonName));
        // The list goes back to the top so the header is laid out again for the next period(c)
        // call.
        Steps.scrollToTop(records);

        // Taps the strip cell one period earlier, matched on txvNumber: with drawn = 5 it looks
        // for 第4期, which must be among the shown cells.
        Jobs.click(Steps.row((RecyclerView) c.findViewById(R.id.rcvCases), R.id.txvNumber, "第" + (drawn - 1) + "期"));
        assertEquals(drawn - 1, period(c));
        assertEquals("第" + (drawn - 1) + "期", focused(c));
        Steps.scrollToEnd(records);
        assertEquals(1 + 1, records.getAdapter().getItemCount());
        Steps.scrollToTop(records);

        Jobs.click(c, R.id.rllProductDetail);
        WebActivity web = Jobs.next(WebActivity.class);
        // The Robolectric WebView shadow records the last URL loaded, so the product page is
        // checked without any network rendering.
        assertEquals(G.HOST + "web/product/6", shadowOf((WebView) web.findViewById(R.id.wbvWeb)).getLastLoadedUrl());

        // the latest period is open: its progress shows again and the drawn period's buyer is gone
        assertEquals("去夺宝", caption(c, R.id.lnlBuyTowCaption));
        // The tap changes the same CaseActivity in place, since period(c) and focused(c) are read
        // from it straight afterwards with no Jobs.next.
        Jobs.click(c, R.id.lnlBuyTowCaption);
        assertTrue(period(c) > drawn);
        assertEquals("第" + period(c) + "期", focused(c));
        assertEquals(View.VISIBLE, c.findViewById(R.id.llContent).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.rllLuckyDog).getVisibility());
        assertEquals("立即参与夺宝", caption(c, R.id.lnlBuy));
        Steps.scrollToEnd(records);
        // A count of 1 is the header alone: the newly opened period has no buyers in its list.
        assertEquals(1, records.getAdapter().getItemCount());
    }

    /** The buyers come 10 a page, the "more" row fetching the next (with the 11th, the oldest) once it shows; a refresh starts again. */
    @Test
    public void buyersPageByTen() throws Exception {
        // 保温杯 is in the opening tab and has 11 seed buyers, one more than a page.
        CaseActivity c = open(Steps.home(), R.id.rllOpening, "保温杯");
        RecyclerView records = (RecyclerView) c.findViewById(R.id.rcyRecord);
        // 1 + 10 + 1 is the header, the first ten buyers and the "more" row.
        assertEquals(1 + 10 + 1, records.getAdapter().getItemCount());
        Steps.scrollToEnd(records);
        // The first scroll binds the "more" row, which fetches the next page; the second scroll
        // reaches the new last row, the eleventh and oldest buyer.
        Steps.scrollToEnd(records);
        assertEquals("2025-06-02 10:01:03", Jobs.text(Steps.lastRow(records), R.id.txvTime));
        Steps.scrollToTop(records);
        // After the refresh the list holds only the first page again, so the count returns to 12.
        Jobs.pull((SwipeRefreshLayout) c.findViewById(R.id.srlMain));
        assertEquals(1 + 10 + 1, records.getAdapter().getItemCount());
    }

    /** Back from an order the case reloads; its buyers scroll on before the reply comes. */
    @Test
    public void scrollsTheBuyersWhileReloadingAfterAnOrder() throws Exception {
        CaseActivity c = open(Steps.home(Steps.BUYER), R.id.rllOpening, "保温杯");
        RecyclerView records = (RecyclerView) c.findViewById(R.id.rcyRecord);
        Jobs.click(c, R.id.lnlBuy);
        OrderActivity order = Jobs.next(OrderActivity.class);
        Jobs.click(order, R.id.isCheck);
        Jobs.click(order, R.id.btnPay);
        Jobs.next(BoughtActivity.class);
        // Hands c the result of the order it started: the first start-for-result that c recorded
        // is taken as the order, and c reloads on receiving it.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        // The scroll comes before settle, so the list is moved while the reload's reply is still
        // pending.
        records.scrollBy(0, 2000);
        Jobs.settle();
        assertEquals(1 + 10 + 1, records.getAdapter().getItemCount());
    }

    /** A sold-out period counts down to its draw, at home and on its case screen, which sells no more. */
    @Test
    public void soldOutCaseCountsDown() throws Exception {
        HomeActivity home = Steps.home(Steps.BUYER);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcvCases);
        Steps.scrollToEnd(list);
        // Steps.row searches only shown rows, which is why the list is scrolled to its end first;
        // buying here fills the period, which then counts down to its draw.
        Jobs.click(Steps.row(list, "龙井茶试饮装").findViewById(R.id.txvBuyNow));
        OrderActivity order = Jobs.next(OrderActivity.class);
        Jobs.click(order, R.id.isCheck);
        Jobs.click(order, R.id.btnPay);
        Jobs.next(BoughtActivity.class);
        Steps.scrollToTop(list);

        CaseActivity c = open(home, R.id.rllQuickEnd, "龙井茶试饮装");
        // The home row for the same goods shows its countdown too, once the list has been scrolled
        // back to where that row is laid out.
        assertEquals(View.VISIBLE, Steps.row(list, "龙井茶试饮装").findViewById(R.id.txvTime).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.lnlCountDown).getVisibility());
        assertEquals("本期总需已满", caption(c, R.id.lnlBuy));
        // The buy button is disabled, not just relabelled.
        assertFalse(c.findViewById(R.id.lnlBuy).isEnabled());

        // Counted down to zero on screen, then given the time left again by a refresh: it counts on.
        View time = c.findViewById(R.id.ttvTime);
        // Advancing the main looper by 200 seconds runs the countdown's posted ticks; the
        // assertion holds only because the time left was within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals("00:00:00", Jobs.text(time, R.id.txvHour) + ":" + Jobs.text(time, R.id.txvMinute) + ":" + Jobs.text(time, R.id.txvSecond));
        Jobs.pull((SwipeRefreshLayout) c.findViewById(R.id.srlMain));
        // The seconds digit is read right after the refresh and again two seconds later; a change
        // shows the countdown was restarted from the time the refresh returned.
        String shown = Jobs.text(time, R.id.txvSecond);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shown.equals(Jobs.text(time, R.id.txvSecond)));
    }

    /** The product's two photos: the one shown has a page on either side, each with a photo of its own. */
    @Test
    public void photosHaveAPageOnEitherSide() throws Exception {
        CaseActivity c = open(Steps.home(), R.id.rllOpening, "保温杯");
        ViewGroup photos = (ViewGroup) c.findViewById(R.id.vipImages);
        // Three child views for two photos: the assertion counts the pager's pages, not the
        // photos.
        assertEquals(3, photos.getChildCount());
    }

    /** Job: a case shared to WeChat: the picture goes to WeChat, whose answer reports the share to the server. */
    @Test
    public void sharesACaseToWeChat() throws Exception {
        CaseActivity c = open(Steps.home(Steps.BUYER), R.id.rllOpening, "保温杯");
        List<?> sent = WXAppStandIn.sentRequests;
        int before = sent.size();
        Jobs.click(c, R.id.btnShare);
        Jobs.click(Jobs.next(ShareDialogActivity.class), R.id.btnCancel);
        // Cancelling the share dialog must add no request.
        assertEquals(before, sent.size());

        Jobs.click(c, R.id.btnShare);
        Jobs.click(Jobs.next(ShareDialogActivity.class), R.id.btnSession);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The case id is the "id" extra that started the screen, and the share must carry it
        // unchanged.
        String caseId = c.getIntent().getStringExtra("id");
        JSONObject tx = new JSONObject(req.transaction);
        // The transaction's module is an int here, while the server report below carries it as the
        // string "2".
        assertEquals(2, tx.getInt("module"));
        assertEquals(caseId, tx.getString("data"));
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        assertTrue(req.message.thumbData.length > 0);

        // WXEntryActivity receives WeChat's answer, and it is that answer which reports the share;
        // the last entry in reportedShares is taken as this share.
        Jobs.next(WXEntryActivity.class);
        List<JSONObject> shares = Steps.reportedShares();
        JSONObject share = shares.get(shares.size() - 1);
        assertEquals("2", share.getString("module"));
        assertEquals(caseId, share.getString("data"));
        assertEquals("1", share.getString("style"));
        assertEquals(G.getSession(), share.getString("session"));
    }
}
