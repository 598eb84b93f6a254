/*
 * Defines how a message becomes a list row; BaseHolder records which message a row shows.
 */
package com.dordavan.sex.view.aio;

import android.view.View;
import android.view.ViewGroup;

import com.dordavan.sex.db.MessageEntity;

public interface IFChatItemBuilder {

	class BaseHolder {
		public MessageEntity msgInfo;
	}

	public View getView(int index, int count, MessageEntity message, View convertView,
						ViewGroup parent, View.OnClickListener clickListener);

}
