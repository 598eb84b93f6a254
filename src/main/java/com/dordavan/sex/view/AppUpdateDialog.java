package com.dordavan.sex.view;

import android.content.Context;

import com.dordavan.sex.R;

/**
 * Title, the update notice (noticeText) and the download button (dialog_button).
 */
public class AppUpdateDialog extends LayoutDialog {

	public AppUpdateDialog(Context context, int theme) {
		super(context, theme, R.layout.dialog_notice);
	}
}
