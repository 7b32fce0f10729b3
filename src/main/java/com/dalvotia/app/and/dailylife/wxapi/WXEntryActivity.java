package com.dalvotia.app.and.dailylife.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.WechatHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat starts this activity with the result of a share. It shows nothing: a successful share is
 * reported to the server with the module, data and scene that WechatHelper.buildTransaction packed
 * into the request's transaction, and the activity finishes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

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
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            try {
                JSONObject json = new JSONObject(resp.transaction);
                // The share's style is the target scene, WechatHelper.SCENE_TIMELINE or SCENE_SESSION.
                WechatHelper.afterShare(json.getInt("module"), json.getString("data"), json.getInt("scene"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
