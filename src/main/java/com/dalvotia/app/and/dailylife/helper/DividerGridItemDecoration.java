package com.dalvotia.app.and.dailylife.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid dividers: a thin line under every cell and one to the right of every cell that is not in the
 * last column. A row that spans all columns gets only the line under it.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

	private static final int DIVIDER_COLOR = 0xFFE5E5E5;

	private final Paint mPaint;
	private final int mDividerSize;

	public DividerGridItemDecoration(Context context) {
		mDividerSize = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density * 0.5f));
		mPaint = new Paint();
		mPaint.setColor(DIVIDER_COLOR);
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, isLastColumn(view, parent) ? 0 : mDividerSize, mDividerSize);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int left = child.getLeft() - params.leftMargin;
			int top = child.getTop() - params.topMargin;
			int right = child.getRight() + params.rightMargin;
			int bottom = child.getBottom() + params.bottomMargin;
			boolean lastColumn = isLastColumn(child, parent);

			// The line under the cell also covers the corner below the vertical line.
			c.drawRect(left, bottom, lastColumn ? right : right + mDividerSize, bottom + mDividerSize, mPaint);
			if (!lastColumn) {
				c.drawRect(right, top, right + mDividerSize, bottom, mPaint);
			}
		}
	}

	private boolean isLastColumn(View view, RecyclerView parent) {
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
			GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
			return params.getSpanIndex() + params.getSpanSize() >= spanCount;
		}
		return true;
	}
}
