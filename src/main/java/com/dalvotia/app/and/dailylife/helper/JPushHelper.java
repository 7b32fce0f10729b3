package com.dalvotia.app.and.dailylife.helper;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.dalvotia.app.and.dailylife.config.G;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts the push service and tags the device, so that pushes can be sent to one city's users or
 * to one user. Debug builds get their own tags, so test pushes never reach released devices.
 */
public final class JPushHelper {

	private static final String DEBUG_PREFIX = "debug_";
	private static final String CITY_PREFIX = "city_";
	private static final String USER_PREFIX = "user_";

	private JPushHelper() {
	}

	public static void initJPush(Context context, boolean debug, int dailyLifeId, String userId) {
		JPushInterface.setDebugMode(debug);
		JPushInterface.init(context);
		setTags(debug, dailyLifeId, userId);
	}

	/**
	 * Replaces the device's tags: one for the city, one for the user. An empty user id (nobody
	 * logged in) leaves only the city's tag.
	 */
	public static void setTags(boolean debug, int dailyLifeId, String userId) {
		String prefix = debug ? DEBUG_PREFIX : "";
		Set<String> tags = new LinkedHashSet<>();
		tags.add(prefix + CITY_PREFIX + dailyLifeId);
		if (!isEmpty(userId)) {
			tags.add(prefix + USER_PREFIX + userId);
		}
		JPushInterface.setTags(G.applicationContext, tags);
	}

	/**
	 * True for null or blank text.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
