/*
 * Base for activities with a sliding menu. onCreate registers the activity with BaseApplication
 * and hands the launch intent to the subclass's onCreateFilter. It then sets the menu width, touch
 * mode and a scaling canvas transform; onDestroy unregisters. replaceView and replaceContentView
 * swap fragments into the left, center and right frames.
 */
package com.dordavan.sex;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public abstract class BaseSlidingActivity extends SlidingFragmentActivity {
	SlidingMenu slidingMenu;
	private SlidingMenu.CanvasTransformer mTransformer;
	protected BaseApplication app;

	protected void onLogout() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = BaseApplication.getApplication();
		this.app.addActivity(this);
		// Runs before slidingMenu is assigned, so a subclass's onCreateFilter must not touch that
		// field.
		onCreateFilter(getIntent());

		slidingMenu = this.getSlidingMenu();
		slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
		slidingMenu.setTouchModeAbove(1);

		// 菜单打开时按比例缩放背后的画布
		mTransformer = new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// percentOpen 0 gives 0.75, 0.5 gives 0.875 and 1 gives full size. The scaling is
				// centred on the canvas.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		};
		slidingMenu.setBehindCanvasTransformer(mTransformer);

	}

	public abstract void onCreateFilter(Intent intent);

	public BaseApplication getBaseApplication() {
		return app;
	}

	public void replaceView(Fragment left, Fragment center, Fragment right) {
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		t.replace(R.id.left_frame, left);
		t.replace(R.id.center_frame, center);
		t.replace(R.id.right_frame, right);
		// All three frames change together under this single commit.
		t.commit();
	}

	public void replaceContentView(Fragment center) {
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		t.replace(R.id.center_frame, center);
		t.commit();
	}

	@Override
	public void showMenu() {
		slidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		slidingMenu.showSecondaryMenu();
	}

	@Override
	protected void onDestroy() {
		app.removeActivity(this);
		super.onDestroy();
	}
}
