/*
 * Static helpers that share the one Activity stored by initJni. installPackage and launchApp both
 * start their intents from that activity, so initJni must run first; until it does, mActivity is
 * null and both calls throw NullPointerException.
 */
package com.nd.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Utilities that the game and its web view call: initJni keeps the activity that installPackage
 * and launchApp start their intents from.
 */
public class NdUtilityJni {
	private static Activity mActivity;

	public static void initJni(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Hands the downloaded file to the system's package installer.
	 */
	public static void installPackage(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uri.fromFile gives a file: URI for the path, and the package-archive MIME type routes
		// the intent to the installer.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed so that the installer runs as its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
	}

	/**
	 * Starts the launch activity of an installed package; an unknown package is only logged.
	 */
	public static void launchApp(String packageName) {
		// getLaunchIntentForPackage gives null when the package isn't installed or has no launcher
		// activity.
		Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Log.e("NdUtilityJni", "no launch intent for " + packageName);
			return;
		}
		mActivity.startActivity(intent);
	}
}
