package com.dalvotia.app.and.dailylife;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric as the app's host, with the server setting pointed at this machine: unless -Ddailylife.host
 * names a server, the server stand-in (stubs/server) is started in-process on a free port first, outside
 * the sandbox, so that G reads the setting when the app starts.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        if (System.getProperty("dailylife.host") == null) {
            System.setProperty("dailylife.host", "http://127.0.0.1:" + server.StubServer.start(0) + "/");
        }
    }
}
