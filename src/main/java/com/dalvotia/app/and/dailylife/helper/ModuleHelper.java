/*
 * Routes an integer module code to a screen or an action, using G.main as the context for every
 * launch it makes. Four modules (home, case, show and login) open without a login check. Every
 * other module needs G.isLogin(); otherwise LoginActivity is started for a result instead. The
 * winning, invitation and balance modules do not open a screen directly: they make a server
 * request, show a dialog or start a WeChat share, and open any later screen from a callback. The
 * balance dialog can re-enter showModule to reach the bind screen.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.AlertDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.login.LoginActivity;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;
import com.dalvotia.app.and.dailylife.my.info.BindPhoneActivity;
import com.dalvotia.app.and.dailylife.my.message.MessageActivity;
import com.dalvotia.app.and.dailylife.my.purchase.PurchaseRecordActivity;
import com.dalvotia.app.and.dailylife.my.purchase.WinningActivity;
import com.dalvotia.app.and.dailylife.product.CaseActivity;
import com.dalvotia.app.and.dailylife.show.ShowActivity;
import com.dalvotia.app.and.dailylife.show.ShowDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleHelper {

	/**
	 * 打开模块
	 * 
	 * @param module模块编号
	 */
	public static final void showModule(int module) {
		// An empty dataId makes the show module open the list screen rather than a detail screen.
		showModule(module, "");
	}

	/**
	 * 打开模块
	 * 
	 * @param module模块编号
	 * @param dataId数据编号
	 */
	public static final void showModule(int module, String dataId) {
		// A null parent is only ever handed on to the invitation share dialog.
		showModule(null, module, dataId);
	}

	/**
	 * 打开模块
	 * 
	 * @param parent
	 * @param module模块编号
	 * @param dataId数据编号
	 */
	public static final void showModule(View parent, int module, String dataId) {
		Context context = G.main;
		Bundle bundle = new Bundle();
		// This bundle is attached only if a plain intent is chosen below; the winning path builds
		// its own bundle from the server reply.
		bundle.putString("id", dataId);
		Intent intent = null;
		switch (module) {
		case Constants.MODULE_HOME:
			intent = new Intent(context, HomeActivity.class);
			// SINGLE_TOP reuses a home screen already on top instead of stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			break;
		case Constants.MODULE_CASE:
			intent = new Intent(context, CaseActivity.class);
			break;
		case Constants.MODULE_SHOW:
			// dataId must not be null here. For example, "" opens ShowActivity, while "42" opens
			// ShowDetailActivity with id "42".
			intent = new Intent(context, dataId.length() == 0 ? ShowActivity.class
					: ShowDetailActivity.class);
			break;
		case Constants.MODULE_LOGIN:
			intent = new Intent(context, LoginActivity.class);
			break;
		default:
			if (G.isLogin()) {
				switch (module) {
				case Constants.MODULE_MY_PURCHASE:
					intent = new Intent(context, PurchaseRecordActivity.class);
					break;
				case Constants.MODULE_MY_MESSAGE:
					intent = new Intent(context, MessageActivity.class);
					break;
				case Constants.MODULE_MY_WINNING:
					// intent stays null on this path, so the launch at the end is skipped;
					// WinningActivity opens only when the reply has "ok" set to true.
					JSONTask task = JSONTask
							.getTaskWithSession(new JSONTask.IJSONResponse() {
								@Override
								public void handleHttpResult(int command,
										Object json) throws JSONException {
									if (json != null) {
										JSONObject jsonObject = (JSONObject) json;
										if (jsonObject.getBoolean("ok")) {
											Bundle bundle = new Bundle();
											bundle.putString("id",
													jsonObject.getString("id"));
											bundle.putString("name", jsonObject
													.getString("name"));
											bundle.putInt("number",
													jsonObject.getInt("number"));
											bundle.putInt("quantity",
													jsonObject.getInt("quantity"));
											bundle.putInt("caseQuantity",
													jsonObject.getInt("caseQuantity"));
											// The server key "winning" is stored under
											// "winningNumber".
											bundle.putInt("winningNumber",
													jsonObject.getInt("winning"));
											bundle.putString("cover",
													jsonObject.getString("cover"));
											bundle.putString("buyingTime",
													jsonObject
															.getString("buyingTime"));
											bundle.putString("lottery",
													jsonObject
															.getString("lottery"));

											bundle.putString("showId",
													jsonObject.getString("showId"));
											Intent intent = new Intent(
													G.main,
													WinningActivity.class);
											intent.putExtras(bundle);
											G.main.startActivity(intent);
										}
									}
								}
							});
					task.setLoading(true);
					// For example, dataId "42" requests "svr/user/my/purchase/winning/42".
					task.execute("svr/user/my/purchase/winning/" + dataId);
					break;
				case Constants.MODULE_FREE_INVITATION:
					sendInvitation(parent);
					break;
				case Constants.MODULE_FREE_BALANCE:
					// An empty "number" preference is taken to mean no official account is bound
					// yet, so the user is asked before anything opens.
					if (G.preference.getString("number").length() == 0) {
						String[] buttons = { "已关注", "未关注" };
						DialogHelper
								.confirm("您还未绑定公众号账户",
										String.format(
												"请问您在微信中是否已关注\n[%s]公众号？",
												G.getUserDailyLife()),
										buttons,
										new ConfirmDialogActivity.IOnClickListener() {
											@Override
											public void onClick(int which) {
												// 0 is the first button. It opens the bind help page
												// for the user's city; any other button goes to the
												// bind screen.
												if (which == 0) {
													WebActivity
															.showWeb(
																	G.applicationContext
																			.getString(R.string.bindHelp),
																	G.getFullUrl("web/bindHelp?city="
																			+ G.getUserDailyLifeID()));
												} else {
													// This re-enters the router, so the login check runs
													// again before BindActivity opens.
													ModuleHelper
															.showModule(Constants.MODULE_BIND_OFFICIAL_ACCOUNT);
												}
											}
										});
					} else {
						DialogHelper
								.alert("您已绑定公众号账户",
										String.format("请打开微信，\n进入[%s]公众号摇圈币哦~", G.getUserDailyLife()));
					}
					break;
				case Constants.MODULE_BIND_PHONE:
					intent = new Intent(context, BindPhoneActivity.class);
					break;
				case Constants.MODULE_BIND_OFFICIAL_ACCOUNT:
					intent = new Intent(context, BindActivity.class);
					break;
				}
			} else {
				// The requested module is carried in the request code as an offset, for example
				// CALL_MODULE + 7 for module 7.
				G.main.startActivityForResult(new Intent(context, LoginActivity.class), Constants.CALL_MODULE + module);
			}
			break;
		}
		// intent is null for the self-handled paths, for the login redirect and for unknown codes,
		// and nothing more is started.
		if (intent != null) {
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	/**
	 * Requires a bound phone. It lets the user pick a WeChat target, then fetches the share text
	 * and shares a page link to that target.
	 */
	private static void sendInvitation(View parent) {
		// With no phone bound, the dialog's button routes to the bind phone module, and the share
		// is not offered.
		if (G.preference.getString("phone").length() == 0) {
			DialogHelper.alert("您还未绑定手机号", "请先绑定您的手机号，便于邀请朋友成功后获得圈圈币",
					"绑定手机号", new AlertDialogActivity.IOnClickListener() {
						@Override
						public void onClick() {
							ModuleHelper.showModule(Constants.MODULE_BIND_PHONE);
						}
					});
			return;
		}
		WechatHelper.selectShareTo(parent,
				new WechatHelper.OnSelectShareTo() {
					@Override
					public void shareTo(final int selected) {
						// The share text is fetched only after a target is picked; selected is
						// captured for the reply callback.
						JSONTask task = JSONTask
								.getTaskWithCity(new JSONTask.IJSONResponse() {
									@Override
									public void handleHttpResult(int command,
											Object json) throws JSONException {
										if (json != null) {
											JSONObject jsonObject = (JSONObject) json;
											if (jsonObject.getBoolean("ok")) {
												jsonObject = jsonObject
														.getJSONObject("config");
												// Title, remark and photo come from the reply's
												// "config" object. The user ID is appended directly
												// to "invitation", for example user "u5" in city 3
												// gives "web/subsidy/invitationu5?city=3".
												WechatHelper.shareUrl(
														1,
														"",
														selected,
														jsonObject
																.getString("title"),
														jsonObject
																.getString("remark"),
														G.getImageFullUrl(jsonObject
																.getString("photo")),
														G.getFullUrl(String
																.format("web/subsidy/invitation%s?city=%d",
																		G.getUserID(),
																		G.getUserDailyLifeID())));

											}
										}
									}
								});
						task.setLoading(true);
						task.execute("svr/subsidy/invitationShareText");

					}
				});
	}
}
