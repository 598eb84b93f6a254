package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.dordavan.sex.R;

/**
 * Title, the update notice (noticeText) and the download button (dialog_button).
 */
public class AppUpdateDialog extends Dialog {

    public AppUpdateDialog(Context context, int theme) {
	super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_appupdate);
    }

    /**
     * Writes into the layout's title; callers call it after show().
     */
    @Override
    public void setTitle(CharSequence title) {
	super.setTitle(title);
	((TextView) findViewById(R.id.dialog_title)).setText(title);
    }
}
