/*
 * Shows the users matched for one actionType after a short loading animation. onCreate requires
 * login and an actionType of at least 0, sets up the grid and its adapter, starts the loading
 * animation and posts runnable r with a 1500 ms delay. r calls doSearch, which logs an analytics
 * event and asks SearchHanlder.interaction for matches using the user's own sex, with this
 * activity as observer. notifyUI handles the "interaction" reply by filling the grid or showing
 * the fail layout. A tap on a grid cell records a trigger and opens ProfileActivity for that
 * profile, and onDestroy removes a pending r.
 */
package com.dordavan.sex.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.adapter.TagUserAdapter;
import com.dordavan.sex.business.handler.MessageHanlder;
import com.dordavan.sex.business.handler.SearchHanlder;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class SearchingActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,BusinessObserver {
	public static final String TAG = SearchingActivity.class.getSimpleName();

	TextView back;
	LinearLayout fail_text;
	ImageView loadingImg;
	GridView gridView;
	TagUserAdapter adapter;
	Handler handler;
	SearchHanlder searchHanlder;
	MessageHanlder messageHandler;
	TextView button1;
	TextView button2;
	int actionType;
	AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		if (!app.isLogin()) {
			login(getIntent());
			return;
		}
		actionType=getIntent().getIntExtra("actionType", -1);
		if(actionType<0){
			finish();
			return;
		}
		
		setContentView(R.layout.page_search);
	
		back = (TextView) findViewById(R.id.back);
		loadingImg = (ImageView) findViewById(R.id.loading);
		gridView = (GridView) findViewById(R.id.gridView);
		fail_text = (LinearLayout) findViewById(R.id.fail_text);
		button1 = (TextView) findViewById(R.id.button1);
		button2 = (TextView) findViewById(R.id.button2);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		
		// 返回
		back.setOnClickListener(this);
		// 网格布局
		int num = BaseApplication.WIDTH / (int) (80 * BaseApplication.DENSITY);
		// Columns are about 80dp each, truncated.
		gridView.setNumColumns(num);

		// 适配器
		adapter = new TagUserAdapter(app);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		// 搜索结果
		searchHanlder = (SearchHanlder) app
				.getBusinessHandler(AppConstants.HANDLER_SEARCH);
	
		// The loading image's drawable must be an AnimationDrawable for this cast; it runs until
		// notifyUI stops it.
		animationDrawable =  (AnimationDrawable) loadingImg.getDrawable();  
		animationDrawable.start();
		
		handler=new Handler();
		// The search starts only after this delay, and onDestroy removes it if the screen closes
		// first.
		handler.postDelayed(r,1500);
		
		messageHandler=(MessageHanlder)app.getBusinessHandler(AppConstants.HANDLER_MESSAGE);
	}

	
	/**
	 * Kept in a field so the same instance can be posted and later removed in onDestroy.
	 */
	Runnable r=new Runnable() {
		@Override
		public void run() {
			doSearch();
		}
	};
	
	private void doSearch(){
		// The event label joins "TAG." and the actionType, e.g. actionType 3 gives "TAG.3".
		TCAgent.onEvent(app.getApplicationContext(), "SEARCH","TAG."+actionType);// 搜索数
		searchHanlder.interaction(actionType, app.getAccountInfo().getSex(), this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button and button1 both just close the screen.
		case R.id.back:
		case R.id.button1:
			finish();
			break;

		case R.id.button2:
			// button2 opens IndexActivity and closes this screen.
			Intent it=new Intent(this,IndexActivity.class);
			startActivity(it);
			finish();
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, android.view.View view, int position,
			long id) {
		TagUserAdapter.UserViewHolder viewHolder = (TagUserAdapter.UserViewHolder) view
				.getTag();
		// A profile opens only when the holder, its user and that user's profile are all present.
		if (viewHolder != null && viewHolder.userInfo != null&&viewHolder.userInfo.getProfile()!=null) {
			PbServiceMsgNew.Profile toProfile=viewHolder.userInfo.getProfile();
			trigger(toProfile);
			Intent intent = new Intent();
			intent.putExtra("toProfile", toProfile);
			intent.setClass(this, ProfileActivity.class);
			this.startActivity(intent);
		}
	}
	
	private void trigger(final PbServiceMsgNew.Profile toProfile){
		// Passes actionType as a string and a null observer, so no reply comes back to this
		// screen.
		searchHanlder.trigger(AppConstants.TRIGGER_TYPE_SEARCH, toProfile.getAccount(), String.valueOf(actionType),null);
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess,Object data) {
		if("interaction".equals(cmd)){
			animationDrawable.stop();
			loadingImg.setVisibility(View.GONE);
			List<PbServiceMsgNew.InteractionUser> userList=null;
			if(isSuccess){
				// data is cast only on success, so on failure userList stays null and the fail
				// layout is shown.
				userList=(List<PbServiceMsgNew.InteractionUser>)data;
			}
			// A failed reply and an empty list both show the same fail layout.
			if (userList == null || userList.size()<1) {
				back.setText("返回");
				fail_text.setVisibility(View.VISIBLE);
			}else{
				back.setText("匹配结果");
				adapter.setUserList(userList);
				adapter.notifyDataSetChanged();
			}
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
		
		// handler stays null when onCreate returned early for login or a bad actionType, hence the
		// check.
		if(handler!=null){
			handler.removeCallbacks(r);
		}
		super.onDestroy();
	}

}
