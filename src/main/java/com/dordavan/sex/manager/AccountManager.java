/*
 * Persists one login, an account and its skey, in the private "account" preferences file.
 * saveLocalAccount writes both in one commit, and getLocalAccount and getSkey read them back.
 * clearLocalAccount empties the file, so after it both reads report that nothing is saved.
 */
package com.dordavan.sex.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.IManager;

/**
 * The saved login (account and skey) in SharedPreferences, used for the session's skey and for the
 * auto-login on the next launch.
 */
public class AccountManager implements IManager {

	private static final String PREFS_NAME = "account";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_SKEY = "skey";

	private SharedPreferences prefs;

	public AccountManager(BaseApplication app) {
		prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The saved skey, or "" when none is saved. */
	public String getSkey() {
		return prefs.getString(KEY_SKEY, "");
	}

	public void saveLocalAccount(String account, String skey) {
		// commit writes synchronously, so a read straight after sees the new pair.
		prefs.edit().putString(KEY_ACCOUNT, account).putString(KEY_SKEY, skey).commit();
	}

	/** (account, skey), or null when no account is saved. */
	public Pair<String, String> getLocalAccount() {
		String account = prefs.getString(KEY_ACCOUNT, null);
		if (account == null) {
			return null;
		}
		// A missing skey is null in this pair, while getSkey reports the same case as "".
		return new Pair<String, String>(account, prefs.getString(KEY_SKEY, null));
	}

	public void clearLocalAccount() {
		// clear removes every key in this file, the account and the skey alike.
		prefs.edit().clear().commit();
	}

	@Override
	public void onDestroy() {
	}
}
