package com.dalvotia.app.and.dailylife;

import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.sdk.openapi.WXAppStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J43: WeChat's broadcast to refresh the app reaches the manifest's AppRegister, which registers the app id. */
@RunWith(AppRunner.class)
public class AppRegisterTest {
    @Test
    public void wechatBroadcastRegistersTheAppId() {
        WXAppStandIn.registeredAppId = null;
        Jobs.app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
                .setPackage(Jobs.app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("YOUR_WECHAT_APP_ID", WXAppStandIn.registeredAppId);
    }
}
