/*
 * Tests PaymentManager with its native callbacks replaced by a Robolectric shadow that records
 * each call as "name code" in a static list. The activity is set up first so that the shipped
 * store is chosen. The tests then call the static entry points the game uses and check the
 * callback sequence, the StorePayment log lines and when the main looper runs posted work.
 */
package org.cocos2dx.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nd.application.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * instrumentedPackages makes Robolectric instrument org.cocos2dx.ext, so that the shadow can
 * replace PaymentManager's static callback methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.ext", shadows = PaymentManagerTest.ShadowPaymentManager.class)
public class PaymentManagerTest {

	/** Records what reaches the game's native callbacks. */
	@Implements(PaymentManager.class)
	public static class ShadowPaymentManager {
		/**
		 * Static and shared by all tests, so setUp clears it.
		 */
		static List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void paymentNotification(int code, String msg) {
			calls.add("payment " + code);
		}

		@Implementation
		protected static void loginNotification(int code, String msg) {
			calls.add("login " + code);
		}

		@Implementation
		protected static void logoutNotification(int code, String msg) {
			calls.add("logout " + code);
		}

		@Implementation
		protected static void sendFeedNotification(int code, String msg) {
			calls.add("sendFeed " + code);
		}

		@Implementation
		protected static void sdkInit(int code, String msg) {
			calls.add("sdkInit " + code);
		}
	}

	private MainApplication activity;

	@Before
	public void setUp() {
		// Cleared before the activity is built, so the exact lists asserted below also show that
		// setup fires no callback.
		ShadowPaymentManager.calls.clear();
		activity = Robolectric.buildActivity(MainApplication.class).setup().get();
	}

	/**
	 * True if any StorePayment log entry contains text.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StorePayment")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void shippedStoreAnswersTheGameThroughPaymentManager() {
		// The shipped configuration selects S_UC.
		assertEquals(PaymentManager.S_UC, PaymentManager.getManager().getCurrentStore());
		assertTrue(PaymentManager.getManager().isPayment());

		PaymentManager.startPay(600, "gold");
		PaymentManager.login();
		PaymentManager.logout();
		PaymentManager.sendFeed("feed", 2);
		PaymentManager.initPayment(0);
		// Listed in call order: this store fails payment and login with its error codes, and
		// answers logout, sendFeed and initPayment with 0.
		assertEquals("[payment " + PaymentManager.Err_payfail + ", login " + PaymentManager.Err_loginfail
				+ ", logout 0, sendFeed 0, sdkInit 0]", ShadowPaymentManager.calls.toString());

		// handleMsg posts to the main looper, so nothing is logged until idle() runs the posted
		// work.
		PaymentManager.handleMsg(7, "shop");
		assertFalse(logged("message 7 shop"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("message 7 shop"));

		// onActivityResult is protected on Activity, so it is called through reflection. With no
		// store activity started, the payment result is only logged.
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
				ClassParameter.from(int.class, PaymentManager.s_RequestCodePayment),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		assertTrue(logged("no store activity was started: 199"));
	}

	@Test
	public void activityResultForwardsOnlyPaymentAndLoginCodes() {
		// Only the login and payment request codes reach the callbacks, each under its own name;
		// 201 matches neither and is dropped.
		PaymentManager.getManager().activityResult(PaymentManager.s_RequestCodeLogin, 0, "signed in");
		PaymentManager.getManager().activityResult(PaymentManager.s_RequestCodePayment, 0, "paid");
		PaymentManager.getManager().activityResult(201, 0, "other");

		assertEquals("[login 0, payment 0]", ShadowPaymentManager.calls.toString());
	}
}
