/*
 * Shows one post with its paged replies, and lets the user praise the post, comment on it, reply
 * to a reply, open the author's profile or chat, and view the picture full size. onCreate sends
 * the detail request, and every server answer comes back through notifyUI, keyed by a command
 * string. Only a successful "getpostdetail" fills the header and starts the first reply page.
 * Comment and reply text is typed in NotifyActivity and returned to onActivityResult, which builds
 * the Reply message and sends it through PostHanlder. The fields post and fromReply carry state
 * between these callbacks.
 */
package com.dordavan.sex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.adapter.ReplyAdapter;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLImageView;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.DataUtil;
import com.dordavan.sex.utils.StringUtil;
import com.dordavan.sex.view.FooterMoreView;
import com.dordavan.sex.view.MyListView;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

/**
 * 帖子详情界面
 * 
 * 
 */
public class NewsDetailActivity extends BaseActivity implements
		View.OnClickListener, MyListView.OnBottomListener, BusinessObserver {

	TextView back, content, nickName;
	MyListView listView;
	URLImageView face;
	ImageView sexIcon, vipIcon;
	URLImageView cover;

	TextView loveView, talkView, replyView,sendTime;
	FooterMoreView moreView;
	/**
	 * Default avatars chosen by the author's sex; each is used both while a face URL loads and
	 * when it fails.
	 */
	Drawable defaultManFaceDrawable,defaultWoManFaceDrawable;
	// 加载过度图片
	Drawable loadingDrawable;
	// 加载失败图片
	Drawable failDrawable;
	@SuppressWarnings("unused")
	Drawable failedFaceDrawable;

	ReplyAdapter adapter;
	/**
	 * Stays null until the detail request succeeds; the click handlers check it, so earlier taps
	 * do nothing.
	 */
	PbServiceMsgNew.Post post = null;
	/**
	 * The reply whose button or avatar was tapped in the list; onActivityResult reads it to
	 * address a reply to that reply, and the "reply" answer clears it.
	 */
	PbServiceMsgNew.Reply fromReply = null;
	/**
	 * Holds the last reply-to-reply message sent; it is cleared together with fromReply when its
	 * answer arrives.
	 */
	PbServiceMsgNew.Reply sendReply = null;

	PostHanlder postHandler;

	long postId;
	String postAccount;

	public static int ACTION_GET_OLD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);

		// A value of -1 marks a missing postId; then only a toast is shown and no views are bound
		// or requests sent.
		postId = getIntent().getLongExtra("postId", -1);
		postAccount = getIntent().getStringExtra("postAccount");
		if (postId == -1) {
			Toast.makeText(app.getApplicationContext(),
					"帖子信息错误!postId=" + postId, Toast.LENGTH_SHORT).show();
		} else {
			// A missing account is sent to getPostDetail as an empty string rather than null.
			if(postAccount == null){
				postAccount = "";
			}
			
			back = (TextView) findViewById(R.id.back);
			back.setOnClickListener(this);

			listView = (MyListView) findViewById(R.id.reciveList);
			moreView = new FooterMoreView(this);
			moreView.initView(R.id.more_view);
			listView.addFooterView(moreView);

			// The post itself is a list header, so it scrolls with the replies; its views must be
			// found inside headView, not in the activity layout.
			View headView = LayoutInflater.from(this).inflate(
					R.layout.news_detail_head, null);
			listView.addHeaderView(headView);

			cover = (URLImageView) headView.findViewById(R.id.cover);
			content = (TextView) headView.findViewById(R.id.content);
			sendTime = (TextView) headView.findViewById(R.id.sendTime);
			nickName = (TextView) headView.findViewById(R.id.nickName);
			sexIcon = (ImageView) headView.findViewById(R.id.sexicon);
			vipIcon = (ImageView) headView.findViewById(R.id.vipicon);
			face = (URLImageView) headView.findViewById(R.id.face);

			loveView = (TextView) headView.findViewById(R.id.love_count);
			talkView = (TextView) headView.findViewById(R.id.action_chat);
			replyView = (TextView) headView.findViewById(R.id.reply_count);

			// The adapter gets listItemClick, so taps on buttons inside reply rows are routed back
			// to this activity.
			adapter = new ReplyAdapter(app, getApplicationContext(),
					listItemClick);
			listView.setAdapter(adapter);
			listView.setOnBottomListener(this);
			postHandler = (PostHanlder) app
					.getBusinessHandler(AppConstants.HANDLER_POST);

			loadingDrawable = this.getResources().getDrawable(
					R.drawable.url_image_loading);
			failDrawable = this.getResources().getDrawable(
					R.drawable.url_image_failed);
			failedFaceDrawable = this.getResources().getDrawable(
					R.drawable.face_default);
			defaultManFaceDrawable = this.getResources().getDrawable(
					R.drawable.face_def_man);
			defaultWoManFaceDrawable = this.getResources().getDrawable(
					R.drawable.face_def_woman);

			// The answer arrives in notifyUI as "getpostdetail"; the listeners for face, cover,
			// counts and chat are attached only there.
			postHandler.getPostDetail(postId,postAccount, this);
		}
	}

	/**
	 * 底部加载中
	 */
	@Override
	public void onBottom() {
		// The isBottomLoading guard stops repeated bottom events from sending overlapping page
		// requests; notifyUI calls onBottomComplete when the "getreply" answer arrives.
		if (!listView.isBottomLoading()) {
			// The id of the reply the adapter returns here becomes the page cursor; with no reply
			// yet, the first page is requested.
			PbServiceMsgNew.Reply p = adapter.getReply(false);
			if (p != null) {
				moreView.onLoading();
				getReplyList(p.getReplyId());
			} else {
				getReplyList(0);
			}
		}

	}

	/**
	 * Builds a ReplyReq for PAGE_SIZE replies of this post. A replyId of 0 or less leaves firstId
	 * unset, which asks for the first page: getReplyList(0) sends only postId and num, while
	 * getReplyList(57) also sends firstId 57.
	 */
	private void getReplyList(long replyId) {
		PbServiceMsgNew.ReplyReq.Builder replyReq = PbServiceMsgNew.ReplyReq.newBuilder();
		replyReq.setPostId(postId);
		if (replyId > 0) {
			replyReq.setFirstId(replyId);
		}
		replyReq.setNum(PostHanlder.PAGE_SIZE);
		postHandler.getReplyList(replyReq.build(), this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Logged out: this screen's own intent, with its postId and postAccount extras, is
		// retargeted to LoginActivity. Logged in: the comment box opens in NotifyActivity, with
		// the PINGLUN code as both the "type" extra and the request code.
		case R.id.reply_count:
		case R.id.actionView:
			if (!app.isLogin()) {
				Intent it = getIntent();
				it.setClass(this, LoginActivity.class);
				startActivity(it);
			} else {
				if (post != null) {
					Intent it = new Intent();
					it.setClass(app.getApplicationContext(),
							NotifyActivity.class);
					it.setAction("ACTION_REPLY");
					it.putExtra("type", AppConstants.REQUEST_NOTIFY_CODE_PINGLUN);
					startActivityForResult(it, AppConstants.REQUEST_NOTIFY_CODE_PINGLUN);
				}
			}
			break;
		case R.id.face:
			if (post != null) {
				Intent it = new Intent();
				it.putExtra("toProfile", post.getProfile());
				it.setClass(this, ProfileActivity.class);
				startActivity(it);
			}
			break;
		// Opens the full-size viewer only when the post has a picture URL.
		case R.id.cover:if(post != null && !TextUtils.isEmpty(post.getPicContent())){
			Intent touchIntent = new Intent();
			touchIntent.setClass(this, IMGTouchActivity.class);
			touchIntent.putExtra("picUrl", post.getPicContent());
			startActivity(touchIntent);
		}
		break;
		case R.id.love_count:
			if (post != null) {
				// The button stays disabled until the "praisepost" answer re-enables it, so one
				// tap sends one request.
				loveView.setEnabled(false);
				postHandler.praisePost(postId, this);
			}
			break;
		case R.id.action_chat:
			if (post != null) {
				Intent it = new Intent();
				it.putExtra("toProfile", post.getProfile());
				it.setClass(this, ChatActivity.class);
				startActivity(it);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		// Single callback for every PostHanlder request made here; cmd selects the branch, and
		// data is the payload on success or a ResultInfo on failure.
		if ("getpostdetail".equals(cmd)) {
			if (!isSuccess) {
				cover.setImageDrawable(failDrawable);
				nickName.setText("加载失败");
				content.setText("加载失败，请稍后重试！");
				ResultInfo resultInfo = (ResultInfo) data;
				Toast.makeText(app.getApplicationContext(),
						"拉取详情失败!请稍后重试！errorcode=" + resultInfo.ret, Toast.LENGTH_SHORT)
						.show();
			} else {
				post = (PbServiceMsgNew.Post) data;
				PbServiceMsgNew.Profile profile = post.getProfile();
				
				Drawable defaultFaceDrawable = null;
				
				// Any sex value other than MAN gets the woman default.
				if (profile.getSex() == AppConstants.SEX.MAN) {
					defaultFaceDrawable = defaultManFaceDrawable;
				} else {
					defaultFaceDrawable = defaultWoManFaceDrawable;
				}
				// 加载头像
				if (profile.getIcon()!=null && !TextUtils.isEmpty(profile.getIcon())) {
					face.setImageDrawable(URLDrawable.getDrawable(profile.getIcon(), defaultFaceDrawable,defaultFaceDrawable));
				} else {
					face.setImageDrawable(defaultFaceDrawable);
				}
				face.setOnClickListener(this);

				content.setText(post.getContent());

				// Counts above 999 are capped for display: 1000 shows "999+", while 999 shows
				// "999".
				replyView.setText(post.getReplyCount()>999?"999+":String.valueOf(post.getReplyCount()));
				loveView.setText(post.getPraise()>999?"999+":String.valueOf(post.getPraise()));
				sendTime.setText(DataUtil.parseTimeToDate(post.getPostTime()));
				
				String nick = profile.getNickName();
				// An empty nickname falls back to the post's account.
				nickName.setText((TextUtils.isEmpty(nick) ? post.getAccount()
						: nick));
				Drawable sexDrawable = this.getResources().getDrawable((profile.getSex() == AppConstants.SEX.MAN ? R.drawable.man_icon : R.drawable.woman_icon));
				sexIcon.setImageDrawable(sexDrawable);
				
				// Any userType above 0 shows the vip icon.
				if (profile.getUserType() > 0) {
					vipIcon.setVisibility(View.VISIBLE);
				} else {
					vipIcon.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(post.getPicContent())) {
					cover.setVisibility(View.VISIBLE);
					URLDrawable d = URLDrawable.getDrawable(
							post.getPicContent(), loadingDrawable, failDrawable);
					// getDrawable may return null here, so the filter colour is set only on a real
					// drawable.
					if (d != null) {
						d.setClickFliterColor(Color.parseColor("#30000000"));
					}
					cover.setImageDrawable(d);
					cover.setOnClickListener(this);
				} else {
					cover.setVisibility(View.GONE);
				}

				// The chat action is offered only when the author is someone else; on the user's
				// own post it is hidden.
				if (!profile.getAccount().equals(app.getAccount())) {
					talkView.setOnClickListener(this);
				} else {
					talkView.setVisibility(View.GONE);
				}
				loveView.setOnClickListener(this);
				replyView.setOnClickListener(this);
				// The first reply page is fetched only after the detail has loaded.
				getReplyList(0);
			}
		} else if ("getreply".equals(cmd)) {
			// Ends the footer's loading state on every answer, whether it succeeded or failed.
			moreView.onFinish();
			if (isSuccess) {
				@SuppressWarnings("unchecked")
				List<PbServiceMsgNew.Reply> list = (List<PbServiceMsgNew.Reply>) data;
				adapter.addReplyList(list, false);
				adapter.notifyDataSetChanged();
			} else {
				ResultInfo resultInfo = (ResultInfo) data;
				switch (resultInfo.ret) {
				// No more data: if replies are already listed, only a toast is shown; if the list
				// is empty, the footer turns into an empty-state prompt with this activity as its
				// click listener.
				case AppConstants.E_DB_NO_DATA:
					if (adapter.getCount() > 0) {
						Toast.makeText(this, "已经到底", Toast.LENGTH_SHORT).show();
					} else {
						moreView.update("一个评论都没有，都快长草了", "发表评论", this);
					}
					break;
				default:
					break;
				}
			}
			// Always releases the bottom-loading guard that onBottom checks.
			listView.onBottomComplete();
		} else if ("praisepost".equals(cmd)) {
			loveView.setEnabled(true);
			if (isSuccess) {
				Toast.makeText(app.getApplicationContext(), "点赞成功!",
						Toast.LENGTH_SHORT).show();
			} else {
				ResultInfo result = data != null ? (ResultInfo) data : null;
				// E_IS_PRAISE means the post was already praised; the count text is reset from the
				// post's stored praise value.
				if (result != null && result.ret == AppConstants.E_IS_PRAISE) {
					Toast.makeText(app.getApplicationContext(), "不能重复点赞!",
							Toast.LENGTH_SHORT).show();
					loveView.setText(StringUtil.getCountStr(post.getPraise()));
				} else {
					Toast.makeText(app.getApplicationContext(), "点赞失败,请稍后重试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if ("reply".equals(cmd)) {
			// Picks the toast wording: "回复" when fromReply is set and its mainReplyId is 0 or
			// less, and "评论" otherwise, which also covers a top-level comment where fromReply is
			// null.
			String noticePre = (fromReply!=null && fromReply.getMainReplyId()<=0 ?"回复":"评论");
			if (isSuccess) {
				// After a successful send, the list is fetched again from the adapter's cursor
				// reply so the new entry appears.
				moreView.onLoading();
				PbServiceMsgNew.Reply p = adapter.getReply(false);
				if (p != null) {
					getReplyList(p.getReplyId());
				} else {
					getReplyList(0);
				}
				Toast.makeText(app.getApplicationContext(), noticePre + "成功！",
						Toast.LENGTH_SHORT).show();
			} else {
				ResultInfo result = data != null ? (ResultInfo) data : null;
				Toast.makeText(
						app.getApplicationContext(),
						result != null ? result.desc : noticePre + "失败！",
						Toast.LENGTH_SHORT).show();
			}
			// Cleared on both success and failure, so the next reply needs a fresh tap on a row.
			fromReply = null;
			sendReply = null;
		}
	}

	/**
	 * Each row view carries its Reply as its tag. The reply button opens the reply box unless the
	 * tapped reply is the user's own, and the face opens that replier's profile.
	 */
	private View.OnClickListener listItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!app.isLogin()) {
				Intent it = new Intent();
				it.setClass(NewsDetailActivity.this, LoginActivity.class);
				startActivity(it);
			} else {
				// Stored before the switch so that onActivityResult can still use it after
				// NotifyActivity returns.
				fromReply = (PbServiceMsgNew.Reply) v.getTag();
				if (fromReply != null) {
					switch (v.getId()) {
					case R.id.reciveBt:
						if (app.getAccount().equals(fromReply.getAccount())) {
							Toast.makeText(NewsDetailActivity.this, "不能对自己发表回复！", Toast.LENGTH_SHORT).show();
						}else{
							Intent it = new Intent();
							it.setClass(app.getApplicationContext(),NotifyActivity.class);
							it.setAction("ACTION_REPLY");
							it.putExtra("type", AppConstants.REQUEST_NOTIFY_CODE_REPLY);
							startActivityForResult(it, AppConstants.REQUEST_NOTIFY_CODE_REPLY);
						}
						break;
					case R.id.face:
						Intent intent = new Intent();
						intent.putExtra("toProfile", fromReply.getProfile());
						intent.setClass(NewsDetailActivity.this,ProfileActivity.class);
						startActivity(intent);
						break;
					}
				}
			}
		}
	};

	/**
	 * 评论动作
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matched on requestCode only. A box that is dismissed without submitting returns null
		// data, so nothing is sent.
		if (AppConstants.REQUEST_NOTIFY_CODE_REPLY == requestCode) {
			if (data != null) {
				String replyText = data.getStringExtra("content");
				if (replyText != null && !TextUtils.isEmpty(replyText)) {
					PbServiceMsgNew.Reply.Builder req = PbServiceMsgNew.Reply.newBuilder();
					req.setAccount(app.getAccount());
					req.setToAccount(fromReply.getAccount());
					// mainReplyId links the new reply to the tapped one, and toAccount is that
					// reply's author.
					req.setMainReplyId(fromReply.getReplyId());
					req.setPostId(fromReply.getPostId());
					req.setContent(replyText);
					this.sendReply = req.build();
					postHandler.replyPost(sendReply, this);
					TCAgent.onEvent(app.getApplicationContext(), "POST", "POST.REPLY");
				}
			}
		} else if (AppConstants.REQUEST_NOTIFY_CODE_PINGLUN == requestCode) {
			if(data != null){
				String replyText = data.getStringExtra("content");
				if (replyText != null && !TextUtils.isEmpty(replyText)) {
					// A top-level comment: it is addressed to the post's author and has no
					// mainReplyId.
					PbServiceMsgNew.Reply.Builder req = PbServiceMsgNew.Reply.newBuilder();
					req.setAccount(app.getAccount());
					req.setToAccount(post.getAccount());
					req.setPostId(post.getPostId());
					req.setContent(replyText);
					postHandler.replyPost(req.build(), this);
					TCAgent.onEvent(app.getApplicationContext(), "POST", "POST.PINGLUN");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Reports page resume and pause to the TCAgent analytics agent, as onPause does.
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
}
