package com.dordavan.sex.downloader;

/**
 * Callbacks of a download, all called on the downloader's worker thread.
 */
public abstract class DownloadListener {

	/**
	 * Called before the transfer; returning false drops the task without onDone.
	 */
	public abstract boolean onStart(DownloadTask task);

	/**
	 * Called when the whole-number part of task.percent grows; only when the server sends a length.
	 */
	public void onProgress(DownloadTask task) {
	}

	/**
	 * Called at the end; task.getStatus() is 3 when the file was downloaded.
	 */
	public abstract void onDone(DownloadTask task);
}
