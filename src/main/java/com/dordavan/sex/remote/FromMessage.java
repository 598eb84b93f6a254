/*
 * Carries a response between processes as a Parcelable. The private Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them: seq, cmd, account, ret, ret_msg and then
 * the body. Adding or moving a field therefore means changing both places together. CREATOR is
 * what Android uses to rebuild the object on the receiving side.
 */
package com.dordavan.sex.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A response as it crosses from the socket service to the app: its result code and message and
 * the serialized body.
 */
public class FromMessage implements Parcelable {

	private long seq;
	private String cmd;
	private String account;
	private int ret;
	private String ret_msg;
	/**
	 * Starts as an empty array rather than null, so a response without a body still parcels a real
	 * array.
	 */
	private byte[] dataBuffer = new byte[0];

	public FromMessage(long seq, String cmd) {
		this.seq = seq;
		this.cmd = cmd;
	}

	private FromMessage(Parcel in) {
		seq = in.readLong();
		cmd = in.readString();
		account = in.readString();
		ret = in.readInt();
		ret_msg = in.readString();
		// createByteArray returns a new array read from the parcel; an array written as null reads
		// back as null.
		dataBuffer = in.createByteArray();
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public String getRet_msg() {
		return ret_msg;
	}

	public void setRet_msg(String ret_msg) {
		this.ret_msg = ret_msg;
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
		dest.writeInt(ret);
		dest.writeString(ret_msg);
		dest.writeByteArray(dataBuffer);
	}

	public static final Creator<FromMessage> CREATOR = new Creator<FromMessage>() {
		@Override
		public FromMessage createFromParcel(Parcel in) {
			return new FromMessage(in);
		}

		@Override
		public FromMessage[] newArray(int size) {
			return new FromMessage[size];
		}
	};
}
