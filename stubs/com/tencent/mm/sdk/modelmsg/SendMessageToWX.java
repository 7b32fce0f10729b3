/*
 * Stand-in for the WeChat open SDK: a share to WeChat (Req) and WeChat's answer to it (Resp).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {

        /** Share into a chat. */
        public static final int WXSceneSession = 0;
        /** Share to the user's moments. */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }

    public static class Resp extends BaseResp {

        @Override
        public int getType() {
            return WXAppStandIn.TYPE_SEND_MESSAGE;
        }
    }
}
