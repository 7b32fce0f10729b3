/*
 * Checks the home carousel. banner() finds the pager child whose tag is a CarouselItem of a given
 * module. The tests tap banners and check which screen opens, edit the shop's seed list of banners
 * through reflection to check the dots and the pager's child count, and read the WeChat request
 * that the invitation banner's share sends.
 */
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

import java.lang.reflect.Method;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.helper.Callers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J41: a tap on a banner of the home carousel opens the banner's module. */
@RunWith(AppRunner.class)
public class CarouselViewTest {

    /**
     * Looks only at the pager's current children. Returns null when none of them has that module.
     */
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
        // The banner's data is the case id. The case's name, fetched from the server, must show on
        // the opened screen.
        String id = ((CarouselItem) banner.getTag()).data;
        JSONObject item = server("svr/goods/" + id);
        assertTrue(shows(next(CaseActivity.class), item.getString("name")));
    }

    /** Banners from one to two: dots show, and each page beside the shown one has its own view; the last ones show without the server. */
    @Test
    public void lastBannersShowWithoutTheServer() throws Exception {
        chooseCity();
        // Reflection is used because the seed's type is not imported here. The test reads carousel
        // → "1", the banner array that home loads.
        Object seed = field(shop(), "seed");
        Object carousel = seed.getClass().getMethod("getJSONObject", String.class).invoke(seed, "carousel");
        Object banners = carousel.getClass().getMethod("getJSONArray", String.class).invoke(carousel, "1");
        Method remove = banners.getClass().getMethod("remove", int.class), put = banners.getClass().getMethod("put", Object.class);
        // Removing index 1 twice takes out the second and third banners and leaves only the first.
        Object second = remove.invoke(banners, 1), third = remove.invoke(banners, 1);
        start(HomeActivity.class, null).finish(); // a single banner, no dots
        put.invoke(banners, second);
        HomeActivity home = start(HomeActivity.class, null);
        // The third banner is put back only after this home has started, so it matters only for
        // the offline start below.
        put.invoke(banners, third);
        assertEquals(View.VISIBLE, home.findViewById(R.id.lnlDots).getVisibility());
        // With two banners the pager holds three children.
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.vipImages)).getChildCount());

        // Even with the server offline, a banner of module 5 must still be found.
        offline(() -> assertNotNull(banner(start(HomeActivity.class, null), 5)));
    }

    /** The "邀请好友送圈币" banner shares the user's invitation page to WeChat. */
    @Test
    public void invitationBannerSharesTheInvitation() throws Exception {
        login(SEED, PASSWORD);
        HomeActivity home = start(HomeActivity.class, null);
        click(banner(home, 200));
        click(next(ShareDialogActivity.class).findViewById(R.id.btnSession));
        // The last request recorded by the WeChat API class is the one the share button just sent.
        SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAppStandIn.sentRequests.get(WXAppStandIn.sentRequests.size() - 1);
        // The user id is appended right after "invitation". For example, user 42 gives
        // "web/subsidy/invitation42?city=1", passed through G.getFullUrl.
        assertEquals(G.getFullUrl("web/subsidy/invitation" + G.getUserID() + "?city=1"),
                ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
    }
}
