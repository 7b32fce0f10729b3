package com.dalvotia.app.and.dailylife.my;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.AlertDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ShareDialogActivity;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;
import com.dalvotia.app.and.dailylife.my.info.BindPhoneActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.my.MyJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(AppRunner.class)
public class MyTest {

    /** Job 1: the page shows the account as the server holds it; a notice come in shows the badge. */
    @Test
    public void myPageShowsTheAccountAndTheBadge() throws Exception {
        String phone = newAccount();
        HomeActivity home = login(phone);
        View my = myPage(home);
        assertEquals("测试" + phone.substring(7), text(my, R.id.txvNickname));
        assertEquals("还没有绑定生活圈公众号", text(my, R.id.txvNumber));
        assertEquals("余额:0圈币", text(my, R.id.txvBalance));
        assertNotNull(((ImageView) my.findViewById(R.id.imvAvatar)).getDrawable());
        assertEquals(View.GONE, my.findViewById(R.id.txvMsgIcon).getVisibility());

        push("新品上架", "{\"style\":2}");
        leaveAndReturn(home);
        assertEquals(View.VISIBLE, my.findViewById(R.id.txvMsgIcon).getVisibility());

        click(my.findViewById(R.id.txvNumber)); // the hint leads to binding the official account
        nextIntent(BindActivity.class);
    }

    /** Job 13, invite friends (module 200): without a bound phone it offers binding one; with one the link goes to WeChat. */
    @Test
    public void inviteFriendsNeedsABoundPhone() throws Exception {
        String phone = newAccount();
        login(phone);
        G.preference.setString(G.KEY_PHONE, ""); // as for an account that has no phone bound
        ModuleHelper.showModule(200);
        Intent alert = nextIntent(AlertDialogActivity.class);
        assertEquals("您还未绑定手机号", alert.getStringExtra("title"));
        click(start(AlertDialogActivity.class, alert), R.id.btnOk);
        nextIntent(BindPhoneActivity.class);

        G.preference.setString(G.KEY_PHONE, phone);
        ModuleHelper.showModule(200);
        click(next(ShareDialogActivity.class), R.id.btnSession);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAppStandIn.sentRequests.get(WXAppStandIn.sentRequests.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(G.getFullUrl("web/subsidy/invitation" + G.getUserID() + "?city=" + G.getUserDailyLifeID()),
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    /** Job 13, free coins (module 201) without a bound official account: "已关注" leads to binding, "未关注" to the help. */
    @Test
    public void freeCoinsAskForTheOfficialAccount() throws Exception {
        login(newAccount());
        ModuleHelper.showModule(201);
        Intent ask = nextIntent(ConfirmDialogActivity.class);
        assertEquals("您还未绑定公众号账户", ask.getStringExtra("title"));
        click(start(ConfirmDialogActivity.class, ask), R.id.btnYes);
        nextIntent(BindActivity.class);

        ModuleHelper.showModule(201);
        click(next(ConfirmDialogActivity.class), R.id.btnNo);
        assertEquals(G.getFullUrl("web/bindHelp?city=" + G.getUserDailyLifeID()),
                nextIntent(WebActivity.class).getExtras().getSerializable("url"));
    }

    /** Job 13, free coins with the official account bound (the seed account's): it points to the account in WeChat. */
    @Test
    public void freeCoinsWhenBound() throws Exception {
        login(SEED);
        ModuleHelper.showModule(201);
        assertEquals("您已绑定公众号账户", alert());
    }
}
