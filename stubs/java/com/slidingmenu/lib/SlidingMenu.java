/*
 * Stand-in for the SlidingMenu library (package com.slidingmenu.lib), written from this app's calls
 * (BaseSlidingActivity, IndexActivity); it is not the library's code. No dragging or animation: the
 * content, a left menu and a right (secondary) menu sit in one FrameLayout, and showing a menu makes
 * it visible, hides the other menu and moves the content aside by the menu width. With touch mode
 * 1 (full screen), a sideways swipe opens the menu on the side it comes from, or closes an open one.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	/** 0 = left menu only, 1 = right menu only, 2 = both. */
	private int mode = 0;
	private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private CanvasTransformer transformer;
	private int touchModeAbove;
	private float downX, downY;

	private final BehindFrame menuFrame;
	private final BehindFrame secondaryFrame;
	private final FrameLayout contentFrame;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new BehindFrame(context);
		secondaryFrame = new BehindFrame(context);
		contentFrame = new FrameLayout(context);
		addView(menuFrame, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(secondaryFrame, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showContent();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchModeAbove != 1) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > getWidth() / 4 && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY)) {
				if (menuFrame.getVisibility() == VISIBLE || secondaryFrame.getVisibility() == VISIBLE) {
					showContent();
				} else if (dx > 0) {
					showMenu();
				} else {
					showSecondaryMenu();
				}
				return true;
			}
		}
		return false;
	}

	public void setBehindWidthRes(int dimenRes) {
		behindWidth = getResources().getDimensionPixelSize(dimenRes);
		menuFrame.getLayoutParams().width = behindWidth;
		secondaryFrame.getLayoutParams().width = behindWidth;
		requestLayout();
	}

	public void setBehindCanvasTransformer(CanvasTransformer t) {
		transformer = t;
		invalidate();
	}

	public void setContent(View v) {
		contentFrame.removeAllViews();
		contentFrame.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View v) {
		menuFrame.removeAllViews();
		menuFrame.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(View v) {
		secondaryFrame.removeAllViews();
		secondaryFrame.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(int layoutRes) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutRes, secondaryFrame, false));
	}

	public void showMenu() {
		if (mode == 1) {
			return;
		}
		show(menuFrame, secondaryFrame, menuWidth());
	}

	public void showSecondaryMenu() {
		if (mode == 0) {
			return;
		}
		show(secondaryFrame, menuFrame, -menuWidth());
	}

	public void showContent() {
		menuFrame.setVisibility(View.GONE);
		secondaryFrame.setVisibility(View.GONE);
		contentFrame.setTranslationX(0);
	}

	private void show(View menu, View other, int contentOffset) {
		other.setVisibility(View.GONE);
		menu.setVisibility(View.VISIBLE);
		contentFrame.setTranslationX(contentOffset);
	}

	private int menuWidth() {
		return behindWidth > 0 ? behindWidth : getWidth();
	}

	/** A menu holder that draws through the transformer; an open menu is always fully open here. */
	private class BehindFrame extends FrameLayout {
		BehindFrame(Context context) {
			super(context);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			if (transformer == null) {
				super.dispatchDraw(canvas);
				return;
			}
			canvas.save();
			transformer.transformCanvas(canvas, 1f);
			super.dispatchDraw(canvas);
			canvas.restore();
		}
	}
}
