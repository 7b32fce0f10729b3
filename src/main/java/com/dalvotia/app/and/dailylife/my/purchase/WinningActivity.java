/*
 * Shows the details of a winning purchase record, taken from intent extras, next to the user's
 * avatar and nickname from preferences, and fetches the customer service phone number on creation.
 * Tapping the phone row opens the dialer with that number. Tapping the show button captures the
 * winning card view as a bitmap and draws it onto a share background. If the extras carry a
 * showId, the image is shared to the WeChat timeline through WechatHelper; otherwise it is saved
 * to a file and ShowCreatingActivity is opened with it. With autoShow set, the share runs by
 * itself when the window first gains focus, and the activity finishes after ShowCreatingActivity
 * returns, passing that result on.
 */
package com.dalvotia.app.and.dailylife.my.purchase;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.UtilsHelper;
import com.dalvotia.app.and.dailylife.helper.WechatHelper;
import com.dalvotia.app.and.dailylife.my.show.ShowCreatingActivity;
import com.dalvotia.app.and.dailylife.product.CaseHelper;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WinningActivity extends BaseActivity implements JSONTask.IJSONResponse,View.OnClickListener{
    private CircleImageView mAvatar;
    private TextView mName;
    private TextView mBuyCount;
    private TextView mBuyTime;
    private TextView mNumber;
    private ImageView mProductIcon;
    private TextView mProductName;
    private TextView mInNumber;
    private TextView mEndTime;
    private LinearLayout mCallPhone;// 点击叫客服
    private TextView mPhoneView;
    private TextView mShow;

    /**
     * Record id from the extras, sent on to ShowCreatingActivity as "case".
     */
    private String mId = "";
    /**
     * Customer service number. It stays empty until the server reply arrives, so a tap before then
     * opens the dialer with no number.
     */
    private String mPhone = "";

    /**
     * Non-empty when the record already has a show. The button then shares to the timeline instead
     * of opening the show editor.
     */
    private String mShowId = "";
    private boolean mAutoShow = false; //自动触发分享
    /**
     * Makes the automatic share fire at most once, even though the window can regain focus many
     * times.
     */
    private boolean mHasShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        showDataToUI();
        // Asks the server for the customer service phone. The reply is handled in
        // handleHttpResult.
        JSONTask.getTaskWithCity(this).execute("svr/common/customerService");

    }

    private void initView() {
        mAvatar = findViewById(R.id.imvAvatar);
        mName = findViewById(R.id.txvName);
        mBuyCount = findViewById(R.id.txvBuyCount);
        mBuyTime = findViewById(R.id.txvBuyTime);
        mNumber = findViewById(R.id.txvNumber);
        mProductIcon = findViewById(R.id.imvProductIcon);
        mProductName = findViewById(R.id.txvProductName);
        mInNumber = findViewById(R.id.txvInNumber);
        mEndTime = findViewById(R.id.txvEndTime);
        mCallPhone = findViewById(R.id.llCallPhone);
        mPhoneView = findViewById(R.id.txvPhone);
        mShow = findViewById(R.id.txvShow);
        //设置监听器
        mCallPhone.setOnClickListener(this);
        mShow.setOnClickListener(this);
    }

    private void showDataToUI(){
        // The extras id, quantity, caseQuantity, winningNumber, cover, name, number, lottery and
        // showId are read unconditionally; buyingTime and autoShow are optional.
        Bundle bundle = getIntent().getExtras();
        mId = bundle.getString("id");
        ImageCacheManager.show(G.preference.getString("avatar"),mAvatar);
        mName.setText(G.preference.getString("nickname"));
        mBuyCount.setText(bundle.getInt("quantity")+"份");
        // A missing buying time shows the label with nothing after it.
        String buyTime = bundle.containsKey("buyingTime") ? bundle.getString("buyingTime") : "";
        mBuyTime.setText("夺宝时间："+buyTime);
        mNumber.setText(CaseHelper.luckyCode(bundle.getInt("caseQuantity"),bundle.getInt("winningNumber")));
        ImageCacheManager.show(bundle.getString("cover"),mProductIcon);
        mProductName.setText(bundle.getString("name"));
        mInNumber.setText("参与期号：第"+bundle.getInt("number")+"期");
        mEndTime.setText("开奖时间："+bundle.getString("lottery"));
        mShowId = bundle.getString("showId");
        if (mShowId.length() > 0) {
            mShow.setText("分享到朋友圈");
        }

        if (bundle.containsKey("autoShow")){
            mAutoShow = bundle.getBoolean("autoShow");
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_winning_details;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs the share through a programmatic click once the window has focus, by which time the
        // card has been laid out and can be captured.
        if (hasFocus && mAutoShow && !mHasShow) {
            mHasShow = true;
            mShow.callOnClick();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 85 to a hidden temp folder on external storage, named
     * with the current time in milliseconds. Returns the file path, or an empty string if storage
     * is not mounted or any step throws.
     */
    private String saveBitmapToFile(Bitmap bitmap){
        String filePath = "";
        try{
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File filePic = new File(Environment.getExternalStorageDirectory() +"/.com.dalvotia/temp/images/");
                if (!filePic.exists())
                    filePic.mkdirs();
                filePic = new File(filePic, "winning"+ String.valueOf(new Date().getTime()) + ".jpg");
                if (!filePic.exists()) {
                    filePic.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(filePic);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                filePath = filePic.getPath();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return filePath;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llCallPhone://呼叫客服
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // places the call.
                Uri dialUri = Uri.parse("tel:" + mPhone);
                Intent call = new Intent(Intent.ACTION_DIAL, dialUri);
                startActivity(call);
                break;
            case R.id.txvShow://分享
                // rllSrc is the part of the screen that becomes the shared image.
                View winningView = findViewById(R.id.rllSrc);
                if (winningView != null){
                    Bitmap winningTemp = UtilsHelper.convertViewToBitmap(winningView);
                    if (winningTemp != null){
                        // The capture is scaled to 692x654 and drawn at (24,124) on a 750x1334
                        // background, so it covers x 24 to 716 and y 124 to 778.
                        Bitmap winningScaled = Bitmap.createScaledBitmap(winningTemp, 692, 654, true);
                        winningTemp.recycle();

                        Drawable drawable = ContextCompat.getDrawable(this,R.drawable.share_winning_bg);
                        Bitmap bitmap = UtilsHelper.drawableToBitmap(drawable);
                        Bitmap img = Bitmap.createScaledBitmap(bitmap,750,1334, true);
                        bitmap.recycle();

                        Canvas canvas = new Canvas(img);
                        canvas.drawBitmap(winningScaled, 24, 124, null);
                        canvas.save(Canvas.ALL_SAVE_FLAG);
                        canvas.restore();
                        // A record that already has a show shares the composed image straight to
                        // the WeChat timeline.
                        if (mShowId.length() > 0){
                            WechatHelper.shareImage(Constants.MODULE_SHOW,mShowId,WechatHelper.SCENE_TIMELINE,img);
                        }else {//跳转发布分享
                            try {
                                // The composed image is recycled after saving because only the
                                // file path is passed on. If saving failed, the empty path is
                                // passed as it is.
                                String filePath = saveBitmapToFile(img);
                                img.recycle();
                                Intent it = new Intent(this, ShowCreatingActivity.class);
                                Bundle desBundle = new Bundle();
                                desBundle.putString("case", mId);
                                desBundle.putString("file",filePath);
                                it.putExtras(desBundle);
                                // Request code 0. The result comes back in onActivityResult.
                                startActivityForResult(it, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        }

    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // The reply is treated as a JSONObject. The phone is taken only when its ok flag is true;
        // otherwise mPhone stays empty.
        if (json != null){
            JSONObject data = (JSONObject) json;
            if (data.getBoolean("ok")){
                mPhone = data.getString("phone");
                mPhoneView.setText(mPhone);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards ShowCreatingActivity's result code to whichever activity started this one. With
        // autoShow set, this activity then closes, so that caller receives the result at once.
        setResult(resultCode);
        if (mAutoShow){
            finish();
        }
    }
}
