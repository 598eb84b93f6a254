/*
 * Base for plain activities. Each activity registers with BaseApplication on create and
 * unregisters on destroy. login sends the caller's intent to LoginActivity and finishes this
 * activity.
 */
package com.dordavan.sex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dordavan.sex.activity.LoginActivity;

public abstract class BaseActivity extends Activity {
	protected BaseApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BaseApplication.getApplication();
		app.addActivity(this);
	}

	public void login(Intent it) {

		it.setClass(this, LoginActivity.class);
		startActivity(it);
		finish();
	}

	/**
	 * 用于响应logout的功能
	 */
	protected void onLogout() {
		finish();
	}

	@Override
	protected void onDestroy() {
		app.removeActivity(this);
		super.onDestroy();
	}

}
