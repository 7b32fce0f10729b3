package com.dalvotia.app.and.dailylife.service;

import com.dalvotia.app.and.dailylife.config.G;

import java.io.File;

public class Utils {

    /**
     * A folder of the given name under the app's cache folder, created if absent.
     */
    public static File getDiskCacheDir(String uniqueName) {
        File dir = new File(G.applicationContext.getCacheDir(), uniqueName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
