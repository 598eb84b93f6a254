/*
 * A service whose onBind returns null. Below Android 4.3 it runs in the foreground with an empty
 * notification while alive and leaves the foreground on destroy. mIsForeground stops start or stop
 * from running twice.
 */
package com.dordavan.sex;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class CoreService extends Service {

	private boolean mIsForeground;

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundCompat();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopForegroundCompat();
		super.onDestroy();
	}

	private void startForegroundCompat() {
		if (!mIsForeground) {
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// If startForeground throws, the exception is swallowed and the flag stays
					// false.
					startForeground(9527, new Notification());
					mIsForeground = true;
				}
			} catch (Exception e) {
			}
		}
	}

	private void stopForegroundCompat() {
		if (mIsForeground) {
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					mIsForeground = false;
					stopForeground(true);
				}
			} catch (Exception e) {
			}
		}
	}
}
