package com.dalvotia.app.and.dailylife.helper.clip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public final class ImageUtils {
    private ImageUtils() {}

    /**
     * 读取图片文件并缩放到 maxWidth x maxHeight 以内(保持比例)
     *
     * @return the bitmap, or null when the file cannot be decoded
     */
    public static Bitmap getScaledBitmap(String path, int maxWidth, int maxHeight) {
        // The file is first decoded with a power-of-two inSampleSize that keeps it at least as large
        // as the box, so a large photo never reaches memory at full size; the result is then scaled
        // to fit.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth
                && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;

        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) return bitmap;

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }
}
