/*
 * Contract for queueing downloads and cancelling them by url; DownloaderFactory hands out the only
 * implementation, shared by all callers.
 */
package com.dordavan.sex.downloader;

import android.os.Bundle;

public interface DownloaderInterface {

	/**
	 * Queues the task; params are handed back by task.getParams().
	 */
	void startDownload(DownloadTask task, DownloadListener listener, Bundle params);

	/**
	 * Cancels the queued or running tasks of the url. Their listener gets onDone only when notify
	 * is true.
	 */
	void cancelTask(boolean notify, String url);
}
