/*
 * Declares one permission string constant, JPUSH_MESSAGE, under the app's package name.
 */
package com.dalvotia.app.and.dailylife;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.dalvotia.app.and.dailylife.permission.JPUSH_MESSAGE";
    }
}
