package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.dordavan.sex.R;

/**
 * Reply input (input) with a send text (submit); the caller places the window at the bottom.
 */
public class ReplyDialog extends Dialog {

    public ReplyDialog(Context context, int theme) {
	super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_reply);
    }
}
