/*
 * Draws a pulsing "breath" effect in place of its normal drawing while animating. Each frame
 * paints the background drawable in its pressed state, then paints its plain state over it on a
 * layer whose alpha follows a sine wave with a 1600 ms period, and requests the next frame.
 * setAnimating restarts the wave at phase zero, and turning it off returns to normal drawing.
 */
package com.dordavan.sex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class BreathAnimationLayout extends RelativeLayout {
	/**
	 * 是否开始动画
	 */
	private boolean mAnimating = false;

	/**
	 * 开始时间毫秒
	 */
	private long mStartTime = -1;

	public BreathAnimationLayout(Context context) {
		super(context);
	}

	/**
	 * 设置是否开始动画，并重新绘制
	 * 
	 * @param animating
	 */
	public void setAnimating(boolean animating) {
		if (mAnimating != animating) {
			mAnimating = animating;
			// -1 marks "no start yet", so the next draw takes its own frame time as the start and
			// the wave begins at ratio 0.5.
			mStartTime = -1;
			if (!mAnimating) {
				// 重新设置状态
				refreshDrawableState();
			}
			invalidate();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mAnimating) {
			Drawable mIconPressed = getBackground();
			// 为空时不进行处理
			if (mIconPressed == null) {
				// With no background nothing is drawn, not even the children, and no further
				// frames are requested.
				return;
			}

			long time = AnimationUtils.currentAnimationTimeMillis();
			if (mStartTime == -1) {
				mStartTime = time;
			}

			// 修正，0~1之间
			double d = ((time - mStartTime) % 1600) / 1600.0;
			// sin图象取值-1~1加一转为0~2再除以2回到原图形
			double ratio = (1.0 + Math.sin((Math.PI * 2.0) * d)) / 2.0;

			// For example, 400 ms in gives d 0.25, ratio 1 and alpha 255; 1200 ms in gives ratio 0
			// and alpha 0; at 0 ms ratio 0.5 gives 127.5 + 0.5 = alpha 128.
			int alpha = Math.min(255, (int) (255.0 * ratio + 0.5));
			mIconPressed.setBounds(0, 0, getWidth(), getHeight());

			mIconPressed.setState(View.PRESSED_ENABLED_STATE_SET);
			mIconPressed.draw(canvas);

			// At alpha 255 only the plain state shows and at 0 only the pressed state, so the view
			// fades between the two.
			int resCount = canvas.saveLayerAlpha(0.0f, 0.0f, getWidth(),
					getHeight(), alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			mIconPressed.setState(View.EMPTY_STATE_SET);
			mIconPressed.draw(canvas);
			canvas.restoreToCount(resCount);
			// Asks for the next frame, so the pulse goes on.
			invalidate();
		} else {
			super.draw(canvas);
		}
	}
}
