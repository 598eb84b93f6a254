/*
 * Reads device and package facts: a device identifier and the app's version name and code. Both
 * version methods share getPackageInfo, which turns a missing package into null so callers get a
 * default value instead of an exception.
 */
package com.dordavan.sex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DevicesUtil {

    private static final String TAG = DevicesUtil.class.getSimpleName();

    /**
     * The device id; where the phone state may not be read, the ANDROID_ID instead. May be null.
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId itself may return null, for example on a device without telephony, and
            // that null is passed on as is.
            return tm.getDeviceId();
        } catch (SecurityException e) {
            Log.d(TAG, "getIMEI: no phone state permission, using ANDROID_ID");
            // Only a SecurityException switches to ANDROID_ID.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /** versionName of the package, "" if unknown. */
    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    /** versionCode of the package, 0 if unknown. */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for the basic package info, which includes versionName and versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo exception", e);
            return null;
        }
    }
}
