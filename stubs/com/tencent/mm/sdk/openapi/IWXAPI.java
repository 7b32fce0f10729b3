/*
 * Stand-in for the WeChat open SDK: the app's handle on WeChat (WXAppStandIn plays WeChat).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /**
     * Hands a share or a pay to WeChat; WeChat answers later through the app's wxapi activity.
     */
    boolean sendReq(BaseReq req);

    /**
     * Reads WeChat's answer from the Intent that started a wxapi activity and gives it to
     * handler.onResp. False when the Intent holds no answer.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
