package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.dordavan.sex.R;

/**
 * Spinner dialog shown while a request is pending. It stays cancelable, so Back closes it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
	super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_loading);
    }
}
