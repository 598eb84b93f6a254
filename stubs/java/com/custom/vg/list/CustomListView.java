/*
 * Stand-in for the CustomListView of the com.custom.vg.list flow-layout list library, written from
 * this app's calls (ProfileActivity, page_profile_head); it is not the library's code. It shows the
 * adapter's views left to right and wraps to a new row when a view does not fit, with dividerWidth
 * pixels between views and dividerHeight pixels between rows.
 */
package com.custom.vg.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CustomListView extends ViewGroup {

	private int dividerWidth;
	private int dividerHeight;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDividerWidth(int width) {
		dividerWidth = width;
		requestLayout();
	}

	public void setDividerHeight(int height) {
		dividerHeight = height;
		requestLayout();
	}

	public void setAdapter(CustomAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int[] size = layoutRows(maxWidth, widthMeasureSpec, heightMeasureSpec, false);
		int width = size[0] + getPaddingLeft() + getPaddingRight();
		int height = size[1] + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutRows(r - l - getPaddingLeft() - getPaddingRight(), 0, 0, true);
	}

	/** Measures (or places) the children in rows of at most maxWidth; returns the widest row and the height. */
	private int[] layoutRows(int maxWidth, int widthMeasureSpec, int heightMeasureSpec, boolean place) {
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			if (!place) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight + dividerHeight;
				rowHeight = 0;
			}
			if (place) {
				child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
			}
			widest = Math.max(widest, x + w);
			x += w + dividerWidth;
			rowHeight = Math.max(rowHeight, h);
		}
		return new int[] {widest, y + rowHeight};
	}
}
