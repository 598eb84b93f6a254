package com.dordavan.sex.view;

import android.content.Context;

import com.dordavan.sex.R;

/**
 * Title, a CityPicker (citypicker) and a confirm button (cityChooseBtn).
 */
public class CityChooseDialog extends LayoutDialog {

	public CityChooseDialog(Context context, int theme) {
		super(context, theme, R.layout.dialog_citychoose);
	}
}
