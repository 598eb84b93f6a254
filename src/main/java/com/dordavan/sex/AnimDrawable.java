package com.dordavan.sex;

import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;

/**
 * AnimationDrawable subclass that keeps a reversed flag; frames are drawn by the parent
 * implementation.
 */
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
