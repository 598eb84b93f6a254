/*
 * Shows another user's profile or the signed-in user's own profile: header fields, a tag strip
 * decoded from the profile's tag bits, and a paged list of that account's posts. onCreate fills
 * the header and requests the first page through PostHanlder. Replies come back through notifyUI,
 * which appends posts and resets the loading dialog, the list's bottom state and the footer.
 * Scrolling to the end calls onBottom, which asks for posts older than the one the adapter
 * supplies. The shared toProfile field feeds the chat, pay, report and post requests; for the
 * user's own account it is replaced by the app's account info.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.vg.list.CustomListView;
import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.adapter.NewsAdapter.NewsViewHolder;
import com.dordavan.sex.adapter.UserPostAdapter;
import com.dordavan.sex.adapter.UserTagAdapter;
import com.dordavan.sex.business.handler.CommHanlder;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.db.TagInfo;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLImageView;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.view.CommDialog;
import com.dordavan.sex.view.FooterMoreView;
import com.dordavan.sex.view.LoadingDialog;
import com.dordavan.sex.view.MyListView;
import com.dordavan.sex.view.MyListView.OnBottomListener;
import com.dordavan.sex.view.ReportDialog;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends BaseActivity implements OnClickListener,OnItemClickListener,OnBottomListener,BusinessObserver{
	
	public static String TAG = ProfileActivity.class.getSimpleName();
	
	URLImageView face;
	TextView nickName;
	TextView sex;
	TextView city;
	LinearLayout moreBtn;
	
	TextView rightBtn;//更新档案
	
	TextView chatIcon;
	TextView back;
	MyListView listview;
	Drawable defaultFaceDrawable;
	/**
	 * Profile being shown. It is set from the "toProfile" extra, then swapped for
	 * app.getAccountInfo() when it is the signed-in account, before any header field is read.
	 */
	PbServiceMsgNew.Profile toProfile;
	UserPostAdapter adapter;
	PostHanlder postHandler;
	CommHanlder commHandler;
	ConfigHanlder confhandler;
	Dialog loadingDialog;
	FooterMoreView moreView;
	Dialog reportDialog;
	CommDialog moreDialog;
	
	CustomListView customListView;
	UserTagAdapter userTagAdapter;
	
	View listHeadView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session the login flow is started and no layout is set, so none of the view
		// fields are initialised on this path.
		if(!app.isLogin()){
			login(getIntent());
		}else{
			setContentView(R.layout.page_profile);
			toProfile = (PbServiceMsgNew.Profile) getIntent().getSerializableExtra("toProfile");
			// A missing profile or an empty account closes the page at once, since every request
			// and button below keys off the account.
			if(toProfile==null||TextUtils.isEmpty(toProfile.getAccount())){
				finish();
				return;
			}
			boolean hideChatBtn = getIntent().getBooleanExtra("hideChatBtn", false);
			loadingDialog = new LoadingDialog(this, R.style.CommmDialog);
			postHandler = (PostHanlder) app.getBusinessHandler(AppConstants.HANDLER_POST);
			commHandler = (CommHanlder) app.getBusinessHandler(AppConstants.HANDLER_COMM);
			confhandler = (ConfigHanlder) app.getBusinessHandler(AppConstants.HANDLER_CONF);
			defaultFaceDrawable = this.getResources().getDrawable(R.drawable.face_big_default); 
			back = (TextView) findViewById(R.id.back);
			listview = (MyListView)findViewById(R.id.newsList);
			face = (URLImageView) findViewById(R.id.face);
			nickName = (TextView)findViewById(R.id.nickName);
			sex = (TextView)findViewById(R.id.sex);
			city = (TextView)findViewById(R.id.city);
			chatIcon = (TextView)findViewById(R.id.chatIcon);
			boolean isSelf = toProfile.getAccount().equals(app.getAccount());
			// isSelf is computed from the extra's account before initRightBtn may replace
			// toProfile, so for the self case the header below reads the app's own account info.
			initRightBtn(isSelf,hideChatBtn);
			String nick;
			// The nickname falls back to the account when empty, and the same label becomes the
			// back button's title.
			if(!TextUtils.isEmpty(toProfile.getNickName())){
				nick = toProfile.getNickName();
			}else{
				nick = toProfile.getAccount();
			}
			
			nickName.setText("昵称："+nick);
			sex.setText("性别："+(toProfile.getSex()==AppConstants.SEX.WOMAN?"女":"男"));
			// Location shows province, city and district joined with no separators, and only when
			// province is set; otherwise it reads as unknown.
			if(TextUtils.isEmpty(toProfile.getProvince())){
				city.setText("城市：未知");
			}else{
				city.setText("城市："+toProfile.getProvince()+toProfile.getCity()+toProfile.getDistrict());
			}
			
			back.setText(nick);
			back.setOnClickListener(this);
			adapter = new UserPostAdapter(app);
			moreView = new FooterMoreView(this);
			moreView.initView(R.id.more_view);
			
			listHeadView = LayoutInflater.from(this).inflate(R.layout.page_profile_head, null);
			customListView = (CustomListView) listHeadView.findViewById(R.id.tagListView);
			customListView.setDividerWidth(5);
			customListView.setDividerHeight(5);
			userTagAdapter = new UserTagAdapter(this);
			
			// tag ids are bit flags; keep every tag whose bits are all set in the profile's tag value
			List<TagInfo> userTags = new ArrayList<TagInfo>();
			List<TagInfo> tags = confhandler.getUserTags();
			long t = toProfile.getTag();
			// Example: t = 6 keeps a tag with id 4 (4 & 6 = 4) and drops id 8 (8 & 6 = 0), and an
			// id of 0 passes for any positive t. With t of 0 or no configured tags, the strip
			// stays empty.
			if(t>0&&tags.size()>0){
				for(TagInfo tag:tags){
					if((tag.id&t)==tag.id){
						userTags.add(tag);
					}
				}
			}
			userTagAdapter.setTagList(userTags);
			customListView.setAdapter(userTagAdapter);
			listview.addHeaderView(listHeadView);
			// The header gets no click listener and is disabled, so taps on it are not handled
			// like a post row.
			listHeadView.setOnClickListener(null);
			listHeadView.setEnabled(false);
			listview.addFooterView(moreView);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);
			listview.setOnBottomListener(this);
			// The default face is passed as both fallback drawables for the remote icon, and is
			// also shown directly when no icon URL is set.
			if(toProfile.getIcon()!=null&&!TextUtils.isEmpty(toProfile.getIcon())){
				face.setImageDrawable(URLDrawable.getDrawable(toProfile.getIcon(),this.defaultFaceDrawable,this.defaultFaceDrawable));
			}else{
				face.setImageDrawable(defaultFaceDrawable);
			}
			// The loading dialog stays up until notifyUI receives the first "getpost" reply,
			// whether it succeeds or fails.
			loadingDialog.show();
			getPost(0);
			
		}
	}
	
	/**
	 * On the user's own profile, chat is hidden and the edit button is shown. On others, chat
	 * shows unless the caller passed hideChatBtn, and the more menu appears. Only the views set up
	 * here get click listeners, so onClick never sees the hidden ones.
	 */
	private void initRightBtn(boolean isSelf,boolean hideChatBtn){
		if(isSelf){
			// The passed-in copy is replaced by the app's stored account info, which the header
			// and later requests then use.
			toProfile = app.getAccountInfo();
			chatIcon.setVisibility(View.GONE);
			rightBtn = (TextView) findViewById(R.id.rightBtn);
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setOnClickListener(this);
		}else{
			if(hideChatBtn){
				chatIcon.setVisibility(View.GONE);
			}else{
				chatIcon.setOnClickListener(this);
			}
			moreBtn = (LinearLayout) findViewById(R.id.moreBtn);
			moreBtn.setVisibility(View.VISIBLE);
			moreBtn.setOnClickListener(this);
		}
	}
	
	/**
	 * firstId 0 asks for the first page with no direction set. A positive id asks for PAGE_SIZE
	 * posts in the ACTION_GET_OLD direction, anchored at that id. The handler is fetched again if
	 * null, and this activity is passed as the observer whose notifyUI gets the "getpost" result.
	 */
	private void getPost(long firstId){
		if(postHandler==null){
			postHandler = (PostHanlder) app.getBusinessHandler(AppConstants.HANDLER_POST);
		}
		PbServiceMsgNew.PostReq.Builder postReq = PbServiceMsgNew.PostReq.newBuilder();
		postReq.setNum(PostHanlder.PAGE_SIZE);
		postReq.setAccount(toProfile.getAccount());
		if(firstId>0){
			postReq.setDirection(PostHanlder.ACTION_GET_OLD);
			postReq.setFirstId(firstId);
		}
		postHandler.getPostList(postReq.build(), this);
	}
	
	@Override
	public void onBottom() {
		// The post the adapter returns here anchors the next page. When it is null, the first page
		// is requested again and the footer's loading state is not shown.
		PbServiceMsgNew.Post p = adapter.getPost(false);
		if(p!=null){
			moreView.onLoading();
			getPost(p.getPostId());
		}else{
			getPost(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only rows tagged with a NewsViewHolder open a detail page; other views are ignored.
		// NewsDetailActivity receives the post's id and its author's account.
		NewsViewHolder viewHolder = (NewsViewHolder) view.getTag();
		if(viewHolder!=null){
			PbServiceMsgNew.Post post = (PbServiceMsgNew.Post) viewHolder.data;
			long postId = post.getPostId();
			Intent intent = new Intent();
			intent.putExtra("postId", postId);
			intent.putExtra("postAccount", post.getAccount());
			intent.setClass(this, NewsDetailActivity.class);
			startActivity(intent);
		}
	}
	
	private void showMoreDialog(){
		if(moreDialog == null){
			moreDialog = new CommDialog(this, R.style.CommmDialog);
		}
		// show() runs before the buttons are looked up, because a Dialog's onCreate first runs
		// inside show(). The dialog is created once and reused, with its title, texts and
		// listeners set again on each call.
		moreDialog.show();
		Button bt1 = (Button) moreDialog.findViewById(R.id.dialog_button_1);
		Button bt2 = (Button) moreDialog.findViewById(R.id.dialog_button_2);
		moreDialog.setTitle("更多");
		bt1.setText("赠送VIP给TA");
		bt2.setText("举报该用户");
		bt1.setOnClickListener(moreListener);
		bt2.setOnClickListener(moreListener);
	}
	
	OnClickListener moreListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The menu closes before acting. The first button opens PayActivity with the shown
			// profile, and the second chains into the report dialog.
			moreDialog.dismiss();
			switch(v.getId()){
				case R.id.dialog_button_1:
					Intent payIntent = new Intent();
					payIntent.setClass(ProfileActivity.this, PayActivity.class);
					payIntent.putExtra("toProfile", toProfile);
					startActivity(payIntent);
					break;
				case R.id.dialog_button_2:
					showReportDialog();
					break;
			}
		}
		
	};
	
	private void showReportDialog(){
		if(reportDialog==null){
			reportDialog = new ReportDialog(this, R.style.CommmDialog);
		}
		reportDialog.show();
		Button bt1 = (Button) reportDialog.findViewById(R.id.dialog_button_1);
		Button bt2 = (Button) reportDialog.findViewById(R.id.dialog_button_2);
		Button bt3 = (Button) reportDialog.findViewById(R.id.dialog_button_3);
		Button bt4 = (Button) reportDialog.findViewById(R.id.dialog_button_4);
		bt1.setOnClickListener(reportListener);
		bt2.setOnClickListener(reportListener);
		bt3.setOnClickListener(reportListener);
		bt4.setOnClickListener(reportListener);
	}
	
	OnClickListener reportListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The first three choices open ReportUserActivity with action type 2 and a fixed
			// description. The fourth sends a type-1 report straight through commHandler, and its
			// result is shown as a toast by notifyUI's "report" branch.
			reportDialog.dismiss();
			switch(v.getId()){
				case R.id.dialog_button_1:
					gotoReportActivity(2,"黄得没底线");
					break;
				case R.id.dialog_button_2:
					gotoReportActivity(2,"广告犊子");
					break;
				case R.id.dialog_button_3:
					gotoReportActivity(2,"是个骗子");
					break;
				case R.id.dialog_button_4:
					PbServiceMsgNew.ReportReq.Builder reportReq = PbServiceMsgNew.ReportReq.newBuilder();
					reportReq.setAccount(toProfile.getAccount());
					reportReq.setReportType(1L);
					reportReq.setDesc("只是想屏蔽TA");
					commHandler.reportUser(reportReq, null, ProfileActivity.this);
					break;
			}
		}
		
	};
	
	private void gotoReportActivity(int actionType,String desc){
		Intent reportIntent = new Intent();
		reportIntent.putExtra("actionType", actionType);
		reportIntent.putExtra("account", toProfile.getAccount());
		reportIntent.putExtra("desc", desc);
		reportIntent.setClass(this, ReportUserActivity.class);
		startActivity(reportIntent);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			this.finish();
			break;
			case R.id.moreBtn:
				showMoreDialog();
				break;
			case R.id.rightBtn:
				Intent it = new Intent();
				it.setClass(this, UpdateProfileActivity.class);
				startActivity(it);
				// Editing the own profile finishes this page, so it is removed from the back stack
				// behind UpdateProfileActivity.
				finish();
				break;
			case R.id.chatIcon:
				Intent chatIntent = new Intent();
				chatIntent.setClass(this, ChatActivity.class);
				chatIntent.putExtra("toProfile", toProfile);
				startActivity(chatIntent);
				break;
		}
	}
	
	@Override
	protected void onResume() {
		// TCAgent is told of each resume and pause of this page, before the matching super call.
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
		super.onDestroy();
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		if("report".equals(cmd)){
			// On failure, the data object is cast and shown as the toast text, so a "report"
			// failure payload is read as a String.
			Toast.makeText(app.getApplicationContext(), isSuccess ? "操作成功！" : (String)data, Toast.LENGTH_SHORT).show();
		}else if("getpost".equals(cmd)){
			// The dialog is dismissed on every reply, including paging replies where it is already
			// gone.
			loadingDialog.dismiss();
			List<PbServiceMsgNew.Post> postList = null;
			if(isSuccess){
				PbServiceMsgNew.PostList pl = (PbServiceMsgNew.PostList) data;
				postList = pl.getPostInfoList();
			}
			if(isSuccess){
				adapter.addPostList(postList, false);
			}else{
				// Failure data is a ResultInfo. E_DB_NO_DATA with posts already listed means the
				// end was reached and shows a toast, while an empty list stays silent; other codes
				// show nothing.
				ResultInfo resultInfo = (ResultInfo) data;
				switch(resultInfo.ret){
					case AppConstants.E_DB_NO_DATA:
						if(adapter.getCount()>0){
						 Toast.makeText(this, "已经到底", Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
			// These three steps run on success and failure alike, so the list's bottom detection
			// and the footer return to idle and the next scroll can request again.
			adapter.notifyDataSetChanged();
			listview.onBottomComplete();
			moreView.onFinish();
		}
	}
	
}
