/*
 * Sends interaction and trigger requests as protobuf bodies inside command-named service messages,
 * and decodes interaction replies into a user list for observers. An interaction request carries
 * an action type and a sex value. A trigger request carries a target account, a trigger type and a
 * tag id. onReceive handles only the interaction command, so this handler sends no observer
 * notification for trigger.
 */
package com.dordavan.sex.business.handler;

import android.util.Log;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessHandler;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.InteractionReq;
import com.dordavan.sex.protocol.PbServiceMsgNew.InteractionRsp;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg.Builder;
import com.dordavan.sex.protocol.PbServiceMsgNew.TriggerMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 搜索圈子的Handler
 */
public class SearchHanlder extends BusinessHandler {
	
	private static String TAG = SearchHanlder.class.getSimpleName() ;

	public SearchHanlder(BaseApplication app) {
		super(app);
	}

	@Override
	protected Class<? extends BusinessObserver> observerClass() {
		return BusinessObserver.class ;
	}
	
	public void interaction(int actionType,int sex,BusinessObserver observer) {
		Builder toServiceMsg = super.createToServiceMsg("interaction", observer);
		InteractionReq.Builder iReq = InteractionReq.newBuilder() ;
		iReq.setSex(sex) ;
		iReq.setActionType(actionType) ;
		toServiceMsg.setBody(iReq.build().toByteString()) ;
		sendPbReq(toServiceMsg.build()) ;
	}
	
	/**
	 * 点击圈子主动触发消息请求
	 * @param triggerType
	 * @param toAccount
	 * @param tagId
	 * @param observer
	 */
	public void trigger(int triggerType,String toAccount,String tagId,BusinessObserver observer) {
		Builder toServiceMsg = super.createToServiceMsg("trigger", null);
		TriggerMessage.Builder iReq = TriggerMessage.newBuilder() ;
		iReq.setToAccount(toAccount) ;
		iReq.setTriggerType(triggerType) ;
		// The tag id travels in the message's buf field.
		iReq.setBuf(tagId);
		toServiceMsg.setBody(iReq.build().toByteString()) ;
		sendPbReq(toServiceMsg.build()) ;
	}

	@Override
	public void onReceive(ToServiceMsg req, FromServiceMsg res) {
		Head head = res.getHead() ;
		if("interaction".equals(head.getCmd())) {
			// Only ret 0 is success. On failure, the head's code and message are wrapped in a
			// ResultInfo for the observer.
			boolean isSucc = head.getRet() == 0 ;
			Object result = null ; 
			if(isSucc) {
				try {
					// On success the observer receives the response's user list. A parse failure
					// turns into a failed result that carries a default ResultInfo.
					InteractionRsp iRsp = InteractionRsp.parseFrom(res.getBody()) ;
					if(iRsp != null) {
						Log.i(TAG, "interaction ret list=" + iRsp.getUserList().size()) ;
						result = iRsp.getUserList() ;
					}
				} catch(InvalidProtocolBufferException e) {
					isSucc = false ;
					result = new ResultInfo() ;
					e.printStackTrace() ;
				}
			} else {
				result = new ResultInfo(head.getRet(),head.getRetMsg()) ;
			}
			notifyUI(head.getCmd(), isSucc, result, true) ;
		}
	}

}
