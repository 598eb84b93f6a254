package com.dordavan.sex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, wrapping to a new row when one does not fit.
 */
public class MyViewGroup extends ViewGroup {

	private int spacing;

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = (int) (8 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = layoutRows(width, false);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutRows(r - l, true);
	}

	/**
	 * Measures (or places) the children in rows that fit the width; returns the total height.
	 */
	private int layoutRows(int width, boolean place) {
		int maxRight = width - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			if (!place) {
				measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x + w > maxRight && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			if (place) {
				child.layout(x, y, x + w, y + h);
			}
			x += w + spacing;
			rowHeight = Math.max(rowHeight, h);
		}
		return y + rowHeight + getPaddingBottom();
	}
}
