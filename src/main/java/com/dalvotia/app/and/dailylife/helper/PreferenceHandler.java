/*
 * Instances wrap the settings file for strings and ints, while the boolean methods are static and
 * reach the same file through G.applicationContext. Booleans can therefore be read without an
 * instance, but only once G.applicationContext is set.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvotia.app.and.dailylife.config.G;

/**
 * The app's local settings (SharedPreferences). A missing string reads as "", a missing int as 0.
 */
public class PreferenceHandler {

	/**
	 * Every method opens this one file, so instance and static methods see the same values.
	 */
	private static final String NAME = "dailylife";

	private final SharedPreferences mPreferences;

	public PreferenceHandler(Context context) {
		mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return mPreferences.getString(key, "");
	}

	public void setString(String key, String value) {
		// apply() writes to disk in the background, while the new value can be read at once.
		mPreferences.edit().putString(key, value).apply();
	}

	public int getInt(String key) {
		return mPreferences.getInt(key, 0);
	}

	public void setInt(String key, int value) {
		mPreferences.edit().putInt(key, value).apply();
	}

	/**
	 * Unlike the string and int getters, the caller chooses the default here.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		return G.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		G.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(key, value).apply();
	}
}
