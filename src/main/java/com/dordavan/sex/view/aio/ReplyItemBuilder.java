/*
 * Builds the chat-row content for reply messages: a padded container holding two stacked text
 * views, filled from a ReplyMessage's top and bottom texts. createContentView creates the views
 * only when no recycled view is supplied and stores them in the Holder, then sets both texts on
 * every call. handleContentView later reads those same Holder fields to give each view its own
 * bubble background.
 */
package com.dordavan.sex.view.aio;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.db.ReplyMessage;

/**
 * 回复类型消息
 * 
 */
public class ReplyItemBuilder extends BaseChatItemBuilder {

	public ReplyItemBuilder(BaseApplication app, Context context) {
		super(app, context);
	}
	
	@Override
	protected ViewHolder newHolder() {
		return new Holder();
	}

	@Override
	protected void handleContentView(MessageEntity entity, final Context context,
			final BaseChatItemLayout layout_item, ViewHolder holder,
			int position, int count) {
		Holder viewHolder = (Holder) holder;
		// Relies on preContent and afterContent having been stored in the holder by
		// createContentView; this method creates no views of its own.
		viewHolder.preContent.setBackgroundResource(R.drawable.aio_bubble_reply_top);
		viewHolder.afterContent.setBackgroundResource(R.drawable.aio_bubble_reply_bottom);
    }

	@Override
	protected View createContentView(MessageEntity entity, ViewHolder holder,
			View convertView, BaseChatItemLayout parentView,
			View.OnClickListener listener) {

		Holder viewHolder = (Holder) holder;
		final ReplyMessage item = (ReplyMessage)entity;
		View v = convertView;
		// Views are built only for a fresh row; a recycled convertView is reused as is, and only
		// its texts are refreshed below.
		if (v == null) {
			RelativeLayout ry_content = new RelativeLayout(mContext);
			// Padding is 8 multiplied by DENSITY and truncated, e.g. DENSITY 2.0 gives 16 pixels
			// and 1.5 gives 12.
			int padding = (int) (BaseApplication.DENSITY * 8f);
			ry_content.setPadding(padding, padding, padding, padding);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			TextView topView = new TextView(mContext);
			// This id is what the second view's BELOW rule refers to.
			topView.setId(R.id.chat_item_reply_a);
			topView.setTextColor(mContext.getResources().getColorStateList(R.color.color_hei));
			// At most two lines, with longer text cut by an ellipsis at the end; width is capped
			// at the shared message maximum.
			topView.setMaxLines(2);
			topView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			topView.setEllipsize(TextUtils.TruncateAt.END);
			topView.setMaxWidth(BaseChatItemLayout.messageMaxWidth);
			topView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.j_right, 0);
			ry_content.addView(topView, params);
			
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// Without this rule both text views would be laid out at the same top-left position
			// and overlap.
			params2.addRule(RelativeLayout.BELOW, R.id.chat_item_reply_a);
			TextView bottomView = new TextView(mContext);
			bottomView.setId(R.id.chat_item_reply_b);
			bottomView.setTextColor(mContext.getResources().getColorStateList(R.color.color_bai));
			bottomView.setMaxLines(2);
			bottomView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			bottomView.setEllipsize(TextUtils.TruncateAt.END);
			bottomView.setMaxWidth(BaseChatItemLayout.messageMaxWidth);
			ry_content.addView(bottomView, params2);
			
			viewHolder.preContent = topView;
			viewHolder.afterContent = bottomView;
			v = ry_content;
		}
		// Texts are set on every call so that a reused row shows the current message rather than
		// the previous one.
		viewHolder.preContent.setText(item.topContent);
		viewHolder.afterContent.setText(item.bottomContent);
		return v;
	}

	/**
	 * Keeps the two text views so that rebinding a row needs no view lookups.
	 */
	public class Holder extends ViewHolder {
		private TextView preContent;
		private TextView afterContent;
	}


}
