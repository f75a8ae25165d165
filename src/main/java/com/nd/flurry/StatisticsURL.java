/*
 * Builds the install, update and session report URLs. It reads the version name, version code,
 * Wi-Fi MAC address and telephony device ID, and puts them with the channel's path and app id into
 * an Entity. It then sets the operation and returns the Entity's string form. SessionCalc passes
 * these URLs to HttpPost, and the session URL also carries ostime, stime and snum as JSON.
 */
package com.nd.flurry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsURL {

	/**
	 * Null if the package lookup fails; Entity.setVersion then uses its default.
	 */
	public static String getVersionName(Activity activity) {
		String result = null;
		PackageManager pm = activity.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(activity.getPackageName(), 0);
			result = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getVersionCode(Activity activity) {
		String result = null;
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			// The int becomes text, e.g. 12 becomes "12", and SessionCalc compares these strings
			// to spot a version change.
			result = ""+pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getLocalMacAddress(Activity activity) {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// A null result keeps Entity's preset MAC, because setMac ignores null.
		return info.getMacAddress();
	}
	
	/**
	 * The channel must not be null, since its getters are called at once; MainApplication reaches
	 * this code only with a non-null channel.
	 */
	private static Entity getEntityWithChanel(Activity activity,Channel channel) {
		Entity entity = new Entity();
		entity.setPath(channel.getPath());
		entity.setAppid(channel.getAppid());
		entity.setVersion(getVersionName(activity));
		entity.setVersioncode(getVersionCode(activity));
		entity.setMac(getLocalMacAddress(activity));
		entity.setUid(getImsi(activity));
		return entity;
	}

	public static String getImsi(Activity activity)
	{
	        TelephonyManager gTeleManager;
	        gTeleManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	        // A null device ID makes Entity.setUid fall back to its default.
	        return gTeleManager.getDeviceId();
	}
	
	public static String installURL(Activity activity,Channel channel) {
		Entity entity = getEntityWithChanel(activity, channel);
		entity.setOp(Entity.OpType.install);
		return entity.toString();
	}
	
	public static String updateURL(Activity activity,Channel channel) {
		Entity entity = getEntityWithChanel(activity, channel);
		entity.setOp(Entity.OpType.update);
		return entity.toString();
	}
	
	public static String sessionURL(Activity activity,Session session,Channel channel) {
		Entity entity = getEntityWithChanel(activity, channel);
		entity.setOp(Entity.OpType.session);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ostime", session.getOstime());
			// stime is sent as a string while snum stays a number in the JSON.
			jsonObject.put("stime", ""+session.getStime());
			jsonObject.put("snum", session.getSnum());
			entity.setJsonObject(jsonObject);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return entity.toString();
	}
}
