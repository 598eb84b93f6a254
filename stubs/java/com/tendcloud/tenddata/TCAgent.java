/*
 * Stand-in for the TalkingData analytics agent (com.tendcloud.tenddata.TCAgent), written from this
 * app's calls; it is not the SDK's code. Nothing is sent anywhere: each call is only logged.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TCAgent {

	private static final String TAG = "TCAgent";

	public static boolean LOG_ON = true;

	public static void init(Context context) {
		log("init " + context.getPackageName());
	}

	public static void setReportUncaughtExceptions(boolean report) {
		log("reportUncaughtExceptions " + report);
	}

	public static void onResume(Activity activity) {
		log("onResume " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		log("onPause " + activity.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, String label) {
		log("onEvent " + eventId + " " + label);
	}

	public static void onPageStart(Context context, String pageName) {
		log("onPageStart " + pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		log("onPageEnd " + pageName);
	}

	private static void log(String msg) {
		if (LOG_ON) {
			Log.d(TAG, msg);
		}
	}
}
