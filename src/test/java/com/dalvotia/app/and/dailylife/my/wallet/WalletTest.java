package com.dalvotia.app.and.dailylife.my.wallet;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.Jobs;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.my.MyJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class WalletTest {

    /** Job 7: the balance, the income, and the spending paged ten at a time; the free-coins page. */
    @Test
    public void walletShowsBalanceAndPagesRecords() throws Exception {
        String session = session(SEED);
        // More than a page of spending: each order paid with coins makes one record (case 1003: the phone's first period).
        while (spending(session, 10).length() == 0) {
            assertTrue(Jobs.<JSONObject>server("svr/purchase/order", "session", session, "case", "1003", "quantity", "1",
                    "balance", "100").getBoolean("ok"));
        }
        int second = spending(session, 10).length();
        int balance = Jobs.<JSONObject>server("svr/user/balance", "session", session).getInt("balance");

        HomeActivity home = login(SEED);
        click(myPage(home).findViewById(R.id.rllWallet));
        WalletActivity wallet = next(WalletActivity.class);
        assertEquals(balance + "圈币", text(wallet, R.id.txvBalance));
        RecyclerView records = (RecyclerView) wallet.findViewById(R.id.rcvRecord);
        assertNotNull(find(records, "好友注册奖励")); // the income tab comes first
        click(wallet, R.id.llSpending);
        assertNull(find(records, "好友注册奖励"));
        assertEquals(11, records.getAdapter().getItemCount()); // a page and the "more" row
        records.scrollToPosition(10);
        settle();
        assertEquals(10 + second + (second == 10 ? 1 : 0), records.getAdapter().getItemCount());
        wallet.findViewById(R.id.llIncome).performClick(); // a tab tapped while the other still loads
        click(wallet, R.id.llSpending);
        assertNull(find(records, "好友注册奖励"));
        assertNotNull(find(records, "夺宝"));
        offline(() -> pull((SwipeRefreshLayout) wallet.findViewById(R.id.srlRecord))); // a refresh that fails
        assertNull(find(records, "夺宝")); // the emptied list is drawn: no row is left over it

        click(wallet, R.id.rllFreeMoney);
        assertEquals(G.getFullUrl("web/free?city=" + G.getUserDailyLifeID()),
                nextIntent(WebActivity.class).getExtras().getSerializable("url"));
        click(wallet, R.id.rllBuy);
        assertTrue(wallet.isFinishing());
    }

    private static JSONArray spending(String session, int start) throws Exception {
        return server("svr/user/wallet", "session", session, "style", "0", "start", String.valueOf(start));
    }
}
