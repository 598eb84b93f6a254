/*
 * Runs a one-to-one chat screen with the peer given in the "toProfile" intent extra. It pages
 * stored messages into a ChatMsgAdapter and sends text, image and voice messages through
 * MessageHanlder, echoing each one locally at once. Send results come back through msgObserver,
 * and incoming messages arrive via onReceiveMsg. Voice clips go through a download, play and stop
 * cycle: a tap marks the clip, DownloadListener stores the file and then playPTT drives the shared
 * MediaPlay. UI refreshes that may start off the main thread go through the Handler built in
 * onCreate, and onDestroy nulls it to stop them.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.adapter.ChatMsgAdapter;
import com.dordavan.sex.audio.AbsMediaRecodeListener;
import com.dordavan.sex.audio.MediaPlay;
import com.dordavan.sex.audio.MediaPlayListener;
import com.dordavan.sex.audio.MediaRecode;
import com.dordavan.sex.business.handler.CommHanlder;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.MessageHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.business.observer.ChatMsgObserver;
import com.dordavan.sex.business.observer.MessageObserver;
import com.dordavan.sex.db.ImageMessage;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.db.PTTMessage;
import com.dordavan.sex.db.ReplyMessage;
import com.dordavan.sex.downloader.DownloadListener;
import com.dordavan.sex.downloader.DownloadTask;
import com.dordavan.sex.downloader.DownloaderFactory;
import com.dordavan.sex.downloader.DownloaderInterface;
import com.dordavan.sex.manager.MessageManager;
import com.dordavan.sex.manager.RedDotManager;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.ImageUtil;
import com.dordavan.sex.utils.StringUtil;
import com.dordavan.sex.view.AudioRecoderView;
import com.dordavan.sex.view.MyListView;
import com.dordavan.sex.view.MyListView.OnRefreshListener;
import com.dordavan.sex.view.OpenVipDialog;
import com.dordavan.sex.view.ReportDialog;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, touch, refresh, Handler callback, chat observer and business observer, so
 * each of those callbacks switches on a view id, a message code or a command string.
 */
public class ChatActivity extends BaseActivity implements OnClickListener, OnRefreshListener, OnTouchListener, Callback, ChatMsgObserver, BusinessObserver {
	public static String TAG = ChatActivity.class.getSimpleName();
	/**
	 * Number of stored messages fetched per page, both on first load and on each pull-to-refresh.
	 */
	private static int PAGE_NUM = 10;
	public static final int NOTIFY_ADAPTER_DATACHANGE = 1;
	public static final int NOTIFY_PLAYER_FILENOTFOUND = 2;
	public static final int NOTIFY_PLAYER_ERROR = 3;
	
	ConfigHanlder configHandler;
	CommHanlder commHandler;
	MessageHanlder messageHandler;
	
	MessageManager msgManager;
	RedDotManager redDotManager;
	
	Handler handler;
	
	RelativeLayout root;
	TextView back;
	TextView reportUser;
	MyListView listView;
	ChatMsgAdapter adapter;
	
	LinearLayout moreLayout;
	TextView choosePhonePhoto;
	TextView chooseCamera;
	TextView chooseAudio;
	
	InputMethodManager inputMethodManager;
	LinearLayout textInputLayout;
	ImageView moreBtn;
	EditText input;
	TextView send;
	
	LinearLayout recordTimeLayout;
	TextView recordTimeView;
	AudioRecoderView audioInputView;
	
	PbServiceMsgNew.Profile toProfile;
	/**
	 * photoUri and cameraUri both point at this one temp file, so gallery picks, camera shots and
	 * crops all end up in the same file, and that file is what gets sent.
	 */
	File tempPicFile = ImageUtil.getCaptureTempFile();
	Uri photoUri = Uri.fromFile(tempPicFile);
	Uri cameraUri = Uri.fromFile(tempPicFile);
	
	private MediaPlay mediaPlayer;
	
	private String KEY_MSG_TYPE = "msgType";
	private String KEY_MSG_ID = "msgId";
	
	private Dialog openVipDialog = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When not logged in, only login runs and every field stays null; onDestroy checks each
		// field before use for this reason.
		if(!app.isLogin()){
			super.login(this.getIntent());
		}else{
			setContentView(R.layout.page_chat);
			
			// A peer without an account closes the screen before any view or observer is set up.
			toProfile = (PbServiceMsgNew.Profile)this.getIntent().getSerializableExtra("toProfile");
			if(null == toProfile || TextUtils.isEmpty(toProfile.getAccount())){
				this.finish();
				return;
			}
			if(toProfile.getAccount().equals(app.getAccount())){
				Toast.makeText(this, "不能跟自己聊天!", Toast.LENGTH_SHORT).show();
				this.finish();
			}
			
			handler = new Handler(this);
			msgManager = (MessageManager)app.getManager(AppConstants.MANAGER_MESSAGE);
			redDotManager = (RedDotManager)app.getManager(AppConstants.MANAGER_REDDOT);
			
			root = (RelativeLayout)this.findViewById(R.id.chat_root);
			configHandler = (ConfigHanlder)app.getBusinessHandler(AppConstants.HANDLER_CONF);
			commHandler = (CommHanlder)app.getBusinessHandler(AppConstants.HANDLER_COMM);
			
			listView = (MyListView)this.findViewById(R.id.chatListView);
			reportUser = (TextView)this.findViewById(R.id.reportUser);
			back = (TextView)this.findViewById(R.id.back);
			
			moreLayout = (LinearLayout)this.findViewById(R.id.moreLayout);
			choosePhonePhoto = (TextView)this.findViewById(R.id.choosePhonePhoto);
			chooseCamera = (TextView)this.findViewById(R.id.chooseCamera);
			chooseAudio = (TextView)this.findViewById(R.id.chooseAudio);
			
			textInputLayout = (LinearLayout)this.findViewById(R.id.textInputLayout);
			moreBtn = (ImageView)this.findViewById(R.id.moreBtn);
			input = (EditText)this.findViewById(R.id.input);
			send = (TextView)this.findViewById(R.id.send);
			
			recordTimeView = (TextView)this.findViewById(R.id.recordTimeView);
			recordTimeLayout = (LinearLayout)this.findViewById(R.id.recordTimeLayout);
			audioInputView = (AudioRecoderView)this.findViewById(R.id.audioInputLayout);
			audioInputView.setListeners(audioRecodelistener, this);
			
			listView.setOnRefreshListener(this);
			listView.setOnTouchListener(this);
			// The title falls back to the account when the peer has no nickname.
			String nickName = "";
			if(!TextUtils.isEmpty(toProfile.getNickName())){
				nickName = toProfile.getNickName();
			}else{
				nickName = toProfile.getAccount();
			}
			back.setText(nickName);
			back.setOnClickListener(this);
			
			send.setOnClickListener(this);
			choosePhonePhoto.setOnClickListener(this);
			chooseCamera.setOnClickListener(this);
			chooseAudio.setOnClickListener(this);
			
			moreBtn.setOnClickListener(this);
			input.setOnClickListener(this);
			reportUser.setOnClickListener(this);
			
			adapter = new ChatMsgAdapter(getApplicationContext(), app, contentClickListener);
			listView.setAdapter(adapter);

			inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE); 
			messageHandler = (MessageHanlder)app.getBusinessHandler(AppConstants.HANDLER_MESSAGE);
			// From here on, incoming messages reach onReceiveMsg until onDestroy removes the
			// observer.
			messageHandler.addMsgObserver(this);
			
			// Id 0 asks for the newest page.
			loadLocalMsg(0);
			
			initMediaPlay();
			openVipDialog = new OpenVipDialog(this, R.style.CommmDialog);
			
			queueDownloader = DownloaderFactory.getInstance(this).getDownloader(this, 1);
		}
	}
	
	/**
	 * The same dialog serves both VIP prompts; the button's tag carries the profile that
	 * openVipListener passes on to PayActivity.
	 */
	private void showOpenVipDialog(String text,String btnText,PbServiceMsgNew.Profile toProfile){
		openVipDialog.show();
		openVipDialog.setTitle("提示");
		TextView notice = (TextView)openVipDialog.findViewById(R.id.noticeText);
		Button bt = (Button)openVipDialog.findViewById(R.id.dialog_button);
		bt.setText(btnText);
		notice.setText(text);
		bt.setTag(toProfile);
		bt.setOnClickListener(openVipListener);
		TCAgent.onEvent(app.getApplicationContext(), "VIP_OPEN", "AIO.DIALOG.SHOW");
	}
	
	private void hideOpenVipDialog(){
		if(openVipDialog != null && openVipDialog.isShowing()){
			openVipDialog.dismiss();
		}
	}
	
	private OnClickListener openVipListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			PbServiceMsgNew.Profile toProfile = (PbServiceMsgNew.Profile)v.getTag();
			TCAgent.onEvent(app.getApplicationContext(), "VIP_OPEN", "AIO.DIALOG.BUTTON.CLICK");
			Intent it = new Intent();
			it.putExtra("toProfile", toProfile);
			it.setClass(ChatActivity.this, PayActivity.class);
			startActivity(it);
			hideOpenVipDialog();
		}
	};
	
	/**
	 * Reads one page of the stored conversation between the logged-in account and the peer,
	 * starting from id. The adapter's flag is true only when an id is given, which happens when
	 * onRefresh asks for older messages. A null result adds nothing and is returned as is.
	 */
	private List<MessageEntity> loadLocalMsg(long id){
		List<MessageEntity> _msgList = msgManager.getAIOChatMessage(app.getAccount(), toProfile.getAccount(), id, PAGE_NUM);
		if(null != _msgList){
			adapter.addMsg(_msgList, (0 != id ? true : false));
		}
		return _msgList;
	}
	
	DownloaderInterface queueDownloader;
	/**
	 * Finishes voice-clip downloads started by contentClickListener, which packs the message type
	 * and id into the task params.
	 */
	DownloadListener  downloadListener = new DownloadListener() {
		@Override
		public boolean onStart(DownloadTask task) {
			return true;
		}

		@Override
		public void onDone(DownloadTask task) {
			long msgId = -1;
			int msgType = -1;
			Bundle params = task.getParams();
			if(null != params){
				msgId = params.getLong(KEY_MSG_ID, -1);
				msgType = params.getInt(KEY_MSG_TYPE, -1);
			}
			// A missing param stays at -1, so tasks without both keys are ignored.
			if(msgId >= 0 && msgType >=0 ){
				switch(msgType){
				case AppConstants.MESSAGE_TYPE_PTT:
					PTTMessage pttMsg = (PTTMessage)adapter.getMsg(msgId);
					File dstFile = task.fileMap.get(task.currUrl);
					if (task.getStatus() == DownloadTask.STATUS_DONE
							&& pttMsg != null
							&& dstFile != null && dstFile.exists()) {
						// The message now points at the local copy. The protobuf body is rebuilt
						// with that url and stored, so a later load of this message sees it as
						// complete and plays it without downloading again.
						pttMsg.audioUrl = "file://" + dstFile.getAbsolutePath();
						pttMsg.msgStatus = MessageEntity.MESSAGE_STATUS_COMPLETE;
						PbServiceMsgNew.AudioMsgBody.Builder body = PbServiceMsgNew.AudioMsgBody.newBuilder();
						body.setDuration(pttMsg.duration);
						body.setFileUrl(pttMsg.audioUrl);
						pttMsg.msgData = body.build().toByteArray();
						msgManager.updateMessage(pttMsg);
						// Auto-plays only when nothing else is playing, so a finished download
						// never cuts off another clip. After onDestroy (handler null, player
						// released) the clip is only stored.
						if (null != handler && !mediaPlayer.isPlaying()) {
							playPTT(pttMsg);
						}
					} else if (pttMsg != null) {
						// The failed status is set only on the in-memory entity and is not stored.
						pttMsg.msgStatus = MessageEntity.MESSAGE_STATUS_FAIL;
					}
					if (null != handler) {
						// The refresh is posted to the handler made on the main thread in
						// onCreate, so notifyDataSetChanged runs there whatever thread onDone is
						// called on.
						handler.sendEmptyMessage(NOTIFY_ADAPTER_DATACHANGE);
					}
					break;
				}
			}
		}
	};
	
	private void initMediaPlay(){
		mediaPlayer = new MediaPlay();
		mediaPlayer.setOnCompletionListener(audioPlayListener);
		mediaPlayer.setOnErrorListener(audioPlayListener);
	}
	
	@Override
	public void onRefresh() {
		long id = adapter.getTopMsgId();
		List<MessageEntity> _msgList = loadLocalMsg(id);
		if(null == _msgList || _msgList.size() == 0){
			Toast.makeText(app.getApplicationContext(), "已经到顶了", Toast.LENGTH_SHORT).show();
		}
		listView.onRefreshComplete();
	}
	
	/**
	 * Swaps the text bar and the voice recorder with a 500 ms slide, hiding the extra-options
	 * panel first. clearAnimation stops any slide still running so two cannot overlap.
	 */
	private void showPanel(int id){
		if(moreLayout.getVisibility() == View.VISIBLE){
			moreLayout.setVisibility(View.GONE);
		}
		mShowAction.setDuration(500);
		mHiddenAction.setDuration(500);
		audioInputView.clearAnimation();
		textInputLayout.clearAnimation();
		switch(id){
		case R.id.textInputLayout:
			audioInputView.startAnimation(mHiddenAction);
			textInputLayout.startAnimation(mShowAction);
			audioInputView.setVisibility(View.GONE);
			textInputLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.audioInputLayout:
			audioInputView.startAnimation(mShowAction);
			textInputLayout.startAnimation(mHiddenAction);
			audioInputView.setVisibility(View.VISIBLE);
			textInputLayout.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Recording-level frames for indexes 0 to 10, matching the values onRecording can compute from
	 * a 30 s limit.
	 */
	public static HashMap<Integer,Integer> RECORD_STATUS_MAP = new HashMap<Integer,Integer>();
	static{
		RECORD_STATUS_MAP.put(0, R.drawable.record_status_0);
		RECORD_STATUS_MAP.put(1, R.drawable.record_status_1);
		RECORD_STATUS_MAP.put(2, R.drawable.record_status_2);
		RECORD_STATUS_MAP.put(3, R.drawable.record_status_3);
		RECORD_STATUS_MAP.put(4, R.drawable.record_status_4);
		RECORD_STATUS_MAP.put(5, R.drawable.record_status_5);
		RECORD_STATUS_MAP.put(6, R.drawable.record_status_6);
		RECORD_STATUS_MAP.put(7, R.drawable.record_status_7);
		RECORD_STATUS_MAP.put(8, R.drawable.record_status_8);
		RECORD_STATUS_MAP.put(9, R.drawable.record_status_9);
		RECORD_STATUS_MAP.put(10, R.drawable.record_status_10);
	}
	
	private int MAX_RECORD_TIME = 30;
	/**
	 * Drives the recording overlay. recordTime holds the seconds left as last reported, so elapsed
	 * time is the limit minus it.
	 */
	AbsMediaRecodeListener audioRecodelistener = new AbsMediaRecodeListener(MAX_RECORD_TIME){
		private int time = 0;
		private int recordTime;
		@Override
		public void onStart() {
			// Resets per recording, because this one listener is reused for every recording.
			time = 0;
			recordTime = MAX_RECORD_TIME;
			recordTimeView.setBackgroundResource(R.drawable.record_status_0);
			recordTimeLayout.setVisibility(View.VISIBLE);
			super.onStart();
		}

		@Override
		public void onRecording(int recordTime) {
			this.recordTime = recordTime;
			// One frame per 3 s elapsed.
			int n =  (MAX_RECORD_TIME - recordTime)/3;
            if(n > time){
            	if(RECORD_STATUS_MAP.containsKey(n)){
            		if(RECORD_STATUS_MAP.containsKey(n)){
                		recordTimeView.setBackgroundResource(RECORD_STATUS_MAP.get(n));
                	}
            		return;
            	}
            }
		}

		@Override
		public void onStop(int result, File voiceFile) {
			recordTimeLayout.setVisibility(View.GONE);
			super.onStop(result, voiceFile);
			// A recording that is too short is discarded and its file deleted, so nothing is sent.
			if (result == MediaRecode.MEDIA_RECORDER_FAIL_TIME) {
				Toast.makeText(app.getApplicationContext(), "录音时长不能少于3秒!",
						Toast.LENGTH_SHORT).show();
				if(null != voiceFile && voiceFile.exists()){
					voiceFile.delete();
				}
			} else if (result == MediaRecode.MEDIA_RECORDER_SUCC) {
				if (null != voiceFile && voiceFile.exists()) {
					// The voice message payload is a JSON string with the file path and a
					// whole-second duration, e.g. 18 s left gives duration 12.
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("filePath", voiceFile.getAbsolutePath());
						// Duration is the elapsed time.
						jsonObject.put("duration", (MAX_RECORD_TIME - recordTime));
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					MessageEntity msgEntity = messageHandler.sendMsg(toProfile, AppConstants.MESSAGE_TYPE_PTT,
							jsonObject.toString(), msgObserver);
					// The echo and the scroll happen only when sendMsg returns an entity.
					if(null != msgEntity){
						msgManager.addMsgTab(msgEntity);
						adapter.addMsg(msgEntity);
						listView.setSelection( adapter.getCount() - 1);
					}
				}
			}
		}
		
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			recordTimeLayout.setVisibility(View.GONE);
			Toast.makeText(app.getApplicationContext(), "录音失败！错误码："+what,
					Toast.LENGTH_SHORT).show();
			super.onError(mr, what, extra);
		}

		@Override
		public void onTimeOver() {
			audioInputView.stopRecord();
		}
	};
	
	MediaPlayListener audioPlayListener  = new MediaPlayListener(){
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The player remembers which message it is playing; that message's playing flag is
			// cleared so its row stops showing playback.
			long msgId = mediaPlayer.getMsgId();
			if(msgId > -1){
				PTTMessage pttMsg = (PTTMessage)adapter.getMsg(msgId);
				if(null != pttMsg){
					pttMsg.isPlaying = false;
					adapter.notifyDataSetChanged();
				}
			}
			// reset returns the player to idle so playPTT can set a new data source.
			mp.reset();
		}
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			onCompletion(mp);
			mp.reset();
			return false;
		}
	};
	
	/**
	 * Slides in from one own-height above to the resting position.
	 */
	Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f);

	/**
	 * Slides from the resting position up by one own height.
	 */
	Animation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, -1.0f);

	Dialog reportDialog;
	private void showReportDialog(){
		// A fresh dialog is built on each open, and reportListener dismisses whichever one is
		// current.
		reportDialog = new ReportDialog(this, R.style.CommmDialog);
		reportDialog.show();
		Button bt1 = (Button)reportDialog.findViewById(R.id.dialog_button_1);
		Button bt2 = (Button)reportDialog.findViewById(R.id.dialog_button_2);
		Button bt3 = (Button)reportDialog.findViewById(R.id.dialog_button_3);
		Button bt4 = (Button)reportDialog.findViewById(R.id.dialog_button_4);
		bt1.setOnClickListener(reportListener);
		bt2.setOnClickListener(reportListener);
		bt3.setOnClickListener(reportListener);
		bt4.setOnClickListener(reportListener);
	}
	
	OnClickListener reportListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The first three choices open ReportUserActivity with action type 2 and a preset
			// reason. The fourth sends a type-1 report directly, and its outcome comes back to
			// notifyUI as cmd "report".
			reportDialog.dismiss();
			switch(v.getId()){
			case R.id.dialog_button_1:
				gotoReportActivity(2, "黄得没底线");
				break;
			case R.id.dialog_button_2:
				gotoReportActivity(2, "广告犊子");
				break;
			case R.id.dialog_button_3:
				gotoReportActivity(2, "是个骗子");
				break;
			case R.id.dialog_button_4:
				PbServiceMsgNew.ReportReq.Builder reportReq = PbServiceMsgNew.ReportReq.newBuilder();
				reportReq.setAccount(toProfile.getAccount());
				reportReq.setReportType(1l);
				reportReq.setDesc("只是想屏蔽TA");
				commHandler.reportUser(reportReq, null, ChatActivity.this);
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
		// Besides the views wired in onCreate, this activity is also handed to
		// audioInputView.setListeners.
		case R.id.back:
			this.finish();
			break;
		case R.id.reportUser:
			showReportDialog();
			break;
		case R.id.moreBtn:
			// The more button toggles the options panel. Tapping the input box, picking a photo or
			// taking one only hides it.
			if (moreLayout.getVisibility() == View.GONE) {
				moreLayout.setVisibility(View.VISIBLE);
			} else {
				moreLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.input:
			if(moreLayout.getVisibility() == View.VISIBLE){
				moreLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.send:
			String msg = input.getText().toString();
			if(TextUtils.isEmpty(msg)){
				Toast.makeText(this, "发送信息不能为空", Toast.LENGTH_SHORT).show();
			}else{
				// The input is cleared and the keyboard hidden only after a send.
				MessageEntity msgEntity = messageHandler.sendMsg(toProfile, AppConstants.MESSAGE_TYPE_TEXT, msg, msgObserver);
				msgManager.addMsgTab(msgEntity);
				adapter.addMsg(msgEntity);
				listView.setSelection( adapter.getCount() - 1);
				input.setText("");
				hideSoftInput(v.getWindowToken());
			}
			break;
		case R.id.choosePhonePhoto:
			if(moreLayout.getVisibility() == View.VISIBLE){
				moreLayout.setVisibility(View.GONE);
			}
			// The picker writes its result to photoUri, and onActivityResult then handles it as a
			// picture request.
			Intent intent = ImageUtil.getPhotoPickIntent(photoUri, false, -1, -1, -1, -1);
			startActivityForResult(intent, AppConstants.REQUEST_NOTIFY_CODE_PIC);
			break;
		case R.id.chooseCamera:
			if(moreLayout.getVisibility() == View.VISIBLE){
				moreLayout.setVisibility(View.GONE);
			}
			//to take a photo  
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to the shared temp file.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(takePictureIntent, AppConstants.REQUEST_NOTIFY_CODE_CAMERA);
			break;
		case R.id.chooseAudio:
			showPanel(R.id.audioInputLayout);
			break;
		case R.id.backTextBtn:
			showPanel(R.id.textInputLayout);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 11: camera capture, 10: pick/crop image. A cancelled one leaves the temp file as it was,
		// so it is not taken.
		if (RESULT_OK != resultCode) {
			return;
		}
		// A camera shot is passed on to the crop screen with the same file as input and output.
		// The crop uses the picture request code, so its result comes back through the branch
		// below.
		if (AppConstants.REQUEST_NOTIFY_CODE_CAMERA == requestCode){  
			if(tempPicFile.exists()){
				try{
					Intent intent = ImageUtil.getCropImageIntent(cameraUri, photoUri);
					startActivityForResult(intent, AppConstants.REQUEST_NOTIFY_CODE_PIC);
				}catch(Exception ex){
					Log.e(TAG, "onActivityResult Exception", ex);
				}
			}
		}else if(AppConstants.REQUEST_NOTIFY_CODE_PIC == requestCode){
			// The bitmap is decoded only to check that the file holds a readable image; the
			// message carries the file path, not the bitmap.
			Bitmap bitmap = ImageUtil.decodeUriAsBitmap(photoUri, this.getContentResolver());
			if(bitmap != null){
				String picturePath = tempPicFile.getAbsolutePath();
				MessageEntity msgEntity = messageHandler.sendMsg(toProfile, AppConstants.MESSAGE_TYPE_IMAGE, picturePath, msgObserver);
				msgManager.addMsgTab(msgEntity);
				adapter.addMsg(msgEntity);
				listView.setSelection( adapter.getCount() - 1);
			}
		}
	}
	
	/**
	 * Handles the outcome of every message sent from this screen.
	 */
	MessageObserver msgObserver = new MessageObserver(){
		@Override
		public void onSend(ResultInfo result, PbServiceMsgNew.UserMsg msgInfo) {
			if(result.ret == 0){
				Toast.makeText(app.getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
				// A successful send whose desc is "112" still shows a dialog, offering to give the
				// peer VIP, with the peer's profile on the button.
				if("112".equals(result.desc)){
					showOpenVipDialog("TA还不是VIP用户，无法和您聊天，送个VIP作为见面礼吧", getString(R.string.givevip),toProfile);
				}
			}else{
				// A failed send marks the echoed entity as failed both in storage and on screen.
				// It looks the entity up by the id from the server reply, so it is skipped if that
				// id is not in the adapter.
				MessageEntity entity = adapter.getMsg(msgInfo.getMsgId());
				if(entity != null){
					entity.msgStatus = MessageEntity.MESSAGE_STATUS_FAIL;
					msgManager.updateMessage(entity);
					adapter.notifyDataSetChanged();
				}
				if(result.ret == 112){
					// A failed send with ret 112 opens the dialog for the user's own upgrade,
					// carrying the user's own account info.
					showOpenVipDialog("您还不是VIP用户，开通VIP全网聊天无障碍；增加在“附近”的曝光率；提高发帖通过率！", getString(R.string.openvip),app.getAccountInfo());
				}else{
					Toast.makeText(app.getApplicationContext(), result.desc, Toast.LENGTH_SHORT).show();
				}
			}
		}	
	};

	/**
	 * Does nothing without a window token.
	 */
	private void hideSoftInput(IBinder token) {
		if (token != null) {
			inputMethodManager.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main thread. Returning false leaves the message unhandled as far as Handler
		// is concerned, which has no effect here because it has no other use for it.
		switch(msg.what){
		case NOTIFY_ADAPTER_DATACHANGE:
			adapter.notifyDataSetChanged();
			break;
		case NOTIFY_PLAYER_FILENOTFOUND:
			Toast.makeText(app.getApplicationContext(), "播放失败，文件不存在!", Toast.LENGTH_SHORT)
			.show();
			break;
		case NOTIFY_PLAYER_ERROR:
			Toast.makeText(app.getApplicationContext(), "播放出现错误!", Toast.LENGTH_SHORT)
			.show();
			break;
		}
		return false;
	}
	
	@Override
	public void onReceiveMsg(MessageEntity msgEntity) {
		// Every incoming message goes into the conversation tab, whoever sent it; only the current
		// peer's messages are shown here.
		msgManager.addMsgTab(msgEntity);
		if(msgEntity.send_account.equals(toProfile.getAccount())){
			// A message from the open chat counts as read at once, is saved, and clears its red
			// dot. For example, the dot key for sender "alice" is "message_alice".
			msgEntity.is_read = MessageEntity.MESSAGE_READ_TRUE;
			msgEntity.msgStatus = MessageEntity.MESSAGE_STATUS_DEFAULT;
			msgEntity.save();
			adapter.addMsg(msgEntity);
			listView.setSelection( adapter.getCount() - 1);
			redDotManager.clearDot("message_" + msgEntity.send_account);
		}
	}
	
	/**
	 * Tapping the clip that is playing stops it and returns, which acts as a toggle. Tapping a
	 * different clip stops the current one and clears its flag before the new one starts. prepare
	 * is synchronous, and the message id is set only after it succeeds, so a failed prepare does
	 * not attach the new id.
	 */
	private void playPTT(PTTMessage pttMsg) {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				PTTMessage oldPttMsg = (PTTMessage) adapter
						.getMsg(mediaPlayer.getMsgId());
				if (null != oldPttMsg) {
					oldPttMsg.isPlaying = false;
				}
				if (pttMsg.msgId == mediaPlayer.getMsgId()) {
					return;
				}
			}
			mediaPlayer.reset();
			mediaPlayer.setDataSource(pttMsg.audioUrl);
			mediaPlayer.prepare();
			mediaPlayer.setMsgId(pttMsg.msgId);
			mediaPlayer.start();
			pttMsg.isPlaying = true;
		} catch (Throwable e) {
			// The error toast depends only on whether the path, or the file uri's path, exists.
			File f = new File(Uri.parse(pttMsg.audioUrl).getPath());
			if (!f.exists()) {
				// Errors are reported through the handler, so the toast is shown on the main
				// thread.
				handler.sendEmptyMessage(NOTIFY_PLAYER_FILENOTFOUND);
			} else {
				handler.sendEmptyMessage(NOTIFY_PLAYER_ERROR);
			}
		}
	}
	
	private OnClickListener contentClickListener = new OnClickListener(){
		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.chat_item_face){
				// The avatar's tag tells whether the row is the user's own, which picks the
				// profile to open. hideChatBtn keeps ProfileActivity from offering a chat button.
				boolean isMirror = (Boolean)view.getTag();
				Intent it = new Intent();
				it.putExtra("hideChatBtn", true);
				it.putExtra("toProfile",  (isMirror? app.getAccountInfo() : toProfile));
				it.setClass(ChatActivity.this, ProfileActivity.class);
				startActivity(it);
			}else if(view.getId() == R.id.chat_item_content_layout){
				MessageEntity entity = (MessageEntity)view.getTag();
				Intent it;
				switch(entity.msgType){
				case AppConstants.MESSAGE_TYPE_IMAGE:
					ImageMessage imgMsg = (ImageMessage)entity;
					it = new Intent();
					it.setClass(ChatActivity.this, IMGTouchActivity.class);
					it.putExtra("picUrl", imgMsg.picUrl);
					startActivity(it);
					break;
				case AppConstants.MESSAGE_TYPE_PTT:
					PTTMessage pttMsg = (PTTMessage) entity;
					// A clip with no url cannot be played or fetched, so only a toast is shown.
					if (null == pttMsg.audioUrl
							|| TextUtils.isEmpty(pttMsg.audioUrl)) {
						Toast.makeText(app.getApplicationContext(),
								"播放失败，文件不存在!", Toast.LENGTH_SHORT).show();
					} else {
						// A complete clip plays from its stored url. A clip still in the default
						// state is first downloaded, and downloadListener then stores it and
						// starts playback.
						if (pttMsg.msgStatus == MessageEntity.MESSAGE_STATUS_COMPLETE) {
							playPTT(pttMsg);
							adapter.notifyDataSetChanged();
						} else if (pttMsg.msgStatus == MessageEntity.MESSAGE_STATUS_DEFAULT) {
							MessageEntity msgEntity = adapter
									.getMsg(pttMsg.msgId);
							if (null != msgEntity) {
								// Setting the ing status before starting the download lets the row
								// show progress and keeps a second tap, which no longer sees the
								// default status, from starting another download.
								msgEntity.msgStatus = MessageEntity.MESSAGE_STATUS_ING;
								adapter.notifyDataSetChanged();
								Bundle params = new Bundle();
								params.putInt(KEY_MSG_TYPE, AppConstants.MESSAGE_TYPE_PTT);
								params.putLong(KEY_MSG_ID, pttMsg.msgId);
								// Each download gets its own random file name under the audio
								// folder, so no two clips overwrite each other.
								File dstFile = new File(AppConstants.AUDIO_PATH
										+ StringUtil.createUUID() + ".data");
								DownloadTask task = new DownloadTask(pttMsg.audioUrl, dstFile);
								queueDownloader.startDownload(task, downloadListener, params);
							}
						}
					}
					break;
				case AppConstants.MESSAGE_TYPE_REPLY:
				case AppConstants.MESSAGE_TYPE_PRAISE:
					ReplyMessage replyMsg = (ReplyMessage)entity;
					// A postId of -1 or less means there is no post to open.
					if(replyMsg.postId > -1){
						Intent intent = new Intent();
						intent.putExtra("postId", replyMsg.postId);
						intent.setClass(ChatActivity.this, NewsDetailActivity.class);
						startActivity(intent);
					}
					break;
				}
			}
		}
	};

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
		// Removing the observer stops onReceiveMsg calls to a dead screen. Clearing handler makes
		// later download callbacks skip their UI refresh and auto-play.
		if(null != messageHandler){
			messageHandler.removeMsgObserver(this);
		}
		if(null != mediaPlayer){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		if(null != audioInputView){
			audioInputView.release();
		}
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the message list hides the keyboard and the options panel. Returning false lets
		// the list still scroll and get the pull-to-refresh gesture.
		switch(v.getId()){
		case R.id.chatListView:
			hideSoftInput(v.getWindowToken());
			if (moreLayout.getVisibility() == View.VISIBLE) {
				moreLayout.setVisibility(View.GONE);
			}
			break;
		}
		return false;
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		// Only the direct block report in reportListener names this screen as observer. On
		// failure, data is shown as the toast text.
		if("report".equals(cmd)){
			Toast.makeText(app.getApplicationContext(), (isSuccess? "操作成功！" : (String)data), Toast.LENGTH_SHORT).show();
		}
	}
}
