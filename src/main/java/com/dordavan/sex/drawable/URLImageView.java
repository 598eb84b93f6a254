/*
 * Keeps the view's layout in step with a URLDrawable whose intrinsic size changes after it was
 * set. setImageDrawable records the size the view last used, and invalidateDrawable compares the
 * drawable's current size with it. On a change, invalidateDrawable clears the drawable and sets it
 * again, so ImageView reads the new size and lays out again.
 */
package com.dordavan.sex.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that lays itself out again when its URLDrawable finishes loading and so changes
 * its intrinsic size. ImageView reads a drawable's size only when the drawable is set, so the
 * drawable is set again.
 */
public class URLImageView extends ImageView {

	/** The intrinsic size of the drawable when it was last set. */
	private int mDrawableWidth;
	private int mDrawableHeight;

	public URLImageView(Context context) {
		super(context);
	}

	public URLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Recorded first: setting it sets its bounds, which invalidates it again.
		if (drawable != null) {
			mDrawableWidth = drawable.getIntrinsicWidth();
			mDrawableHeight = drawable.getIntrinsicHeight();
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public void invalidateDrawable(Drawable dr) {
		// Only the drawable being shown, and only a change of size, takes this path; any other
		// invalidation just redraws.
		if (dr instanceof URLDrawable && dr == getDrawable()
				&& (dr.getIntrinsicWidth() != mDrawableWidth || dr.getIntrinsicHeight() != mDrawableHeight)) {
			// Clearing first is needed because ImageView skips the update when it is given the
			// drawable it already holds.
			super.setImageDrawable(null);
			setImageDrawable(dr);
			return;
		}
		super.invalidateDrawable(dr);
	}
}
