package com.dalvotia.app.and.dailylife.config;

public final class Constants {
	private Constants() {}

	/**
	 * The values from here to CALL_BIND_OFFICIAL_ACCOUNT are request codes. The MODULE_ values
	 * below are module ids, so the two groups share no numbering.
	 */
	public static final int CALL_MODULE 	= 10000;
	public static final int CALL_NO_MODULE 	= 10000;
	
	public static final int CALL_ORDER 		= 10004;
	public static final int CALL_BIND_PHONE = 10301;
	public static final int CALL_BIND_OFFICIAL_ACCOUNT = 10302;
	
	/**
	 * Module ids are grouped by range: 1-5 main pages, 100s "my" pages, 200s free features, 300s
	 * login and binding, 1000 web page.
	 */
	public static final int MODULE_HOME = 1;			// 首页
	public static final int MODULE_CASE = 2;			// 案例
	public static final int MODULE_PRODUCT = 3;			// 商品首页
	public static final int MODULE_ORDER = 4;			// 下单
	public static final int MODULE_SHOW = 5;			// 晒单
	
	public static final int MODULE_FREE_INVITATION = 200;	// 邀请
	public static final int MODULE_FREE_BALANCE = 201;		// 预存款
	
	public static final int MODULE_BIND_PHONE = 301;		// 绑定手机
	public static final int MODULE_BIND_OFFICIAL_ACCOUNT = 302;	// 绑定微信
	
	public static final int MODULE_MY = 100;			// 我的
	public static final int MODULE_MY_BALANCE = 101;	// 我的 - 预存款
	public static final int MODULE_MY_PURCHASE = 102;	// 我的 - 购买记录
	public static final int MODULE_MY_MESSAGE = 103;	// 我的 - 消息
	public static final int MODULE_MY_WINNING = 104;	// 我的 - 中奖
	
	public static final int MODULE_LOGIN = 300;

	public static final int MODULE_WEB = 1000;			// 网页
	
	/**
	 * Case states run in order from 0, still drawing, to 3, already drawn.
	 */
	public static final int CASE_STATE_OPENING = 0;			// 正在开奖
	public static final int CASE_STATE_QUICK_SOLD_OUT = 1;	// 快速售罄
	public static final int CASE_STATE_SOLD_OUT = 2;		// 售罄
	public static final int CASE_STATE_END = 3;				// 已经开奖
		
    public static final int ACTIVITY_MY_INFO = 1000;
    
    public static final int CALL_AVATAR = 20001;

	public static final int PROCESS_REGISTER = 1;
	public static final int PROCESS_FORGET_PASSWORD = 2;
	
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	
	/**
	 * G.wechatPayState starts at WECHAT_PAY_IDLE and holds one of these four values.
	 */
	public static final int WECHAT_PAY_IDLE = 0;
	public static final int WECHAT_PAY_REQUEST = 1;
	public static final int WECHAT_PAY_SUCCESS = 2;
	public static final int WECHAT_PAY_FAIL_OR_CANCEL  = 3;
}
