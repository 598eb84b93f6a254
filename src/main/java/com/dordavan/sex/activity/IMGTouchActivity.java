/*
 * Shows one image, named by the "picUrl" intent extra, in a zoomable ImageViewTouch and closes on
 * a single tap. onCreate checks the URL, gets a URLDrawable for it, shows it and registers itself
 * as that drawable's listener. Each listener callback then sets the same drawable again, so the
 * view picks it up anew as loading progresses, succeeds, fails or is cancelled. A missing or empty
 * URL, or a null drawable, shows a toast and finishes instead.
 */
package com.dordavan.sex.activity;

import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.R;
import com.dordavan.sex.drawable.URLDrawable;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class IMGTouchActivity extends BaseActivity implements URLDrawable.URLDrawableListener {

	private static String TAG = IMGTouchActivity.class.getSimpleName();

	ImageViewTouch mImage;

	Matrix imageMatrix = null;
	private String picUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		picUrl = getIntent().getStringExtra("picUrl");
		// TextUtils.isEmpty is also true for null, so a missing or empty extra ends the activity
		// here, before any layout is set.
		if (picUrl == null || TextUtils.isEmpty(picUrl)) {
			Toast.makeText(this, "图片地址错误，加载图片失败！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.page_img_touch);
		mImage = (ImageViewTouch) findViewById(R.id.image);
		mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
		mImage.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
			@Override
			public void onSingleTapConfirmed() {
				finish();
			}
		});
		// A null result ends the activity with the URL in the toast; otherwise the drawable is
		// shown at once and this activity gets its load events.
		URLDrawable drawable = URLDrawable.getDrawable(picUrl, null, null);
		if (drawable == null) {
			Toast.makeText(this, "图片错误,picUrl=" + picUrl, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			drawable.setURLDrawableListener(this);
			mImage.setImageDrawable(drawable);
		}
	}

	@Override
	public void onLoadSuccessed(URLDrawable data) {
		// Setting null first means the next call is not a repeat of the drawable already shown, so
		// the view takes it again with its current size.
		mImage.setImageDrawable(null); // clear
		mImage.setImageDrawable(data);
	}

	@Override
	public void onLoadFialed(URLDrawable data, Throwable error) {
		mImage.setImageDrawable(null); // clear
		mImage.setImageDrawable(data);
	}

	@Override
	public void onLoadCanceled(URLDrawable data) {
		mImage.setImageDrawable(null); // clear
		mImage.setImageDrawable(data);
	}

	@Override
	public void onLoadProgressed(URLDrawable data, int progress) {
		mImage.setImageDrawable(null); // clear
		mImage.setImageDrawable(data);
	}

}
