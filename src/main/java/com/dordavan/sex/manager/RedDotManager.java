/*
 * Counts unread items per key in a preferences file named after the current account, so each
 * account keeps its own counts. addDot adds to a key's count, clearDot removes the key, and
 * hasRedDot checks one key, or any key, for a positive count.
 */
package com.dordavan.sex.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.IManager;

/**
 * Unread counts by key ("message_" + the sender's account), kept per logged-in account in
 * SharedPreferences so the dots survive a restart.
 */
public class RedDotManager implements IManager {

	private BaseApplication app;

	public RedDotManager(BaseApplication app) {
		this.app = app;
	}

	private SharedPreferences prefs() {
		// Looked up on every call, so when the app's account changes, the next call uses that
		// account's file.
		return app.getSharedPreferences("reddot_" + app.getAccount(), Context.MODE_PRIVATE);
	}

	public void addDot(String key, int count) {
		SharedPreferences prefs = prefs();
		// A missing key counts as 0: adding 2 and then 3 to a new key stores 5.
		prefs.edit().putInt(key, prefs.getInt(key, 0) + count).commit();
	}

	public void clearDot(String key) {
		prefs().edit().remove(key).commit();
	}

	/** Whether any key has a dot. */
	public boolean hasRedDot() {
		for (Object count : prefs().getAll().values()) {
			if ((Integer) count > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean hasRedDot(String key) {
		return prefs().getInt(key, 0) > 0;
	}

	@Override
	public void onDestroy() {
	}
}
