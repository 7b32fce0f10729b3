/*
 * Each execute call builds a new Request, an AsyncTask that runs in three steps. First, on the
 * main thread, it may show a loading box and set G.loading under G.loadingLock. Then, on a pool
 * thread, it posts the fields and files with writeForm or writeMultipart and parses the reply.
 * Last, back on the main thread, it clears the box and the flag and calls the listener. The fields
 * and file paths live on the JSONTask itself and are read by the worker thread, so fill them
 * before calling execute; later calls send them again.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dalvotia.app.and.dailylife.config.G;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends a request to the server and hands the JSON reply to IJSONResponse. The request goes to
 * G.getFullUrl(path) as a POST with the fields of getParams(): url-encoded, or multipart when
 * files were added. The reply is a JSONObject or a JSONArray, or null on any failure, and is
 * delivered on the main thread.
 */
public class JSONTask {

	private static final String TAG = "JSONTask";

	/**
	 * Both are in milliseconds: 10 s to connect and 30 s for each wait while reading.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	public interface IJSONResponse {
		/**
		 * The command is the number given to the constructor, so one listener can tell apart
		 * several tasks that reply to it.
		 */
		void handleHttpResult(int command, Object json) throws JSONException;
	}

	private final int mCommand;
	private final IJSONResponse mListener;
	/**
	 * Insertion order is kept, so fields go out in the order they were put; putting a key again
	 * replaces its value in place.
	 */
	private final Map<String, String> mParams = new LinkedHashMap<>();
	private final List<String> mFiles = new ArrayList<>();
	private boolean mLoading = false;

	public JSONTask(IJSONResponse listener) {
		this(0, listener);
	}

	public JSONTask(int command, IJSONResponse listener) {
		mCommand = command;
		mListener = listener;
	}

	public static JSONTask getTaskWithCity(IJSONResponse listener) {
		return getTaskWithCity(0, listener);
	}

	/**
	 * 带上用户所在城市(生活圈)编号
	 */
	public static JSONTask getTaskWithCity(int command, IJSONResponse listener) {
		JSONTask task = new JSONTask(command, listener);
		task.getParams().put("city", String.valueOf(G.getUserDailyLifeID()));
		return task;
	}

	public static JSONTask getTaskWithSession(IJSONResponse listener) {
		return getTaskWithSession(0, listener);
	}

	/**
	 * 带上用户的 session 和城市编号
	 */
	public static JSONTask getTaskWithSession(int command, IJSONResponse listener) {
		// Built on getTaskWithCity, so a session request carries both fields, with city first.
		JSONTask task = getTaskWithCity(command, listener);
		task.getParams().put("session", G.getSession());
		return task;
	}

	/**
	 * Returns the live map, so callers add fields straight into it.
	 */
	public Map<String, String> getParams() {
		return mParams;
	}

	/**
	 * 上传文件, 有文件时以 multipart 方式提交
	 */
	public void addFile(String path) {
		// The path is only checked while sending. A non-empty list makes the request multipart
		// even if every path is later skipped.
		mFiles.add(path);
	}

	/**
	 * 请求期间显示一个不可取消的加载框
	 */
	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	/**
	 * Starts the request; the first argument is the path relative to G.HOST. May be called from
	 * any thread: the start is moved to the main thread.
	 */
	public void execute(final String... args) {
		// An AsyncTask has to be started on the main thread. The pool executor lets several
		// requests run at once instead of queueing one after another.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Request().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					new Request().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
				}
			});
		}
	}

	private class Request extends AsyncTask<String, Void, Object> {

		/**
		 * Stays null when no box was shown; onPostExecute uses that to know whether to dismiss it
		 * and reset G.loading.
		 */
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			if (mLoading) {
				Activity activity = loadingActivity();
				// A finishing activity cannot show a dialog. In that case the request runs without
				// a box and leaves G.loading as it is.
				if (activity != null && !activity.isFinishing()) {
					mDialog = new ProgressDialog(activity);
					mDialog.setMessage("加载中...");
					mDialog.setCancelable(false);
					mDialog.show();
					synchronized (G.loadingLock) {
						G.loading = true;
					}
				}
			}
		}

		@Override
		protected Object doInBackground(String... args) {
			// args[0] is the path; any further arguments are ignored.
			String url = G.getFullUrl(args[0]);
			G.dLog(TAG, "request " + url + " " + mParams);
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				if (mFiles.isEmpty()) {
					writeForm(conn);
				} else {
					writeMultipart(conn);
				}

				// HttpURLConnection throws here on an error status such as 404 or 500, so those
				// replies end in the catch and give null.
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				in.close();
				String text = body.toString("UTF-8");
				G.dLog(TAG, "response " + url + " " + text);

				// Only the first value is parsed. A reply that is a bare string or number, for
				// example ok or 42, falls through to null.
				Object json = new JSONTokener(text).nextValue();
				if (json instanceof JSONObject || json instanceof JSONArray) {
					return json;
				}
			} catch (Exception e) {
				G.eLog(TAG, "request " + url + " failed: " + e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object json) {
			// Pairs with onPreExecute: the flag is reset only by a request that set it.
			if (mDialog != null) {
				try {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				} catch (IllegalArgumentException e) {
					// the activity's window is already gone
				}
				synchronized (G.loadingLock) {
					G.loading = false;
				}
			}
			if (mListener != null) {
				try {
					// A JSONException from the listener is logged and not rethrown, so one bad
					// field in a reply does not crash the main thread.
					mListener.handleHttpResult(mCommand, json);
				} catch (JSONException e) {
					G.eLog(TAG, "handleHttpResult: " + e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The screen the loading box is shown on: the listener's own activity when it is one (or a
	 * fragment of one), else G.main.
	 */
	private Activity loadingActivity() {
		// The activity is checked before the fragment; G.main is the fallback when neither gives a
		// screen.
		if (mListener instanceof Activity) {
			return (Activity) mListener;
		}
		if (mListener instanceof Fragment && ((Fragment) mListener).getActivity() != null) {
			return ((Fragment) mListener).getActivity();
		}
		return G.main;
	}

	private void writeForm(HttpURLConnection conn) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append('=');
			// A null value is sent as an empty field, for example a=&b=1.
			sb.append(URLEncoder.encode(valueOf(entry.getValue()), "UTF-8"));
		}
		byte[] data = sb.toString().getBytes("UTF-8");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The exact byte count is declared up front, so the body is streamed without buffering and
		// must match data.length.
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
	}

	private void writeMultipart(HttpURLConnection conn) throws Exception {
		// The boundary is made from the current time, so each request gets its own.
		String boundary = "----JSONTask" + System.currentTimeMillis();

		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			fields.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
			fields.write(valueOf(entry.getValue()).getBytes("UTF-8"));
			fields.write("\r\n".getBytes("UTF-8"));
		}
		List<File> files = new ArrayList<>();
		List<byte[]> heads = new ArrayList<>();
		for (String path : mFiles) {
			File file = new File(path);
			// A path that names no file is left out
			if (!file.isFile()) {
				continue;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null) {
				type = "application/octet-stream";
			}
			files.add(file);
			heads.add(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
		}
		byte[] crlf = "\r\n".getBytes("UTF-8");
		byte[] end = ("--" + boundary + "--\r\n").getBytes("UTF-8");

		// The total must equal the bytes written below. For example, 120 bytes of fields, a
		// 90-byte head, a 1000-byte file, a 2-byte CRLF and a 30-byte end make 1242.
		long length = fields.size() + end.length;
		for (int i = 0; i < files.size(); i++) {
			length += heads.get(i).length + files.get(i).length() + crlf.length;
		}
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setFixedLengthStreamingMode((int) length);

		OutputStream out = conn.getOutputStream();
		fields.writeTo(out);
		byte[] buffer = new byte[8192];
		for (int i = 0; i < files.size(); i++) {
			out.write(heads.get(i));
			// Each file is copied in 8 KB chunks straight to the connection and closed before its
			// closing CRLF is written.
			FileInputStream in = new FileInputStream(files.get(i));
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.write(crlf);
		}
		out.write(end);
		out.close();
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}
}
