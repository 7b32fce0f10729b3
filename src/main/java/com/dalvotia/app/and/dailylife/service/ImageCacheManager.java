package com.dalvotia.app.and.dailylife.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image cache: loads images off the main thread into ImageViews, keeping them in memory (LruCache)
 * and on disk (the app's cache folder). Call it on the main thread.
 */
public class ImageCacheManager {

    private static final String TAG = "ImageCache";

    private static final String DISK_CACHE_NAME = "images";

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The url each view last asked for, so a recycled row never gets the image of an older
     * request. (The views' own tags are used by their adapters.)
     */
    private static final Map<View, String> requested = new WeakHashMap<>();

    private ImageCacheManager() {
    }

    /**
     * Shows a server image by its id (G.getImageFullUrl). An empty id shows nothing.
     */
    public static void show(String imageId, View view) {
        if (imageId == null || imageId.length() == 0) {
            if (requested.remove(view) != null && view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
            return;
        }
        showUrl(G.getImageFullUrl(imageId), view);
    }

    /**
     * Shows an image by its full url, or by a local file path.
     */
    public static void showUrl(final String url, View view) {
        if (!(view instanceof ImageView)) {
            return;
        }
        final ImageView imageView = (ImageView) view;
        if (url == null || url.length() == 0) {
            if (requested.remove(view) != null) {
                imageView.setImageDrawable(null);
            }
            return;
        }

        String previous = requested.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // A recycled view must not keep showing the picture of its former row while loading.
        if (previous != null && !previous.equals(url)) {
            imageView.setImageDrawable(null);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = load(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            return;
                        }
                        memoryCache.put(url, loaded);
                        if (url.equals(requested.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    /**
     * 默认头像
     */
    public static void showDefaultAvatar(View view) {
        requested.remove(view);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(R.mipmap.not_loaded_heads);
        }
    }

    /**
     * Size of the disk cache, e.g. "12.3M".
     */
    public static String size() {
        long bytes = 0;
        File[] files = Utils.getDiskCacheDir(DISK_CACHE_NAME).listFiles();
        if (files != null) {
            for (File file : files) {
                bytes += file.length();
            }
        }
        return new DecimalFormat("0.#").format(bytes / 1024.0 / 1024.0) + "M";
    }

    /**
     * Empties the disk cache (and the memory cache) before returning.
     */
    public static void clear() {
        memoryCache.evictAll();
        File[] files = Utils.getDiskCacheDir(DISK_CACHE_NAME).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Runs on a worker thread: a remote url goes through the disk cache, anything else is read
     * as a local file.
     */
    private static Bitmap load(String url) {
        try {
            File file;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                file = new File(Utils.getDiskCacheDir(DISK_CACHE_NAME), hashKey(url));
                if (!file.exists() && !download(url, file)) {
                    return null;
                }
            } else {
                file = new File(url.startsWith("file://") ? url.substring(7) : url);
            }
            return decode(file);
        } catch (Exception e) {
            G.eLog(TAG, "load " + url + " failed: " + e);
            return null;
        } catch (OutOfMemoryError e) {
            G.eLog(TAG, "load " + url + " out of memory");
            return null;
        }
    }

    private static boolean download(String url, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Written aside first, so a broken download never becomes a cache entry.
            File temp = File.createTempFile("download", ".tmp", file.getParentFile());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            if (!temp.renameTo(file)) {
                temp.delete();
                return file.exists();
            }
            return true;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Decodes a file, scaled down by powers of two to about the screen width.
     */
    private static Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        if (G.screenWidth > 0) {
            while (options.outWidth / (sample * 2) >= G.screenWidth) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static String hashKey(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(url.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }
}
