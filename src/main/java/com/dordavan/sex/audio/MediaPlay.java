/*
 * A MediaPlayer that also remembers which message id it plays, -1 until set.
 */
package com.dordavan.sex.audio;

import android.media.MediaPlayer;

public class MediaPlay extends MediaPlayer {

	long msgId;

	public MediaPlay() {
		super();
		msgId = -1;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

}
