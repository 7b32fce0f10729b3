/*
 * Each time this receiver gets a broadcast, it creates a WeChat SDK handle for the given context
 * and registers the app id from Constants with it.
 */
package com.dalvotia.app.and.dailylife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvotia.app.and.dailylife.config.Constants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI wxapi = WXAPIFactory.createWXAPI(context, null);
        wxapi.registerApp(Constants.WECHAT_APP_ID);
    }
}
