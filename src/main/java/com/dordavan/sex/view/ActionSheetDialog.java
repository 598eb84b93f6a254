package com.dordavan.sex.view;

import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavan.sex.R;
import com.dordavan.sex.view.sheet.SheetItem;

/**
 * Bottom sheet of rows. A picked row closes the sheet and is handed to the listener with its
 * SheetItem as the view's tag.
 */
public class ActionSheetDialog {

	public interface OnSheetItemClickListener {
		void onSheetItemClick(View v);
	}

	private Context context;
	private Dialog dialog;
	private TextView title;
	private LinearLayout itemsLayout;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_actionsheet, null);
		title = (TextView) view.findViewById(R.id.dialog_title);
		itemsLayout = (LinearLayout) view.findViewById(R.id.sheet_items);
		dialog = new Dialog(context, R.style.CommmDialog);
		dialog.setContentView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setTitle(String text) {
		title.setText(text);
		title.setVisibility(View.VISIBLE);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItemList(List<SheetItem> items,
			final OnSheetItemClickListener listener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		for (SheetItem item : items) {
			TextView row = (TextView) inflater.inflate(R.layout.dialog_actionsheet_item,
					itemsLayout, false);
			row.setText(item.getName());
			row.setTextColor(Color.parseColor(item.getColor().getName()));
			row.setTag(item);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					listener.onSheetItemClick(v);
				}
			});
			itemsLayout.addView(row);
		}
		return this;
	}

	public void show() {
		dialog.show();
	}
}
