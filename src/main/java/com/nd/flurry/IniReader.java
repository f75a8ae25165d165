/*
 * Parses an ini stream once into a map from section name to that section's key/value map, and
 * getValue then looks values up in it. read must run before getValue, which otherwise finds no
 * sections and returns null.
 */
package com.nd.flurry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Reads an ini file of [section] headers and key=value lines; a value is kept as written after
 * the first '='.
 */
class IniReader {
	private HashMap<String, HashMap<String, String>> sections = new HashMap<String, HashMap<String, String>>();

	public void read(InputStream input) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		HashMap<String, String> section = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// Lines are trimmed first, so CRLF endings and indentation don't matter. eq > 0 drops
			// lines with no '=' and lines that start with '='.
			int eq = line.indexOf('=');
			if (line.startsWith("[") && line.endsWith("]")) {
				// A repeated section name replaces the earlier section's map, and a repeated key
				// keeps its last value.
				section = new HashMap<String, String>();
				sections.put(line.substring(1, line.length() - 1).trim(), section);
			} else if (section != null && eq > 0) {
				section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		reader.close();
	}

	/**
	 * Returns null when the section or the key is absent.
	 */
	public String getValue(String section, String key) {
		HashMap<String, String> values = sections.get(section);
		return (null == values) ? null : values.get(key);
	}
}
