/*
 * Finds the statistics channel for this build. It reads the ChannelID key of the UpdateInfo
 * section from the asset update/update.ini and looks that ID up in a static map of Channel
 * records, which is filled once in the static block. Every call reads the asset again. A missing
 * asset, a read failure or an unknown ID gives null, which callers check before starting sessions.
 */
package com.nd.flurry;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

public class FlurryIDHelper {
	/**
	 * Filled by the static block before any method of the class can run.
	 */
	private static HashMap<String, Channel> s_FlurryMap = null;
	static {
		s_FlurryMap = new HashMap<String, Channel>();

		initFlurry();
	}

	public static String getFlurryId(Activity activity) {
		Channel channel = getChannelInfo(activity);

		// Null comes through when no channel matched, so callers must check for it.
		return (null == channel) ? null : channel.getFlurry();
	}

	public static Channel getChannelInfo(Activity activity) {
		Channel channel = null;

		try {
			InputStream input = activity.getResources().getAssets()
					.open("update/update.ini");
			IniReader reader = new IniReader();

			reader.read(input);

			String strChannelId = reader.getValue("UpdateInfo", "ChannelID");
			Log.e("sango ChannelId", strChannelId);

			// An ID that is not in the map gives null without an exception.
			channel = s_FlurryMap.get(strChannelId);
		} catch (Exception e) {
			// Any failure, such as a missing asset or a bad ini, ends in the null return below.
			Log.e("getFlurryId error:", e.getMessage());
		}
		return channel;
	}

	public static void initFlurry() {
		// Clearing first means a repeat call leaves exactly the eight entries below. Each key
		// repeats the first argument of its Channel.
		s_FlurryMap.clear();

		// path=000000 chn:000000
		s_FlurryMap.put("UvnR4oE1taA5BxtQDXssI==", new Channel(
				"UvnR4oE1taA5BxtQDXssI==", "YOUR_FLURRY_API_KEY_1", "YOUR_APP_ID_A",
				"000000"));
		// path=000003 chn:000003
		s_FlurryMap.put("UvsR0iZ2zaP2Ceg8gTaXV==", new Channel(
				"UvsR0iZ2zaP2Ceg8gTaXV==", "YOUR_FLURRY_API_KEY_2", "YOUR_APP_ID_B",
				"000003"));
		// path=000002 chn:000002
		s_FlurryMap.put("UvuS7yA2ps0caQK0yqbVA==", new Channel(
				"UvuS7yA2ps0caQK0yqbVA==", "YOUR_FLURRY_API_KEY_3", "YOUR_APP_ID_A",
				"000002"));
		// path=000009 chn:000009
		s_FlurryMap.put("UvpB8dL8pbbHTu7M7FYeZ==", new Channel(
				"UvpB8dL8pbbHTu7M7FYeZ==", "YOUR_FLURRY_API_KEY_4", "YOUR_APP_ID_B",
				"000009"));
		// path=000005 chn:000005
		s_FlurryMap.put("/UgiL6wM9sbXW2YkityG+F==", new Channel(
				"/UgiL6wM9sbXW2YkityG+F==", "YOUR_FLURRY_API_KEY_5", "YOUR_APP_ID_A",
				"000005"));
		// path=000023 chn:000023
		s_FlurryMap.put("/UppK7sA2nvD2U+JsmqekO==", new Channel(
				"/UppK7sA2nvD2U+JsmqekO==", "YOUR_FLURRY_API_KEY_6", "YOUR_APP_ID_A",
				"000023"));
		// chn:000255
		s_FlurryMap.put("/UojR9dW6vxVBTsGsgNqxr==", new Channel(
				"/UojR9dW6vxVBTsGsgNqxr==", "YOUR_FLURRY_API_KEY_7", "YOUR_APP_ID_A",
				"000255"));
		// path=000030 chn:000030
		s_FlurryMap.put("/UweP1nE0oy1E5xdkJWkIY==", new Channel(
				"/UweP1nE0oy1E5xdkJWkIY==", "YOUR_FLURRY_API_KEY_8", "YOUR_APP_ID_C",
				"000030"));
	}
}
