/*
 * Records audio to a temporary file. On stop it keeps the file only if the recording lasted at
 * least MIN_TIME milliseconds, and copies it into the target directory under a fresh UUID name.
 * The listener hears the start, the stop with a result code, and any errors.
 */
package com.dordavan.sex.audio;

import android.media.MediaRecorder;

import com.dordavan.sex.utils.FileUtils;
import com.dordavan.sex.utils.StringUtil;

import java.io.File;

public class MediaRecode extends MediaRecorder {

	public static int MEDIA_RECORDER_ERROR_FILE = -100;
	public static int MEDIA_RECORDER_SUCC = 0;
	public static int MEDIA_RECORDER_FAIL_TIME = -2;

	private boolean isRecoding;

	File voiceFile;

	String dstFile;
	String dstDir;

	MediaRecodeListener listener;

	long recordTime = 0;
	public static int MIN_TIME = 3000;

	public MediaRecode(int audio_source, int output_format, int audio_encoder,
			String dstFile, String dstDir, MediaRecodeListener listener) {
		super();

		// A leftover file from an earlier run is deleted; otherwise the parent folders are created
		// so the recorder can write there.
		File file = new File(dstFile);
		if (!file.exists()) {
			File vDirPath = file.getParentFile();
			vDirPath.mkdirs();
		} else {
			file.delete();
		}

		File dir = new File(dstDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// MediaRecorder needs the source set before the format, and the format set before the
		// encoder. prepare() must still be called before start().
		setAudioSource(audio_source);
		setOutputFormat(output_format);
		setAudioEncoder(audio_encoder);
		setOutputFile(dstFile);

		this.listener = listener;
		this.dstFile = dstFile;
		this.dstDir = dstDir;
		this.voiceFile = new File(this.dstFile);

		setOnErrorListener(this.listener);
	}

	/**
	 * recordTime holds the start timestamp until stop turns it into a duration. If super.start()
	 * throws, neither the flag nor the listener is touched.
	 */
	public void start() throws IllegalStateException {
		super.start();
		isRecoding = true;
		recordTime = System.currentTimeMillis();
		if (listener != null) {
			listener.onStart();
		}
	}

	public boolean isRecoding() {
		return isRecoding;
	}

	public void stop() {
		// stop throws if recording never started, or if no audio came yet (a press let go at
		// once). The unfinished file is then dropped, so the cleanup and listener calls below
		// still run and report the missing file.
		try {
			super.stop();
		} catch (RuntimeException e) {
			voiceFile.delete();
		}

		isRecoding = false;

		recordTime = System.currentTimeMillis() - recordTime;

		if (voiceFile != null && voiceFile.exists()) {
			// For example, a stop after 2500 ms is under 3000, so the file is dropped and
			// FAIL_TIME is sent with a null file.
			if (recordTime < MIN_TIME) {
				voiceFile.delete();
				if (listener != null) {
					listener.onStop(MEDIA_RECORDER_FAIL_TIME, null);
				}
			} else {
				long id = StringUtil.createUUID();
				File targetFile = new File(dstDir, id + ".data");
				FileUtils.copyFile(voiceFile, targetFile);
				voiceFile.delete();

				if (listener != null) {
					listener.onStop(MEDIA_RECORDER_SUCC, targetFile);
				}
			}
		} else if (listener != null) {
			listener.onError(this, MEDIA_RECORDER_ERROR_FILE, 0);
		}
	}

	@Override
	public void release() {
		if (voiceFile != null && voiceFile.exists()) {
			voiceFile.delete();
		}

		super.release();
	}

	@Override
	public void reset() {
		super.reset();
	}

}
