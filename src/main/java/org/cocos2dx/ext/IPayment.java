/*
 * Contract for a store-specific payment and account SDK: it takes the host activity, starts
 * payments, handles login, logout, user center and feedback, and reports activity results and
 * messages.
 */
package org.cocos2dx.ext;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

public interface IPayment {
	void startPay(int price, String itemprice);
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	void handleMsg(Message msg);
	void init();
	String getOrderNo();
	String getResponseMsg();
	int getErrorCode();

	void login();
	void logout();
	void enterUserCenter();
	void sendFeed(String content, int grade);
	// 设置activity
	void initPara(Activity activity);
}
