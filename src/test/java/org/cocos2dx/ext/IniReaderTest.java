/*
 * Checks the org.cocos2dx.ext IniReader, which reads a file by path and takes no section name. A
 * temp file is written, values are read as int and as string, and an absent key must read as ""
 * and 0.
 */
package org.cocos2dx.ext;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class IniReaderTest {

	@Test
	public void readsAFileAndGivesEmptyAndZeroForAnAbsentKey() throws Exception {
		File file = File.createTempFile("update", ".ini");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("[UpdateInfo]\nChannelType=8\nName=sango\n".getBytes("UTF-8"));
		out.close();

		IniReader reader = new IniReader(file.getPath());
		assertEquals(8, reader.getValueInt("ChannelType"));
		assertEquals("sango", reader.getValueStr("Name"));
		assertEquals("", reader.getValueStr("ChannelID"));
		assertEquals(0, reader.getValueInt("ChannelID"));
	}
}
