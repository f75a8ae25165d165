/*
 * Sends one statistics request on its own thread. SessionCalc creates it, and despite the name it
 * issues a GET. It reads the body as text in the given charset, then sets two flags on the shared
 * SessionCalc. A failure, or an install reply without "ok", makes the next save skip once. An ok
 * install reply allows saving from then on.
 */
package com.nd.flurry;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpPost implements Runnable {
	private String urlStr;
	private String charSet;
	private SessionCalc sCalc;
	
	public HttpPost(String urlStr, String charSet, SessionCalc sCalc) {
		this.urlStr = urlStr;
		this.charSet = charSet;
		this.sCalc = sCalc;
	}

	@Override
	public void run() {
		Log.e("httpPost", urlStr);
		HttpURLConnection httpConn = null;
		String res = null;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			URL url = new URL(urlStr);
			httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("ContentType",
					"application/x-www-form-urlencoded");
			httpConn.setRequestProperty("Content-Length", "0");
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			// Each timeout is 30 s; a timeout throws, is caught below, and leaves res null.
			httpConn.setConnectTimeout(30000);
			httpConn.setReadTimeout(30000);
			httpConn.connect();
			int responseCode = httpConn.getResponseCode();
			// Only a 200 body is read; any other code leaves res null, which counts as a failure
			// below.
			if (200 == responseCode) {
				byte[] buffer = new byte[1024];
				int lg;
				is = httpConn.getInputStream();
				bos = new ByteArrayOutputStream();
				while ((lg = is.read(buffer)) != -1) {
					bos.write(buffer, 0, lg);
				}
				// SessionCalc always passes "UTF-8" here.
				res = bos.toString(charSet);
				is.close();
			} else
				System.err.println(urlStr
						+ " Response Code:" + responseCode);

		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println(urlStr);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		// a failed report skips the next save, so the state is reported again later
		if(res != null){
			Log.e("httpPost", res);
			// Matches the quoted token "ok" in any case. In this branch only install URLs change a
			// flag, so a session or update reply never does.
			if(!res.toLowerCase().contains("\"ok\"")&&urlStr.contains("op=install")) {
				sCalc.noNeedToSave = true;
			}else if(urlStr.contains("op=install")) {
				// the install is counted, so the record may be saved from now on
				sCalc.fileNotExist = false;
			}
		}else {
			// A missing response makes the next save skip for any operation.
			sCalc.noNeedToSave = true;
			Log.e("httpPost", "response is null");
		}
	}
}
