/*
 * Routes the generic notifyUI callback for sendmsg to onSend, unpacking a ResultInfo and UserMsg
 * pair; other commands are ignored.
 */
package com.dordavan.sex.business.observer;

import android.util.Pair;

import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew.UserMsg;

public abstract class MessageObserver implements BusinessObserver {

	@Override
	public void notifyUI(String what, boolean isSuccess, Object data) {
		if("sendmsg".equals(what)) {
			@SuppressWarnings("unchecked")
			Pair<ResultInfo, UserMsg> pair = (Pair<ResultInfo, UserMsg>)data;
			onSend(pair.first, pair.second);
		}
		
	}
	
	public abstract void onSend(ResultInfo result, UserMsg msg);

}
