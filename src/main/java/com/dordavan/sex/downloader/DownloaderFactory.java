/*
 * Process-wide holder of one queue downloader, created on the first getDownloader call.
 * startDownload records the task in mTasks and hands it to a single worker thread, so tasks run in
 * submission order. runTask asks the listener through onStart, then download streams the file
 * through HttpUtil.download, checking the cancel flag on each progress callback, and the listener
 * finally gets onDone. cancelTask only sets flags on tasks still in mTasks, and the worker acts on
 * them.
 */
package com.dordavan.sex.downloader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dordavan.sex.ThreadManager;
import com.dordavan.sex.utils.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloaderFactory {

	private static final String TAG = DownloaderFactory.class.getSimpleName();

	private static DownloaderFactory sInstance;

	private QueueDownloader mQueueDownloader;

	/**
	 * Lazy singleton created under the class lock; the context is unused.
	 */
	public static synchronized DownloaderFactory getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloaderFactory();
		}
		return sInstance;
	}

	/**
	 * Type 1 is the queue downloader, shared by all callers; there is no other type.
	 */
	public synchronized DownloaderInterface getDownloader(Context context, int type) {
		if (type != 1) {
			return null;
		}
		if (mQueueDownloader == null) {
			mQueueDownloader = new QueueDownloader();
		}
		return mQueueDownloader;
	}

	/**
	 * Downloads its tasks one at a time, in order, on one worker thread, over HttpURLConnection.
	 */
	private static class QueueDownloader implements DownloaderInterface {

		/**
		 * One thread, so a long download delays every later task.
		 */
		private final ExecutorService mWorker = Executors.newSingleThreadExecutor(ThreadManager.factory(TAG));

		/** Queued and running tasks, for cancelTask. */
		private final List<DownloadTask> mTasks = new ArrayList<DownloadTask>();

		@Override
		public void startDownload(final DownloadTask task, final DownloadListener listener, Bundle params) {
			// params are attached before queueing so that every listener callback can read them
			// through getParams.
			task.params = params;
			// The destination folder is created at once, on the caller's thread.
			task.fileMap.get(task.currUrl).getParentFile().mkdirs();
			synchronized (mTasks) {
				mTasks.add(task);
			}
			mWorker.execute(new Runnable() {
				@Override
				public void run() {
					try {
						runTask(task, listener);
					} finally {
						synchronized (mTasks) {
							mTasks.remove(task);
						}
					}
				}
			});
		}

		@Override
		public void cancelTask(boolean notify, String url) {
			synchronized (mTasks) {
				// Every task with the same url is flagged, whether queued or running; a finished
				// task has already left the list.
				for (DownloadTask task : mTasks) {
					if (task.currUrl.equals(url)) {
						// notifyCancel is written before the volatile canceled, so the worker,
						// which reads canceled first, sees the matching notify value.
						task.notifyCancel = notify;
						task.canceled = true;
					}
				}
			}
		}

		private void runTask(DownloadTask task, DownloadListener listener) {
			// Cancelled while still queued: no onStart, no transfer, status CANCELED.
			if (task.canceled) {
				task.status = DownloadTask.STATUS_CANCELED;
			} else {
				task.status = DownloadTask.STATUS_RUNNING;
				// A false from onStart ends the task here without onDone, whatever notifyCancel
				// says.
				if (!listener.onStart(task)) {
					task.status = DownloadTask.STATUS_CANCELED;
					return;
				}
				task.status = download(task, listener);
			}
			Log.d(TAG, "done " + task);
			// onDone runs for DONE and FAILED, and for CANCELED only when cancelTask asked to
			// notify.
			if (task.status != DownloadTask.STATUS_CANCELED || task.notifyCancel) {
				listener.onDone(task);
			}
		}

		/**
		 * Returns the task's end status; a failed or cancelled download leaves no file.
		 */
		private int download(final DownloadTask task, final DownloadListener listener) {
			File dst = task.fileMap.get(task.currUrl);
			try {
				// The returned code is an HTTP status; -1 is handled as the callback having
				// stopped the transfer.
				int code = HttpUtil.download(task.currUrl, dst, new HttpUtil.Progress() {
					@Override
					public boolean onProgress(long done, int length) {
						if (task.canceled) {
							return false;
						}
						if (length > 0) {
							// Example: 512 of 2048 bytes gives 25.0, and the listener hears again
							// only when the whole part reaches 26.
							float percent = done * 100f / length;
							if ((int) percent != (int) task.percent) {
								task.percent = percent;
								listener.onProgress(task);
							}
						}
						return true;
					}
				});
				// A cancel removes the partial file and reports CANCELED.
				if (code == -1) {
					dst.delete();
					return DownloadTask.STATUS_CANCELED;
				}
				// A status other than 200 gives FAILED.
				if (code != HttpURLConnection.HTTP_OK) {
					Log.d(TAG, "HTTP " + code + " for " + task);
					return DownloadTask.STATUS_FAILED;
				}
				// Forced to 100 so a finished task reads complete even when no length was sent.
				task.percent = 100;
				return DownloadTask.STATUS_DONE;
			} catch (IOException e) {
				Log.d(TAG, "failed " + task, e);
				dst.delete();
				return DownloadTask.STATUS_FAILED;
			}
		}
	}
}
