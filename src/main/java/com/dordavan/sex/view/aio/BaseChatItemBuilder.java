/*
 * Builds one chat row as a template. getView reuses or creates a BaseChatItemLayout, binds the
 * message to a ViewHolder stored in the layout's tag, and picks the avatar. It then lets the
 * subclass build the bubble through createContentView, which refreshes the view kept in
 * holder.mContent. Next, handleContentView resets that view's params and background, and
 * BaseChatItemLayout.setContentView adds the side rules to those fresh params. One click listener
 * serves both the avatar and the bubble, which are told apart by their tags.
 */
package com.dordavan.sex.view.aio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.drawable.URLDrawable;

public abstract class BaseChatItemBuilder implements IFChatItemBuilder {


	public static class ViewHolder extends BaseHolder {

		public BaseChatItemLayout mChatLayout;

		public View mContent;
	}

	/**
	 * Receives the previous holder.mContent, which is null on a new row, and returns the view to
	 * use. The holder comes from this builder's newHolder, so subclasses may cast it.
	 */
	protected abstract View createContentView(MessageEntity message,
		BaseChatItemBuilder.ViewHolder holder, View content,
		BaseChatItemLayout layout,
		View.OnClickListener clickListener);

	Drawable failedFaceDrawable;

	Drawable defaultManFaceDrawable;

	Drawable defaultWoManFaceDrawable;

	protected BaseApplication app;

	protected Context mContext;

	public BaseChatItemBuilder(BaseApplication app, Context context){
		this.app = app;
		this.mContext = context;
		failedFaceDrawable = mContext.getResources().getDrawable(R.drawable.face_default);
		defaultManFaceDrawable = mContext.getResources().getDrawable(R.drawable.face_def_man);
		defaultWoManFaceDrawable = mContext.getResources().getDrawable(R.drawable.face_def_woman);
	}

	/**
	 * The message counts as sent by the signed-in account when send_account equals
	 * app.getAccount(). send_account must not be null.
	 */
	protected boolean isSender(MessageEntity msgInfo) {
		return msgInfo.send_account.equals(app.getAccount());
	}

	/**
	 * 处理内容气泡
	 * @param message
	 * @param context
	 * @param chatLayout  整个view的容器
	 */
	protected void handleContentView(MessageEntity message,
			Context context, BaseChatItemLayout chatLayout,
			ViewHolder holder, int position, int count) {



		// Fresh params drop the LEFT_OF or RIGHT_OF rules a recycled bubble got for the other
		// side. setContentView then adds the rules for this message.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		holder.mContent.setLayoutParams(p);
		holder.mContent.setBackgroundResource(isSender(message) ?
				R.drawable.aio_bubble : R.drawable.aio_bubble_f);
	}


	/**
	 * 创建或复用整个消息item view： 整个view包含 消息提示 + 消息内容 + 提示消息是否失败。
	 * @param index
	 * @param message
	 * @param convertView
	 * @param parent
	 * @param clickListener
	 */
	public View getView(int index,
			int count,
			final MessageEntity message,
			View convertView, ViewGroup parent,
			View.OnClickListener clickListener) {
		Context context = parent.getContext();
		// A recycled convertView must be a BaseChatItemLayout whose tag holds a holder made by
		// this same builder.
		BaseChatItemLayout chatLayout = (BaseChatItemLayout) convertView;
		ViewHolder holder;
		if (chatLayout == null) {
			chatLayout = new BaseChatItemLayout(context);
			chatLayout.setFocusableInTouchMode(true);
			chatLayout.init();
			holder = newHolder();
			chatLayout.setTag(holder);
			holder.mChatLayout = chatLayout;
		} else {
			holder = (ViewHolder) chatLayout.getTag();
		}
		boolean isSend = isSender(message);
		holder.msgInfo = message;
		chatLayout.setMirror(isSend);
		String faceUrl = message.send_icon;
		// Any sex other than MAN falls back to the woman default. A null or empty send_icon uses
		// that default directly instead of loading a URL.
		Drawable defaultFaceDrawable = message.send_sex == AppConstants.SEX.MAN ? defaultManFaceDrawable : defaultWoManFaceDrawable;
		chatLayout.setHeaderIcon(faceUrl != null && ! TextUtils.isEmpty(faceUrl) ?
				URLDrawable.getDrawable(faceUrl, defaultFaceDrawable, defaultFaceDrawable) : defaultFaceDrawable);

		holder.mContent = createContentView(message, holder, holder.mContent, chatLayout, clickListener);

		handleContentView(message, context, chatLayout, holder, index, count);
		chatLayout.setContentView(holder.mContent);
		chatLayout.setFocusable(false);
		chatLayout.mHeadIcon.setTag(isSend);
		chatLayout.mHeadIcon.setOnClickListener(clickListener);
		chatLayout.contentView.setTag(holder.msgInfo);
		chatLayout.contentView.setOnClickListener(clickListener);

		chatLayout.requestLayout();
		return chatLayout;
	}

	protected abstract ViewHolder newHolder();
}
