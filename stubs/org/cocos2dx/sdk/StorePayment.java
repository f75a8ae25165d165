/*
 * Stand-in for the stores' billing and sign-in SDKs, which can't be had here. It answers through
 * the project's own paths as a store SDK would: a payment is always unpaid, a sign-in always
 * fails, and the store's own screens are only logged.
 */
package org.cocos2dx.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import org.cocos2dx.ext.IPayment;
import org.cocos2dx.ext.PaymentManager;

public class StorePayment implements IPayment {
	private static final String TAG = "StorePayment";
	private Activity activity;
	private String orderNo = "";
	private String responseMsg = "";
	private int errorCode = 0;

	private void answer(int code, String msg) {
		errorCode = code;
		responseMsg = msg;
		Log.i(TAG, getClass().getSimpleName() + ": " + code + " " + msg);
	}

	public void initPara(Activity activity) {
		this.activity = activity;
	}

	public void init() {
		answer(0, "store ready");
		PaymentManager.sdkInit(errorCode, responseMsg);
	}

	public void startPay(int price, String itemprice) {
		orderNo = itemprice;
		answer(PaymentManager.Err_payfail, "unpaid: no store here for " + price);
		PaymentManager.getManager().activityResult(PaymentManager.s_RequestCodePayment, errorCode, responseMsg);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "no store activity was started: " + requestCode + " " + resultCode);
		return false;
	}

	public void handleMsg(Message msg) {
		Log.i(TAG, "message " + msg.what + " " + msg.obj);
	}

	public String getOrderNo() {
		return orderNo;
	}

	public String getResponseMsg() {
		return responseMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void login() {
		answer(PaymentManager.Err_loginfail, "no sign-in service here");
		PaymentManager.getManager().activityResult(PaymentManager.s_RequestCodeLogin, errorCode, responseMsg);
	}

	public void logout() {
		answer(0, "logged out");
		PaymentManager.logoutNotification(errorCode, responseMsg);
	}

	public void enterUserCenter() {
		Log.i(TAG, "user center");
	}

	public void sendFeed(String content, int grade) {
		answer(0, "feed sent: " + content + " " + grade);
		PaymentManager.sendFeedNotification(errorCode, responseMsg);
	}
}
