/*
 * Text chat message; parse decodes msgData as UTF-8 into text.
 */
package com.dordavan.sex.db;

import java.nio.charset.Charset;

public class TextMessage extends MessageEntity {

	public String text;

	@Override
	public void parse() {
		text = new String(msgData, Charset.forName("UTF-8"));
	}
}
