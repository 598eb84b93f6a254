/*
 * Image chat message whose parse decodes msgData as UTF-8 into picUrl.
 */
package com.dordavan.sex.db;

import java.nio.charset.Charset;

public class ImageMessage extends MessageEntity {

	/** "file://" path of a sent picture's thumb, or the remote URL of a received one. */
	public String picUrl;

	@Override
	public void parse() {
		picUrl = new String(msgData, Charset.forName("UTF-8"));
	}
}
