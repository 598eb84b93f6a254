package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.dordavan.sex.R;

/**
 * Title, a notice text (noticeText) and one button (dialog_button), all filled by the caller.
 */
public class OpenVipDialog extends Dialog {

    public OpenVipDialog(Context context, int theme) {
	super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_openvip);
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
