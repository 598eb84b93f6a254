/*
 * Package-private settings read by URLDrawable: the loading and failed placeholder resource ids,
 * the bitmap config (ARGB_8888 unless set), density scaling, and the disk cache folder and byte
 * limit used by fetch and trimDiskCache. The setters only store values. URLDrawable reads them
 * through the same object given to init, so later changes still reach later loads.
 */
package com.dordavan.sex.drawable;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Settings handed to URLDrawable.init: the default placeholders, the bitmap config, density
 * scaling and the disk cache.
 */
public class URLDrawableParams {

	int mLoadingResId;
	int mFailedResId;
	/** Stored as given; there is one kind of load task. */
	int mTaskType;
	/** Stored as given; pictures are shown without a fade. */
	boolean mFadeInImage;
	/** When true a picture's pixels count as mdpi and are scaled up to the screen density. */
	boolean mAutoScaleByDensity;
	Bitmap.Config mConfig = Bitmap.Config.ARGB_8888;
	/**
	 * Byte limit checked by trimDiskCache, which runs only after a new file is stored.
	 */
	long mDiskCacheSize;
	/**
	 * Must be set before the first http(s) load, since fetch uses it unchecked.
	 */
	File mDiskCachePath;

	/**
	 * The context is not kept; URLDrawable.init keeps the application context.
	 */
	public URLDrawableParams(Context context, int loadingResId, int failedResId) {
		mLoadingResId = loadingResId;
		mFailedResId = failedResId;
	}

	public void setmTaskType(int taskType) {
		mTaskType = taskType;
	}

	public void setmFadeInImage(boolean fadeInImage) {
		mFadeInImage = fadeInImage;
	}

	public void setAutoScaleByDensity(boolean autoScaleByDensity) {
		mAutoScaleByDensity = autoScaleByDensity;
	}

	public void setConfig(Bitmap.Config config) {
		mConfig = config;
	}

	public void setDiskCacheSize(long diskCacheSize) {
		mDiskCacheSize = diskCacheSize;
	}

	public void setDiskCachePath(File diskCachePath) {
		mDiskCachePath = diskCachePath;
	}
}
