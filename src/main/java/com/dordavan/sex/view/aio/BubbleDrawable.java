/*
 * Draws a nine-patch chat bubble that can be mirrored horizontally and darkens while pressed. The
 * constructor works out the intrinsic size from the nine-patch at the target screen density. draw
 * flips the canvas when reversed and paints the nine-patch into the bounds, and onStateChange
 * swaps a darkening color filter onto the Paint. BublbleCostantState holds the nine-patch, so
 * copies made through getConstantState share it.
 */
package com.dordavan.sex.view.aio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.StateSet;

import com.dordavan.sex.utils.ImageUtil;

public class BubbleDrawable extends Drawable{

	private static final int[] PRESSED_STATE_SET = {
         android.R.attr.state_pressed
	};
	
	/**
	 * Subtracts 26 from R, G and B and leaves alpha unchanged.
	 */
	private static final ColorFilter sDefaultColotFilter = 
			new ColorMatrixColorFilter(new float[]{
		1, 0, 0, 0, -26, 0, 1, 0, 0, -26, 0, 0, 1, 0, -26, 0, 0, 0, 1, 0
	});
	/**
	 * Stays at the default density when no Resources are given, as in newDrawable().
	 */
	private int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private Paint mPaint;
	private boolean mPressed;
	private BublbleCostantState mBubbleConstant;
	private boolean mReversed;

	public BubbleDrawable(Resources res, Bitmap bitmap, byte[] chunk) {
		this(res, new BublbleCostantState(new NinePatch(bitmap, chunk, null)));
	}
	
	public BubbleDrawable(Resources res, BublbleCostantState cs){
		mBubbleConstant = cs;
		mPaint = new Paint();
		mPaint.setDither(true);
		
		if(res != null)
			mTargetDensity = res.getDisplayMetrics().densityDpi;
		
		int sdensity = cs.mNinePatch.getDensity();
		int tdensity = mTargetDensity;
		
		// Sizes are scaled by ImageUtil.scaleFromDensity only when the nine-patch density differs
		// from the target density.
		if(sdensity == tdensity){
			mBitmapWidth = cs.mNinePatch.getWidth();
			mBitmapHeight = cs.mNinePatch.getHeight();
		}else{
			mBitmapWidth = ImageUtil.scaleFromDensity(cs.mNinePatch.getWidth(),
					sdensity, tdensity);
			mBitmapHeight = ImageUtil.scaleFromDensity(cs.mNinePatch.getHeight(),
					sdensity, tdensity);
		}

	}
	
	@Override
	public int getIntrinsicWidth() {
		return mBitmapWidth;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mBitmapHeight;
	}
	
	@Override
	public ConstantState getConstantState() {
		return mBubbleConstant;
	}

	public void setTargetDensity(int mTargetDensity) {
		this.mTargetDensity = mTargetDensity;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		
		// Saving, then restoring to this count, keeps the mirror transform from reaching anything
		// the canvas draws next.
		int save = canvas.save();
		
		if(mReversed){
			// Scaling x by -1 about the centre of the bounds mirrors the bubble in place, so its
			// tail points the other way without moving the bounds.
			canvas.scale(-1, 1, bounds.centerX(), bounds.centerY());
		}
		
		mBubbleConstant.mNinePatch.draw(canvas, getBounds(), mPaint);
		
		canvas.restoreToCount(save);
	}

	public void setReversed(boolean reversed){
		mReversed = reversed;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}


	
	   @Override
	    protected boolean onStateChange(int[] state) {
	        // Returns true only when the pressed flag flips, which makes the view redraw. Other
	        // state changes are ignored.
	        final boolean pressed = StateSet.stateSetMatches(PRESSED_STATE_SET, state);
	        boolean changed = false;

	        if (mPressed != pressed) {
	            mPressed = pressed;
	            mPaint.setColorFilter(mPressed ? sDefaultColotFilter : null);
	            invalidateSelf();
	            changed = true;
	        }

	        return changed;
	    }


    /**
     * Must report true, or the view never passes its state to onStateChange.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The drawable is opaque only when the nine-patch bitmap has no alpha and the paint alpha
        // is 255.
        return !mBubbleConstant.mNinePatch.hasAlpha()
                && (mPaint == null || mPaint.getAlpha() >= 255)
                ? android.graphics.PixelFormat.OPAQUE : android.graphics.PixelFormat.TRANSLUCENT;
    }
	
	static final class BublbleCostantState extends ConstantState{

		final NinePatch mNinePatch;
		
		BublbleCostantState(NinePatch ninePatch){
			mNinePatch = ninePatch;
		}
		
		@Override
		public Drawable newDrawable() {
			return new BubbleDrawable(null, this);
		}

		@Override
		public int getChangingConfigurations() {
			return 0;
		}

		
		@Override
		public Drawable newDrawable(Resources res) {
			return new BubbleDrawable(res, this);
		}
	}

}
