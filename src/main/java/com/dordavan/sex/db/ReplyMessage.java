/*
 * Reply or praise notice; parse decodes msgData as UTF-8 JSON into the post id and the two content
 * lines.
 */
package com.dordavan.sex.db;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * A reply (type 3) or praise (type 5) notice. msgData is the UTF-8 JSON body of the push:
 * {"postId": 12, "topContent": "...", "bottomContent": "..."}.
 */
public class ReplyMessage extends MessageEntity {

	private static final String TAG = ReplyMessage.class.getSimpleName();

	/** -1 when the body names no post. */
	public long postId = -1;

	public String topContent;

	public String bottomContent;

	@Override
	public void parse() {
		try {
			JSONObject body = new JSONObject(new String(msgData, Charset.forName("UTF-8")));
			// optLong falls back to -1 when postId is missing or not a number; a missing content
			// field still yields a non-null string.
			postId = body.optLong("postId", -1);
			topContent = body.optString("topContent");
			bottomContent = body.optString("bottomContent");
		} catch (JSONException e) {
			// Invalid JSON is only logged; the fields keep their values, -1 and null on a fresh
			// object.
			Log.e(TAG, "parse reply body exception", e);
		}
	}
}
