/*
 * Robolectric tests that take MainApplication through its full lifecycle and check the results in
 * shared statics: the GL view, the main activity, the screen size and PaymentManager. They also
 * check log lines that the stubbed GL view and FlurryAgent write. logged searches ShadowLog for a
 * tag and a substring. StatServer is a local receiver for the statistics report sent at startup,
 * and nextReport gives a report map or null.
 */
package com.nd.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.nd.sango.R;

import org.cocos2dx.ext.PaymentManager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.WebViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stat.StatServer;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

	/**
	 * Matches by substring, so "key down 4" would also match a logged key 41; the keys checked
	 * below don't collide in this way.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startShowsTheGameAndSetsUpItsServices() throws Exception {
		// Started before the activity so that the report sent during setup has a receiver. It is
		// stopped in finally so that a failed assertion doesn't leave it running.
		StatServer statServer = StatServer.start();
		try {
			MainApplication activity = Robolectric.buildActivity(MainApplication.class).setup().get();

			Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView) activity.findViewById(R.id.helloworld_gl_surfaceview);
			// The stubbed GL view stores itself in mainView from its constructor, so sameness
			// shows that the inflated layout view is the one the static points to.
			assertSame(glView, Cocos2dxGLSurfaceView.mainView);
			assertSame(activity, MainApplication.mMainActivity);
			assertTrue(((WebViewActivity) activity.findViewById(R.id.webview_window)).getChildAt(0) instanceof WebView);
			// A positive width shows that layout has run. The screen size statics must then match
			// the view's measured size exactly.
			assertTrue(glView.getWidth() > 0);
			assertEquals(glView.getWidth(), Cocos2dxActivity.screenWidth);
			assertEquals(glView.getHeight(), Cocos2dxActivity.screenHeight);
			assertTrue(PaymentManager.getManager().isPayment());
			assertTrue(PaymentManager.getManager().isFlurry());
			// The key is the one FlurryIDHelper gives for the shipped channel, as in
			// FlurryIDHelperTest. The FlurryAgent stub logs it when the session starts.
			assertTrue(logged("FlurryAgent", "session start, key YOUR_FLURRY_API_KEY_1"));
			// Non-null means at least one statistics report reached the server during startup.
			assertNotNull(statServer.nextReport(10));
		} finally {
			statServer.stop();
		}
	}

	@Test
	public void backAndMenuGoToTheGlViewOtherKeysToTheActivity() {
		MainApplication activity = Robolectric.buildActivity(MainApplication.class).setup().get();

		// Back and menu are consumed (true) and logged by the GL view. KEYCODE_A returns false and
		// writes no GL log, so only these two keys are passed on.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(logged("Cocos2dxGLSurfaceView", "key down " + KeyEvent.KEYCODE_BACK));
		assertTrue(logged("Cocos2dxGLSurfaceView", "key down " + KeyEvent.KEYCODE_MENU));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(logged("Cocos2dxGLSurfaceView", "key down " + KeyEvent.KEYCODE_A));
	}

	@Test
	public void pauseResumeAndStopReachTheGlViewAndFlurry() {
		ActivityController<MainApplication> controller = Robolectric.buildActivity(MainApplication.class).setup();
		// Cleared after setup so that the checks below see only lines from the pause, resume and
		// stop that follow.
		ShadowLog.clear();

		controller.pause();
		assertTrue(logged("Cocos2dxGLSurfaceView", "pause"));
		controller.resume();
		assertTrue(logged("Cocos2dxGLSurfaceView", "resume"));
		// A pause alone doesn't end the Flurry session; only the stop after the second pause does.
		assertFalse(logged("FlurryAgent", "session end"));
		controller.pause().stop();
		assertTrue(logged("FlurryAgent", "session end"));
	}
}
