package com.dordavan.sex.view;

import android.content.Context;

import com.dordavan.sex.R;

/**
 * Spinner dialog shown while a request is pending. It stays cancelable, so Back closes it.
 */
public class LoadingDialog extends LayoutDialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme, R.layout.dialog_loading);
	}
}
