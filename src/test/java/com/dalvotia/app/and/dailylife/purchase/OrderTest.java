/*
 * Drives ordering under Robolectric. A home row or the case screen opens OrderActivity, where
 * quantity and coins are set; paying then leads to BoughtActivity, or to WXPayEntryActivity when
 * WeChat handles the payment. Since no real back stack hands results back, returnResult delivers
 * the finished order's result to its caller, and payByWeChat pauses and resumes the order around
 * the WeChat round trip. Requests sent to WeChat are read from WXAppStandIn.sentRequests and
 * reported shares from Steps.reportedShares, using the BUYER and SMALL seed accounts.
 */
package com.dalvotia.app.and.dailylife.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.Jobs;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.login.LoginActivity;
import com.dalvotia.app.and.dailylife.my.purchase.PurchaseRecordActivity;
import com.dalvotia.app.and.dailylife.product.CaseActivity;
import com.dalvotia.app.and.dailylife.product.Steps;
import com.dalvotia.app.and.dailylife.wxapi.WXEntryActivity;
import com.dalvotia.app.and.dailylife.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.dalvotia.app.and.dailylife.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed screen qualifiers keep the same goods rows laid out, which Steps.row needs because it
 * finds only shown rows.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderTest {

    /**
     * Rows are looked up afresh through this list after each reload instead of reusing old row
     * views, because RecyclerView rebinds its row views to other items.
     */
    private static RecyclerView goods(HomeActivity home) {
        return (RecyclerView) home.findViewById(R.id.rcvCases);
    }

    /** The caller gets the order's result (request 10004), as Android hands it back. */
    private static void returnResult(Activity caller, Activity finished) throws InterruptedException {
        // Earlier starts-for-result are discarded until the one with request code 10004; if the
        // caller never made it, the next lookup yields null and the loop fails on it.
        ShadowActivity.IntentForResult asked;
        do {
            asked = shadowOf(caller).getNextStartedActivityForResult();
        } while (asked.requestCode != 10004);
        shadowOf(caller).receiveResult(asked.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // settle lets the caller's reload on the result finish before the test reads its views.
        Jobs.settle();
    }

    /** Job: order from a home row, logged out first; coins pay it all, giving the bought screen and the purchase record. */
    @Test
    public void ordersFromHomeAndPaysWithCoins() throws Exception {
        HomeActivity home = Steps.home();
        View cup = Steps.row(goods(home), "保温杯");
        // The row reads like 剩余:9, and stripping non-digits gives the 9 goods left before this
        // order.
        int left = Integer.parseInt(text(cup, R.id.txvQuantity).replaceAll("\\D", ""));
        Jobs.click(cup.findViewById(R.id.txvBuyNow));
        // Logged out, the buy tap opens LoginActivity instead of an order, so the row's buy button
        // is tapped again after logging in.
        Jobs.logIn(Jobs.next(LoginActivity.class), Steps.BUYER, Jobs.PASSWORD);

        Jobs.click(Steps.row(goods(home), "保温杯").findViewById(R.id.txvBuyNow));
        OrderActivity order = Jobs.next(OrderActivity.class);
        assertEquals("1", text(order, R.id.txvNum));
        assertEquals("￥1.0", text(order, R.id.txvMoney));
        Jobs.click(order, R.id.isCheck);
        // BUYER's coins cover the whole ¥1.0, so nothing is left to pay.
        assertEquals("￥0.0", text(order, R.id.txvMoney));
        Jobs.click(order, R.id.btnPay);
        BoughtActivity bought = Jobs.next(BoughtActivity.class);
        assertEquals("保温杯", text(bought, R.id.txvName));
        assertEquals("1份", text(bought, R.id.txvShop));

        // The home list reloads on the result, so with left = 9 the row then reads 剩余:8.
        returnResult(home, order);
        assertEquals("剩余:" + (left - 1), text(Steps.row(goods(home), "保温杯"), R.id.txvQuantity));
        Jobs.click(bought, R.id.lnlBought);
        PurchaseRecordActivity records = Jobs.next(PurchaseRecordActivity.class);
        assertEquals("保温杯", text(((RecyclerView) records.findViewById(R.id.rcvRecord)).getChildAt(0), R.id.txvName));
    }

    /** Job: the bought screen of an order from the case screen: its period, the share text, and its share to WeChat. */
    @Test
    public void boughtScreenOfACaseOrderSharesIt() throws Exception {
        HomeActivity home = Steps.home(Steps.BUYER);
        Jobs.click(Steps.row(goods(home), "保温杯"));
        CaseActivity c = Jobs.next(CaseActivity.class);
        // What this user has bought so far in the period is read before ordering, as the baseline
        // for the reload check.
        int mine = Integer.parseInt(text(c, R.id.txvBought));
        Jobs.click(c, R.id.lnlBuy);
        OrderActivity order = Jobs.next(OrderActivity.class);
        Jobs.click(order, R.id.isCheck);
        Jobs.click(order, R.id.btnPay);
        BoughtActivity bought = Jobs.next(BoughtActivity.class);
        // The order's period is 第1期 in the seed data.
        assertEquals("参与期次: 第1期", text(bought, R.id.txvNumber));
        assertEquals("分享订单。把你的幸运分享给好友，一起来夺宝", text(bought, R.id.txvShareContent));

        // the case screen reloads on the order's result, counting what this user bought
        returnResult(c, order);
        assertEquals(String.valueOf(mine + 1), text(c, R.id.txvBought));

        List<BaseReq> sent = WXAppStandIn.sentRequests;
        Jobs.click(bought, R.id.txvShare);
        // The order id is the "id" extra that started BoughtActivity, and the share must carry it.
        String orderId = bought.getIntent().getStringExtra("id");
        JSONObject tx = new JSONObject(sent.get(sent.size() - 1).transaction);
        // Module 4 marks an order share, where a case share from CaseTest carries 2.
        assertEquals(4, tx.getInt("module"));
        assertEquals(orderId, tx.getString("data"));
        assertEquals(0, tx.getInt("scene"));
        // WXEntryActivity receives WeChat's answer and reports the share, whose last entry must
        // name this order.
        Jobs.next(WXEntryActivity.class);
        List<JSONObject> shares = Steps.reportedShares();
        assertEquals(orderId, shares.get(shares.size() - 1).getString("data"));
        assertEquals("4", shares.get(shares.size() - 1).getString("module"));
    }

    /** A nearly sold-out case buys the rest; the quantity stays within 1 and what is left; coins go to the price at most. */
    @Test
    public void quantityRulesAndCoins() throws Exception {
        HomeActivity home = Steps.home(Steps.BUYER);
        Jobs.click(home, R.id.rllQuickEnd);
        Jobs.click(Steps.row(goods(home), "丝绸围巾").findViewById(R.id.txvBuyNow));
        OrderActivity order = Jobs.next(OrderActivity.class);
        // With 8 of 10 丝绸围巾 sold, the order opens on the 2 that are left, at ¥2 in txvTotal, which
        // has no decimal unlike txvMoney.
        assertEquals("2", text(order, R.id.txvNum));
        assertEquals("￥2", text(order, R.id.txvTotal));
        Jobs.click(order, R.id.txvAdd);
        assertEquals("不能超过最大产品可购买数量", ShadowToast.getTextOfLatestToast());
        ((TextView) order.findViewById(R.id.txvNum)).setText("9");
        assertEquals("2", text(order, R.id.txvNum));
        Jobs.click(order, R.id.txvReduce);
        assertEquals("1", text(order, R.id.txvNum));
        Jobs.click(order, R.id.txvReduce);
        assertEquals("购买数量不能低于1件", ShadowToast.getTextOfLatestToast());
        ((TextView) order.findViewById(R.id.txvNum)).setText("0");
        assertEquals("1", text(order, R.id.txvNum));
        // cleared and left, the field shows the 1 that it counts
        TextView num = (TextView) order.findViewById(R.id.txvNum);
        // Focus is taken and then dropped, so the empty text is corrected when the field is left,
        // not while it is typed.
        num.requestFocus();
        num.setText("");
        num.clearFocus();
        assertEquals("1", text(order, R.id.txvNum));
        assertEquals("￥1.0", text(order, R.id.txvMoney));

        Jobs.click(order, R.id.isCheck);
        // Coins take off at most the price: at quantity 1, -¥1.0 leaves ¥0.0 to pay.
        assertEquals("-￥1.0", text(order, R.id.txvMinus));
        assertEquals("￥0.0", text(order, R.id.txvMoney));
        Jobs.click(order, R.id.isCheck);
        // Unchecking puts the minus back to ¥0.0 and the full ¥1.0 to pay.
        assertEquals("-￥0.0", text(order, R.id.txvMinus));
        assertEquals("￥1.0", text(order, R.id.txvMoney));
    }

    /** WeChat answers unpaid: no bought screen; where coins were used too, the notice that they are held. */
    @Test
    public void unpaidWeChatGivesNoBoughtScreen() throws Exception {
        // SMALL holds 5 yuan of coins, so a large enough order cannot be paid in coins alone.
        HomeActivity home = Steps.home(Steps.SMALL);
        Jobs.click(Steps.row(goods(home), "保温杯").findViewById(R.id.txvBuyNow));
        OrderActivity order = Jobs.next(OrderActivity.class);
        List<BaseReq> sent = WXAppStandIn.sentRequests;

        payByWeChat(order);
        // The last request sent is the WeChat pay request for this order.
        assertEquals("Sign=WXPay", ((PayReq) sent.get(sent.size() - 1)).packageValue);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is null when no dialog was ever shown, hence the check for null before
        // isShowing.
        assertFalse(dialog != null && dialog.isShowing());

        ((TextView) order.findViewById(R.id.txvNum)).setText("6");
        Jobs.click(order, R.id.isCheck);
        // At quantity 6 (¥6), coins give their whole 5 yuan, leaving ¥1 for WeChat.
        assertEquals("-￥5.0", text(order, R.id.txvMinus));
        payByWeChat(order);
        dialog = ShadowDialog.getLatestDialog();
        // With coins used, the unpaid answer must bring up a dialog whose message includes the
        // held-coins notice.
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("圈币已预扣"));
    }

    /** Pays, goes over to WeChat, which answers at WXPayEntryActivity, and comes back: nothing else is started. */
    private static void payByWeChat(OrderActivity order) throws Exception {
        Jobs.click(order, R.id.btnPay);
        // The order is paused and stopped as if WeChat had come to the front.
        Jobs.controller(order).pause().stop();
        Jobs.next(WXPayEntryActivity.class);
        // Then it is brought back through restart, start and resume, as it would be on returning
        // from WeChat.
        Jobs.controller(order).restart().start().resume();
        Jobs.settle();
        // No activity may be started after the answer, so an unpaid order opens no BoughtActivity.
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }
}
