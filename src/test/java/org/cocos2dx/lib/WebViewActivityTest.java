/*
 * Drives WebViewActivity through its static entry points and through its WebViewClient and
 * WebChromeClient, with the native callback shadowed to record calls. setUp builds
 * MainApplication, takes the WebView out of the webview_window layout view and gets its client
 * from the shadow. It then starts a loopback HTTP server that serves a 30000-byte patterned body
 * with optional Range support. Downloads run off the main thread into /sdcard/NdDownload/ and
 * report through toasts, a notification and an install intent, so tests run the main looper until
 * a toast appears. Every file a URL can produce is tracked so that tearDown can delete it.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nd.application.MainApplication;
import com.nd.sango.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * instrumentedPackages lets the shadow replace DoWebviewCallback in org.cocos2dx.lib.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.lib", shadows = WebViewActivityTest.ShadowWebViewActivity.class)
public class WebViewActivityTest {
	/**
	 * Download folder the tests create and read from; tearDown deletes only the files listed in
	 * files.
	 */
	private static final File FOLDER = new File("/sdcard/NdDownload/");

	/** Records what reaches the game's native web view callback. */
	@Implements(WebViewActivity.class)
	public static class ShadowWebViewActivity extends org.robolectric.shadows.ShadowViewGroup {
		/**
		 * Static, so setUp clears it.
		 */
		static List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void DoWebviewCallback(String callbackName, int callbackType, String parameter) {
			calls.add(callbackName + " " + callbackType + " " + parameter);
		}
	}

	private MainApplication activity;
	private WebView webView;
	private WebViewClient client;
	private HttpServer server;
	/**
	 * Range headers received, in order, to show whether a download resumed.
	 */
	private final List<String> ranges = new ArrayList<String>();
	/**
	 * Body served for every path. Byte i holds the low 8 bits of i, so data written at the wrong
	 * offset changes the byte comparison.
	 */
	private final byte[] apk = new byte[30000];
	/**
	 * Every file a test may create, deleted in tearDown.
	 */
	private final List<File> files = new ArrayList<File>();

	@Before
	public void setUp() throws Exception {
		ShadowWebViewActivity.calls.clear();
		// Reset to an empty name so that a name registered by an earlier test doesn't carry over
		// through the static.
		WebViewActivity.registerWebviewCallback("");
		activity = Robolectric.buildActivity(MainApplication.class).setup().get();
		// The WebView is the first child of the webview_window view. The client comes from
		// Robolectric's shadow, so tests call shouldOverrideUrlLoading as the WebView would.
		webView = (WebView) ((WebViewActivity) activity.findViewById(R.id.webview_window)).getChildAt(0);
		client = shadowOf(webView).getWebViewClient();
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		// Port 0 picks a free loopback port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths starting with /whole ignore any Range header, like a server without range
			// support.
			String range = path.startsWith("/whole") ? null : exchange.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (range != null) {
				ranges.add(range);
				// Parses only the open-ended form: "bytes=1000-" loses its prefix and trailing '-'
				// and gives 1000.
				from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			}
			// Sends 206 for a range and 200 otherwise. A length of 0 makes HttpServer use chunked
			// encoding, which paths starting with /chunked get instead of a Content-Length of the
			// bytes left.
			exchange.sendResponseHeaders(range == null ? 200 : 206, path.startsWith("/chunked") ? 0 : apk.length - from);
			OutputStream out = exchange.getResponseBody();
			out.write(apk, from, apk.length - from);
			out.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * Records the file a download of this name would create so that tearDown deletes it, and
	 * returns the server URL for the name.
	 */
	private String url(String name) {
		files.add(new File(FOLDER, name));
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Runs posted main-looper work every 10 ms until the latest toast contains text, and fails
	 * after about 10 s. String.valueOf turns a null toast text into "null" instead of throwing.
	 */
	private static void idleUntilToast(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no toast " + text + ", latest " + ShadowToast.getTextOfLatestToast());
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Number of notifications currently posted, read from the NotificationManager shadow.
	 */
	private int notifications() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).size();
	}

	@Test
	public void startSwitchAndEndUrlShowAndHideTheView() {
		TextView title = (TextView) activity.findViewById(R.id.title);

		// startUrl posts its work, and idle() runs it before the checks. The 200 by 300 size
		// becomes the view's layout size.
		WebViewActivity.startUrl("http://game.test/news", "News", 10, 20, 200, 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(200, webView.getLayoutParams().width);
		assertEquals(300, webView.getLayoutParams().height);
		assertEquals("http://game.test/news", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("News", title.getText().toString());
		// A non-empty title shows the title bar with this fixed background colour.
		assertEquals(0xffdf8326, ((ColorDrawable) title.getBackground()).getColor());

		WebViewActivity.switchUrl("http://game.test/shop");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://game.test/shop", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, title.getVisibility());

		// endUrl hides the view and the title and clears the title text.
		WebViewActivity.endUrl();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(View.INVISIBLE, title.getVisibility());
		assertEquals("", title.getText().toString());

		// An empty title keeps the title bar hidden while the page is shown.
		WebViewActivity.startUrl("http://game.test/bare", "", 0, 20, 200, 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.INVISIBLE, title.getVisibility());
	}

	@Test
	public void downloadAppResumesAPartialFileAndHandsItToTheInstaller() throws Exception {
		// DownloadApp takes 'url,Name', and the file is saved as Name.apk, here Game.apk.
		String link = url("game") + ",Game";
		File file = new File(FOLDER, "Game.apk");
		files.add(file);
		FOLDER.mkdirs();
		// The first 1000 bytes are already on disk, so the download must ask for bytes=1000- and
		// append the other 29000.
		FileOutputStream partial = new FileOutputStream(file);
		partial.write(apk, 0, 1000);
		partial.close();
		WebViewActivity.registerWebviewCallback("onWeb");

		// The NDGAction link is consumed (true). The callback gets type 0 with the raw argument,
		// and a notification and a start toast appear before the transfer ends.
		assertTrue(client.shouldOverrideUrlLoading(webView, "NDGAction:DownloadApp('" + link + "')"));
		assertEquals("[onWeb 0 " + link + "]", ShadowWebViewActivity.calls.toString());
		assertEquals(1, notifications());
		assertEquals("Downloading Game.apk", ShadowToast.getTextOfLatestToast());
		idleUntilToast("downloaded");

		assertEquals("'Game.apk' downloaded", ShadowToast.getTextOfLatestToast());
		assertEquals("[bytes=1000-]", ranges.toString());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// When the download completes, the file goes to the installer as ACTION_VIEW with the
		// package-archive type, and the notification is removed.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());
		assertEquals(0, notifications());
	}

	@Test
	public void partialFileIsWrittenWholeWhenTheServerIgnoresTheRange() throws Exception {
		File file = new File(FOLDER, "whole.apk");
		FOLDER.mkdirs();
		FileOutputStream partial = new FileOutputStream(file);
		partial.write(apk, 0, 1000);
		partial.close();

		// The server answers 200 with the whole body, so writing must start over rather than
		// append; appending would leave 31000 bytes.
		client.shouldOverrideUrlLoading(webView, url("whole.apk"));
		idleUntilToast("downloaded");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void repeatedFailedAndRefusedDownloadsInstallNothing() throws Exception {
		String plain = url("plain.apk");
		// A second request for the same URL while the first is running is refused with a toast.
		client.shouldOverrideUrlLoading(webView, plain);
		client.shouldOverrideUrlLoading(webView, plain);
		assertEquals("This file is already downloading", ShadowToast.getTextOfLatestToast());
		idleUntilToast("downloaded");
		// Takes the first download's install intent so that the null checks below see only the
		// later downloads.
		shadowOf(activity).getNextStartedActivity();

		// Binding a socket and then closing it gives a loopback port with nothing listening, so
		// the connection fails.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		files.add(new File(FOLDER, "broken.apk"));
		client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:" + gone.getLocalPort() + "/broken.apk");
		idleUntilToast("failed");
		assertEquals("Download of broken.apk failed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A chunked answer carries no length. The download is reported as failed and nothing is
		// installed.
		client.shouldOverrideUrlLoading(webView, url("chunked.apk"));
		idleUntilToast("chunked.apk failed");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Reset so that the toast count below covers only the two refused links.
		ShadowToast.reset();
		// A URL that doesn't end in .apk and a name containing ../ are both refused, with no
		// notification or toast, and nothing is written outside the folder.
		client.shouldOverrideUrlLoading(webView, "NDGAction:DownloadApp('" + url("notes.txt") + "')");
		client.shouldOverrideUrlLoading(webView, "NDGAction:DownloadApp('" + url("game.apk") + ",../escape')");
		assertEquals(0, notifications());
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(new File("/sdcard/escape.apk").exists());
	}

	@Test
	public void launchJumpAndOtherLinks() {
		// Registers a launcher activity for com.other.game with the package manager shadow so that
		// its launch intent can be found.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.other.game";
		info.activityInfo.name = "com.other.game.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, info);
		WebViewActivity.registerWebviewCallback("onWeb");

		// LaunchApp starts that activity and reports callback type 1 with the package name.
		client.shouldOverrideUrlLoading(webView, "NDGAction:LaunchApp('com.other.game')");
		assertEquals("com.other.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("[onWeb 1 com.other.game]", ShadowWebViewActivity.calls.toString());

		// JumpTo hands the URL to an ACTION_VIEW intent outside the app.
		client.shouldOverrideUrlLoading(webView, "NDGAction:JumpTo('http://game.test/forum')");
		Intent jump = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, jump.getAction());
		assertEquals("http://game.test/forum", jump.getDataString());

		// A plain link loads in the web view itself, and no intent is started.
		client.shouldOverrideUrlLoading(webView, "http://game.test/page");
		assertEquals("http://game.test/page", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void alertAndConfirmShowDialogsThatAnswerThePage() {
		final List<Boolean> answers = new ArrayList<Boolean>();
		// Each listener records getResult(), which is true once the dialog confirms. A cancel is
		// checked through the shadow's wasCancelled.
		JsResult alertResult = new JsResult(result -> answers.add(result.getResult()));
		JsResult confirmResult = new JsResult(result -> answers.add(result.getResult()));

		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://game.test", "hello", alertResult);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tip", shadowOf(alert).getTitle().toString());
		// Tapping OK confirms the alert.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[true]", answers.toString());

		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "http://game.test", "buy?", confirmResult);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please choose", shadowOf(confirm).getTitle().toString());
		assertEquals("buy?", shadowOf(confirm).getMessage().toString());
		assertEquals("OK", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The neutral button cancels the confirm instead of confirming it.
		confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(confirmResult).wasCancelled());
	}
}
