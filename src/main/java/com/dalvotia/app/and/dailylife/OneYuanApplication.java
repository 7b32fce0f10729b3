/*
 * Sets up the application: it enables MultiDex and installs the crash handler and the activity
 * lifecycle tracker in every process of the app. G.init then runs only in the process whose name
 * equals the package name. The process name is found by matching this pid among the running app
 * processes; any other process returns early. onLowMemory records low memory in a public static
 * flag.
 */
package com.dalvotia.app.and.dailylife;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.CrashHandler;
import com.dalvotia.app.and.dailylife.helper.activity_lifecycle.ActivityContrl;

import java.util.Iterator;
import java.util.List;

public class OneYuanApplication extends Application {

    private static final String TAG = "Application";
    /**
     * Nothing in this class clears the flag once onLowMemory has set it.
     */
    public static boolean lowMemory = false;

    @Override
    public void onCreate() {
        Log.d(TAG, "[OneYuanApplication] onCreate");

        // 使用MultiDex支持大型应用
        MultiDex.install(this);

        super.onCreate();

        // 异常处理
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        registerActivityLifecycleCallbacks(new ActivityContrl());

        int pid = android.os.Process.myPid();
        String processAppName = getAppName(pid);
        // 如果App启动了单独进程,则APP会被多次初始化
        // 我们默认只给主进程的启动初始化其它库,否则service进程启动也会初始化数据
        if (processAppName == null ||
                !processAppName.equalsIgnoreCase(this.getPackageName())) {
            Log.e(TAG, "enter the service process!");
            return;
        }
        G.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Walks the running app processes and returns the name of the first one whose pid matches; it
     * returns null when none matches.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) this.getSystemService
                (Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager
                    .RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        // The flag is set after the gc request, so readers see true only after a low-memory
        // callback.
        lowMemory = true;
    }
}
