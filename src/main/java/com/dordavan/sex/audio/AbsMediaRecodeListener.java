/*
 * Adds a once-a-second countdown to the recording callbacks. It runs on the main thread through a
 * Handler bound to the main looper. onStart resets the count and fires the first tick at once;
 * onStop and onError cancel the pending tick.
 */
package com.dordavan.sex.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

public abstract class AbsMediaRecodeListener implements MediaRecodeListener,
		Handler.Callback {
	Handler uiHandler;

	Runnable recordTimeRun = new Runnable() {

		@Override
		public void run() {
			uiHandler.sendEmptyMessage(NOTIFY_RECORD_TIME);
		}
	};

	int recordTime;

	public AbsMediaRecodeListener(int maxRecordTime) {
		uiHandler = new Handler(Looper.getMainLooper(), this);
		this.maxRecordTime = maxRecordTime;
	}

	final int maxRecordTime;

	public static final int NOTIFY_RECORD_TIME = 100;

	@Override
	public void onStart() {
		recordTime = maxRecordTime;
		uiHandler.post(recordTimeRun);
	}

	@Override
	public void onStop(int result, File voiceFile) {
		uiHandler.removeCallbacks(recordTimeRun);
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		uiHandler.removeCallbacks(recordTimeRun);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case NOTIFY_RECORD_TIME:
			// The post-decrement compares the old value. With maxRecordTime 3, ticks at seconds 0,
			// 1 and 2 report 2, 1 and 0, and the tick at second 3 calls onTimeOver.
			if (recordTime-- < 1) {
				uiHandler.removeCallbacks(recordTimeRun);
				onTimeOver();
			} else {
				onRecording(recordTime);
				uiHandler.postDelayed(recordTimeRun, 1000);
			}
			break;

		default:
			break;
		}

		return false;
	}

	public abstract void onTimeOver();

	public abstract void onRecording(int time);

}
