/*
 * Base for business modules that build protobuf requests, send them through BaseApplication and
 * report results to UI observers. createToServiceMsg takes the next sequence number, fills the
 * head from app and account state, and stores the observer under that seq. sendPbReq copies the
 * head and body into a SendToMessage; if sending returns -1, it reports a busy-network failure.
 * notifyUI posts callbacks to the main thread, and observerMap is guarded by its own lock.
 */
package com.dordavan.sex;

import android.os.Handler;
import android.os.Looper;

import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.manager.AccountManager;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.remote.SendToMessage;
import com.dordavan.sex.socket.Communicator;
import com.dordavan.sex.utils.DevicesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BusinessHandler {
	protected abstract Class<? extends BusinessObserver> observerClass();

	private HashMap<Long, BusinessObserver> observerMap = new HashMap<Long, BusinessObserver>();

	/**
	 * Static and bound to the main looper, so every subclass's observer callbacks run on the UI
	 * thread.
	 */
	private static Handler uiHandler = new Handler(Looper.getMainLooper());

	public final BaseApplication app;
	
	private AccountManager accountManager;

	protected BusinessHandler(BaseApplication app) {
		this.app = app;
		// Looked up once here, so the application must already hold its account manager when a
		// subclass is built.
		this.accountManager=(AccountManager) app.getManager(AppConstants.MANAGER_ACCOUNT);
	}

	// /////////////////////////////////////////////
	// 以下方法为BusinessObserver管理相关的操作，和具体业务无关
	// ////////////////////////////////////////////
	public void removeObserver(long seq) {
		// Removing a seq that is not present does nothing.
		synchronized (observerMap) {
			observerMap.remove(seq);
		}
	}

	public void addObserver(long seq, BusinessObserver observer) {
		// A null observer is ignored, and a repeated seq replaces the observer stored before it.
		if (observer != null) {
			synchronized (observerMap) {
				observerMap.put(seq, observer);
			}
		}
	}

	public void onDestroy() {
		synchronized (observerMap) {
			observerMap.clear();
		}
	}

	// /////////////////////////////////////////////////////////////
	// 以下为对ToServiceMsg的封装
	// /////////////////////////////////////////////////////////////

	public abstract void onReceive(PbServiceMsgNew.ToServiceMsg pbToServiceMsg,
			PbServiceMsgNew.FromServiceMsg pbFromServiceMsg);

	public PbServiceMsgNew.ToServiceMsg.Builder createToServiceMsg(String cmd,
			BusinessObserver observer) {
		long seq = Communicator.getNextSeq();

		PbServiceMsgNew.ToServiceMsg.Builder builder = PbServiceMsgNew.ToServiceMsg
				.newBuilder();
		PbServiceMsgNew.Head.Builder headBuilder = PbServiceMsgNew.Head.newBuilder();

		headBuilder.setCmd(cmd);
		headBuilder.setSeq(seq);
		// A null IMEI is sent as an empty string, because protobuf string setters reject null.
		headBuilder.setImei((app.IMEI != null) ? app.IMEI : "");
		headBuilder.setVersion(DevicesUtil.getVersionCode(app
				.getApplicationContext()));
		headBuilder.setAccount(app.getAccount());
		headBuilder.setSkey(accountManager.getSkey());

		builder.setHead(headBuilder.build());

		if (observer != null) {
			addObserver(seq, observer);
		}

		return builder;
	}

	public final void sendPbReq(PbServiceMsgNew.ToServiceMsg toServiceMsg) {

		PbServiceMsgNew.Head head = toServiceMsg.getHead();

		SendToMessage sendToMessage = new SendToMessage(head.getSeq(),
				head.getCmd());
		sendToMessage.setSeq(head.getSeq());
		sendToMessage.setCmd(head.getCmd());
		sendToMessage.setAccount(head.getAccount());
		sendToMessage.setSkey(head.getSkey());
		sendToMessage.setVersion(head.getVersion());
		sendToMessage.setImei(head.getImei());
		sendToMessage.setDataBuffer(toServiceMsg.getBody().toByteArray());

		// On -1 the failure notice jumps to the front of the UI queue.
		if (app.sendMessage(sendToMessage) == -1L) {
			ResultInfo result = new ResultInfo(-1, "网络繁忙,请稍后重试！");
			notifyUI(head.getCmd(), false, result, true);
		}
	}

	protected final void notifyUI(final String cmd, final boolean isSuccess,
			final Object data, boolean isAtFrontOfQueue) {
		BusinessObserver destObserver = null;
		synchronized (observerMap) {
			Iterator<Map.Entry<Long, BusinessObserver>> iterator_ui = observerMap
					.entrySet().iterator();
			while (iterator_ui.hasNext()) {
				Map.Entry<Long, BusinessObserver> entry = iterator_ui.next();
				BusinessObserver uiObserver = entry.getValue();
				// Entries are not matched by seq or cmd. Every stored observer of the right type
				// receives each notification, and entries stay until removeObserver or onDestroy.
				if (uiObserver != null && observerClass() != null
						&& observerClass().isAssignableFrom(uiObserver.getClass())) {
					destObserver = uiObserver;
					// The lock is held only while posting; the callbacks run later on the UI
					// thread, outside it.
					dispatchMessage(cmd, isSuccess, data, isAtFrontOfQueue,
							destObserver, uiHandler);
				}
			}
		}
	}

	private void dispatchMessage(final String cmd, final boolean isSuccess,
			final Object data, boolean isAtFrontOfQueue,
			final BusinessObserver destObserver, Handler handler) {
		// 通过handler在其所属线程中通知观察者
		Runnable notify = new Runnable() {
			@Override
			public void run() {
				destObserver.notifyUI(cmd, isSuccess, data);
			}
		};
		// 将消息体对外发送
		if (isAtFrontOfQueue) {
			// Runs ahead of any messages already waiting on the main looper.
			handler.postAtFrontOfQueue(notify);
		} else {
			handler.post(notify);
		}
	}

}
