/*
 * Step codes that RegisterActivity keys its fragments on and that the register fragments pass to
 * onGoto as target and current step.
 */
package com.dalvotia.app.and.dailylife.login.register;

/**
 * Register Constants
 */

public final class Constants {
    public static final int BACK_TO_LOGIN = -1;
    public static final int STEP_ONE = 0;
    public static final int STEP_TWO = 1;
    public static final int STEP_SUCCESS = 2;

    public static final int GOTO_BINDING = 3;
}
