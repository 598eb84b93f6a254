package com.dordavan.sex.view;

import android.content.Context;

import com.dordavan.sex.R;

/**
 * Title and two buttons, dialog_button_1 and dialog_button_2 (确定 / 取消 unless the caller sets
 * other texts).
 */
public class CommDialog extends LayoutDialog {

	public CommDialog(Context context, int theme) {
		super(context, theme, R.layout.dialog_comm);
	}
}
