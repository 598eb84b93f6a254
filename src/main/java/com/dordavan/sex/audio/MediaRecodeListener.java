/*
 * Recording callbacks: start, stop with a result code and the kept file, and recorder errors.
 */
package com.dordavan.sex.audio;

import android.media.MediaRecorder;

import java.io.File;

public interface MediaRecodeListener extends MediaRecorder.OnErrorListener {

	public void onStart();

	public void onStop(int result, File voiceFile);

	@Override
	public void onError(MediaRecorder mr, int what, int extra);
}
