package com.dalvotia.app.and.dailylife.helper.easemob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat between the logged-in user and the city's customer service account. Pushed
 * notifications and announcements are stored in the same conversation as received, unread
 * messages, so the message screen shows them between the chat lines.
 */
public class EasemobHelper {

	/**
	 * Messages per history page, the newest page first, then each pull loads the page before.
	 */
	private static final int HISTORY_PAGE_SIZE = 20;

	/**
	 * The chat account of the logged-in user, "" until set.
	 */
	public String username = "";

	/**
	 * The customer service account of the user's city, "" when the city has none.
	 */
	public String customServiceUsername = "";

	private OnMessageReceived mOnMessageReceived;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnMessageReceived {
		/**
		 * Called on the main thread with new messages of the customer service conversation, in
		 * arrival order.
		 */
		void onMessageReceived(List<EMMessage> messages);
	}

	public EasemobHelper(Context context) {
		EMClient.getInstance().init(context);
	}

	public void login(String user, String password) {
		EMClient.getInstance().login(user, password);
	}

	public void logout() {
		EMClient.getInstance().logout();
	}

	/**
	 * Only one listener at a time; null removes it.
	 */
	public void setOnMessageReceived(OnMessageReceived listener) {
		mOnMessageReceived = listener;
	}

	private EMConversation customServiceConversation() {
		return EMClient.getInstance().chatManager().getConversation(customServiceUsername);
	}

	public int customServiceUnreadCount() {
		EMConversation conversation = customServiceConversation();
		return conversation == null ? 0 : conversation.getUnreadMsgCount();
	}

	public void customServiceUnreadResetZero() {
		EMConversation conversation = customServiceConversation();
		if (conversation != null) {
			conversation.markAllMessagesAsRead();
		}
	}

	public EMMessage sendTextToCustomService(String text) {
		EMMessage message = EMMessage.createTxtSendMessage(text, customServiceUsername);
		EMClient.getInstance().chatManager().sendMessage(message);
		return message;
	}

	public EMMessage sendPictureToCustomService(String path) {
		EMMessage message = EMMessage.createImageSendMessage(path, customServiceUsername);
		EMClient.getInstance().chatManager().sendMessage(message);
		return message;
	}

	/**
	 * The page of messages before startMsgId ("" for the newest page), oldest first; never null.
	 */
	public List<EMMessage> getCustomServiceHistory(String startMsgId) {
		EMConversation conversation = customServiceConversation();
		if (conversation == null) {
			return new ArrayList<>();
		}
		return conversation.loadMoreMsgFromDB(startMsgId, HISTORY_PAGE_SIZE);
	}

	/**
	 * Stores a pushed notification; tapping it in the message screen opens module with data.
	 */
	public void saveNotificationToCustomService(String alert, int module, String data) {
		EMMessage message = receivedText(alert);
		message.setAttribute("general", 1);
		message.setAttribute("module", module);
		message.setAttribute("data", data);
		saveReceived(message);
	}

	/**
	 * Stores a pushed announcement.
	 */
	public void saveAnnouncementToCustomService(String alert) {
		EMMessage message = receivedText(alert);
		message.setAttribute("general", 2);
		saveReceived(message);
	}

	private EMMessage receivedText(String text) {
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setFrom(customServiceUsername);
		message.setTo(username);
		message.addBody(new EMTextMessageBody(text));
		return message;
	}

	/**
	 * Keeps the message unread in the customer service conversation and hands it to the listener,
	 * if the message screen is listening. Nothing is kept while nobody is logged in.
	 */
	private void saveReceived(final EMMessage message) {
		EMConversation conversation = customServiceConversation();
		if (conversation == null) {
			return;
		}
		conversation.insertMessage(message);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatch(message);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatch(message);
				}
			});
		}
	}

	private void dispatch(EMMessage message) {
		if (mOnMessageReceived != null) {
			mOnMessageReceived.onMessageReceived(Collections.singletonList(message));
		}
	}
}
