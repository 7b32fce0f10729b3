package com.dalvotia.app.and.dailylife.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity with the result of a payment. It shows nothing: it stores the result
 * in G.wechatPayState, which OrderActivity reads when the user is back, and finishes at once.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.wechatAPI.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Anything but a successful payment (cancelled, failed) counts as not paid.
        G.wechatPayState = resp.errCode == BaseResp.ErrCode.ERR_OK
                ? Constants.WECHAT_PAY_SUCCESS : Constants.WECHAT_PAY_FAIL_OR_CANCEL;
    }
}
