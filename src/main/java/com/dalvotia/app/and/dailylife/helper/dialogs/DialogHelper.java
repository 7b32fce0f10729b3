package com.dalvotia.app.and.dailylife.helper.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalvotia.app.and.dailylife.config.G;

/**
 * Alerts and confirmations shown as dialog activities. The forms without a Context start
 * from G.main.
 */
public class DialogHelper {

	/**
	 * 由 ask 的调用者实现
	 */
	public interface IAsk {
		// Called when the user answers yes.
		void doIt();
	}

	public static void alert(String message) {
		alert("", message);
	}

	public static void alert(String title, String message) {
		alert(title, message, "确定", null);
	}

	public static void alert(String title, String message, String button,
			AlertDialogActivity.IOnClickListener listener) {
		start(G.main, AlertDialogActivity.class,
				AlertDialogActivity.newIntent(title, message, button, listener));
	}

	/**
	 * The listener gets 1 for buttons[0] and 0 for buttons[1].
	 */
	public static void confirm(String title, String message, String[] buttons,
			ConfirmDialogActivity.IOnClickListener listener) {
		start(G.main, ConfirmDialogActivity.class,
				ConfirmDialogActivity.newIntent(title, message, buttons, listener));
	}

	public static void alert(Context context, String title, String message) {
		start(context, AlertDialogActivity.class,
				AlertDialogActivity.newIntent(title, message, "确定", null));
	}

	/**
	 * Asks yes or no. Yes calls doIt() of the context when it is an IAsk; any other context only
	 * gets the question.
	 */
	public static void ask(Context context, String title, String message) {
		ConfirmDialogActivity.IOnClickListener listener = null;
		if (context instanceof IAsk) {
			final IAsk ask = (IAsk) context;
			listener = new ConfirmDialogActivity.IOnClickListener() {
				@Override
				public void onClick(int which) {
					if (which == 1) {
						ask.doIt();
					}
				}
			};
		}
		start(context, ConfirmDialogActivity.class,
				ConfirmDialogActivity.newIntent(title, message, new String[]{"确定", "取消"}, listener));
	}

	/**
	 * Starts a dialog activity from the given context, G.main when it is null, or the application
	 * context (in a new task) when there is no activity at all.
	 */
	static void start(Context context, Class<?> dialog, Intent intent) {
		if (context == null) {
			context = G.main != null ? G.main : G.applicationContext;
		}
		intent.setClass(context, dialog);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
