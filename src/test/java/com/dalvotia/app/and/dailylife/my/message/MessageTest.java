/*
 * Runs the whole message flow through the UI. Notices are pushed first, so the "my" page shows the
 * badge; opening the messages clears it. The list shows the newest page, and a pull loads the
 * older ones. A notice's link starts its module. Text and a photo are then sent to customer
 * service, and the order of the sent messages is checked in the customer-service history.
 */
package com.dalvotia.app.and.dailylife.my.message;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.my.purchase.PurchaseRecordActivity;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.my.MyJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The 3000dp tall screen lets the RecyclerView lay out every row of a page at once, so find and
 * row can reach rows far down the list.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "h3000dp")
public class MessageTest {

    /**
     * Job 11: notices saved from push show the badge; the messages clear it, show the newest page and the older on a
     * pull; a notice opens its module; a text and a picture go to customer service.
     */
    @Test
    public void messagesWithCustomerService() throws Exception {
        picture("photo.png");
        HomeActivity home = login(newAccount());
        // Twenty notices plus the record notice make 21. The newest 20 are 公告2 to 公告20 and the
        // record notice, so only 公告1 waits for the pull.
        for (int i = 1; i <= 20; i++) push("公告" + i, "{\"style\":2}");
        push("您的夺宝记录有更新", "{\"style\":1,\"module\":102,\"data\":\"\"}");
        leaveAndReturn(home);
        View my = myPage(home);
        assertEquals(View.VISIBLE, my.findViewById(R.id.txvMsgIcon).getVisibility());
        click(my.findViewById(R.id.rllMessage));
        MessageActivity messages = next(MessageActivity.class);
        leaveAndReturn(home);
        // Opening the messages clears the badge. The change shows once the home screen is resumed.
        assertEquals(View.GONE, my.findViewById(R.id.txvMsgIcon).getVisibility());

        RecyclerView list = (RecyclerView) messages.findViewById(R.id.rcvMessages);
        assertNotNull(find(list, "公告2"));
        assertNull(find(list, "公告1")); // a page holds the newest 20
        pull((SwipeRefreshLayout) messages.findViewById(R.id.srlMessages));
        assertNotNull(find(list, "公告1"));

        click(row(list, "您的夺宝记录有更新").findViewById(R.id.txvClickToView));
        // The notice's module 102 opens the purchase records.
        nextIntent(PurchaseRecordActivity.class);

        assertEquals(View.GONE, messages.findViewById(R.id.btnSend).getVisibility()); // nothing to send yet
        type(messages, R.id.edtWord, "什么时候发货？");
        click(messages, R.id.btnSend);
        assertEquals("", text(messages, R.id.edtWord));
        assertNotNull(find(list, "什么时候发货？"));
        EMMessage voice = EMMessage.createReceiveMessage(EMMessage.Type.VOICE);
        voice.setFrom(G.easemobHelper.customServiceUsername);
        messages.onMessageReceived(Collections.singletonList(voice)); // customer service answers by voice
        // The received voice is handled before the photo is sent.
        settle();
        click(messages, R.id.btnPhoto);
        pick(messages, 1);
        List<EMMessage> history = G.easemobHelper.getCustomServiceHistory("");
        assertEquals(EMMessage.Type.IMAGE, history.get(history.size() - 1).getType());
        // The text sent before the photo is second from last, just before the picture.
        assertEquals("什么时候发货？", ((EMTextMessageBody) history.get(history.size() - 2).getBody()).getMessage());
    }
}
