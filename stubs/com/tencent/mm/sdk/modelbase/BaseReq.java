/*
 * Stand-in for the WeChat open SDK: the common type of the requests the app sends to WeChat (a share
 * or a pay), with the app's own transaction string that WeChat gives back in its answer.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
