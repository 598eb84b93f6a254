/*
 * Callback interface that hands each received chat message entity to a listener.
 */
package com.dordavan.sex.business.observer;

import com.dordavan.sex.db.MessageEntity;

public interface ChatMsgObserver {
	
	/**
	 * 收到消息
	 * @param msg
	 */
	public void onReceiveMsg(MessageEntity msg);

}
