package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.dordavan.sex.R;

/**
 * Title and two buttons, dialog_button_1 and dialog_button_2 (确定 / 取消 unless the caller sets
 * other texts).
 */
public class CommDialog extends Dialog {

    public CommDialog(Context context, int theme) {
	super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_comm);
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
