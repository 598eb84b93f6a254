/*
 * Runs the first-launch guide page and the config loading that must finish before the home page
 * opens. A saved flag decides whether to skip straight to MainActivity. Otherwise a background
 * runnable sends five timed messages to a main-thread handler, which reveals four panels and then
 * the start button. Tapping the button saves the flag and starts a chain of config requests. Each
 * success callback in notifyUI starts the next request, and the last one opens IndexActivity.
 */
package com.dordavan.sex.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.ThreadManager;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.view.LoadingDialog;

public class StartActivity extends BaseActivity implements View.OnClickListener,BusinessObserver {

	private RelativeLayout one;
	private RelativeLayout two;
	private RelativeLayout three;
	private RelativeLayout four;
	
	TextView button_start;
	
	Dialog loadingDialog;
	
	int index=0;
	Animation animation ;	
	Animation bounced;
	
	private SharedPreferences sp;
	
	/**
	 * Set in onDestroy and on the back key. notifyUI and gotoIndexActivity check it, so a config
	 * callback that arrives after the page has closed neither shows a toast nor starts
	 * IndexActivity.
	 */
	boolean isFinish=false;
	
	ConfigHanlder confHanlder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = app.getApplicationContext()
				.getSharedPreferences("dordavan", Context.MODE_PRIVATE);
		boolean isShow=sp.getBoolean("isShow", false);
		// On first launch the key is absent and reads false, so the guide page is shown. After the
		// start button has been tapped once, later launches go straight to MainActivity.
		if(isShow){
			//已显示过引导页
			Intent it=new Intent();
        	it.setClass(this, MainActivity.class);
        	startActivity(it);
        	finish();
		}else {
			setContentView(R.layout.page_begin);
			button_start = (TextView) findViewById(R.id.btn);
			one = (RelativeLayout) findViewById(R.id.one_layout);
			two = (RelativeLayout) findViewById(R.id.two_layout);
			three = (RelativeLayout) findViewById(R.id.three_layout);
			four = (RelativeLayout) findViewById(R.id.four_layout);
			animation = AnimationUtils.loadAnimation(this, R.anim.animation);
			bounced=AnimationUtils.loadAnimation(this, R.anim.bounced);
			loadingDialog=new LoadingDialog(this, R.style.CommmDialog);
			
			button_start.setOnClickListener(this);
			
			confHanlder=(ConfigHanlder) app.getBusinessHandler(AppConstants.HANDLER_CONF);
			
			// Runs only on the guide branch, after the views and animations above exist, because
			// the handler uses them as its messages arrive.
			ThreadManager.executeOnSubThread(r);
		}
	}
	
	/**
	 * 动画效果线程
	 */
	Runnable r = new Runnable() {
		@Override
		public void run() {
			// index is counted here alone, so each of 0 to 4 goes out once however late the main
			// thread handles them.
			while(index<=4){
				try {
					// The sleep comes before each send, so messages 0 to 4 arrive at about 0.8,
					// 1.6, 2.4, 3.2 and 4.0 seconds. An interrupt skips the increment, so that
					// step is retried.
					Thread.sleep(800);
					Message message = new Message();
					message.what = index++;
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		}
	};
	
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				startAnimation(one);
				break;
			case 1:
				startAnimation(two);
				break;
			case 2:
				startAnimation(three);
				break;
			case 3:
				startAnimation(four);
				break;
			// The last message shows the start button after all four panels, so the config chain
			// can only begin once the guide has played through.
			case 4:
				button_start.startAnimation(bounced);
				button_start.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		if(!isFinish){//页面尚未结束
			if("getconf".equals(cmd)){
				// A failure at any step stops the chain here and hides the dialog, and the user
				// can tap the button again to restart from "lanmu".
				if(!isSuccess){
					Toast.makeText(app.getApplicationContext(), "初始化失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					loadingDialog.dismiss();
				}else {
					PbServiceMsgNew.Conf conf=(PbServiceMsgNew.Conf) data;
					// Config names are matched one after another: "lanmu" requests "usertag",
					// "usertag" requests "goudamudi", and "goudamudi" ends the chain by opening
					// the home page.
					if("lanmu".equals(conf.getConfName())){
						confHanlder.initLanmu();
						confHanlder.getConf("usertag",this);
					}
					if("usertag".equals(conf.getConfName())){
						confHanlder.initUserTags();
						confHanlder.getConf("goudamudi",this);
					}
					if("goudamudi".equals(conf.getConfName())){
	                	confHanlder.initTags();
						gotoIndexActivity();
					}
				}
			}
		}
	}

	private void startAnimation(View v) {
		v.startAnimation(animation);
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 进入首页
	 */
	private void gotoIndexActivity(){
		if(!isFinish){
			Intent it=new Intent();
	    	it.setClass(this, IndexActivity.class);
	    	startActivity(it);
	    	finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:
			// The flag is committed before any config loads, so even if the fetch fails, later
			// launches skip the guide.
			SharedPreferences.Editor ed=sp.edit();
			ed.putBoolean("isShow", true);
			ed.commit();
			
			//依次获取配置项，全部完成后进入首页
			loadingDialog.show();
			confHanlder.getConf("lanmu",this);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		if(loadingDialog!=null&&loadingDialog.isShowing()){
        	loadingDialog.dismiss();
        }
		isFinish=true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Returns false, so the key event is not marked as consumed here after app.exit()
			// runs.
			isFinish=true;
			app.exit();
		}
		return false;
	}
	
}
