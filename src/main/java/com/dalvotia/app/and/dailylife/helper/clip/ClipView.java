package com.dalvotia.app.and.dailylife.helper.clip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The avatar crop frame: a square centred in the view, with the area around it dimmed.
 * getTopX()/getTopY() give the frame's top-left corner inside this view, and frameWidth x
 * frameHeight its size in px. They are set once the view has been laid out.
 */
public class ClipView extends View {

    /**
     * Space kept between the frame and the nearer pair of view edges.
     */
    private static final float FRAME_MARGIN_DP = 20;
    private static final float BORDER_WIDTH_DP = 1;

    public int frameWidth = 0;
    public int frameHeight = 0;

    private int mTopX = 0;
    private int mTopY = 0;

    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(0xAA000000);
        mShadePaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(0xFFFFFFFF);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    public int getTopX() {
        return mTopX;
    }

    public int getTopY() {
        return mTopY;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int margin = (int) (FRAME_MARGIN_DP * getResources().getDisplayMetrics().density);
        int side = Math.max(0, Math.min(w, h) - 2 * margin);
        frameWidth = side;
        frameHeight = side;
        mTopX = (w - side) / 2;
        mTopY = (h - side) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int right = mTopX + frameWidth;
        int bottom = mTopY + frameHeight;

        // 框外变暗
        // The strips above, below, left and right of the frame.
        canvas.drawRect(0, 0, width, mTopY, mShadePaint);
        canvas.drawRect(0, bottom, width, height, mShadePaint);
        canvas.drawRect(0, mTopY, mTopX, bottom, mShadePaint);
        canvas.drawRect(right, mTopY, width, bottom, mShadePaint);

        // 裁剪框
        canvas.drawRect(mTopX, mTopY, right, bottom, mBorderPaint);
    }
}
