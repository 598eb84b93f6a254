/*
 * Opens the "url" extra in a progress web view, shows the "title" extra on the back label, and
 * closes on a back tap or when page script calls payclose. A null or empty url shows a toast and
 * finishes at once. Every finish posts a profile request through the login handler one second
 * later, on a Handler created in onCreate.
 */
package com.dordavan.sex.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.view.ProgressWebView;
import com.tendcloud.tenddata.TCAgent;

public class WebViewActivity extends BaseActivity implements View.OnClickListener{
	private static String TAG = WebViewActivity.class.getSimpleName();
	TextView back;
	private ProgressWebView webview;
	 WebSettings webSettings;
	 LoginHanlder loginHandler;
	 Handler notifyHandler;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_webview);
		loginHandler = (LoginHanlder) app
				.getBusinessHandler(AppConstants.HANDLER_LOGIN);
		notifyHandler = new Handler();
		back=(TextView) findViewById(R.id.back);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		if(url==null || url.length()<1){
			Toast.makeText(this, "系统错误，请退出程序重试！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		webview=(ProgressWebView) findViewById(R.id.webview);
		webSettings=webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The activity is exposed to page script as "payview" only on API 17 and above, where only
		// methods marked @JavascriptInterface can be called. Below that no bridge is added, so the
		// page can't reach payclose.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.addJavascriptInterface(this, "payview");
		}
		back.setText(title);
		back.setOnClickListener(this);
		webview.loadUrl(url);
	}
	
	/**
	 * Page script calls this as payview.payclose(); it goes through the overridden finish, so the
	 * profile request is posted too.
	 */
	@JavascriptInterface
	public void payclose(){
		finish();
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
	
		case R.id.back:
			finish();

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
	public void finish() {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				loginHandler.getProfile(null);
			}
		};
		// The Handler was created on the main thread, so the request runs there a second later
		// even though the activity is already finishing.
		notifyHandler.postDelayed(r, 1000);
		super.finish();
	}
	
}
