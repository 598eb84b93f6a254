package com.dordavan.sex.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.StateSet;

import com.dordavan.sex.ThreadManager;
import com.dordavan.sex.utils.HttpUtil;
import com.dordavan.sex.utils.ImageUtil;
import com.dordavan.sex.utils.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the picture at an http(s):// or file:// URL. It draws the loading placeholder until the
 * picture is loaded and the failed placeholder after a failure. Pictures load on worker threads
 * through a memory cache and, for http(s), a disk cache under the params' path. Every getDrawable
 * call returns a new instance; the instances of one URL share the decoded Bitmap. A load ends on
 * the main thread: the drawable takes its new intrinsic size, invalidates itself and tells its
 * listener.
 */
public class URLDrawable extends Drawable {

	private static final String TAG = URLDrawable.class.getSimpleName();

	/**
	 * Only gates the log line in onLoaded.
	 */
	public static boolean DEBUG = false;

	private static final int STATE_LOADING = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_FAILED = 2;

	/**
	 * Matched against the view's state set in onStateChange.
	 */
	private static final int[] PRESSED_STATE_SET = {
			android.R.attr.state_pressed
	};

	private static Context sContext;
	private static URLDrawableParams sParams;
	/**
	 * Screen densityDpi, the target density used by scaled.
	 */
	private static int sTargetDensity;
	private static ExecutorService sExecutor;
	private static LruCache<String, Bitmap> sMemoryCache;

	/**
	 * Called on the main thread. Nothing cancels a load, so onLoadCanceled is never called.
	 */
	public interface URLDrawableListener {
		void onLoadSuccessed(URLDrawable data);

		void onLoadFialed(URLDrawable data, Throwable error);

		void onLoadCanceled(URLDrawable data);

		void onLoadProgressed(URLDrawable data, int progress);
	}

	private final String mUrl;
	private final Drawable mLoadingDrawable;
	private final Drawable mFailedDrawable;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/** Read and written on the main thread only. */
	private int mState = STATE_LOADING;
	/**
	 * Shared with the memory cache and with other instances of the same URL; null until a load
	 * succeeds.
	 */
	private Bitmap mBitmap;
	/**
	 * volatile because the worker thread reads it during download while the main thread may set
	 * it.
	 */
	private volatile URLDrawableListener mListener;
	/** Null until setClickFliterColor; drawn over the picture while pressed. */
	private Paint mFilterPaint;
	/**
	 * Last pressed state seen by onStateChange.
	 */
	private boolean mPressed;

	private URLDrawable(String url, Drawable loading, Drawable failed) {
		mUrl = url;
		mLoadingDrawable = loading;
		mFailedDrawable = failed;
	}

	/**
	 * Must be called before getDrawable, which uses sContext, sParams, sExecutor and sMemoryCache
	 * unchecked; a second call replaces the pool and starts an empty cache.
	 */
	public static void init(Context context, URLDrawableParams params) {
		sContext = context.getApplicationContext();
		sParams = params;
		sTargetDensity = sContext.getResources().getDisplayMetrics().densityDpi;
		sExecutor = Executors.newFixedThreadPool(3, ThreadManager.factory(TAG));
		// An eighth of the heap, counted in KB.
		sMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8 / 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Example: a 64 MB max heap gives a limit of 8192 KB, and a 500x500 ARGB_8888
				// bitmap counts 1,000,000 / 1024 = 976 KB.
				return value.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Returns null for a URL that is not http(s):// or file://. A null placeholder is replaced by
	 * the params' default one.
	 */
	public static URLDrawable getDrawable(String url, Drawable loading, Drawable failed) {
		// The prefix check is case-sensitive.
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))) {
			return null;
		}
		Resources res = sContext.getResources();
		final URLDrawable d = new URLDrawable(url,
				loading != null ? loading : res.getDrawable(sParams.mLoadingResId),
				failed != null ? failed : res.getDrawable(sParams.mFailedResId));
		// Memory hit: the drawable is ready before it is returned and no load is queued, so a
		// listener set afterwards is never called.
		Bitmap bitmap = sMemoryCache.get(url);
		if (bitmap != null) {
			d.mBitmap = bitmap;
			d.mState = STATE_SUCCESS;
		} else {
			// Miss: load is queued on the three-thread pool and the drawable returns in
			// STATE_LOADING.
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					d.load();
				}
			});
		}
		return d;
	}

	public void setURLDrawableListener(URLDrawableListener listener) {
		mListener = listener;
	}

	public void setClickFliterColor(int color) {
		// From here isStateful returns true, and draw paints this colour over the bounds while
		// pressed.
		mFilterPaint = new Paint();
		mFilterPaint.setColor(color);
		invalidateSelf();
	}

	/** Worker thread. */
	private void load() {
		// Checked again because another instance of the URL may have filled the cache since
		// getDrawable looked.
		Bitmap bitmap = sMemoryCache.get(mUrl);
		Throwable error = null;
		if (bitmap == null) {
			try {
				bitmap = decode(mUrl.startsWith("file://") ? new File(mUrl.substring("file://".length())) : fetch());
				// Only decoded pictures enter the cache; a failure leaves it untouched.
				sMemoryCache.put(mUrl, bitmap);
			} catch (IOException e) {
				error = e;
			}
		}
		final Bitmap result = bitmap;
		final Throwable failure = error;
		// The result goes to the main thread, because mState, mBitmap and invalidateSelf belong to
		// it.
		postMain(new Runnable() {
			@Override
			public void run() {
				onLoaded(result, failure);
			}
		});
	}

	/** Main thread. */
	private void onLoaded(Bitmap bitmap, Throwable error) {
		if (DEBUG) {
			Log.d(TAG, "loaded " + mUrl + (bitmap != null ? " ok" : " failed: " + error));
		}
		mBitmap = bitmap;
		// A null bitmap means failure: mBitmap stays null and the failed placeholder is drawn from
		// now on.
		mState = bitmap != null ? STATE_SUCCESS : STATE_FAILED;
		invalidateSelf();
		// Copied into a local because mListener is volatile and may be replaced from another
		// thread.
		URLDrawableListener listener = mListener;
		if (listener != null) {
			if (bitmap != null) {
				listener.onLoadSuccessed(this);
			} else {
				listener.onLoadFialed(this, error);
			}
		}
	}

	private static void postMain(Runnable r) {
		// A new Handler for each post; it needs only the main looper.
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Returns the disk cache file of mUrl, downloading it first when it is not there.
	 */
	private File fetch() throws IOException {
		File dir = sParams.mDiskCachePath;
		// The file is named by the hex MD5 of the full URL, so one URL always maps to one file.
		File file = new File(dir, MD5Utils.encodeHexStr(mUrl));
		if (file.exists()) {
			// Touching the time makes trimDiskCache treat this file as recently used.
			file.setLastModified(System.currentTimeMillis());
			return file;
		}
		dir.mkdirs();
		// Written under a temporary name so that a broken download is never taken as cached.
		File tmp = File.createTempFile("load", ".tmp", dir);
		try {
			download(tmp);
		} catch (IOException e) {
			tmp.delete();
			throw e;
		}
		// The rename makes the finished file appear under its cache name in one step; if it fails,
		// the temp file goes and the load fails.
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("cannot store " + file);
		}
		// Trimmed after each new file; the one just stored is the newest, so it would go last.
		trimDiskCache(dir);
		return file;
	}

	private void download(File dst) throws IOException {
		// Single-element array so the anonymous callback can update the last reported percent.
		final int[] lastPercent = {-1};
		int code = HttpUtil.download(mUrl, dst, new HttpUtil.Progress() {
			@Override
			public boolean onProgress(long done, int length) {
				// Progress is posted only while a listener is set and the length is known; the
				// callback never stops the transfer.
				if (done > 0 && length > 0 && mListener != null) {
					// Integer math, e.g. 1500 of 4000 bytes gives 37; one post per new whole
					// percent.
					int percent = (int) (done * 100 / length);
					if (percent != lastPercent[0]) {
						lastPercent[0] = percent;
						postProgress(percent);
					}
				}
				return true;
			}
		});
		// Any status but 200 becomes an IOException, so fetch deletes the temp file and the
		// drawable ends in STATE_FAILED.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " for " + mUrl);
		}
	}

	private void postProgress(final int percent) {
		postMain(new Runnable() {
			@Override
			public void run() {
				URLDrawableListener listener = mListener;
				if (listener != null) {
					listener.onLoadProgressed(URLDrawable.this, percent);
				}
			}
		});
	}

	/**
	 * Deletes the least recently used files until the directory fits the params' disk cache size.
	 */
	private static synchronized void trimDiskCache(File dir) {
		// Static synchronized, so loaders finishing together trim one at a time; listFiles is null
		// when the folder is missing or not a directory.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Oldest modification time first.
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Example: a 10 MB limit with three 4 MB files gives a total of 12 MB, so only the oldest
		// is deleted, leaving 8 MB.
		for (int i = 0; i < files.length && total > sParams.mDiskCacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	private static Bitmap decode(File file) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoded at full size in the params' config, with no downsampling.
		opts.inPreferredConfig = sParams.mConfig;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		// decodeFile returns null for data it cannot decode; this becomes an IOException so load
		// reports a failure.
		if (bitmap == null) {
			throw new IOException("cannot decode " + file);
		}
		return bitmap;
	}

	/** A picture's pixel size, scaled from mdpi to the screen density when the params ask so. */
	private static int scaled(int size) {
		// Only the reported intrinsic size changes; the bitmap itself is not resized.
		return sParams.mAutoScaleByDensity
				? ImageUtil.scaleFromDensity(size, DisplayMetrics.DENSITY_DEFAULT, sTargetDensity)
				: size;
	}

	private Drawable placeholder() {
		// The failed placeholder is shown only after a failed load, the loading one before any
		// result.
		return mState == STATE_FAILED ? mFailedDrawable : mLoadingDrawable;
	}

	@Override
	public int getIntrinsicWidth() {
		// Until a load succeeds the size is the placeholder's, so it changes once the picture
		// arrives.
		return mState == STATE_SUCCESS ? scaled(mBitmap.getWidth()) : placeholder().getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mState == STATE_SUCCESS ? scaled(mBitmap.getHeight()) : placeholder().getIntrinsicHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (mState == STATE_SUCCESS) {
			// A null source rect stretches the whole bitmap to the bounds, without keeping its
			// aspect ratio.
			canvas.drawBitmap(mBitmap, null, bounds, mPaint);
		} else {
			// Placeholders are shared between instances, so they take this instance's bounds.
			Drawable d = placeholder();
			d.setBounds(bounds);
			d.draw(canvas);
		}
		// The tint goes over the picture or the placeholder alike.
		if (mPressed && mFilterPaint != null) {
			canvas.drawRect(bounds, mFilterPaint);
		}
	}

	@Override
	public boolean isStateful() {
		// Views pass pressed states only to stateful drawables, so presses reach onStateChange
		// only after setClickFliterColor.
		return mFilterPaint != null;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean pressed = StateSet.stateSetMatches(PRESSED_STATE_SET, state);
		// Returning false when nothing changed tells the caller no redraw is needed.
		if (mPressed == pressed) {
			return false;
		}
		mPressed = pressed;
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and the colour filter apply only to the bitmap paint; placeholders and the tint
		// are drawn unchanged.
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Always translucent, since pictures and placeholders may have transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
