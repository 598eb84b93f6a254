package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.dordavan.sex.R;

/**
 * A dialog that shows one layout, set in onCreate, so callers look its views up after show().
 * setTitle writes into the layout's dialog_title, where the layout has one.
 */
public class LayoutDialog extends Dialog {

	private final int layoutResId;

	public LayoutDialog(Context context, int theme, int layoutResId) {
		super(context, theme);
		this.layoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
}
