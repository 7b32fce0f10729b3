/*
 * Shows picked photo paths as a grid of square cells. buildCells rebuilds the grid from scratch,
 * once in the constructor (with no photos, giving only the "+" cell) and again on each setPaths
 * call. Each photo is decoded through ImageUtils to at most THUMB_SIZE per side, and its bitmap is
 * kept in mBitmaps so the next rebuild can recycle it. Clicks go to the single OnPreviewListener.
 */
package com.dalvotia.app.and.dailylife.my.show;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.helper.clip.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo strip of a new show: one square cell per picked photo, 4 to a row, followed by a "+"
 * cell while fewer than 9 photos are picked. Tapping photo i calls onPreview(i, true), and tapping
 * "+" calls onPick().
 */
public class AddPicLayout extends LinearLayout {

    private static final int MAX_COUNT = 9;
    private static final int COLUMNS = 4;
    /**
     * Photos are decoded no larger than this, in px, since the cells are small.
     */
    private static final int THUMB_SIZE = 240;

    private final List<String> mPaths = new ArrayList<>();
    private final List<Bitmap> mBitmaps = new ArrayList<>();
    private OnPreviewListener mOnPreviewListener;
    private int mSpacing;

    public AddPicLayout(Context context) {
        this(context, null);
    }

    public AddPicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 4dp converted to px for this screen; at density 3 that is 12px, used as the margin on
        // all four sides of each cell.
        mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        buildCells();
    }

    public void setOnPreviewListener(OnPreviewListener listener) {
        mOnPreviewListener = listener;
    }

    /**
     * 显示照片
     */
    public void setPaths(List<String> paths) {
        // The list is copied, so later changes to it show only after the next call.
        mPaths.clear();
        mPaths.addAll(paths);
        buildCells();
    }

    private void buildCells() {
        removeAllViews();
        // The old thumbnails are no longer shown once their cells are removed.
        for (Bitmap bitmap : mBitmaps) {
            if (bitmap != null) bitmap.recycle();
        }
        mBitmaps.clear();

        // Photos plus one "+" cell while below MAX_COUNT, otherwise exactly MAX_COUNT. For
        // example, 3 photos give 4 cells in one row, and 8 photos give 9 cells in rows of 4, 4 and
        // 1. With 9 or more photos there are 9 photo cells, no "+", and paths past the ninth are
        // not shown.
        int count = mPaths.size() < MAX_COUNT ? mPaths.size() + 1 : MAX_COUNT;
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            // A row starts at each multiple of COLUMNS, so row is set before the first cell is
            // added. The weight sum keeps the cells of a short last row at a quarter width instead
            // of stretching them.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                row.setWeightSum(COLUMNS);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            View cell = i < mPaths.size() ? createPhotoCell(i) : createAddCell();
            // Zero width with weight 1 splits the row evenly.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(mSpacing, mSpacing, mSpacing, mSpacing);
            row.addView(cell, params);
        }
    }

    private View createPhotoCell(final int index) {
        SquareLayout cell = new SquareLayout(getContext());
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Null when the file cannot be decoded, and the cell then shows no image. The null is
        // still added, so mBitmaps stays in photo order; the recycle loop skips nulls.
        Bitmap bitmap = ImageUtils.getScaledBitmap(mPaths.get(index), THUMB_SIZE, THUMB_SIZE);
        mBitmaps.add(bitmap);
        imageView.setImageBitmap(bitmap);
        cell.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // index is fixed when the cell is built, and it stays correct because every
                // setPaths call rebuilds all the cells.
                if (mOnPreviewListener != null) mOnPreviewListener.onPreview(index, true);
            }
        });
        return cell;
    }

    private View createAddCell() {
        SquareLayout cell = new SquareLayout(getContext());
        cell.setBackgroundColor(0xFFEEEEEE);
        TextView textView = new TextView(getContext());
        textView.setText("+");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        textView.setTextColor(0xFF999999);
        textView.setGravity(Gravity.CENTER);
        cell.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPreviewListener != null) mOnPreviewListener.onPick();
            }
        });
        return cell;
    }

    /**
     * A cell as tall as it is wide.
     */
    private static class SquareLayout extends FrameLayout {
        SquareLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height spec makes each cell as tall as the width its
            // weight gives it.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
