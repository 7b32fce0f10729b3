/*
 * Codes for the forgot-password flow: screen keys for phone, code and reset, plus exit codes read
 * by onGoto.
 */
package com.dalvotia.app.and.dailylife.login.forgot_password;

/**
 * 包含通用的跳转方式
 *
 */
public final class Constants {
    public static final int PHONE_STYLE = 0;//输入手机号

    public static final int CODE_STYLE = 1;//输入验证码

    public static final int RESET_STYLE = 2;//设置新密码

    public static final int REGISTER_STYLE = 3;//注册

    public static final int BACK_STYLE = -1;//直接退出

}
