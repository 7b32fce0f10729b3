/*
 * Shows an order screen for one item, lets the user pick a quantity and optionally spend balance,
 * then places the order and finishes payment either through balance alone or through WeChat Pay.
 * onCreate builds the views, loads the item from the intent extras and requests the balance.
 * Quantity edits, the +/- buttons and the balance checkbox all go through correctQuantity and
 * recountAmount, which keep mQuantity, mBalanceUsing and mMoney in step with the display. Server
 * replies arrive in handleHttpResult, keyed by the JSON_* request codes. A WeChat payment is
 * followed up in onRestart and onResume through the shared G.wechatPayState flag.
 */
package com.dalvotia.app.and.dailylife.purchase;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;
import com.tencent.mm.sdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity 
implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, JSONTask.IJSONResponse{
	private final static String TAG = "ORDER";
	private final static int STATE_QUICK_SOLD_OUT = 1;
	
	private TextView		mNameView;
	private ImageView		mCoverImage;

	private TextView		mTotalRequiredView;
	private TextView		mResidualView;
	private TextView		mBalanceView;
	private TextView		mReduceView;
	private EditText		mNumberView;
	private TextView		mAddView;
	private TextView		mTotalView;
	private TextView		mMinusView;
	private TextView		mPayView;
	private CheckBox		mUseBalance;
	private TextView		mMoneyView;
	private TextView		mPayButton;
	
	/**
	 * Request codes passed to JSONTask; each reply comes back to handleHttpResult with the same
	 * code, which picks how it is parsed.
	 */
	private final int JSON_BALANCE 		= 0;
	private final int JSON_ORDERING 	= 1;
	private final int JSON_QUERY_ORDER 	= 2;
	
	private String		mCaseId 		= "";
	private int 		mStep 			= 1;
	/**
	 * Filled from the order reply; later sent to the order query and passed on in afterPaid.
	 */
	private String 		mOrderId 		= "";
	private int 		mBalance 		= 0;
	private int 		mBalanceUsing 	= 0;
	private int 		mResidual;
	private int			mQuantity		= 1;
	private int			mMoney			= 0;
	
	private String		cover;
	private int number;
	private String		name;
	private int	mTotal;
	private int	mSold;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initView must run first, because initData writes to the views and recountAmount reads
		// the checkbox state.
		initView();
		initData();
		
		JSONTask jt = JSONTask.getTaskWithSession(JSON_BALANCE, this);
		jt.execute("svr/user/balance");
	}
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_order;
	}
	
	private void initView(){
		mNameView = (TextView)findViewById(R.id.txvName);
		mCoverImage = (ImageView)findViewById(R.id.imvImage);
		mTotalRequiredView = (TextView)findViewById(R.id.txvTotalRequired);
		mResidualView = (TextView)findViewById(R.id.txvResidual);
		mPayButton = (TextView)findViewById(R.id.btnPay);
		mReduceView = (TextView)findViewById(R.id.txvReduce);
		mNumberView = (EditText)findViewById(R.id.txvNum);
		mAddView = (TextView)findViewById(R.id.txvAdd);
		mBalanceView = (TextView)findViewById(R.id.txvBalance);
		mTotalView = (TextView)findViewById(R.id.txvTotal);
		mMinusView = (TextView)findViewById(R.id.txvMinus);
		mPayView = (TextView)findViewById(R.id.txvPay);
		mMoneyView = (TextView)findViewById(R.id.txvMoney);
		mUseBalance = (CheckBox)findViewById(R.id.isCheck);
		mUseBalance.setOnCheckedChangeListener(this);
		
		mReduceView.setOnClickListener(this);
		mAddView.setOnClickListener(this);
		mPayButton.setOnClickListener(this);
		
		// 监听购买数量的变化, 以此做出对应的数据更新
		mNumberView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				
				// 自动纠正交易数量
				String value = s.toString().trim();
				// An empty box is left alone while typing; the focus listener fills it in when
				// focus leaves.
				if(value == null || value.length() == 0)
					return;
				
				mQuantity = Integer.parseInt(value);
				// Writing the corrected value back fires this watcher again, but the value is then
				// in range, so correctQuantity returns false and the loop stops.
				if (correctQuantity())
				{
					mNumberView.setText(String.valueOf(mQuantity));
					mNumberView.selectAll();
				}
				
				// 重新计算购买信息
				recountAmount(false);
			}
		});
		
		// 监听是数量输入框的焦点, 以此处理失去焦点时未及时纠正数值的问题
		mNumberView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && mNumberView.getText().toString().trim().length() == 0)
				{
					mQuantity = 1;
					correctQuantity();
					mNumberView.setText(String.valueOf(mQuantity));
					
					// 重新计算购买信息
					recountAmount(false);
				}
			}
		});
	}
	private void initData(){
		Bundle bundle = getIntent().getExtras();
		mCaseId = bundle.getString("id");
		cover = bundle.getString("cover");
		number = bundle.getInt("number");
		name = bundle.getString("name");
		mTotal = bundle.getInt("quantity");
		mSold = bundle.getInt("sold");
		mStep = bundle.getInt("step");
		// The quantity starts at the step value; an item about to sell out instead defaults to
		// everything left, and neither start may exceed the residual.
		mQuantity = mStep;
		mResidual = mTotal - mSold;
		
		// 快售罄的产品, 默认购买全部剩余数量
		if (bundle.getInt("state") == STATE_QUICK_SOLD_OUT)
			mQuantity = mResidual;
		
		if(mQuantity > mResidual)
			mQuantity = mResidual;
		
		mNameView.setText(bundle.getString("name"));
		ImageCacheManager.show(bundle.getString("cover"), mCoverImage);
		mTotalRequiredView.setText(String.valueOf(mTotal));
		mResidualView.setText(String.valueOf(mTotal - mSold));
		
		recountAmount();
	}
	private void recountAmount()
	{
		recountAmount(true);
	}
	private void recountAmount(boolean resetNumberView)
	{
		// Each unit costs 100 in the stored amount, and the display divides by 100. Example:
		// quantity 3, balance 150, box ticked: mMoney 300, mBalanceUsing 150, mMoney 150, shown as
		// ￥1.5.
		mMoney = mQuantity * 100;
		
		// mBalanceUsing: 使用的圈币数额
		mBalanceUsing = mUseBalance.isChecked() ? mBalance : 0;
		
		// 使用圈币金额 > 总金额
		if (mBalanceUsing > mMoney)
			mBalanceUsing = mMoney;
		
		// 实际使用圈币金额
		if (mBalanceUsing > 0)
			mMoney = mMoney - mBalanceUsing;
		
		if (resetNumberView)
			mNumberView.setText(String.valueOf(mQuantity));
		
		mTotalView.setText("￥" + mQuantity);
		mMinusView.setText("-￥" + (double)(mBalanceUsing / 100.0));
		mPayView.setText("￥" + (double)(mMoney / 100.0));
		mMoneyView.setText("￥" + (double)(mMoney / 100.0));
	}
	/**
	 * Clamps mQuantity to 1..mResidual and reports whether it changed. The upper bound is applied
	 * last, so with a residual of 0 the result is 0. This is why the pay button checks mQuantity >
	 * 0.
	 */
	private boolean correctQuantity()
	{
		int temp = mQuantity;
		
		//数量界线
		if(mQuantity < 1)
			mQuantity = 1;
		if(mQuantity > mResidual)
			mQuantity = mResidual;
		
		return temp != mQuantity;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txvReduce:
				//最小数量1件
				if(!mNumberView.getText().toString().equals("1")){
					mQuantity--;
					correctQuantity();
					recountAmount();
				}else
					G.showToastText("购买数量不能低于1件");
			break;
			
		case R.id.txvAdd:
				//最大数量 = 宝物剩余
				if(!mNumberView.getText().toString().equals(String.valueOf(mResidual))){
					// The quantity is not clamped here; the text check against mResidual is the
					// only bound.
					mQuantity++;
					recountAmount();
				}else
					G.showToastText("不能超过最大产品可购买数量");
			break;
			
		case R.id.btnPay:
			if(mQuantity > 0){
				//购买需要用到微信支付且未安装微信客户端
				if(mMoney > 0 && !G.wechatAPI.isWXAppInstalled()){
					//显示一个引导对话框
					DialogHelper.alert("您还未安装微信客户端", "请先下载安装微信, 才能顺利完成支付");
					return;
				}
				
				// The button stays disabled until the order reply arrives in handleHttpResult.
				mPayButton.setEnabled(false);
				JSONTask jt = JSONTask.getTaskWithSession(JSON_ORDERING, this);
				jt.setLoading(true);
				
				// 参数一:要购买的商品id
				jt.getParams().put("case", mCaseId);
				// 参数二:圈币
				jt.getParams().put("balance", String.valueOf(mBalanceUsing));
				// 参数三:数量
				jt.getParams().put("quantity", String.valueOf(mQuantity));
				jt.execute("svr/purchase/order");
			}else
				G.showToastText("购买数量不能低于1件");
			break;
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		recountAmount();
	}
	@Override
	public void handleHttpResult(int requestCode, Object result) throws JSONException {
		// Re-enables the pay button for every order reply, including a null result, before the
		// result is looked at.
		if (requestCode == JSON_ORDERING)
			mPayButton.setEnabled(true);
		
		if (result != null){
			JSONObject ret = (JSONObject)result;
			if(!ret.getBoolean("ok")){
				// A failed query shows a message only for error code 2; other query failures and
				// failed balance requests are silent.
				if (requestCode == JSON_QUERY_ORDER)
				{
					if (ret.getInt("error") == 2)
						DialogHelper.alert("查询微信支付结果失败，请亲过10分钟打开‘我的'-->'夺宝记录'查看");
				}
				else if(requestCode == JSON_ORDERING)
					DialogHelper.alert("下单失败，请稍后再试");
			}
			else if (requestCode == JSON_BALANCE){
				mBalance = ret.getInt("balance");
				mBalanceView.setText("（当前余额：" + mBalance + "圈币）");
				
				recountAmount();
			}
			else if (requestCode == JSON_ORDERING){
				// 获得订单ID，留待查询订单时使用
				mOrderId = ret.getString("id");
				
				// 调起微信支付
				if (ret.getBoolean("wechat"))
				{
					PayReq request = new PayReq();
					request.appId = "YOUR_WECHAT_APP_ID";
					request.partnerId = ret.getString("partnerid");
					request.prepayId = ret.getString("prepayid");
					request.packageValue = ret.getString("package");
					request.nonceStr = ret.getString("noncestr");
					request.timeStamp = ret.getString("timestamp");
					request.sign = ret.getString("sign");
					// G.wechatPayState is set to 1 only when the request is handed to WeChat; a
					// false return leaves the screen as it is.
					if(G.wechatAPI.sendReq(request)){
						G.wechatPayState = 1;
						G.showToastText("请求微信支付");
					}
				}
				// 使用圈币支付
				else
					afterPaid();
			}
			else if (requestCode == JSON_QUERY_ORDER)
			{
				afterPaid();
			}
		}
	}
	
	/**
	 * 支付成功，跳转到订单详细界面
	 */
	private void afterPaid()
	{
		G.showToastText("支付成功");
		
		Intent intent = new Intent(this, BoughtActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", mOrderId);
		bundle.putString("cover", cover);
		bundle.putInt("number", number);
		bundle.putString("name", name);
		bundle.putInt("mQuantity", mQuantity);
		intent.putExtras(bundle);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// When the flag is 2, the server is asked for the order's payment result. The flag is
		// cleared so the query is not sent again on a later resume.
		if (G.wechatPayState == 2)
		{
			// 微信支付返回后向服务器查询订单支付结果
			JSONTask jt = JSONTask.getTaskWithSession(JSON_QUERY_ORDER, this);
			jt.setLoading(true);
			jt.getParams().put("id", mOrderId);
			jt.execute("svr/purchase/queryOrder");
			
			G.wechatPayState = 0;
		}
		else if (G.wechatPayState == 3)
		{
			// 暂不处理
			G.wechatPayState = 0;
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// 微信支付之后
		if (G.wechatPayState == 3)
		{
			// onRestart runs before onResume when returning to this screen, so this sees state 3
			// before onResume clears it. The notice about held balance appears only if balance was
			// actually applied to the order.
			if (mBalanceUsing > 0 && mUseBalance.isChecked())
			{
				G.wechatPayState = 0;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("温馨提示");
				builder.setMessage("亲,您用于支付商品的圈币已预扣...15分钟后可在'我的钱包'查看退回圈币");
				builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
	}
}
