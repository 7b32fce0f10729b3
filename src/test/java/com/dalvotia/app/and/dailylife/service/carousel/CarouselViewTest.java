package com.dalvotia.app.and.dailylife.service.carousel;

import android.view.View;
import android.view.ViewGroup;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.ShareDialogActivity;
import com.dalvotia.app.and.dailylife.product.CaseActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.helper.Callers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J41: a tap on a banner of the home carousel opens the banner's module. */
@RunWith(AppRunner.class)
public class CarouselViewTest {

    private static View banner(HomeActivity home, int module) {
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.vipImages);
        for (int i = 0; i < pager.getChildCount(); i++) {
            Object item = pager.getChildAt(i).getTag();
            if (item instanceof CarouselItem && ((CarouselItem) item).module == module) return pager.getChildAt(i);
        }
        return null;
    }

    @Test
    public void bannerOpensTheCaseItShows() throws Exception {
        chooseCity();
        HomeActivity home = start(HomeActivity.class, null);
        View banner = banner(home, 2);
        click(banner);
        String id = ((CarouselItem) banner.getTag()).data;
        JSONObject item = server("svr/goods/" + id);
        assertTrue(shows(next(CaseActivity.class), item.getString("name")));
    }

    /** The "邀请好友送圈币" banner shares the user's invitation page to WeChat. */
    @Test
    public void invitationBannerSharesTheInvitation() throws Exception {
        login(SEED, PASSWORD);
        HomeActivity home = start(HomeActivity.class, null);
        click(banner(home, 200));
        click(next(ShareDialogActivity.class).findViewById(R.id.btnSession));
        SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAppStandIn.sentRequests.get(WXAppStandIn.sentRequests.size() - 1);
        assertEquals(G.getFullUrl("web/subsidy/invitation" + G.getUserID() + "?city=1"),
                ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
    }
}
