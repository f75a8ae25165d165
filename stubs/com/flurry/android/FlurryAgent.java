/*
 * Stand-in for the Flurry analytics service, whose served builds have no
 * onStartSession(Context, String): it logs the sessions that the game opens and closes.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "session start, key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session end");
	}
}
