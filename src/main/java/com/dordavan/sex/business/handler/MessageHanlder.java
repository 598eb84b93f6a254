/*
 * Sends and receives chat messages over the protobuf service channel and keeps the local message
 * store in step with them. Outgoing text, picture and voice messages are first written through
 * msgManager and are then sent with the msgId that the store assigned. Pictures and voice are
 * first uploaded over HTTP on a network thread, and a failed upload is reported to the UI as a
 * failed send. Server replies arrive in onReceive, which passes send acknowledgements to notifyUI
 * and routes pushed or unread messages to handlePushMessage. handlePushMessage runs on the main
 * thread, where it stores each message, plays a sound, adds a red dot and tells every registered
 * ChatMsgObserver.
 */
package com.dordavan.sex.business.handler;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.AudioPlay;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessHandler;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.ThreadManager;
import com.dordavan.sex.business.observer.ChatMsgObserver;
import com.dordavan.sex.business.observer.MessageObserver;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.manager.MessageManager;
import com.dordavan.sex.manager.RedDotManager;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.UnreadMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.UserMsg;
import com.dordavan.sex.utils.Base64;
import com.dordavan.sex.utils.HttpUtil;
import com.dordavan.sex.utils.ImageUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHanlder extends BusinessHandler
{
	private static String TAG = MessageHanlder.class.getSimpleName();
	
	/**
	 * Bounds passed to ImageUtil.zipImage for outgoing pictures; the width and height are
	 * multiplied by BaseApplication.DENSITY first, so at a density of 2 the box becomes 480 by
	 * 640.
	 */
	public static float MAX_WIDTH = 240;
	public static float MAX_HEIGHT = 320;
	public static int MAX_SIZE = 120;
 	
	private MessageManager msgManager;

	private RedDotManager redDotManager;
	
	/**
	 * Static and bound to the main looper, so runnables posted by handlePushMessage run on the UI
	 * thread whatever thread onReceive is called on.
	 */
	private static Handler uiHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Listeners for newly stored incoming messages; adds, removes, iteration and clearing all lock
	 * on the list itself.
	 */
	private LinkedList<ChatMsgObserver> msgObserverList = new LinkedList<ChatMsgObserver>();
	
	AudioPlay audioPlay;
	
	public MessageHanlder(BaseApplication app)
	{
		super(app);
		msgManager = (MessageManager) app.getManager(AppConstants.MANAGER_MESSAGE);
		redDotManager = (RedDotManager) app.getManager(AppConstants.MANAGER_REDDOT);
		audioPlay = new AudioPlay(app.getApplicationContext());
		// Loads the notification sound into slot 1, which handlePushMessage plays for each
		// incoming message that is stored.
		audioPlay.loadSfx(R.raw.classic, 1);
	}

	@Override
	protected Class<? extends BusinessObserver> observerClass() {
		return MessageObserver.class;
	}
	
	
	/**
	 * Adds a listener once; null or an already registered listener is ignored, so registering
	 * twice does not deliver each message twice.
	 */
	public void addMsgObserver(ChatMsgObserver observer)
	{
		if(observer != null && !msgObserverList.contains(observer))
			synchronized (msgObserverList)
			{
				msgObserverList.add(observer);
			}
	}
	
	/**
	 * Removing a null or unknown listener does nothing.
	 */
	public void removeMsgObserver(ChatMsgObserver observer)
	{
		if(observer != null && msgObserverList.contains(observer))
			synchronized (msgObserverList)
			{
				msgObserverList.remove(observer);
			}
	}
	
	
	/**
	 * In this class it is called only from handlePushMessage's runnable, so listeners are called
	 * on the main thread, in registration order, while the list lock is held.
	 */
	public void notifyMsgObserver(MessageEntity message)
	{
		if(msgObserverList != null)
			synchronized (msgObserverList)
			{
				for (ChatMsgObserver observer : msgObserverList)
					observer.onReceiveMsg(message);
			}
	}
	
	/**
	 * Fills the fields shared by all types (sender, receiver, both profiles, time) and hands off
	 * to the type-specific sender. content is the text for a text message, an image file path for
	 * a picture, and a JSON string with filePath and duration for voice. The result is the locally
	 * stored entity, or null for an unknown type, a failed insert, or a picture or voice that
	 * cannot be prepared.
	 */
	public MessageEntity sendMsg(Profile toProfile, int msgType, String content, final BusinessObserver observer)
	{
		final UserMsg.Builder msgBuilder = UserMsg.newBuilder();
		msgBuilder.setAccount(app.getAccount());
		msgBuilder.setToAccount(toProfile.getAccount());
		msgBuilder.setMsgType(msgType);
		// Whole seconds truncated to int, e.g. 1234567 ms becomes 1234.
		msgBuilder.setMsgTime((int)(System.currentTimeMillis() / 1000));
		msgBuilder.setProfile(app.getAccountInfo());
		msgBuilder.setToProfile(toProfile);
		
		MessageEntity msgEntity;
		switch (msgType) {
		case AppConstants.MESSAGE_TYPE_TEXT:
			msgBuilder.setMsg(content);
			msgEntity = sendTextMessage(msgBuilder, content, observer);
			break;
		case AppConstants.MESSAGE_TYPE_IMAGE:
			msgEntity = sendPicMessage(msgBuilder, content, observer);
			break;
		case AppConstants.MESSAGE_TYPE_PTT:
			msgEntity = sendPTTMessage(msgBuilder, content, observer);
			break;
		default:
			msgEntity = null;
			break;
		}
		return msgEntity;
	}
	
	/**
	 * Stores the message as read with default status before anything is sent, so the request can
	 * carry the msgId that the store assigned; if the insert returns null, nothing is sent.
	 */
	private MessageEntity sendTextMessage(final UserMsg.Builder msgBuilder, String content, final BusinessObserver observer)
	{
		msgBuilder.setMsg(content);
		MessageEntity msgEntity = msgManager.insertMessage(msgBuilder.build(), MessageEntity.MESSAGE_READ_TRUE, MessageEntity.MESSAGE_STATUS_DEFAULT);
		if(msgEntity != null)
		{
    		final ToServiceMsg.Builder toServiceMsg = this.createToServiceMsg("sendmsg", observer);
    		
    		// The stored copy was built without a msgId and the sent copy carries it; the sendmsg
    		// branch of onReceive parses this body back out of req to identify the message.
    		msgBuilder.setMsgId(msgEntity.msgId);
    		UserMsg msg = msgBuilder.build();
    		toServiceMsg.setBody(msg.toByteString());
    		this.sendPbReq(toServiceMsg.build());
		}
		
		return msgEntity;
	}

	/**
	 * Compresses the picture at content into a thumbnail under IMAGES_PATH and stores a message
	 * that points at the local file. It then uploads the thumbnail on a network thread and sends
	 * the remote URL under the same msgId.
	 */
	private MessageEntity sendPicMessage(final UserMsg.Builder msgBuilder, String content, final BusinessObserver observer)
	{
		String dstPath = AppConstants.IMAGES_PATH + System.currentTimeMillis() + ".thumb";
		final Bitmap zipBitmap = ImageUtil.zipImage(content, MAX_WIDTH * BaseApplication.DENSITY, MAX_HEIGHT * BaseApplication.DENSITY, MAX_SIZE);
		
		File tempFile = new File(content);
		// The source image is deleted whatever happens next; from here on only zipBitmap holds its
		// pixels.
		if(tempFile.exists())
			tempFile.delete();
		try {
			ImageUtil.saveJPEG(zipBitmap, dstPath);
		} catch (Exception e) {
			Log.e(TAG, "save to jpeg exception", e);
			return null;
		}
		
		msgBuilder.setMsg("file://" + dstPath);
		
		MessageEntity entity =  msgManager.insertMessage(msgBuilder.build(), MessageEntity.MESSAGE_READ_TRUE, MessageEntity.MESSAGE_STATUS_DEFAULT);
		if(entity != null)
		{
			// Captured as a final local so the runnable can put the stored id back on the builder
			// once the upload finishes.
			final long local_msgId = entity.msgId;
    		final ToServiceMsg.Builder toServiceMsg = this.createToServiceMsg("sendmsg", observer);
    		
    		Runnable r = new Runnable() {
				
				@Override
				public void run() {
					// Runs on the network thread; after the method returns, only this runnable
					// uses msgBuilder and toServiceMsg.
					String remoteUrl = uploadPic(zipBitmap, app.getAccount(), "3");
					zipBitmap.recycle();
					// uploadPic returns an empty string for a null bitmap, so both null and empty
					// count as a failed upload.
					if(remoteUrl != null && !TextUtils.isEmpty(remoteUrl))
				    {
						msgBuilder.setMsgId(local_msgId);
						msgBuilder.setMsg(remoteUrl);

	    				final UserMsg msg = msgBuilder.build();
	    	    		toServiceMsg.setBody(msg.toByteString());
	    	    		sendPbReq(toServiceMsg.build());
				    }
					else
					{
						notifyUploadFail(toServiceMsg, msgBuilder, local_msgId);
					}
				}
			};
			ThreadManager.executeOnNetWorkThread(r);
		}
		return entity;
	}
	
	/**
	 * content must be JSON with a string filePath and an int duration; if a field is malformed or
	 * missing, null is returned before anything is stored. Unlike a picture, the voice message is
	 * stored with complete status, and its AudioMsgBody keeps the local file path.
	 */
	private MessageEntity sendPTTMessage(final UserMsg.Builder msgBuilder, String content, final BusinessObserver observer)
	{
		final String filePath;
		final int duration;
		try {
			JSONObject jsonObject = new JSONObject(content);
			filePath = jsonObject.getString("filePath");
			duration = jsonObject.getInt("duration");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		PbServiceMsgNew.AudioMsgBody.Builder msgBody = PbServiceMsgNew.AudioMsgBody.newBuilder();
		msgBody.setFileUrl(filePath);
		msgBody.setDuration(duration);
		msgBuilder.setMsgBytes(msgBody.build().toByteString());
		MessageEntity entity =  msgManager.insertMessage(msgBuilder.build(), MessageEntity.MESSAGE_READ_TRUE, MessageEntity.MESSAGE_STATUS_COMPLETE);
		if(entity != null)
		{
			final long local_msgId = entity.msgId;
    		final ToServiceMsg.Builder toServiceMsg = this.createToServiceMsg("sendmsg", observer);
    		
    		Runnable r = new Runnable() {
				
				@Override
				public void run() {
					
					boolean isSucc = false;
					String remoteUrl = null;
					// The upload answers with JSON. Only result 0 counts as success, with the
					// remote URL taken from message. A reply without result reads as -1, and a
					// parse error leaves isSucc false, so both cases end in notifyUploadFail.
					String jsonResult = uploadAudio(filePath, app.getAccount());
					if(jsonResult != null && !TextUtils.isEmpty(jsonResult))
					{
						try {
							JSONObject jsonObject = new JSONObject(jsonResult);
							int result = jsonObject.has("result")?jsonObject.getInt("result"):-1;
							
							if(result == 0)
							{
								isSucc = true;
								remoteUrl = jsonObject.getString("message");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    }
					
					if(isSucc && remoteUrl != null)
				    {
						msgBuilder.setMsgId(local_msgId);

						// A fresh AudioMsgBody swaps the local path for the remote URL and keeps
						// the duration, so a 5 second clip is still sent with duration 5.
						PbServiceMsgNew.AudioMsgBody.Builder msgBody = PbServiceMsgNew.AudioMsgBody.newBuilder();
						msgBody.setFileUrl(remoteUrl);
						msgBody.setDuration(duration);
						msgBuilder.setMsgBytes(msgBody.build().toByteString());
						

	    				final UserMsg msg = msgBuilder.build();
	    	    		toServiceMsg.setBody(msg.toByteString());
	    	    		sendPbReq(toServiceMsg.build());
				    }
					else
					{
						notifyUploadFail(toServiceMsg, msgBuilder, local_msgId);
					}
				}
			};
			ThreadManager.executeOnNetWorkThread(r);
		}
		return entity;
	}
	
	/**
	 * A picture or voice whose upload failed is answered as a failed send, and its observer is
	 * dropped as a reply would drop it.
	 */
	private void notifyUploadFail(ToServiceMsg.Builder toServiceMsg, UserMsg.Builder msgBuilder, long local_msgId)
	{
		// Reuses the stored msgId so the UI can match the failure to the message already written
		// locally.
		msgBuilder.setMsgId(local_msgId);
		// Has the same shape as the sendmsg branch of onReceive, a Pair of ResultInfo and UserMsg,
		// here with result -1 and a fixed message.
		Pair<ResultInfo, UserMsg> data = new Pair<ResultInfo, UserMsg>(new ResultInfo(-1, "网络繁忙,请稍后重试！"), msgBuilder.build());
		notifyUI("sendmsg", false, data, true);
		removeObserver(toServiceMsg.getHead().getSeq());
	}

	/**
	 * Acknowledges a pushed message by its msgId. No observer is attached, and onReceive has no
	 * branch for push, so any reply is ignored.
	 */
	public void respPush(long msgId)
	{
		ToServiceMsg.Builder msgBuilder = this.createToServiceMsg("push", null);
		
		final PbServiceMsgNew.PushRsp.Builder pushRsp = PbServiceMsgNew.PushRsp.newBuilder();
		pushRsp.setMsgId(msgId);
		msgBuilder.setBody(pushRsp.build().toByteString());
		
		this.sendPbReq(msgBuilder.build());
	}
	
	
    /**
     * Encodes the bitmap as JPEG at quality 100, Base64-encodes the bytes and posts them with type
     * and account. It returns HttpUtil.post's result, or an empty string for a null bitmap. The
     * bitmap is recycled here, so callers must not draw it afterwards.
     */
    public static String uploadPic(Bitmap bitmap, String account, String type) 
    {
    	String remoteURL = "";
    	if(bitmap != null)
    	{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
    		bitmap.recycle();
    		
    		byte[] f_bytes = baos.toByteArray();
    		
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("type", type));
        	params.add(new BasicNameValuePair("account", account));
        	params.add(new BasicNameValuePair("base64pic", Base64.encode(f_bytes)));
        	remoteURL = HttpUtil.post("http://service.example/upload/", params);
    	}
    	return remoteURL;
    }
    
    
    /**
     * Returns HttpUtil.uploadFile's raw response; sendPTTMessage expects it to be JSON with result
     * and message fields.
     */
    public static String uploadAudio(String uploadFile, String account)
    {
    	return HttpUtil.uploadFile("http://service.example/upload/audio/", uploadFile, account);
    }
	
	
	/**
	 * The reply comes back in onReceive under getunreadmsg, where each message goes through
	 * handlePushMessage; that branch makes no notifyUI call.
	 */
	public void getUnreadMsg(final BusinessObserver observer)
	{
		final ToServiceMsg.Builder msgBuilder = this.createToServiceMsg("getunreadmsg", observer);
		
		this.sendPbReq(msgBuilder.build());
	}
	

	@Override
	public void onDestroy() {
		msgManager = null;
		// Clearing under the list lock lets any notify loop in progress finish first.
		synchronized (msgObserverList)
		{
			msgObserverList.clear();
		}
		super.onDestroy();
	}

	/**
	 * Every command is ignored while app.isLogin() is false.
	 */
	@Override
	public void onReceive(ToServiceMsg req, FromServiceMsg res) 
	{
		Head head = res.getHead();
		String cmd = head.getCmd();
		
		int ret = head.getRet();
		
		if(app.isLogin())
		{
			if ("sendmsg".equals(cmd)) 
			{
	    		if(req != null)
	    		{
	    			boolean isSucc = false;
					// E_USER_NOT_ONLINE counts as success and is reported as ret 0, so a message
					// to an offline user still counts as sent.
					if(ret == 0 || ret == AppConstants.E_USER_NOT_ONLINE)
					{
						isSucc = true;
						ret = 0;
					}
					
	    			UserMsg msg = null;
					try {
						// The sent UserMsg is recovered from the request rather than from the
						// reply, so the UI gets its msgId. If parsing fails, isSucc becomes false
						// and msg stays null.
						msg = UserMsg.parseFrom(req.getBody());
						Log.d(TAG, "onSend msg ret=" + head.getRet() + " msg=" + msgToString(msg));
					} catch (InvalidProtocolBufferException e) {
						isSucc = false;
						e.printStackTrace();
					}
					
					@SuppressWarnings("unchecked")
					Pair<ResultInfo, UserMsg> data = new Pair<ResultInfo, UserMsg>(new ResultInfo(ret, head.getRetMsg()), msg);
		    		notifyUI(cmd, isSucc, data, true);
	    		}
			}else if ("pushmsg".equals(cmd)) 
			{
	            // The push is acknowledged before it is stored, so the acknowledgement goes out
	            // even if the insert fails; a body that does not parse is neither acknowledged nor
	            // stored.
	            if(ret == 0)
	            {
	    			UserMsg msg;
					try {
						msg = UserMsg.parseFrom(res.getBody());
						respPush(msg.getMsgId());
						handlePushMessage(msg);
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
	            }
			}else if ("getunreadmsg".equals(cmd)) 
			{
				boolean isSucc = false;
				// E_DB_NO_DATA also counts as success; an empty list then stores nothing.
				if(ret == 0 || ret == AppConstants.E_DB_NO_DATA)
					isSucc = true;
				
				if(isSucc)
				{
					try {
						UnreadMsg unreadMsg = PbServiceMsgNew.UnreadMsg.parseFrom(res.getBody());
						List<PbServiceMsgNew.UserMsg> msgList = unreadMsg.getMsgList();
						if(msgList != null && msgList.size() > 0)
						{
							for (PbServiceMsgNew.UserMsg msg : msgList) {
								handlePushMessage(msg);
							}
						}
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	}
	
	/**
	 * Posts the work to the main thread, so storing, sound, red dot and listener calls all happen
	 * there, in the order the messages were handed in.
	 */
	private void handlePushMessage(final UserMsg msg)
	{
    	final Runnable notify = new Runnable() {
			
			@Override
			public void run() {
				switch ((int)msg.getMsgType()) 
				{
                case AppConstants.MESSAGE_TYPE_TEXT:
                case AppConstants.MESSAGE_TYPE_IMAGE:
                case AppConstants.MESSAGE_TYPE_PTT:
                	// Stored as unread; a null result means nothing was stored, so no sound, dot,
                	// tab or notification follows.
                	MessageEntity msgEntity = msgManager.insertMessage(msg, MessageEntity.MESSAGE_READ_FALSE, MessageEntity.MESSAGE_STATUS_DEFAULT);
                	if(msgEntity != null)
                	{
                		audioPlay.play(1, 0);
                		// Red dots are counted per sender, e.g. a message from account 42 adds one
                		// to message_42.
                		redDotManager.addDot("message_" + msgEntity.send_account, 1);
                		msgManager.addMsgTab(msgEntity);
                		notifyMsgObserver(msgEntity);
                	}
                	break;
                case AppConstants.MESSAGE_TYPE_REPLY:
                case AppConstants.MESSAGE_TYPE_PRAISE:
                	
                	// A reply or praise sent by the logged-in account itself is neither stored nor
                	// notified.
                	if(!msg.getAccount().equals(app.getAccount()))
                	{
                    	msgEntity = msgManager.insertMessage(msg, MessageEntity.MESSAGE_READ_FALSE, MessageEntity.MESSAGE_STATUS_DEFAULT);
                    	if(msgEntity != null)
                    	{
                    		audioPlay.play(1, 0);
                    		redDotManager.addDot("message_" + msgEntity.send_account, 1);
                    		msgManager.addMsgTab(msgEntity);
                    		notifyMsgObserver(msgEntity);
                    	}
                	}
                	
                	break;
                // The message bytes carry a Profile. It is applied only when its account equals
                // the logged-in account, and only userType and expireTime are copied onto the
                // current profile before app.onVipChange.
                case 100:
                	try {
                		ByteString profileByte = msg.getMsgBytes();

                		Profile oldProfile = app.getAccountInfo();
						Profile updateProfile = PbServiceMsgNew.Profile.parseFrom(profileByte);
						
						if(updateProfile != null && oldProfile != null && updateProfile.getAccount().equals(oldProfile.getAccount()))
						{
							Profile.Builder profileBulder = oldProfile.toBuilder();
							profileBulder.setUserType(updateProfile.getUserType());
							profileBulder.setExpireTime(updateProfile.getExpireTime());
							
							app.onVipChange(profileBulder.build());
						}
					} catch (InvalidProtocolBufferException e) {
						Log.e(TAG, "handleMessage profile parse exception", e);
					}
					break;
				default:
					break;
				}
			}
		};

		uiHandler.post(notify);
	}
	
	/**
	 * Logging helper that returns an empty string for null; the final msg= appends the protobuf's
	 * own toString, so the ids appear twice.
	 */
	public static String msgToString(UserMsg msg)
	{
		if(msg == null)
			return "";
		
		StringBuffer sb = new StringBuffer();
		sb.append("msgId=").append(msg.getMsgId()).
		append(",msgType=").append(msg.getMsgType()).
		append(",fromAccount=").append(msg.getAccount()).
		append(",toAccount=").append(msg.getToAccount()).
		append(",msg=").append(msg);
		return sb.toString();
	}
	
}
