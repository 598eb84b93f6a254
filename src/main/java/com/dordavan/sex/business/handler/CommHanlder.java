/*
 * Sends the report, ad-report and version-check requests as protobuf ToServiceMsg messages and
 * turns the server's replies into UI notifications. reportUser does its work on the network thread
 * because it may first upload the bitmap and put the returned URL into the request before building
 * it. The other two requests are sent at once from the calling thread. Replies arrive in
 * onReceive, which matches the reply head's command against the same strings used when sending, so
 * those strings must stay equal for a reply to be handled.
 */
package com.dordavan.sex.business.handler;

import android.graphics.Bitmap;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessHandler;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.ThreadManager;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.VersionInfo;
import com.google.protobuf.InvalidProtocolBufferException;

public class CommHanlder extends BusinessHandler {
	@SuppressWarnings("unused")
	private static final String TAG = CommHanlder.class.getSimpleName();

	public CommHanlder(BaseApplication app) {
		super(app);
	}

	@Override
	protected Class<? extends BusinessObserver> observerClass() {
		return BusinessObserver.class;
	}

	/**
	 * The bitmap is recycled right after upload, and the builder is changed later on the network
	 * thread, so the caller should touch neither after this call.
	 */
	public void reportUser(final PbServiceMsgNew.ReportReq.Builder reportReq, final Bitmap bitmap,
			final BusinessObserver observer) {
		Runnable r = new Runnable() {
			public void run() {
				if (bitmap != null) {
					String picRemoteUrl = MessageHanlder.uploadPic(bitmap, app.getAccount(), "4");
					bitmap.recycle();
					reportReq.setPicUrl(picRemoteUrl);
				}

				ToServiceMsg.Builder msgBuilder = createToServiceMsg("report", observer);
				msgBuilder.setBody(reportReq.build().toByteString());
				sendPbReq(msgBuilder.build());
			}
		};
		ThreadManager.executeOnNetWorkThread(r);
	}

	/**
	 * The observer is null and onReceive has no reportad branch, so no notification reaches the UI
	 * for this request.
	 */
	public void reportAd(final PbServiceMsgNew.ReportADReq.Builder reqBuilder) {
		ToServiceMsg.Builder msgBuilder = createToServiceMsg("reportad", null);
		msgBuilder.setBody(reqBuilder.build().toByteString());
		sendPbReq(msgBuilder.build());
	}
	
	public void checkAppVersion(BusinessObserver observer) {
		// Only a head is sent; the version request carries no body.
		ToServiceMsg.Builder msgBuilder = createToServiceMsg("checkversion",observer);
		sendPbReq(msgBuilder.build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onReceive(ToServiceMsg req, FromServiceMsg res) {
		Head head = res.getHead();
		// A ret of zero means success; any other value is passed on as a ResultInfo carrying the
		// server's code and message.
		boolean isSucc = (head.getRet() == 0 ? true : false);

		if ("checkversion".equals(head.getCmd())) {
			Object result = null;
			if (isSucc) {
				// A body that fails to parse turns the reply into a failure with an empty
				// ResultInfo, so observers get a VersionInfo only on success.
				try {
					result = VersionInfo.parseFrom(res.getBody());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					isSucc = false;
					result = new ResultInfo();
				}
			} else {
				result = new ResultInfo(head.getRet(), head.getRetMsg());
			}
			notifyUI(head.getCmd(), isSucc, result, true);
		} else if ("report".equals(head.getCmd())) {
			// Report replies are not parsed; the observer receives only the server's message text.
			notifyUI(head.getCmd(), isSucc, head.getRetMsg(), true);
		}
	}
}
