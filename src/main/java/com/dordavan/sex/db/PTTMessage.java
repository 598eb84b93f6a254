/*
 * Voice chat message: parse reads the protobuf AudioMsgBody in msgData into audioUrl and duration.
 */
package com.dordavan.sex.db;

import android.util.Log;

import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.google.protobuf.InvalidProtocolBufferException;

public class PTTMessage extends MessageEntity {

	private static final String TAG = PTTMessage.class.getSimpleName();

	/** Local path of a sent clip, remote URL of a received one, "file://" path once downloaded. */
	public String audioUrl;

	/** Seconds. */
	public int duration;

	/**
	 * Not a column, so it is not saved with the row.
	 */
	public boolean isPlaying;

	/** Reads the AudioMsgBody held in msgData. */
	@Override
	public void parse() {
		try {
			PbServiceMsgNew.AudioMsgBody body = PbServiceMsgNew.AudioMsgBody.parseFrom(msgData);
			audioUrl = body.getFileUrl();
			duration = body.getDuration();
		} catch (InvalidProtocolBufferException e) {
			// Invalid bytes are only logged; audioUrl and duration keep their values, null and 0
			// on a fresh object.
			Log.e(TAG, "parse AudioMsgBody exception", e);
		}
	}
}
