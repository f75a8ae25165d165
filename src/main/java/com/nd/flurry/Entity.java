/*
 * Builds one GET URL for the statistics endpoint. StatisticsURL fills path, app id, version, MAC
 * and uid through the setters and then sets the operation. OS release, manufacturer and timestamp
 * are captured when the object is created. toString joins everything as query parameters and adds
 * a JSON data array only for the session operation.
 */
package com.nd.flurry;

import android.os.Build;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

class Entity {
	private static final String INTERFACEGATEWAY =  "http://stat.example/index.php?m=Android&a=analysis";
	
	/**
	 * toString writes the constant name after op=, e.g. op=install, which HttpPost later looks
	 * for.
	 */
	enum OpType{session,install,update};
	private OpType op = OpType.install;
	private String path;
	private String uid;
	private String appid;
	private String version;
	private String versioncode;
	private String os = Build.VERSION.RELEASE;
	private String mac = "00:00:00:00:00:00";
	private String device = Build.MANUFACTURER;
	/**
	 * Fixed when the object is built, not when toString runs.
	 */
	private String timestamp = getTimestamp();
	private String ver = "1.01";
	private JSONObject jsonObject;
	
	/**
	 * A null argument keeps an earlier value, or sets a fixed default if none was set; the next
	 * four setters follow the same rule.
	 */
	public void setPath(String path) {
		if(path!=null){
			this.path = path;
		}else if(this.path == null) {
			this.path = "000000";
		}
	}

	public void setAppid(String appid) {
		if (appid!=null) {
			this.appid = appid;
		}else if(this.appid==null) {
			this.appid = "000000";
		}
	}

	public void setUid(String uid) {
		if (uid!= null) {
			this.uid = uid;
		}else if (this.uid == null) {
			this.uid = "000000000000000";
		}
	}

	public void setVersion(String version) {
		if (version != null) {
			this.version = version;
		}else if(this.version == null) {
			this.version = "0";
		}
	}

	public void setVersioncode(String versioncode) {
		if (versioncode != null) {
			this.versioncode = versioncode;
		}else if(this.versioncode == null){
			this.versioncode = "0";
		}
	}

	/**
	 * A default is preset here, so a null only keeps it.
	 */
	public void setMac(String mac) {
		if (mac != null) {
			this.mac = mac;
		}
	}
	
	public void setOp(OpType op) {
		this.op = op;
	}
	
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	public static String getTimestamp() {
		// Uses the device time zone and the same pattern as SessionCalc, so a stored ostime can be
		// parsed back.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date());
	}

	private String getData(){
		if(op==OpType.session) {
			// setJsonObject must have been called for the session operation. The result is e.g.
			// &data=[{"ostime":...,"stime":"30","snum":2}].
			return "&data=["+jsonObject.toString()+"]";
		}else {
			return "";
		}
	}
	
	public String toString(){
		// Only the timestamp is URL-encoded, because it contains a space and colons; the other
		// values are appended as they are.
		return INTERFACEGATEWAY +
			"&path="+path+
			"&uid="+uid+
			"&appid="+appid+
			"&version="+version+
			"&versioncode="+versioncode+
			"&os="+os+
			"&mac="+mac+
			"&timestamp="+URLEncoder.encode(timestamp)+
			"&device="+device+
			"&op="+op+
			"&ver="+ver+
			getData();
	}
}
