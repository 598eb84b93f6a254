/*
 * State of one download, shared between the caller and the queue downloader's worker: url,
 * destination, progress and status. The package-private fields are set by the downloader. status,
 * percent and the cancel flags are volatile because the worker writes them while other threads
 * read or set them.
 */
package com.dordavan.sex.downloader;

import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One download: fileMap maps the url (currUrl) to its destination file.
 */
public class DownloadTask {

	public static final int STATUS_WAITING = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_DONE = 3;
	public static final int STATUS_CANCELED = 4;

	public Map<String, File> fileMap = new HashMap<String, File>();
	public String currUrl;
	/** 0-100; it grows only when the server sends a length, and is 100 when done. */
	public volatile float percent;

	Bundle params;
	/**
	 * Goes WAITING to RUNNING to DONE, FAILED or CANCELED; a task cancelled while queued goes
	 * straight from WAITING to CANCELED.
	 */
	volatile int status = STATUS_WAITING;
	/**
	 * Set by cancelTask from any thread; the worker checks it before starting and on every
	 * progress callback.
	 */
	volatile boolean canceled;
	volatile boolean notifyCancel;

	public DownloadTask(String url, File dst) {
		currUrl = url;
		fileMap.put(url, dst);
	}

	public Bundle getParams() {
		return params;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "DownloadTask{url=" + currUrl + ", dst=" + fileMap.get(currUrl) + ", status=" + status
				+ ", percent=" + percent + "}";
	}
}
