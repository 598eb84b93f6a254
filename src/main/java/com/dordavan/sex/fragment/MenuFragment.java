/*
 * Builds the sliding side menu: a header with the logged-in user's face, nickname and VIP badge,
 * and a column of option rows that swap the host IndexActivity's content fragment or open other
 * activities. onResume calls changeContent to redraw the header from the application's login
 * state. While logged in, init registers the menu as a chat-message observer, so each incoming
 * message rechecks the red dot. The highlighted row is kept in currPosition, an index into
 * OPT_IDS, and checkedPosition moves the highlight from the old index to the new one. Confirming
 * logout in the dialog redraws the header, unregisters the observer and resets the content to the
 * index page.
 */
package com.dordavan.sex.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.activity.IndexActivity;
import com.dordavan.sex.activity.LoginActivity;
import com.dordavan.sex.activity.PayActivity;
import com.dordavan.sex.activity.ProfileActivity;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.business.handler.MessageHanlder;
import com.dordavan.sex.business.observer.ChatMsgObserver;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.drawable.URLImageView;
import com.dordavan.sex.manager.RedDotManager;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.view.CommDialog;

public class MenuFragment extends Fragment implements View.OnClickListener, ChatMsgObserver{
	
	private static String TAG = MenuFragment.class.getSimpleName();
	
	IndexActivity slidActivity;
	
	RelativeLayout loginLayout;
	TextView loginButton;
	
	URLImageView faceView;
	TextView  nickNameView;
	ImageView vipicon;
	ImageView redDotIcon;
	
	/**
	 * Index into OPT_IDS of the highlighted row. It starts at 0, the index option, and selectOpt
	 * may set it before the view exists.
	 */
	int currPosition;
	
	private Dialog loginoutDialog = null;
	
	BaseApplication app;
	
	/**
	 * Order matters: currPosition and the positions 0 to 4 that onClick passes to checkedPosition
	 * are indexes into this array, so the row for each option must sit at its index. The VIP
	 * option at index 5 is never highlighted.
	 */
	public int[] OPT_IDS = {R.id.opt_index,R.id.opt_search,R.id.opt_message,R.id.opt_mynews,R.id.opt_nearby,R.id.opt_vip};
	
	RedDotManager redDotManager;
	LoginHanlder loginHandler;
	MessageHanlder messageHandler;
	
	/**
	 * Returns a new fragment on every call for the five content options. opt_vip and any other id
	 * give null, which callers check before replacing content.
	 */
	public Fragment getContentFragment(int fid) {
		Fragment fragment = null;
		switch(fid){
		case R.id.opt_index:
			fragment = new IndexFragment();
			break;
		case R.id.opt_search:
			fragment = new SearchFragment();
			break;
		case R.id.opt_message:
			fragment = new MsgTabFragment();
			break;
		case R.id.opt_mynews:
			fragment = new MyNewsFragment();
			break;
		case R.id.opt_nearby:
			fragment = new NearbyFragment();
			break;
		default:
			break;
		}
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_left, null);
		nickNameView = (TextView)view.findViewById(R.id.nickName);
		faceView  = (URLImageView) view.findViewById(R.id.face);
		vipicon  = (ImageView) view.findViewById(R.id.vipicon);
		redDotIcon = (ImageView)view.findViewById(R.id.reddot);
		loginLayout = (RelativeLayout)view.findViewById(R.id.loginLayout);
		loginButton = (TextView)view.findViewById(R.id.loginButton);
		// The face, the login row and every option row share this fragment's onClick, which
		// dispatches on view id.
		loginLayout.setOnClickListener(this);
		faceView.setOnClickListener(this);
		for (int id: OPT_IDS){
			view.findViewById(id).setOnClickListener(this);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be an IndexActivity, or this cast fails.
		slidActivity = (IndexActivity)getActivity();
		// The stored position is highlighted here because getView works only once onCreateView has
		// returned. With currPosition 0, both calls inside checkedPosition target the index row.
		checkedPosition(currPosition);
		app = slidActivity.getBaseApplication();
		init();
	}
	
	/**
	 * Fetches the shared red-dot manager and the login and message handlers from the application,
	 * then registers for chat messages. onRedDot reads redDotManager, so init must run before it.
	 */
	public void init(){
		redDotManager = (RedDotManager)app.getManager(AppConstants.MANAGER_REDDOT);
		loginHandler = (LoginHanlder)app.getBusinessHandler(AppConstants.HANDLER_LOGIN);
		messageHandler = (MessageHanlder)app.getBusinessHandler(AppConstants.HANDLER_MESSAGE);
		messageHandler.addMsgObserver(this);
	}
	
	/**
	 * Reverses init. The null check lets it run even when init never did, as onDestroy may.
	 */
	public void uninit(){
		redDotManager = null;
		loginHandler = null;
		if (messageHandler != null){
			messageHandler.removeMsgObserver(this);
		}
		messageHandler = null;
	}
	
	/**
	 * An incoming message only triggers a recheck of the dot; its content is not read here.
	 */
	@Override
	public void onReceiveMsg(MessageEntity msgEntity) {
		onRedDot();
	}
	
	
	public void selectOpt(int position){
		currPosition = position ;
	}
	
	public int getCurrentPosition(){
		return currPosition;
	}
	
	/**
	 * Needs a created view, and both currPosition and position must lie within OPT_IDS. Example:
	 * with currPosition 2 and position 0, the message row gets the plain background, the index row
	 * the selected one, and currPosition becomes 0.
	 */
	public void checkedPosition(int position){
		getView().findViewById(OPT_IDS[currPosition]).setBackgroundResource(R.drawable.menu_section);
		getView().findViewById(OPT_IDS[position]).setBackgroundResource(R.drawable.menu_section_select);
		selectOpt(position);
	}
	
	/**
	 * Runs on every resume, so returning from LoginActivity or another screen shows the current
	 * account or the guest state.
	 */
	private void changeContent(){
		if (app.isLogin()){
			PbServiceMsgNew.Profile  profile = app.getAccountInfo();
			loginButton.setText("注销");
			String nickName = profile.getNickName();
			// An empty nickname falls back to the account name.
			nickNameView.setText(TextUtils.isEmpty(nickName) ? profile.getAccount():nickName);
			faceView.setImageDrawable(app.getFaceDrawable());
			
			// Any user type above zero counts as VIP and shows the badge.
			if (profile.getUserType() > 0){
				vipicon.setVisibility(View.VISIBLE);
			}else{
				vipicon.setVisibility(View.GONE);
			}
			
			// Logging in happens in another activity, so the managers and the observer are fetched
			// here again before onRedDot reads redDotManager.
			init();
			onRedDot();
		}else{
			loginButton.setText("登录");
			nickNameView.setText("游客");
			faceView.setImageResource(R.drawable.face_default);
			vipicon.setVisibility(View.GONE);
			// In the guest state the dot is hidden directly, since redDotManager may be null after
			// uninit.
			redDotIcon.setVisibility(View.GONE);
		}
	}
	
	private void gotoLoginActivity(){
		Intent it = new Intent();
		it.setClass(slidActivity,LoginActivity.class);
    	startActivity(it);
	}
	
	/**
	 * Only the index option works without login. The face and every other option send a guest to
	 * LoginActivity instead.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.face:
			if(app.isLogin()){
				Intent infoIntent = new Intent();
				infoIntent.putExtra("toProfile", app.getAccountInfo());
				infoIntent.setClass(slidActivity, ProfileActivity.class);
				startActivity(infoIntent);
			}else{
				gotoLoginActivity();
			}
			break;
		case R.id.opt_index:
			IndexFragment newsFragment = (IndexFragment)getContentFragment(R.id.opt_index);
			if (newsFragment != null){
				// The position literals here and below are the row's index in OPT_IDS.
				checkedPosition(0);
				slidActivity.replaceContentView(newsFragment);
			}
			// The content panel is shown even when no fragment was built, which closes the menu.
			slidActivity.showContent();
			break;
		case R.id.opt_search:
			if(app.isLogin()){
				Fragment searchFragment = getContentFragment(R.id.opt_search);
				if (searchFragment != null){
					checkedPosition(1);
					slidActivity.replaceContentView(searchFragment);
				}
				slidActivity.showContent();
			}else{
				gotoLoginActivity();
			}
			break;
		case R.id.opt_message:
			if(app.isLogin()){
				Fragment msgFragment = getContentFragment(R.id.opt_message);
				if (msgFragment != null){
					checkedPosition(2);
					slidActivity.replaceContentView(msgFragment);
				}
				slidActivity.showContent();
			}else{
				gotoLoginActivity();
			}
			break;
		case R.id.opt_mynews:
			if(app.isLogin()){
				Fragment myNewsFragment = getContentFragment(R.id.opt_mynews);
				if (myNewsFragment != null){
					checkedPosition(3);
					slidActivity.replaceContentView(myNewsFragment);
				}
				slidActivity.showContent();
			}else{
				gotoLoginActivity();
			}
			break;
		case R.id.opt_nearby:
			if(app.isLogin()){
				Fragment nearbyFragment = getContentFragment(R.id.opt_nearby);
				if (nearbyFragment != null){
					checkedPosition(4);
					slidActivity.replaceContentView(nearbyFragment);
				}
				slidActivity.showContent();
			}else{
				gotoLoginActivity();
			}
			break;
		case R.id.opt_vip:
			if(app.isLogin()){
				// The VIP option opens the payment screen without changing the highlighted row.
				Intent alipayAction = new Intent();
				alipayAction.setClass(slidActivity, PayActivity.class);
				startActivity(alipayAction);
				
				slidActivity.showContent();
			}else{
				gotoLoginActivity();
			}
			break;
		case R.id.loginLayout:
			// A logged-in user is asked to confirm logout; a guest goes straight to login.
			if (app.isLogin()){
				showLoginoutDialog();
			}else{
				//login
				Intent loginIntent = new Intent();
				loginIntent.setClass(slidActivity,LoginActivity.class);
	        	startActivity(loginIntent);
			}
			break;
		default:
			break;
		}
		
	}
	
	//显示退出提示框
	private void showLoginoutDialog(){
		// The dialog is built once and reused. Listeners are attached again after each show, and
		// both buttons go to loginOutListener, which tells them apart by id.
		if (loginoutDialog == null) {
			loginoutDialog = new CommDialog(slidActivity,R.style.CommmDialog);
		}
		loginoutDialog.show();
		loginoutDialog.setTitle("是否注销");
		Button bt1 = (Button)loginoutDialog.findViewById(R.id.dialog_button_1);
		Button bt2 = (Button)loginoutDialog.findViewById(R.id.dialog_button_2);
		bt1.setOnClickListener(loginOutListener);
		bt2.setOnClickListener(loginOutListener);
	}
	
	private void hideLoginoutDialog(){
		if (loginoutDialog != null && loginoutDialog.isShowing()){
			loginoutDialog.dismiss();
		}
	}
	
	/**
	 * Button 1 confirms logout. After loginOut, changeContent takes its guest branch, then uninit
	 * stops message callbacks, so no later dot update reaches the cleared header. The highlight
	 * and content then reset to the index page. Button 2 only closes the dialog.
	 */
	private View.OnClickListener loginOutListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.dialog_button_1:
				hideLoginoutDialog();
				loginHandler.loginOut();
				changeContent();
				uninit();
				checkedPosition(0);
				IndexFragment newsFragment = new IndexFragment();
				slidActivity.replaceContentView(newsFragment);
				break;
			case R.id.dialog_button_2:
				hideLoginoutDialog();
				break;
			}
			
		}
	};

	private void onRedDot(){
		boolean hasRedDot = redDotManager.hasRedDot();
		if (hasRedDot){
			redDotIcon.setVisibility(View.VISIBLE);
		}else{
			redDotIcon.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onDestroy() {
		// Unregisters from the message handler before teardown, so the handler stops calling back
		// into this fragment.
		uninit();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		changeContent();
	}
	
	
}
