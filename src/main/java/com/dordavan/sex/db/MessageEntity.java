/*
 * ActiveAndroid model of the Message table: each @Column field is a column, while msgId and the
 * subclass fields live only in memory. The status constants track sending and voice download, and
 * is_read holds one of the READ constants. The sender's and receiver's name, icon, sex and VIP
 * type are stored with every row.
 */
package com.dordavan.sex.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One chat message (sent or received) of the logged-in account's database. All types share this
 * table; MessageManager builds the subclass of msgType (0 TextMessage, 1 ImageMessage, 2 PTTMessage,
 * 3 and 5 ReplyMessage) and parse() fills the subclass fields from msgData.
 * msgId is the row id (getId()); it is set by MessageManager after saving or loading.
 */
@Table(name = "Message")
public class MessageEntity extends Model {

	/** Received voice not yet downloaded, or a sent message with no answer yet. */
	public static final int MESSAGE_STATUS_DEFAULT = 0;
	/** Download in progress. */
	public static final int MESSAGE_STATUS_ING = 1;
	/** Voice clip on local storage. */
	public static final int MESSAGE_STATUS_COMPLETE = 2;
	/** Send or download failed. */
	public static final int MESSAGE_STATUS_FAIL = 3;

	public static final int MESSAGE_READ_FALSE = 0;
	public static final int MESSAGE_READ_TRUE = 1;

	public long msgId;

	@Column
	public int msgType;

	@Column
	public int msgStatus;

	/**
	 * Holds MESSAGE_READ_FALSE or MESSAGE_READ_TRUE.
	 */
	@Column
	public int is_read;

	/** UserMsg.msg bytes: UTF-8 text or picture URL, an AudioMsgBody, or a reply body. */
	@Column
	public byte[] msgData;

	/** Local time of storing, in milliseconds. */
	@Column
	public long msg_time;

	/**
	 * Sender's profile as stored with the row.
	 */
	@Column
	public String send_account;
	@Column
	public String send_icon;
	@Column
	public String send_nickname;
	@Column
	public int send_sex;
	@Column
	public int send_viptype;

	/**
	 * Receiver's profile, the same fields as the sender's.
	 */
	@Column
	public String to_account;
	@Column
	public String to_icon;
	@Column
	public String to_nickname;
	@Column
	public int to_sex;
	@Column
	public int to_viptype;

	/**
	 * Fills the subclass fields from msgData; called again each time the row is shown.
	 */
	public void parse() {
	}
}
