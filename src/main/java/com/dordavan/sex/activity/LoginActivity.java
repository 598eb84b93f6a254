/*
 * Takes a numeric account and a password and sends the account, with an MD5 hex of the trimmed
 * password, to the shared login handler. onClick starts the request and shows a loading dialog.
 * The handler answers later through notifyUI with cmd "login", which dismisses the dialog. It then
 * either shows an error toast chosen by result code, or shows a success toast and finishes.
 * isFinish, set in onDestroy, makes notifyUI ignore replies that arrive once the activity is gone.
 * The second button opens RegActivity and closes this screen.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.utils.MD5Utils;
import com.dordavan.sex.utils.StringUtil;
import com.dordavan.sex.view.LoadingDialog;
import com.tendcloud.tenddata.TCAgent;

public class LoginActivity extends BaseActivity implements View.OnClickListener, BusinessObserver {

	LoginHanlder loginHandler;

	boolean isFinish = false;

	public static final int LOGIN_SUCC = 100;
	public static final int INIT_FAIL = -1;
	public static final int CHECK_FAIL = -2;
	public static final int LOGIN_INFO_ERROR = -3;
	public static final int LOGIN_FAIL = -4;

	EditText input_username;
	CheckBox check_notify;
	EditText input_pwd;

	TextView button1;
	TextView button2;
	TextView back;
	Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);

		back = (TextView) findViewById(R.id.back);
		loadingDialog = new LoadingDialog(this, R.style.CommmDialog);
		check_notify = (CheckBox) findViewById(R.id.check_notify);
		input_username = (EditText) findViewById(R.id.input_username);
		input_pwd = (EditText) findViewById(R.id.input_pwd);
		button1 = (TextView) findViewById(R.id.login_button1);
		button2 = (TextView) findViewById(R.id.login_button2);

		back.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);

		// The handler is fetched from app by key rather than created here; this activity passes
		// itself as the observer on each login call.
		loginHandler = (LoginHanlder) app.getBusinessHandler(AppConstants.HANDLER_LOGIN);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				this.finish();
				break;

			case R.id.login_button1:
				String account = input_username.getText().toString().trim();
				// Both inputs are trimmed. Input of only spaces counts as empty, and a password
				// with leading or trailing spaces is hashed without them.
				String password = input_pwd.getText().toString().trim();
				if (TextUtils.isEmpty(account) == false && TextUtils.isEmpty(password) == false) {
					// An account that StringUtil.isNumber rejects breaks out of the switch before
					// the dialog is shown or any request is sent.
					if (StringUtil.isNumber(account) == false) {
						Toast.makeText(this, "帐号只能为数字且不能为空!", Toast.LENGTH_SHORT).show();
						break;
					}

					// Shown here and dismissed only when a "login" reply reaches notifyUI.
					loadingDialog.show();
					// Only the MD5 hex of the password is passed to the handler, never the typed
					// text.
					loginHandler.login(account, MD5Utils.encodeHexStr(password), this);
				}
				else {
					Toast.makeText(this, "帐号或密码不能为空!", Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.login_button2:
				Intent regIntent = new Intent();
				regIntent.setClass(this, RegActivity.class);
				startActivity(regIntent);
				// The platform slide animations replace the default transition. finish() then
				// takes login off the back stack, so leaving registration does not return here.
				this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				this.finish();
				break;

			default:
				break;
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

	@Override
	protected void onDestroy() {
		isFinish = true;
		super.onDestroy();
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		if (isFinish == true) {
			return;
		}
		if ("login".equals(cmd)) {
			loadingDialog.dismiss();
			if (isSuccess == false) {
				ResultInfo resultInfo = (ResultInfo) data;
				// data is read as a ResultInfo only on failure. A user that does not exist and a
				// wrong password get the same message; any other code is shown in the toast text.
				switch (resultInfo.ret) {
					case AppConstants.E_USER_NOT_EXIST:
					case AppConstants.E_CHECK_PWD_ERR: {
						// The toasts use the application context, which lets the success toast
						// stay up after finish() closes this activity.
						Toast toast = Toast.makeText(app.getApplicationContext(), "登录失败，帐号不存在或密码错误！", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						break;
					}
					default: {
						Toast t = Toast.makeText(app.getApplicationContext(), "登录失败，请稍后重试！error_code=" + resultInfo.ret,
								Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						break;
					}
				}
			}
			else {
				Toast t = Toast.makeText(app.getApplicationContext(), "登录成功！", Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				this.finish();
			}
		}
	}
}
