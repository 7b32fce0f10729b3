/*
 * Holds process-wide state and helpers for the app. init, called with the Application, sets up the
 * context, the preference store, the screen size, push, the WeChat API and the chat helper. It
 * must run before the user getters and setters, because they read and write through preference.
 * The signed-in user's fields are kept in preferences: setUserSession writes them all from a login
 * response and logs into chat, and isLogin counts a non-empty stored session as signed in. The
 * debug flag comes from a system property and selects the server host and the image URL form; the
 * log helpers only write when it is set.
 */
package com.dalvotia.app.and.dailylife.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dalvotia.app.and.dailylife.helper.JPushHelper;
import com.dalvotia.app.and.dailylife.helper.PreferenceHandler;
import com.dalvotia.app.and.dailylife.helper.easemob.EasemobHelper;
import com.dalvotia.app.and.dailylife.purchase.LatestOrderItem;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * G 类用于保存一些全局变量或者静态变量
 */
public final class G {
	private G() {}

	public static final int VERSION = 1000016;

	// 是否是dubug版本
	public static boolean debug = System.getProperty("dailylife.host") != null;
	
	// 用于保存正式地址和测试地址
	// With the setting -Ddailylife.host=http://HOST:PORT/ the app is a debug build using that server.
	public static String HOST = System.getProperty("dailylife.host", debug ? "http://192.168.1.21:8088/" : "https://api.example/");


	/**
	 * 当前activity 对象,保存它用于辅助Toast 的创建.
	 */
	public static Activity main;
	
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_DAILY_LIFE_ID = "dailyLifeID";
	private static final String KEY_DAILY_LIFE = "dailyLife";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_NUMBER = "number";
	private static final String KEY_CITY = "city";
	private static final String KEY_SESSION = "session";
	public static final String KEY_EASEMOB_USERNAME = "easemob_username";
	public static final String KEY_EASEMOB_PASSWORD = "easemob_password";
	public static final String KEY_EASEMOB_CUSTOM_SERVICE = "custom_service_easemob";
	public static final String KEY_PHONE = "phone";

	// 记录接收推送消息
	public static final String KEY_ACCEPT_NOTICE = "acceptNotice";
	
	/**
	 * 当前屏幕的宽度
	 */
	public static int screenWidth = 0;
	
	/**
	 * 当前屏幕的高度
	 */
	public static int screenHeight = 0;

	/**
	 * 当前屏幕的每点密度
	 */
	public static float screenDensity = 1.0f;
	
	/**
	 * 保存 ApplicationContext
	 */
	public static Context applicationContext;
	
	/**
	 * 悬浮窗和 ListView 最右方边距
	 */
	public static int padding = 12;
	
	/**
	 * 延迟 60S
	 */
	public static final int SMS_ESCAPE = 60;
	
	public static PreferenceHandler preference;

	public static final Object loadingLock = new Object();
	public static boolean loading = false;
	
	public static IWXAPI wechatAPI;
	
	/**
	 * Holds one of the Constants.WECHAT_PAY_* values and starts idle.
	 */
	public static int wechatPayState = Constants.WECHAT_PAY_IDLE;
	
	public static EasemobHelper easemobHelper;
	
	public static List<LatestOrderItem> latestOrders = new ArrayList<>();
	
	/**
	 * The order of steps matters: preference must exist before JPushHelper.initJPush reads the
	 * stored ids through it, and easemobHelper must exist before the login check below uses it.
	 */
	public static void init(Application context) {
		applicationContext = context;
        preference = new PreferenceHandler(context);

        DisplayMetrics dm = new DisplayMetrics();  
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
    	screenWidth = dm.widthPixels;
    	screenHeight = dm.heightPixels;

    	JPushHelper.initJPush(context, G.debug, getUserDailyLifeID(), getUserID());

		wechatAPI = WXAPIFactory.createWXAPI(context, Constants.WECHAT_APP_ID, true);
		wechatAPI.registerApp(Constants.WECHAT_APP_ID);
        
        easemobHelper = new EasemobHelper(context);
        // A chat session is restored only for a user who is already signed in and has a stored
        // chat username.
        if(isLogin()) {
        	String username = preference.getString(KEY_EASEMOB_USERNAME);
        	// With no stored chat username the chat login is skipped.
        	if(username.equals("")) {
        		return;
        	}
			easemobHelper.username = username;
			easemobHelper.customServiceUsername = preference.getString(KEY_EASEMOB_CUSTOM_SERVICE);
			// When the stored account is the same as the custom-service account, the helper logs
			// out instead of logging in.
			if(easemobHelper.username.equals(easemobHelper.customServiceUsername)) {
				easemobHelper.logout();
			} else {
	        	easemobHelper.login(username, preference.getString(KEY_EASEMOB_PASSWORD));
			}
        }
	}

	public final static int getUserDailyLifeID() {
		return preference.getInt(KEY_DAILY_LIFE_ID);
	}

	public final static void setUserDailyLifeID(int dailyLifeID) {
		preference.setInt(KEY_DAILY_LIFE_ID, dailyLifeID);
	}

	public final static String getUserCity() {
		return preference.getString(KEY_CITY);
	}

	public final static void setUserCity(String city) {
		preference.setString(KEY_CITY, city);
	}

	public final static String getUserDailyLife() {
		return preference.getString(KEY_DAILY_LIFE);
	}

	public final static void setUserDailyLife(String dailyLife) {
		preference.setString(KEY_DAILY_LIFE, dailyLife);
	}

	public final static String getUserID() {
		return preference.getString(KEY_USER_ID);
	}

	public final static void setUserID(String userID) {
		preference.setString(KEY_USER_ID, userID);
		// Push tags are registered again with the current daily-life id and the new user id.
		// setUserSession stores the daily-life id first so the tags carry the new value.
		JPushHelper.setTags(G.debug, getUserDailyLifeID(), getUserID());
	}
	
	public final static String getSession() {
		return preference.getString(KEY_SESSION);
	}

	public final static void setSession(String session) {
		preference.setString(KEY_SESSION, session);
	}

	public final static boolean getAcceptNotice() {
		// Goes through the static PreferenceHandler methods rather than the preference instance,
		// and returns true when the key has never been set.
		return PreferenceHandler.getBoolean(KEY_ACCEPT_NOTICE, true);
	}
	
	public final static void setAcceptNotice(boolean acceptNotice) {
		PreferenceHandler.setBoolean(KEY_ACCEPT_NOTICE, acceptNotice);
		
		// Push delivery is resumed or stopped at once so it matches the stored flag.
		if(acceptNotice) JPushInterface.resumePush(G.applicationContext);
		else JPushInterface.stopPush(G.applicationContext);
	}
	
	public final static boolean isLogin() {
		return !"".equals(getSession());
	}
	
    public final static String getFullUrl(String relativePath) {
    	return HOST + relativePath;
    }

	/**
	 * Every key except "number" is read with getInt or getString, so a missing key throws
	 * JSONException. Any fields written before that point stay stored. "number" falls back to an
	 * empty string when it is absent.
	 */
	public final static void setUserSession(JSONObject data) throws JSONException {
		setUserDailyLifeID(data.getInt("city"));
		setUserDailyLife(data.getString("dailyLife"));
		setUserCity(data.getString("cityName"));
		setUserID(data.getString("id"));
		setSession(data.getString("session"));
		preference.setString(KEY_NICKNAME, data.getString(KEY_NICKNAME));
		preference.setString(KEY_AVATAR, data.getString(KEY_AVATAR));
		preference.setString(KEY_NUMBER, data.has(KEY_NUMBER) ? data.getString(KEY_NUMBER) : "");
		preference.setString(KEY_PHONE, data.getString(KEY_PHONE));
		
		preference.setString(KEY_EASEMOB_USERNAME, data.getString("easemobAccount"));
		preference.setString(KEY_EASEMOB_PASSWORD, data.getString("easemobPassword"));
		preference.setString(KEY_EASEMOB_CUSTOM_SERVICE, data.getString("easemobCustomService"));
		easemobHelper.username = data.getString("easemobAccount");
		easemobHelper.customServiceUsername = data.getString("easemobCustomService");
		easemobHelper.login(data.getString("easemobAccount"), data.getString("easemobPassword"));
	}
	
	/**
	 * In debug the image is served from a path on HOST. Otherwise it comes from a separate image
	 * server, with the id passed as a query parameter.
	 */
	public final static String getImageFullUrl(String imageID) {
		if(G.debug) {
			return getFullUrl("svr/common/pictures/" + imageID);
		} else {
			return "http://images.example/files/get?id=" + imageID;
		}
	}
	
	/**
	 * Shows nothing when no current activity has been saved in main.
	 */
	public final static void showToastText(CharSequence text) {
		if(main != null) {
			Toast.makeText(main, text, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Splits the number into millions, thousands and units. For example, 2003004 gives "V2.3.4"
     * and 1020003 gives "V1.20.3", because the parts are not zero-padded.
     */
    public final static String getVersion(int version) {
    	int v = version;
    	String versionText = String.valueOf(v / 1000000);
    	v %= 1000000;
    	versionText += "." + (v / 1000);
    	v %= 1000;
    	versionText += "." + v;
    	return "V" + versionText;
    }
    

	/**
	 * These three log helpers write nothing unless debug is set.
	 */
	public final static void dLog(String tag, String content) {
		if(G.debug) {
			Log.d(tag, content);
		}
	}
	
	public final static void eLog(String tag, String content) {
		if(G.debug) {
			Log.e(tag, content);
		}
	}
	
	public final static void iLog(String tag, String content) {
		if(G.debug) {
			Log.i(tag, content);
		}
	}
	
}
