package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.dordavan.sex.R;

/**
 * Four report reasons as buttons dialog_button_1..4; their texts come from the layout.
 */
public class ReportDialog extends Dialog {

    public ReportDialog(Context context, int theme) {
	super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_report);
    }
}
