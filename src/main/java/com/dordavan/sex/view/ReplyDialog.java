package com.dordavan.sex.view;

import android.content.Context;

import com.dordavan.sex.R;

/**
 * Reply input (input) with a send text (submit); the caller places the window at the bottom.
 */
public class ReplyDialog extends LayoutDialog {

	public ReplyDialog(Context context, int theme) {
		super(context, theme, R.layout.dialog_reply);
	}
}
