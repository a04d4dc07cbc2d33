package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK, which no registry serves: it sends nothing and only
 * records each call with {@link Log} under the tag "MobclickAgent".
 */
public class MobclickAgent {
	private static final String kTag = "MobclickAgent";

	public static void updateOnlineConfig(Context context) {
		Log.i(kTag, "updateOnlineConfig");
	}

	public static void setDebugMode(boolean debug) {
		Log.i(kTag, "setDebugMode " + debug);
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(kTag, "onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(kTag, "onEvent " + eventId + " " + label);
	}

	public static void onResume(Context context) {
		Log.i(kTag, "onResume");
	}

	public static void onPause(Context context) {
		Log.i(kTag, "onPause");
	}
}
