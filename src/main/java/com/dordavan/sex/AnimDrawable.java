/*
 * An AnimationDrawable subclass that stores a reversed flag and asks for a redraw each time the
 * flag is set.
 */
package com.dordavan.sex;

import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;

public class AnimDrawable extends AnimationDrawable {
	
	private boolean mReversed;
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	public void setReversed(boolean reversed){
		mReversed=reversed;
		invalidateSelf();
	}
}
