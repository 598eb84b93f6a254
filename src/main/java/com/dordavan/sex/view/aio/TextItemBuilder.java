/*
 * Builds the chat-row content for plain text messages as a single padded text view, created only
 * when no recycled view is given and kept in the Holder. Each bind sets the message text and shows
 * or hides the row's failure icon according to the message status.
 */
package com.dordavan.sex.view.aio;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.db.TextMessage;

/**
 * 文本类型消息
 */
public class TextItemBuilder extends BaseChatItemBuilder {

	public TextItemBuilder(BaseApplication app, Context context) {
		super(app, context);
	}

	@Override
	protected ViewHolder newHolder() {
		return new Holder();
	}

	@Override
	protected View createContentView(MessageEntity entity, ViewHolder holder,
			View convertView, BaseChatItemLayout parentView,
			View.OnClickListener listener) {

		final Context context = parentView.getContext();
		Holder viewHolder = (Holder) holder;
		View v = convertView;
		if (v == null) {
			TextView textView = new TextView(context);
			textView.setTextColor(context.getResources().getColorStateList(R.color.color_hei));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setMaxWidth(BaseChatItemLayout.messageMaxWidth);
			// The same 8-unit padding scaled by DENSITY, e.g. 16 pixels at DENSITY 2.0.
			int minPadding = (int) (BaseApplication.DENSITY * 8f);
			textView.setPadding(minPadding, minPadding, minPadding, minPadding);
			v = textView;
			viewHolder.mText = textView;
		}
		TextMessage item = (TextMessage)entity;
		viewHolder.mText.setText(item.text);
		// The failure icon belongs to the enclosing row, not this content view; both branches set
		// its visibility so a recycled row never keeps another message's state.
		ImageView failed = (ImageView) parentView.findViewById(R.id.chat_item_failed);
		
		if(item.msgStatus==MessageEntity.MESSAGE_STATUS_FAIL)
		{
			failed.setVisibility(View.VISIBLE);
		}
		else
		{
			failed.setVisibility(View.GONE);
		}
		return v;
	}

	public class Holder extends ViewHolder {
		TextView mText;
	}

}
