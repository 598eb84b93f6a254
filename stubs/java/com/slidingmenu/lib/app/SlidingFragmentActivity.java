/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (package com.slidingmenu.lib.app),
 * written from this app's calls (BaseSlidingActivity, IndexActivity, the fragments); it is not the
 * library's code. The window's content is the SlidingMenu, which holds the content view, the behind
 * (left) view and the secondary (right) view, so findViewById finds views in all three and fragment
 * transactions into left_frame and right_frame work.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		super.setContentView(slidingMenu);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	public void showMenu() {
		slidingMenu.showMenu();
	}

	public void showSecondaryMenu() {
		slidingMenu.showSecondaryMenu();
	}

	public void showContent() {
		slidingMenu.showContent();
	}
}
