/*
 * A two-position toggle drawn from bitmaps: a track and a slider with a left (man) and a right
 * (woman) image. Its size is always the track bitmap's size. A touch drags the slider under the
 * finger. On release the last finger x, compared with the track centre, picks the side, and the
 * listener is told only when the side changed. setToggleState sets the side quietly, with no
 * redraw and no callback.
 */
package com.dordavan.sex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dordavan.sex.R;

public class SlideButton extends View {
	/**
	 * 滑动块图片
	 */
	private Bitmap slideBitMap;// 滑块(默认是男生)
	private Bitmap slideBitMapMan;// 滑块(男生)
	private Bitmap slideBitMapWoMan;// 滑块(女生)
	private Bitmap switchBitMap;// 滑动条的背景

	/**
	 * 滑动块宽度+滑动条高度+宽度
	 */
	private int slideBitMapWidth;
	private int switchBitMapHeight;
	private int switchBitMapWidth;

	/**
	 * 是否滑动
	 */
	private boolean isSliding = false;
	/**
	 * 当前滑动块的位置
	 */
	private int currentX;

	// 当前的状态 true是滑动块在右边，false是滑动块在左边
	private boolean currentState;
	private OnToggleStateChangedListener mChangedListener;

	public SlideButton(Context context) {
		this(context, null);
	}

	public SlideButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBitmap();
	}

	private void initBitmap() {
		slideBitMapMan = BitmapFactory.decodeResource(getResources(),
				R.drawable.radio_block_man);
		slideBitMapWoMan = BitmapFactory.decodeResource(getResources(),
				R.drawable.radio_block_woman);
		slideBitMap = slideBitMapMan;// 默认是男生在左边
		switchBitMap = BitmapFactory.decodeResource(getResources(),
				R.drawable.radio_bg);
		// The width comes from the man bitmap alone and is used to place both slider images.
		slideBitMapWidth = slideBitMap.getWidth();
		switchBitMapWidth = switchBitMap.getWidth();
		switchBitMapHeight = switchBitMap.getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the measured size outright, so parent constraints and layout params for width
		// and height have no effect.
		setMeasuredDimension(switchBitMapWidth, switchBitMapHeight);// 设置SlideButton长宽为设置图片的长宽
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 先画背景图
		canvas.drawBitmap(switchBitMap, 0, 0, null);

		if (isSliding) {
			// Centres the slider under the finger, clamped to the track.
			int dis = currentX - slideBitMapWidth / 2;
			if (dis < 0) {
				dis = 0;
			} else if (dis > switchBitMapWidth - slideBitMapWidth) {
				dis = switchBitMapWidth - slideBitMapWidth;
			}
			canvas.drawBitmap(slideBitMap, dis, 0, null);
		} else {
			// The slider image is chosen only here, so while dragging, the slider keeps the image
			// of the last settled side.
			if (currentState) {
				// 女生在右边
				slideBitMap = slideBitMapWoMan;
				canvas.drawBitmap(slideBitMap, switchBitMapWidth
						- slideBitMapWidth, 0, null);
			} else {
				// 男生在左边
				slideBitMap = slideBitMapMan;
				canvas.drawBitmap(slideBitMap, 0, 0, null);
			}
		}

		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isSliding = true;
			currentX = (int) event.getX();// 获取手指相对控件的位置
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = (int) event.getX();
			break;

		case MotionEvent.ACTION_UP:
			isSliding = false;
			boolean newState;
			int bgCenter = switchBitMapWidth / 2;
			// Uses the x from the last DOWN or MOVE, not the UP event's own x. With a track 100
			// wide the centre is 50: x 50 settles left and x 51 settles right.
			if (currentX > bgCenter) {
				newState = true;
			} else {
				newState = false;
			}
			// The callback runs before currentState is updated, so isToggleState called inside it
			// still returns the old side.
			if (newState != currentState && mChangedListener != null) {
				mChangedListener.onToggleStateChanged(newState);
			}

			currentState = newState;
			break;

		case MotionEvent.ACTION_CANCEL:
			// The gesture went elsewhere: the slider goes back to its state.
			isSliding = false;
			break;

		default:
			break;
		}
		// 刷新，重新调用onDraw
		invalidate();
		// Returning true for every event keeps the MOVE and UP events of the gesture coming to
		// this view.
		return true;
	}

	public OnToggleStateChangedListener getmChangedListener() {
		return mChangedListener;
	}

	public void setChangedListener(
			OnToggleStateChangedListener mChangedListener) {
		this.mChangedListener = mChangedListener;
	}

	public boolean isToggleState() {
		return currentState;
	}

	public void setToggleState(boolean currentState) {
		// Calls neither invalidate nor the listener, so the slider moves on screen only at the
		// next redraw.
		this.currentState = currentState;
	}
}
