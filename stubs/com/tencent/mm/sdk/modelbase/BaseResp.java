/*
 * Stand-in for the WeChat open SDK: the common type of WeChat's answers, with the error code and
 * the request's transaction. An answer travels to the app's wxapi activity in the
 * extras of an Intent (toBundle / fromBundle).
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    private static final String KEY_ERR_CODE = "wx_stand_in_err_code";
    private static final String KEY_TRANSACTION = "wx_stand_in_transaction";

    public int errCode;
    public String transaction;

    /** The kind of request answered: WXAppStandIn.TYPE_SEND_MESSAGE or TYPE_PAY. */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
