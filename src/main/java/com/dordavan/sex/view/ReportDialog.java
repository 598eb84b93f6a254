package com.dordavan.sex.view;

import android.content.Context;

import com.dordavan.sex.R;

/**
 * Four report reasons as buttons dialog_button_1..4; their texts come from the layout.
 */
public class ReportDialog extends LayoutDialog {

	public ReportDialog(Context context, int theme) {
		super(context, theme, R.layout.dialog_report);
	}
}
