/*
 * Tests SessionCalc's daily record, a properties file sessionCalc.txt in the app's files dir
 * holding ostime, stime, snum and versionCode, against the reports it sends to a local StatServer.
 * Each test resets the SessionCalc singleton, seeds, corrupts or blocks the record, and drives
 * MainApplication's lifecycle. It then reads back the record and the reports. awaitAnswer holds
 * back a stop until a report's answer has been logged, because whether the record is saved depends
 * on that answer having arrived.
 */
package com.nd.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nd.application.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stat.StatServer;

@RunWith(RobolectricTestRunner.class)
public class SessionCalcTest {
	private static final String DAY = "yyyy-MM-dd HH:mm:ss";
	private StatServer statServer;
	private ActivityController<MainApplication> controller;

	@Before
	public void setUp() throws Exception {
		// Clears the cached singleton by reflection so that each test's SessionCalc reads its own
		// record, not state left by an earlier test.
		ReflectionHelpers.setStaticField(SessionCalc.class, "sessionCalc", null);
		// Started before the activity so that reports sent during setup are received.
		statServer = StatServer.start();
		// Only built here; each test decides how far to drive the lifecycle.
		controller = Robolectric.buildActivity(MainApplication.class);
	}

	@After
	public void tearDown() throws Exception {
		statServer.stop();
	}

	private File recordFile() {
		return new File(controller.get().getFilesDir(), "sessionCalc.txt");
	}

	/**
	 * Writes the given strings as the record. mkdirs is needed because the files dir may not exist
	 * before the activity is created.
	 */
	private void writeRecord(String ostime, String stime, String snum, String versionCode) throws Exception {
		Properties record = new Properties();
		record.setProperty("ostime", ostime);
		record.setProperty("stime", stime);
		record.setProperty("snum", snum);
		record.setProperty("versionCode", versionCode);
		recordFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(recordFile());
		record.store(out, null);
		out.close();
	}

	private Properties readRecord() throws Exception {
		Properties record = new Properties();
		FileInputStream in = new FileInputStream(recordFile());
		record.load(in);
		in.close();
		return record;
	}

	/** Waits, bounded, for HttpPost to log that it has taken the answer to a report. */
	private static void awaitAnswer(int answers) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			int count = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("httpPost")) {
				if (!item.msg.startsWith("http://")) {
					count++;
				}
			}
			if (count >= answers) {
				return;
			}
			Thread.sleep(10);
		}
		// Fails after about 10 s, so a lost answer ends the test instead of hanging it.
		throw new AssertionError("no answer to the report");
	}

	@Test
	public void firstStartReportsInstallAndStopSavesTheRecord() throws Exception {
		// No record file exists, so setup is a first start and sends an install report.
		controller.setup();

		Map<String, String> report = statServer.nextReport(10);
		assertEquals("install", report.get("op"));
		assertEquals("000000", report.get("path"));
		assertEquals("YOUR_APP_ID_A", report.get("appid"));
		assertEquals("1.0", report.get("version"));
		assertEquals("1", report.get("versioncode"));
		// Stopping only after the answer matters: an install that gets no answer is not saved, as
		// failedInstallIsNotSavedAndIsReportedAgainOnTheNextStart shows.
		awaitAnswer(1);
		controller.pause().stop();

		Properties record = readRecord();
		assertEquals("1", record.getProperty("snum"));
		assertEquals("1", record.getProperty("versionCode"));
		// stime counts whole seconds, so the few milliseconds between setup and stop round down to
		// 0.
		assertEquals("0", record.getProperty("stime"));
		assertTrue(record.getProperty("ostime").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
	}

	@Test
	public void startOnTheSameDayRaisesSnumAndStopAddsWholeSeconds() throws Exception {
		// The record is stamped now with stime 5, snum 2 and the app's own versionCode 1, so this
		// start is a same-day start with nothing to report.
		writeRecord(new SimpleDateFormat(DAY).format(new Date()), "5", "2", "1");
		controller.setup();
		Session session = ReflectionHelpers.getField(SessionCalc.getInstance(controller.get()), "session");
		// Backdates the session start by 125.4 s. At stop, 5 + 125 whole seconds gives stime 130,
		// and the 0.4 s is dropped.
		session.setStartDate(new Date(System.currentTimeMillis() - 125400));
		controller.pause().stop();

		Properties record = readRecord();
		assertEquals("3", record.getProperty("snum"));
		assertEquals("130", record.getProperty("stime"));
		// A same-day start with the same version sends no report.
		assertNull(statServer.nextReport(1));
	}

	@Test
	public void recordOfAnEarlierDayIsReportedAsSessionAndStartedAnew() throws Exception {
		// Two days back, so the record is from an earlier day at any time of day.
		String ostime = new SimpleDateFormat(DAY).format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		writeRecord(ostime, "300", "4", "1");
		controller.setup();

		Map<String, String> report = statServer.nextReport(10);
		assertEquals("session", report.get("op"));
		// The old record is sent as a one-element JSON array: ostime and stime as strings, snum as
		// a number. The record then starts over at snum 1, stime 0 and a new ostime.
		assertEquals("[{\"ostime\":\"" + ostime + "\",\"stime\":\"300\",\"snum\":4}]", report.get("data"));
		awaitAnswer(1);
		controller.pause().stop();
		Properties record = readRecord();
		assertEquals("1", record.getProperty("snum"));
		assertEquals("0", record.getProperty("stime"));
		assertFalse(ostime.equals(record.getProperty("ostime")));
	}

	@Test
	public void recordOfAnotherVersionIsReportedAsUpdate() throws Exception {
		// Same day, but versionCode 0 differs from the app's 1, so the start reports update.
		writeRecord(new SimpleDateFormat(DAY).format(new Date()), "40", "3", "0");
		controller.setup();

		assertEquals("update", statServer.nextReport(10).get("op"));
		awaitAnswer(1);
		// Read without a stop: once the update has been answered, the record has already been
		// rewritten with snum 1 and versionCode 1.
		Properties record = readRecord();
		assertEquals("1", record.getProperty("snum"));
		assertEquals("1", record.getProperty("versionCode"));
	}

	@Test
	public void recordOfAnotherVersionOnAnEarlierDayIsReportedAsSessionAndUpdate() throws Exception {
		// Both the day and the version differ, so two reports are sent. Their order isn't fixed,
		// so the ops are gathered into a set, and a missing report adds "none" so that the match
		// fails.
		writeRecord(new SimpleDateFormat(DAY).format(new Date(System.currentTimeMillis() - 86400000L)), "40", "3", "0");
		controller.setup();

		Set<String> ops = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			Map<String, String> report = statServer.nextReport(10);
			ops.add(report == null ? "none" : report.get("op"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("session", "update")), ops);
	}

	@Test
	public void unansweredReportSkipsOneSave() throws Exception {
		// The server is stopped first, so the session report gets no successful answer.
		statServer.stop();
		writeRecord(new SimpleDateFormat(DAY).format(new Date(System.currentTimeMillis() - 2 * 86400000L)), "300", "4", "1");
		// Only create is driven, so the lifecycle starts no session and the test calls SessionCalc
		// directly.
		Activity activity = controller.create().get();
		SessionCalc calc = SessionCalc.getInstance(activity);

		calc.onStartSession(FlurryIDHelper.getChannelInfo(activity));
		awaitAnswer(1);
		// The first end after the unanswered report leaves the old record, with stime 300, on
		// disk. The second end saves the fresh record, with stime 0.
		calc.onEndSession();
		assertEquals("300", readRecord().getProperty("stime"));
		calc.onEndSession();
		assertEquals("0", readRecord().getProperty("stime"));
	}

	@Test
	public void failedInstallIsNotSavedAndIsReportedAgainOnTheNextStart() throws Exception {
		// With no server the install report fails, and the stop then writes no record.
		statServer.stop();
		controller.setup();
		awaitAnswer(1);
		controller.pause().stop();
		assertFalse(recordFile().exists());

		// Because nothing was saved, the restart is again a first start and sends install.
		// awaitAnswer(2) waits for this second answer on top of the first run's.
		statServer = StatServer.start();
		controller.restart().resume();
		assertEquals("install", statServer.nextReport(10).get("op"));
		awaitAnswer(2);
		controller.pause().stop();
		assertTrue(recordFile().exists());
	}

	@Test
	public void emptyRecordStartsAFreshOne() throws Exception {
		recordFile().getParentFile().mkdirs();
		// A zero-byte record starts a fresh one at snum 1 without sending an install report.
		new FileOutputStream(recordFile()).close();
		controller.setup();
		controller.pause().stop();

		assertEquals("1", readRecord().getProperty("snum"));
		assertNull(statServer.nextReport(1));
	}

	@Test
	public void unwritableRecordDoesNotStopTheActivity() throws Exception {
		// A directory where the record should be makes the write fail. The stop must still
		// complete and leave the directory as it was.
		recordFile().mkdirs();
		controller.setup();
		awaitAnswer(1);
		controller.pause().stop();
		assertTrue(recordFile().isDirectory());
	}
}
