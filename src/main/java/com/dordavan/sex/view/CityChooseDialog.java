package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.dordavan.sex.R;

/**
 * Title, a CityPicker (citypicker) and a confirm button (cityChooseBtn).
 */
public class CityChooseDialog extends Dialog {

    public CityChooseDialog(Context context, int theme) {
	super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_citychoose);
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
