package com.dalvotia.app.and.dailylife.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalvotia.app.and.dailylife.config.G;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Screen size, unit conversion and share-picture drawing. The bitmap methods return new bitmaps
 * that the caller recycles. drawableToBitmap, mergeAvatar and writeShareText touch no view, so
 * they may run on a worker thread.
 */
public final class UtilsHelper {
	private UtilsHelper() {}

	private static DisplayMetrics displayMetrics() {
		return G.applicationContext.getResources().getDisplayMetrics();
	}

	/**
	 * 屏幕宽度(px)
	 */
	public static int getScreenWidth() {
		return displayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度(px)
	 */
	public static int getScreenHeight() {
		return displayMetrics().heightPixels;
	}

	/**
	 * dp 转 px, 按屏幕的实际密度计算
	 */
	public static float dp2px(float dp) {
		return dp * displayMetrics().density;
	}

	/**
	 * 把 View 当前的样子画成一张新的图片
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// A view that has not been laid out yet gives null.
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) return null;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * 把 Drawable 画成一张新的图片
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// At the drawable's own size; one without its own size (a colour or a shape) is drawn at
		// the screen size.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (width <= 0 || height <= 0) {
			width = getScreenWidth();
			height = getScreenHeight();
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 合成当前用户的头像到画布上
	 */
	public static void mergeAvatar(Canvas canvas, int left, int top, int size) {
		// A round avatar of size x size px with its top-left corner at (left, top). The avatar is
		// downloaded, so this must run on a worker thread. Nothing is drawn when the user has no
		// avatar or it cannot be loaded.
		String avatar = G.preference.getString(G.KEY_AVATAR);
		if (avatar.length() == 0) return;

		Bitmap source = downloadBitmap(G.getImageFullUrl(avatar));
		if (source == null) return;

		Bitmap scaled = Bitmap.createScaledBitmap(source, size, size, true);
		if (scaled != source) source.recycle();

		BitmapShader shader = new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate(left, top);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		float radius = size / 2f;
		canvas.drawCircle(left + radius, top + radius, radius, paint);

		scaled.recycle();
	}

	private static Bitmap downloadBitmap(String url) {
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * 写分享语
	 */
	public static void writeShareText(Canvas canvas, String text, int color, float textSize, int width, int x, int y) {
		// The text is wrapped to lines of at most width px and drawn with its top-left corner at
		// (x, y).
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);

		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		canvas.save();
		canvas.translate(x, y);
		layout.draw(canvas);
		canvas.restore();
	}
}
