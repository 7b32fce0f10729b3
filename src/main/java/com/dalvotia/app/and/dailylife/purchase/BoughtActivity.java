/*
 * Shows a bought product from the launching intent's extras and lets the user share a generated
 * picture of it to the WeChat timeline. onCreate reads the id and the autoShare flag, binds the
 * views, and starts a request whose JSON reply fills the share explanation text through
 * handleHttpResult. Sharing renders the on-screen content into a bitmap. A background thread then
 * composes it onto a poster with the avatar and share text and hands it to WechatHelper. With
 * autoShare, gaining window focus clicks the share button itself, and the activity finishes after
 * the share call.
 */
package com.dalvotia.app.and.dailylife.purchase;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.helper.UtilsHelper;
import com.dalvotia.app.and.dailylife.helper.WechatHelper;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BoughtActivity extends BaseActivity implements View.OnClickListener, JSONTask.IJSONResponse {

    private ImageView mAvatar;
    private TextView mName;
    private TextView mNumber;
    private TextView mShop;
    private String mId = "";
    private boolean mAutoShare = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras must be non-null here; the same bundle is read again in initData.
        Bundle bundle = getIntent().getExtras();
        mId = bundle.getString("id");//傳遞ID

        initView();
        initData();

        // Only the presence of the autoShare key matters; its value is not read.
        if (bundle.containsKey("autoShare")) {
            mAutoShare = true;
        }

        // The reply comes back in handleHttpResult through the IJSONResponse interface this
        // activity implements.
        JSONTask.getTaskWithCity(this).execute("svr/subsidy/shareOrder");
    }

    /**
     * callOnClick needs API level 15, hence the annotation; the click goes through onClick to
     * share, just as a user tap would.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mAutoShare) {
            findViewById(R.id.txvShare).callOnClick();
        }
    }

    private TextView mWaresNumber;
    private TextView mShareContent;

    private void initView() {
        mAvatar = (ImageView) findViewById(R.id.imvAvatar);
        mName = (TextView) findViewById(R.id.txvName);
        mNumber = (TextView) findViewById(R.id.txvNumber);
        mShop = (TextView) findViewById(R.id.txvShop);
        mWaresNumber = (TextView) findViewById(R.id.tvWaresNum);
        mShareContent = (TextView) findViewById(R.id.txvShareContent);

        findViewById(R.id.lnlBought).setOnClickListener(this);
        findViewById(R.id.txvShare).setOnClickListener(this);
    }

    /**
     * A Bundle returns 0 for a missing int extra, so an absent number or mQuantity shows as 第0期 or
     * 0份.
     */
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        ImageCacheManager.show(bundle.getString("cover"), mAvatar);//封面图
        mName.setText(bundle.getString("name") + "");//商品名称
        mNumber.setText("参与期次: 第" + bundle.getInt("number") + "期");//此期次
        mShop.setText(bundle.getInt("mQuantity") + "份");//购买份数
        mWaresNumber.setText("点击查看");//查看商品
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_bought;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txvShare:
                share();
                break;
            case R.id.lnlBought:
                ModuleHelper.showModule(Constants.MODULE_MY_PURCHASE);
                break;
        }
    }

    /**
     * 生成分享图片并分享到微信
     */
    private void share() {

        // Only rllContent is captured; nothing is shared if that view or its bitmap is missing.
        View view = findViewById(R.id.rllContent);//让View生成图片

        if (view != null) {
            Bitmap viewBmp = UtilsHelper.convertViewToBitmap(view);//截图
            if (viewBmp != null) {
                // The capture is scaled to 694 by 756 and the original is recycled at once. Drawn
                // at x 26 on the 750-wide poster, it ends at x 720 and leaves 30 pixels on the
                // right.
                final Bitmap productBitmap = Bitmap.createScaledBitmap(viewBmp, 694, 756, true);
                viewBmp.recycle();

                // Composition runs off the main thread; productBitmap is final so the thread can
                // use it, and from here the thread owns and recycles it.
                new Thread() {
                    @Override
                    public void run() {
                        Bitmap mix = null;
                        try {
                            Drawable drawable = ContextCompat.getDrawable(BoughtActivity.this, R.drawable.share_order_bg);
                            Bitmap tempBitmap = UtilsHelper.drawableToBitmap(drawable);
                            // The poster is always 750 by 1334, whatever the drawable's size; the
                            // temporary bitmap is recycled once it has been scaled.
                            mix = Bitmap.createScaledBitmap(tempBitmap, 750, 1334, true);
                            tempBitmap.recycle();

                            Canvas canvas = new Canvas(mix);//画布
                            UtilsHelper.mergeAvatar(canvas, 88, 78, 82);//合成头像到画布

                            canvas.drawBitmap(productBitmap, 26f, 190f, null);//画上产品图;

                            //合成分享语
                            String shareText = String.format("我在[%s]玩一元夺宝, 比彩票中奖几率高多了~", G.getUserDailyLife());
                            UtilsHelper.writeShareText(canvas, shareText, Color.WHITE, 30f, 484, 189, 94);

                            canvas.save(Canvas.MATRIX_SAVE_FLAG |
                                    Canvas.CLIP_SAVE_FLAG |
                                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                            canvas.restore();

                            // shareImage must take whatever it needs from mix before it returns,
                            // because the finally block recycles mix and productBitmap right
                            // after; finish is called from this worker thread.
                            WechatHelper.shareImage(Constants.MODULE_ORDER, mId, WechatHelper.SCENE_TIMELINE, mix);
                            if (mAutoShare) {
                                finish();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Runs on success and after any caught exception, so neither bitmap
                            // outlives the thread; the isRecycled checks avoid recycling a bitmap
                            // twice.
                            if (mix != null && !mix.isRecycled()) {
                                mix.recycle();
                            }
                            if (!productBitmap.isRecycled()) {
                                productBitmap.recycle();
                            }
                        }
                    }

                }.start();
            }
        }
    }

    /**
     * 显示分享配置说明
     *
     * @param command
     * @param json
     * @throws JSONException
     */
    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // A null reply or ok false leaves the share text as laid out. Otherwise the config title
        // and remark are joined with 。 and rendered as HTML. A missing key throws JSONException to
        // the caller.
        if (json != null) {
            JSONObject data = (JSONObject) json;
            if (data.getBoolean("ok")) {
                data = data.getJSONObject("config");
                String source = data.getString("title") + "。" + data.getString("remark");
                mShareContent.setText(Html.fromHtml(source));
            }
        }
    }
}
