/*
 * Runs a bound Android service that exposes an IBaseService binder for sending protobuf messages
 * through a Communicator and passes replies to one registered client callback. Binding initialises
 * the Communicator with respHandler and starts a heartbeat loop on heartHandler every
 * DELAY_MILLIS; unbinding stops the loop and shuts the Communicator down. Successful login,
 * checkskey and postregister replies store the returned account and skey, which each later
 * heartbeat carries. heartCount is shared by the heartbeat loop and the reply handler and counts
 * beats that have no successful heart reply.
 */
package com.dordavan.sex.socket.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.remote.FromMessage;
import com.dordavan.sex.remote.IBaseService;
import com.dordavan.sex.remote.IServiceCallbacker;
import com.dordavan.sex.remote.SendToMessage;
import com.dordavan.sex.socket.CloseConnReason;
import com.dordavan.sex.socket.Communicator;
import com.dordavan.sex.socket.RespHandler;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.concurrent.atomic.AtomicInteger;

public class SocketService extends Service {
	
	private static String TAG = SocketService.class.getSimpleName();
	/**
	 * Number of heartbeats that may go unanswered; the tick that pushes heartCount above this
	 * value closes the connection.
	 */
	private static final int MAX_HEAT_COUNT = 3;
	public static final int DELAY_MILLIS = 10000;
	
	private Handler heartHandler = new Handler();
	/**
	 * Written both by heartRunnable, which increments it, and by respHandler, which resets it.
	 */
	private AtomicInteger heartCount = new AtomicInteger();
	/**
	 * Account and skey taken from a successful login-type reply; both are empty until then and
	 * again after resetSocket.
	 */
	private String currAccount = "";
	private String currSkey = "";
	/**
	 * Only one client callback is kept, and a later registerCallback replaces the earlier one;
	 * while it is null, replies other than heartbeats are dropped.
	 */
	IServiceCallbacker callbacker;
	/**
	 * Declared before respHandler, so it is already assigned when respHandler's initializer passes
	 * it to the RespHandler constructor.
	 */
	Communicator communicator = new Communicator();

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundCompat();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind...");
		communicator.init(respHandler);
		// Each bind schedules a new chain of heartbeats, which onUnbind cancels with
		// removeCallbacks.
		heartHandler.postDelayed(heartRunnable, DELAY_MILLIS);
		return service.asBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind...");
		heartHandler.removeCallbacks(heartRunnable);
		communicator.uninit();
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy...");
		stopForegroundCompat();
		super.onDestroy();
	}
	
	IBaseService service = new  IBaseService.Stub () {

		@Override
		public int getPid() {
			return android.os.Process.myPid();
		}
		
		@Override
		public long sendToServiceMsg(SendToMessage toMsg) throws RemoteException {
		    Head.Builder builder = Head.newBuilder();
		    // A negative seq requests an automatic number from Communicator.getNextSeq; any other
		    // value, including zero, is sent as given.
		    builder.setSeq((toMsg.getSeq()) < 0 ? Communicator.getNextSeq() : toMsg.getSeq());
			builder.setCmd(toMsg.getCmd());
			builder.setAccount(toMsg.getAccount());
			builder.setSkey(toMsg.getSkey());
			builder.setVersion(toMsg.getVersion());
			builder.setImei(toMsg.getImei());
			
			ToServiceMsg.Builder toBuilder = ToServiceMsg.newBuilder();
			toBuilder.setHead(builder.build());
			toBuilder.setBody(ByteString.copyFrom(toMsg.getDataBuffer()));
			
			return communicator.sendMsg(toBuilder.build());
		}
		
		@Override
		public void registerCallback(IServiceCallbacker callbacker)
				throws RemoteException {
			SocketService.this.callbacker = callbacker;
		}
		
		@Override
		public void resetSocket() throws RemoteException {
			// With the credentials cleared, heartbeats go out with an empty account and skey until
			// a new login-type reply arrives.
			SocketService.this.currAccount = "";
			SocketService.this.currSkey = "";
			communicator.uninit();
			communicator.init(respHandler);
		}
    };
    
    Runnable heartRunnable = new Runnable() {

		@Override
		public void run() {
			if (communicator.isInit()) {
				// With no heart replies, the count reaches 1, 2 and 3 on the first three ticks; on
				// the fourth it becomes 4 and exceeds MAX_HEAT_COUNT, so the connection is closed
				// and the count goes back to 0, and a heartbeat is still sent afterwards.
				if (heartCount.addAndGet(1) > MAX_HEAT_COUNT) {
					communicator.closeConn(CloseConnReason.socketClose);
					heartCount.set(0);
				}
				
				ToServiceMsg.Builder toBuilder = ToServiceMsg.newBuilder();
				Head.Builder builder = Head.newBuilder();
				builder.setCmd("heart");
				builder.setAccount(currAccount);
				builder.setSkey(currSkey);
				toBuilder.setHead(builder.build());
				communicator.sendHeartMsg(toBuilder.build());
			}
			// Reposting at the end keeps the loop running every DELAY_MILLIS, even while the
			// Communicator is not initialised.
			heartHandler.postDelayed(this, DELAY_MILLIS);
		}
    };
    
    RespHandler respHandler = new RespHandler(communicator) {

		@Override
		public void reciveMessage(ToServiceMsg toMsg, FromServiceMsg fromMsg) throws RemoteException{
			Head head = fromMsg.getHead();
			String cmd = head.getCmd();
			long seq = head.getSeq();
			if ("heart".equals(cmd)) {
				// Only a heart reply with ret 0 clears the missed-beat count.
				if (head.getRet() == 0) {
					heartCount.set(0);
				}
			} else {
				if (callbacker != null) {
					
					// Credentials are captured only while a callback is registered, because this
					// check sits inside the callbacker null test; a body that fails to parse
					// leaves the previous values in place.
					if ("login".equals(cmd) || "checkskey".equals(cmd) || "postregister".equals(cmd)) {
						if(head.getRet() == 0){
							try {
								Profile profile = Profile.parseFrom(fromMsg.getBody());
								currAccount = profile.getAccount();
								currSkey = profile.getSkey();
							} catch (InvalidProtocolBufferException e) {
								e.printStackTrace();
							}
						}
					}
					
					SendToMessage sendToMessage = new SendToMessage(seq, cmd);
					sendToMessage.setAccount(head.getAccount());
					sendToMessage.setSkey(head.getSkey());
					sendToMessage.setVersion(head.getVersion());
					sendToMessage.setImei(head.getImei());
					// toMsg may be null, and then the echoed request carries no data buffer.
					if (toMsg != null) {
						sendToMessage.setDataBuffer(toMsg.getBody().toByteArray());
					}
					FromMessage fromMessage = new FromMessage(seq, cmd);
					fromMessage.setAccount(head.getAccount());
					fromMessage.setRet(head.getRet());
					fromMessage.setRet_msg(head.getRetMsg());
					fromMessage.setDataBuffer(fromMsg.getBody().toByteArray());
					callbacker.onResponse(sendToMessage, fromMessage);
				}
			}
		}
    };
    
    /**
	 * Wrapper around startForeground, used only below SDK level 18
	 */
	private void startForegroundCompat() {
		try {
			// Foreground mode is requested only below API 18, and any exception is swallowed so
			// that service creation still completes.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				startForeground(9527, new Notification());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Wrapper around stopForeground, used only below SDK level 18
	 */
	private void stopForegroundCompat() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				stopForeground(true);
			}
		} catch (Exception e) {
		}
	}
}
