/*
 * Stand-in for the WeChat open SDK: this class plays WeChat installed on the phone. WeChat, its
 * share and its pay are not rebuilt. Every request sent is kept in sentRequests (a run reads what
 * was shared: scene, title, description, url, image). WeChat answers the way it answers an app: by
 * starting the app's activity <app package>.wxapi.WXEntryActivity (a share) or
 * <app package>.wxapi.WXPayEntryActivity (a pay) in a new task, with the answer in the Intent's
 * extras. A share is answered as sent. A pay is answered as not paid (cancelled) unless a test sets
 * payAnswersPaid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WXAppStandIn implements IWXAPI {

    /** Request and answer kinds. */
    public static final int TYPE_SEND_MESSAGE = 1;
    public static final int TYPE_PAY = 2;

    /** Extra of an answer Intent: its kind. */
    private static final String KEY_TYPE = "wx_stand_in_type";

    /** Every request the app has sent, oldest first. */
    public static final List<BaseReq> sentRequests = new CopyOnWriteArrayList<>();

    /** The app id last registered, null before any. */
    public static volatile String registeredAppId;

    /** Set only by a test: then a PayReq is answered as paid. */
    public static volatile boolean payAnswersPaid = false;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    WXAppStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean registerApp(String appId) {
        registeredAppId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        final BaseResp resp;
        final String activity;
        if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            activity = ".wxapi.WXEntryActivity";
        } else if (req instanceof PayReq) {
            resp = new PayResp();
            resp.errCode = payAnswersPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            activity = ".wxapi.WXPayEntryActivity";
        } else {
            return false;
        }
        sentRequests.add(req);
        resp.transaction = req.transaction;
        // The answer comes once the app has handed the request over, on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                answer(resp, activity);
            }
        });
        return true;
    }

    private void answer(BaseResp resp, String activity) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_TYPE, resp.getType());
        resp.toBundle(extras);
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, pkg + activity);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(KEY_TYPE)) {
            return false;
        }
        BaseResp resp;
        int type = extras.getInt(KEY_TYPE);
        if (type == TYPE_SEND_MESSAGE) {
            resp = new SendMessageToWX.Resp();
        } else if (type == TYPE_PAY) {
            resp = new PayResp();
        } else {
            return false;
        }
        resp.fromBundle(extras);
        eventHandler.onResp(resp);
        return true;
    }
}
