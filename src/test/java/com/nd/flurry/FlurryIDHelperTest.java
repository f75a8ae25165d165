/*
 * Checks the channel lookup against the configuration shipped with the app, and checks the
 * package-private IniReader against ini text held in memory.
 */
package com.nd.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryIDHelperTest {

	@Test
	public void shippedChannelGivesItsFlurryKeyAppidAndPath() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();

		// The expected values are those that FlurryIDHelper holds for the shipped channel, so
		// shipping another ChannelID changes them.
		assertEquals("YOUR_FLURRY_API_KEY_1", FlurryIDHelper.getFlurryId(activity));
		Channel channel = FlurryIDHelper.getChannelInfo(activity);
		assertEquals("YOUR_APP_ID_A", channel.getAppid());
		assertEquals("000000", channel.getPath());
	}

	@Test
	public void iniValuesAreFoundOnlyInTheirOwnSection() throws Exception {
		IniReader reader = new IniReader();
		// The first ChannelID comes before any header and is dropped. CRLF endings and spaces
		// around the key and value are trimmed, and the value keeps its trailing '=' signs.
		reader.read(new ByteArrayInputStream(
				"ChannelID=outside\n[Other]\nChannelID=other\n[UpdateInfo]\r\n ChannelID = ab+c== \r\n".getBytes("UTF-8")));

		assertEquals("ab+c==", reader.getValue("UpdateInfo", "ChannelID"));
		assertEquals("other", reader.getValue("Other", "ChannelID"));
		// A missing key in a present section gives null, and so does a missing section.
		assertNull(reader.getValue("UpdateInfo", "ChannelType"));
		assertNull(reader.getValue("Missing", "ChannelID"));
	}
}
