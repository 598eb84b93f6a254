/*
 * Stores chat messages in the ActiveAndroid database and reads them back as typed entities.
 * insertMessage copies a protocol UserMsg and both parties' profiles into a MessageEntity subclass
 * chosen by newEntity, then saves and parses it. The read methods run raw SQL through query, which
 * builds the same kind of subclass for each row from its msgType column and parses it. Ids grow
 * with each insert, so ordering by Id gives newest first, and the largest Id for a peer is that
 * peer's latest message.
 */
package com.dordavan.sex.manager;

import android.database.Cursor;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.IManager;
import com.dordavan.sex.db.ImageMessage;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.db.PTTMessage;
import com.dordavan.sex.db.ReplyMessage;
import com.dordavan.sex.db.TextMessage;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.UserMsg;

import java.util.LinkedList;
import java.util.List;

/**
 * Chat messages in the logged-in account's database (the one ActiveAndroid has open). The
 * conversation list is read from the stored messages: the latest message with each peer.
 */
public class MessageManager implements IManager {

	private static final String TAG = MessageManager.class.getSimpleName();

	public MessageManager(BaseApplication app) {
	}

	/**
	 * Stores a sent or received message as the subclass of its type and returns it parsed, with
	 * msgId set to its row id; null if it could not be stored.
	 */
	public MessageEntity insertMessage(UserMsg msg, int isRead, int msgStatus) {
		// The subclass is picked from the message type, so the parse at the end runs that
		// subclass's version.
		MessageEntity entity = newEntity((int) msg.getMsgType());
		entity.msgType = (int) msg.getMsgType();
		entity.msgStatus = msgStatus;
		entity.is_read = isRead;
		// The body is stored as raw bytes and decoded only by parse.
		entity.msgData = msg.getMsgBytes().toByteArray();
		// The time is the local clock when the message is stored, not a time carried in the
		// message.
		entity.msg_time = System.currentTimeMillis();

		// Sender and receiver details are copied into the row, so a stored message alone describes
		// both parties.
		Profile from = msg.getProfile();
		entity.send_account = msg.getAccount();
		entity.send_icon = from.getIcon();
		entity.send_nickname = from.getNickName();
		entity.send_sex = from.getSex();
		entity.send_viptype = from.getUserType();

		Profile to = msg.getToProfile();
		entity.to_account = msg.getToAccount();
		entity.to_icon = to.getIcon();
		entity.to_nickname = to.getNickName();
		entity.to_sex = to.getSex();
		entity.to_viptype = to.getUserType();

		entity.save();
		if (entity.getId() == null) {
			Log.e(TAG, "insertMessage failed, msgType=" + entity.msgType);
			return null;
		}
		// msgId mirrors the row id; it is the paging key that getAIOChatMessage compares against
		// Id.
		entity.msgId = entity.getId();
		entity.parse();
		return entity;
	}

	/**
	 * The conversation list is the latest stored message with each peer, so a stored message is
	 * already on it; nothing more is kept.
	 */
	public void addMsgTab(MessageEntity msgEntity) {
	}

	/**
	 * The latest message with each peer of the account, newest first.
	 */
	public LinkedList<MessageEntity> getMsgTab(String account) {
		String table = ActiveAndroid.getTableName(MessageEntity.class);
		// The peer is the other side of each row: for account A, rows A→B and B→A both group under
		// B, and MAX(Id) keeps the newer one. For example, rows 5 (A→B), 7 (B→A) and 9 (A→C) give
		// ids 9 and 7, returned in that order.
		String sql = "SELECT * FROM " + table + " WHERE Id IN (SELECT MAX(Id) FROM " + table
				+ " WHERE send_account = ? OR to_account = ?"
				+ " GROUP BY CASE WHEN send_account = ? THEN to_account ELSE send_account END)"
				+ " ORDER BY Id DESC";
		// The account fills the three placeholders in order: the two in the WHERE clause and the
		// one in the CASE.
		return query(sql, new String[] { account, account, account });
	}

	/**
	 * Up to pageNum messages between the two accounts, newest first; with id > 0 only those
	 * older than row id.
	 */
	public List<MessageEntity> getAIOChatMessage(String account, String toAccount, long id, int pageNum) {
		String table = ActiveAndroid.getTableName(MessageEntity.class);
		// Both directions between the two accounts match, so args must list account, toAccount,
		// toAccount and account in that order.
		String where = "((send_account = ? AND to_account = ?) OR (send_account = ? AND to_account = ?))";
		String[] args;
		// id is the oldest msgId already loaded: with id 120 and pageNum 20, the call returns up
		// to 20 rows with Id 119 or below, newest first. An id of 0 or less fetches the latest
		// page.
		if (id > 0) {
			where += " AND Id < ?";
			// pageNum stays last because the LIMIT placeholder is the last one in the SQL.
			args = new String[] { account, toAccount, toAccount, account, String.valueOf(id), String.valueOf(pageNum) };
		} else {
			args = new String[] { account, toAccount, toAccount, account, String.valueOf(pageNum) };
		}
		return query("SELECT * FROM " + table + " WHERE " + where + " ORDER BY Id DESC LIMIT ?", args);
	}

	public void updateMessage(MessageEntity msgEntity) {
		// The entity already has its row id, so save writes to that row.
		msgEntity.save();
	}

	@Override
	public void onDestroy() {
	}

	private LinkedList<MessageEntity> query(String sql, String[] args) {
		LinkedList<MessageEntity> list = new LinkedList<MessageEntity>();
		Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args);
		try {
			// The type column is found once and then used for each row to choose the subclass
			// before the cursor values are loaded.
			int typeIndex = cursor.getColumnIndexOrThrow("msgType");
			while (cursor.moveToNext()) {
				MessageEntity entity = newEntity(cursor.getInt(typeIndex));
				entity.loadFromCursor(cursor);
				entity.msgId = entity.getId();
				entity.parse();
				list.add(entity);
			}
		} finally {
			// Closed in finally, so a missing column or a failing parse does not leave the cursor
			// open.
			cursor.close();
		}
		return list;
	}

	/** Unknown types are shown as text. */
	private static MessageEntity newEntity(int msgType) {
		switch (msgType) {
			case AppConstants.MESSAGE_TYPE_IMAGE:
				return new ImageMessage();
			case AppConstants.MESSAGE_TYPE_PTT:
				return new PTTMessage();
			case AppConstants.MESSAGE_TYPE_REPLY:
			case AppConstants.MESSAGE_TYPE_PRAISE:
				return new ReplyMessage();
			default:
				return new TextMessage();
		}
	}
}
