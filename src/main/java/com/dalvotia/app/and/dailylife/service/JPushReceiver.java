/*
 * Routes JPush broadcasts by action. A custom message replaces the shared latest-order list in G
 * with the entries of its "record" array. A received notification is saved through G.easemobHelper
 * according to the "style" field of its extras JSON. An opened notification opens a module through
 * ModuleHelper, and registration broadcasts need no handling. In every branch a JSON parse error
 * is printed and then dropped, so a bad payload ends the handling for that broadcast.
 */
package com.dalvotia.app.and.dailylife.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import com.dalvotia.app.and.dailylife.helper.JPushHelper;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.purchase.LatestOrderItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG="JPush";
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras JSON string is read from this bundle in each handled branch.
        Bundle bundle = intent.getExtras();
        String action=intent.getAction();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
            // 注册成功，无需处理
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
            processCustomMessage(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {

            afterReceivedNotification(bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            // These extras carry the same "style", "module" and "data" keys that
            // afterReceivedNotification reads.
            String extras=bundle.getString(JPushInterface.EXTRA_EXTRA);
            JSONObject json;
            try {
                json=new JSONObject(extras);
                // Style 1 opens the module and data given in the extras, and any other style opens
                // the message module. A missing "style", "module" or "data" key is only logged, and
                // nothing opens.
                if (json.getInt("style")==1) {
                    ModuleHelper.showModule(json.getInt("module"), json.getString("data"));
                } else {
                    ModuleHelper.showModule(Constants.MODULE_MY_MESSAGE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 收到通知后，将其保存到客服会话中
     * @param bundle
     */
    private void afterReceivedNotification(Bundle bundle) {
        // The alert text is the message body stored in the customer-service conversation.
        String msg=bundle.getString(JPushInterface.EXTRA_ALERT);
        String extras=bundle.getString(JPushInterface.EXTRA_EXTRA);
        JSONObject json;
        try {
            json=new JSONObject(extras);
            // Styles 0 and 1 both save the text with its module and data. Style 2 saves it as an
            // announcement without them, and any other style saves nothing. A missing key throws,
            // and the exception is caught below.
            if (json.getInt("style")==0) {
                G.easemobHelper.saveNotificationToCustomService(msg, json.getInt("module"),
                        json.getString("data"));
            } else if (json.getInt("style")==1) {
                // 跳转模块
                G.easemobHelper.saveNotificationToCustomService(msg, json.getInt("module"),
                        json.getString("data"));
            } else if (json.getInt("style")==2) {
                // 公告
                G.easemobHelper.saveAnnouncementToCustomService(msg);
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 处理自定义消息，更新最新订单列表
     * @param context
     * @param bundle
     */
    private void processCustomMessage(Context context, Bundle bundle) {
        String extras=bundle.getString(JPushInterface.EXTRA_EXTRA);
        // An extras string that JPushHelper.isEmpty reports as empty is not parsed, so the current
        // order list stays as it was.
        if (!JPushHelper.isEmpty(extras)) {
            JSONObject json;
            try {
                json=new JSONObject(extras);
                // last order
                G.latestOrders.clear();
                JSONArray array=json.getJSONArray("record");
                for (int i=0; i<array.length(); i++) {
                    JSONObject item=array.getJSONObject(i);
                    // Each record needs "user", "name" and "time", and the time text is converted
                    // by DateHelper.datetimeFromString.
                    G.latestOrders.add(new LatestOrderItem(item.getString("user"), item.getString("name"),
                            DateHelper.datetimeFromString(item.getString("time"))));
                }
                Log.d(TAG, "latestOrders Count:"+G.latestOrders.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
