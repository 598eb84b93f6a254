/*
 * Registration screen built on the login layout with the agreement checkbox shown. The register
 * button checks the trimmed account and password locally, then calls LoginHanlder.preRegister with
 * this activity as observer. notifyUI receives the "preregister" reply: success opens
 * RegStepActivity with the returned account and skey and closes this screen, while failure shows a
 * centred toast. The second button switches to LoginActivity instead.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.StringUtil;
import com.dordavan.sex.view.LoadingDialog;
import com.tendcloud.tenddata.TCAgent;

public class RegActivity extends BaseActivity implements OnClickListener,BusinessObserver{
	
	public static final int INIT_FAIL = -1;
	public static final int CHECK_FAIL = -2;
	public static final int REG_INFO_ERROR = -3;
	public static final int REG_FAIL = -4;
	public static final int REG_SUCC = 100;
	
	TextView button1;
	TextView button2;
	EditText input_username;
	EditText input_pwd;
	TextView back;
	TextView read_rule;
	
	CheckBox check_notify;
	LinearLayout check_notify_layout;
	
	Dialog loadingDialog;
	
	LoginHanlder loginHandler;
	/**
	 * Set in onDestroy. notifyUI drops replies that arrive after that, so no dialog dismiss, toast
	 * or activity start happens for a destroyed screen.
	 */
	boolean isFinish = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);
		back = (TextView) findViewById(R.id.back);
		loadingDialog = new LoadingDialog(this, R.style.CommmDialog);
		check_notify_layout = (LinearLayout) findViewById(R.id.check_notify_layout);
		// The agreement row is made visible here, and registration cannot proceed until its
		// checkbox is ticked.
		check_notify_layout.setVisibility(View.VISIBLE);
		check_notify = (CheckBox) findViewById(R.id.check_notify);
		read_rule = (TextView) findViewById(R.id.read_rule);
		input_username = (EditText) findViewById(R.id.input_username);
		input_pwd = (EditText) findViewById(R.id.input_pwd);
		button1 = (TextView) findViewById(R.id.login_button1);
		button2 = (TextView) findViewById(R.id.login_button2);
		back.setText("注册");
		button1.setText("注册");
		button2.setText("已有帐号?点此登录");
		back.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		read_rule.setOnClickListener(this);
		loginHandler = (LoginHanlder) app.getBusinessHandler(AppConstants.HANDLER_LOGIN);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.read_rule:
			Intent it = new Intent();
			it.setClass(this, NotifyActivity.class);
			it.setAction("ACTION_RULE");
			startActivity(it);
			break;
			case R.id.login_button1:
				// Checks run in order and stop at the first failure: agreement ticked, both fields
				// non-empty, account numeric, then account at least ACCOUNT_MIN_LEN and password
				// at least 5 by StringUtil.length. Input is trimmed first, so surrounding spaces
				// never count.
				if(!check_notify.isChecked()){
					Toast.makeText(app.getApplicationContext(), "请先同意产品使用协议！", Toast.LENGTH_SHORT).show();
					break;
				}
				String account = input_username.getText().toString().trim();
				String password = input_pwd.getText().toString().trim();
				if(TextUtils.isEmpty(account) || TextUtils.isEmpty(password)){
					Toast.makeText(this, "帐号或密码不能为空!", Toast.LENGTH_SHORT).show();
					break;
				}
				if(!StringUtil.isNumber(account)){
					Toast.makeText(this, "帐号只能为数字且不能为空!", Toast.LENGTH_SHORT).show();
					break;
				}
				if(account.length()<AppConstants.ACCOUNT_MIN_LEN||StringUtil.length(password)<5){
					Toast.makeText(this, "帐号或密码长度不能少于5位!", Toast.LENGTH_SHORT).show();
					break;
				}
				// The loading dialog is dismissed only in notifyUI's "preregister" branch.
				loadingDialog.show();
				loginHandler.preRegister(account, password, this);
				break;
			case R.id.login_button2:
				Intent loginIntent = new Intent();
				loginIntent.setClass(this, LoginActivity.class);
				startActivity(loginIntent);
				// Slides in from the left and finishes, so the login screen replaces this one
				// instead of stacking on top of it.
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				finish();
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
	
	private void gotoRegStepActivity(String account, String skey){
		Intent it = new Intent();
		it.putExtra("account", account);
		it.putExtra("skey", skey);
		it.setClass(this, RegStepActivity.class);
		startActivity(it);
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		if(!isFinish&&"preregister".equals(cmd)){
			loadingDialog.dismiss();
			// Failure data is a ResultInfo. Any code other than E_USER_IS_EXIST gets a generic
			// busy message that carries the numeric code.
			if(!isSuccess){
				Toast t;
				ResultInfo resultInfo = (ResultInfo) data;
				// 106: account already registered
				if (resultInfo.ret == AppConstants.E_USER_IS_EXIST) {
					t = Toast.makeText(app.getApplicationContext(),
							"该号码已被他人注册！", Toast.LENGTH_SHORT);
				} else {
					t = Toast.makeText(app.getApplicationContext(),
							"系统繁忙,请稍后重试！error_code="+ resultInfo.ret, Toast.LENGTH_SHORT);
				}
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}else{
				// Success data is a Profile. Its account and skey go to RegStepActivity, and this
				// screen finishes so Back does not return to the form.
				PbServiceMsgNew.Profile profile = (PbServiceMsgNew.Profile)data;
				gotoRegStepActivity(profile.getAccount(),profile.getSkey());
				RegActivity.this.finish();
			}
		}
	}

}
