/*
 * Carries a request's head fields (seq, cmd, account, skey, version and imei) and its body between
 * processes as a Parcelable. The Parcel constructor and writeToParcel must list the fields in the
 * same order with matching types, because parcel data has no field names. CREATOR rebuilds the
 * object on the receiving side. The setters fill the session fields after the object is built with
 * only seq and cmd.
 */
package com.dordavan.sex.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request (or, in replies, the request side) as it crosses between the app and the socket
 * service: the head fields and the serialized body.
 */
public class SendToMessage implements Parcelable {

	private long seq;
	private String cmd;
	private String account;
	private String skey;
	private int version;
	private String imei;
	/**
	 * Empty by default, so a request without a body still parcels as an empty array.
	 */
	private byte[] dataBuffer = new byte[0];

	public SendToMessage(long seq, String cmd) {
		this.seq = seq;
		this.cmd = cmd;
	}

	/**
	 * Each read mirrors one write in writeToParcel; a change of order shifts every field after it.
	 */
	private SendToMessage(Parcel in) {
		seq = in.readLong();
		cmd = in.readString();
		account = in.readString();
		skey = in.readString();
		version = in.readInt();
		imei = in.readString();
		dataBuffer = in.createByteArray();
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getSkey() {
		return skey;
	}

	public void setSkey(String skey) {
		this.skey = skey;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public byte[] getDataBuffer() {
		return dataBuffer;
	}

	public void setDataBuffer(byte[] dataBuffer) {
		this.dataBuffer = dataBuffer;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(seq);
		dest.writeString(cmd);
		dest.writeString(account);
		dest.writeString(skey);
		dest.writeInt(version);
		dest.writeString(imei);
		dest.writeByteArray(dataBuffer);
	}

	public static final Creator<SendToMessage> CREATOR = new Creator<SendToMessage>() {
		@Override
		public SendToMessage createFromParcel(Parcel in) {
			return new SendToMessage(in);
		}

		@Override
		public SendToMessage[] newArray(int size) {
			return new SendToMessage[size];
		}
	};
}
