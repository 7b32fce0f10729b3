/*
 * Stand-in for the WeChat open SDK: WeChat's answer to a PayReq (ERR_OK when paid).
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

public class PayResp extends BaseResp {

    @Override
    public int getType() {
        return WXAppStandIn.TYPE_PAY;
    }
}
