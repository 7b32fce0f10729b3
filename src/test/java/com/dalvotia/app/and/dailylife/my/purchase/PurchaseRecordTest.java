/*
 * Checks the purchase records, the page of numbers a winning record opens, and the winning's
 * details. Expected counts and numbers are read from the server first, then compared with what the
 * screens draw. Some steps feed a server reply straight into handleHttpResult. Others open a
 * screen by its module number, without the "my" page. The WINNER account covers a winning whose
 * show has not been written yet.
 */
package com.dalvotia.app.and.dailylife.my.purchase;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.my.show.ShowCreatingActivity;
import com.dalvotia.app.and.dailylife.purchase.OrderActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.my.MyJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen keeps all the records on screen, so rows far down the list can be found.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "h2000dp")
public class PurchaseRecordTest {

    /** Job 8: the tabs with their counts; buying more of a running case; a won record's numbers and its winning. */
    @Test
    public void purchaseRecords() throws Exception {
        // The tab titles are checked against these server counts, whatever the seed data holds.
        JSONObject count = server("svr/user/my/purchase/count", "session", session(SEED));
        HomeActivity home = login(SEED);
        click(myPage(home).findViewById(R.id.rllPurchaseRecord));
        PurchaseRecordActivity records = next(PurchaseRecordActivity.class);
        // Each title is the tab's name followed by its count in full-width parentheses.
        assertEquals("全部（" + count.getInt("all") + "）", text(records, R.id.txvAll));
        assertEquals("即将开奖（" + count.getInt("preLottery") + "）", text(records, R.id.txvQuickEnd));
        assertEquals("已开奖（" + count.getInt("over") + "）", text(records, R.id.txvEnd));
        View list = records.findViewById(R.id.rcvRecord);
        click(row(list, "智能手机", "进行中").findViewById(R.id.txvAddBuy));
        Intent order = nextIntent(OrderActivity.class);
        assertEquals("智能手机 300", order.getStringExtra("name") + " " + order.getIntExtra("quantity", 0)); // the case's size

        offline(() -> pull((SwipeRefreshLayout) records.findViewById(R.id.srlRefresh))); // a refresh that fails ends its loading
        records.findViewById(R.id.rllQuickEnd).performClick(); // a tab tapped while another still loads
        click(records, R.id.rllEnd);
        assertNull(find(list, "进行中")); // the drawn records only
        View won = row(list, "蓝牙耳机", "参与期号：第1期"); // the seed account's win
        click(won.findViewById(R.id.txvAllNumber));
        PurchaseRecordDialog numbers = next(PurchaseRecordDialog.class);
        assertEquals("我已经购买20份，以下是我的夺宝记录", text(numbers, R.id.txvMyRecord));
        // Builds "101,102,…,120": twenty numbers, one per share bought, as the twenty shares in
        // the text above.
        StringBuilder codes = new StringBuilder("101");
        for (int i = 2; i <= 20; i++) codes.append(",").append(100 + i);
        assertNotNull(find(numbers.findViewById(R.id.rcyRecord), codes.toString()));
        click(won.findViewById(R.id.txvRecord));
        assertEquals("参与期号：第1期", text(next(WinningActivity.class), R.id.txvInNumber));
    }

    /** A full page of ten adds the "more" row; once it shows, the next page is appended, not put in place of the list. */
    @Test
    public void fullPageLoadsTheNextWhenMoreShows() throws Exception {
        login(SEED);
        // Module 102 opens the records list directly.
        ModuleHelper.showModule(102);
        PurchaseRecordActivity records = next(PurchaseRecordActivity.class);
        JSONArray page = server("svr/user/my/purchase/all", "session", G.getSession()), full = new JSONArray();
        // Cycles the server's page to exactly ten entries. For example, a page of 3 gives items
        // 0,1,2,0,1,2,0,1,2,0. An empty page would make the modulo throw ArithmeticException.
        for (int i = 0; i < 10; i++) full.put(page.get(i % page.length()));
        records.handleHttpResult(1, full); // the reply to the list request, a full page
        settle();
        RecyclerView list = (RecyclerView) records.findViewById(R.id.rcvRecord);
        // Scrolling to position 10, just past the ten records, brings the "more" row on screen.
        list.scrollToPosition(10);
        settle();
        JSONArray second = server("svr/user/my/purchase/all", "session", G.getSession(), "start", "10");
        // The ten records already shown are kept ahead of the second page, which the server
        // returns from start 10.
        assertEquals(10 + second.length(), list.getAdapter().getItemCount());
    }

    /** Job 9: a winning opened from a "you won" notice shows its details, dials customer service and shares its show. */
    @Test
    public void winningDetailsCallAndShare() throws Exception {
        login(SEED);
        // The winning is read first, so the expected number can be built from it.
        JSONObject win = server("svr/user/my/purchase/winning/1001", "session", G.getSession());
        // Module 104 with id "1001" opens that winning's screen.
        ModuleHelper.showModule(104, "1001");
        settle();
        WinningActivity winning = next(WinningActivity.class);
        assertEquals("蓝牙耳机", text(winning, R.id.txvProductName));
        assertEquals("20份", text(winning, R.id.txvBuyCount));
        // The number is "1" followed by the winning padded to two digits. For example, winning 5
        // gives "105", within 101 to 120 above.
        assertEquals("1" + String.format("%02d", win.getInt("winning")), text(winning, R.id.txvNumber));
        assertEquals("400-800-1234", text(winning, R.id.txvPhone));
        click(winning, R.id.llCallPhone);
        Intent dial = shadowOf(app()).getNextStartedActivity();
        // The customer-service number is dialled with ACTION_DIAL, so it is not called straight
        // away.
        assertEquals(Intent.ACTION_DIAL + " tel:400-800-1234", dial.getAction() + " " + dial.getData());
        assertEquals("分享到朋友圈", text(winning, R.id.txvShow));
        click(winning, R.id.txvShow);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAppStandIn.sentRequests.get(WXAppStandIn.sentRequests.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The request's transaction is JSON whose "data" is this winning's showId.
        assertEquals(win.getString("showId"), new JSONObject(req.transaction).getString("data"));
    }

    /** Job 9, a winning not shown yet: its show is written, starting from a picture of the winning. */
    @Test
    public void winningWithoutShowLeadsToWritingIt() throws Exception {
        // Storage must be mounted for the winning's picture to be written to a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = login(WINNER);
        click(myPage(home).findViewById(R.id.rllPurchaseRecord));
        PurchaseRecordActivity records = next(PurchaseRecordActivity.class);
        click(records, R.id.rllEnd);
        click(row(records.findViewById(R.id.rcvRecord), "帆布袋", "参与期号：第2期").findViewById(R.id.txvRecord));
        WinningActivity winning = next(WinningActivity.class);
        click(winning, R.id.txvShow);
        Intent create = nextIntent(ShowCreatingActivity.class);
        assertEquals(winning.getIntent().getStringExtra("id"), create.getStringExtra("case"));
        // The show is started with the winning's id as "case" and the path of a picture that
        // exists.
        assertTrue(new File(create.getStringExtra("file")).isFile());
    }
}
