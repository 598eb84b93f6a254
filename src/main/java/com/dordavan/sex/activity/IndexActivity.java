/*
 * Hosts the main screen in a sliding menu: onCreate fills a left menu, a centre area and a
 * secondary right menu, each with its own fragment. The left MenuFragment is kept because Back
 * handling and checkedPosition work through it. When the menu's position is above 0, Back returns
 * to position 0 and the index fragment. At position 0, Back uses a two-press exit. TCAgent is told
 * of every resume and pause.
 */
package com.dordavan.sex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dordavan.sex.BaseSlidingActivity;
import com.dordavan.sex.R;
import com.dordavan.sex.fragment.IndexFragment;
import com.dordavan.sex.fragment.MenuFragment;
import com.dordavan.sex.fragment.RightFragment;
import com.tendcloud.tenddata.TCAgent;

import java.util.Timer;
import java.util.TimerTask;

public class IndexActivity extends BaseSlidingActivity {

	MenuFragment menuFragment;

	/**
	 * The armed-exit state; a Timer thread resets it.
	 */
	private static Boolean isExit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置滑动样式（左右两侧菜单，全屏滑动）
		this.getSlidingMenu().setMode(2);
		this.getSlidingMenu().setTouchModeAbove(1);
		// 设置主界面及侧栏界面
		setContentView(R.layout.frame_content);
		setBehindContentView(R.layout.frame_left);

		// 设置左侧栏
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		// Stored in a field because checkedPosition and onKeyDown call into this menu later.
		menuFragment = new MenuFragment();
		t.replace(R.id.left_frame, menuFragment);
		t.commit();

		// 设置主界面
		getSupportFragmentManager().beginTransaction().replace(R.id.center_frame, new IndexFragment()).commit();

		// 设置右边（二级）侧边栏
		getSlidingMenu().setSecondaryMenu(R.layout.frame_right);
		getSupportFragmentManager().beginTransaction().replace(R.id.right_frame, new RightFragment()).commit();

	}

	/**
	 * Puts a fresh IndexFragment in the centre frame, replacing whatever was there, with nothing
	 * added to the back stack.
	 */
	public void changeCenterContent() {
		// 设置主界面
		getSupportFragmentManager().beginTransaction().replace(R.id.center_frame, new IndexFragment()).commit();
	}

	public void checkedPosition(int position) {
		menuFragment.checkedPosition(position);
	}

	@Override
	public void onCreateFilter(Intent it) {
		// 设置广播过滤字段
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// From any entry other than position 0, Back goes back to the index instead of
			// exiting. Example: at position 3, it checks entry 0 and shows the index content.
			if (menuFragment.getCurrentPosition() > 0) {

				// Unlike onCreate and changeCenterContent, this path takes the index fragment from
				// the menu's lookup for opt_index instead of creating one.
				IndexFragment indexFragment = (IndexFragment) menuFragment.getContentFragment(R.id.opt_index);
				menuFragment.checkedPosition(0);
				replaceContentView(indexFragment);
			}
			else {
				exitByDoubleClick();
			}
		}
		return false;
	}

	/**
	 * Exiting needs two Back presses within 2000 ms. The first press only arms the flag, and a
	 * one-shot timer disarms it again and ends its thread.
	 */
	private void exitByDoubleClick() {
		// Example: a press at 0 ms sets the flag and shows the toast. A press at 1500 ms finds it
		// true and calls app.exit(). A press at 2500 ms finds it already reset, so it starts over.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			final Timer timer = new Timer();
			TimerTask tExit = new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					timer.cancel();
				}
			};
			timer.schedule(tExit, 2000); // 2秒后取消退出状态
		}
		else {
			app.exit();
		}
	}

	@Override
	protected void onResume() {
		TCAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		TCAgent.onPause(this);
		super.onPause();
	}
}
