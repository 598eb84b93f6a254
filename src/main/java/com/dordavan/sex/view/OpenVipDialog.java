package com.dordavan.sex.view;

import android.content.Context;

import com.dordavan.sex.R;

/**
 * Title, a notice text (noticeText) and one button (dialog_button), all filled by the caller.
 */
public class OpenVipDialog extends LayoutDialog {

	public OpenVipDialog(Context context, int theme) {
		super(context, theme, R.layout.dialog_notice);
	}
}
