/*
 * Parses a pipe-delimited record, with optional text after the first colon, into public fields,
 * and toString joins six of those fields back with pipes.
 */
package com.telsavia.droidcamx;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class Measurement {
	public String label;
	public String owner;
	public String hash;
	
	public String extra;
	
	public int width;
	public int height;
	public long timestamp;

	public static Measurement parse(String str) {
		Measurement m = new Measurement();

		String optional = "";
		int split = str.indexOf(':');
		// Only the first colon splits, so the text after it may contain colons but the six fields
		// before it cannot; for example "640|480|a|b|c|99:x" sets extra to "x".
		if (-1 != str.indexOf(':')) {
			optional = str.substring(split + 1);
			str = str.substring(0, split);
		}

		final String delim = "|";
		String[] fields = TextUtils.split(str, Pattern.quote(delim));
		int index = 0;

		if (fields.length < 6) {
			throw new IllegalArgumentException("Wrong number of fields.");
		}

		m.extra = optional;
		m.width = Integer.parseInt(fields[index++]);
		m.height = Integer.parseInt(fields[index++]);
		m.label = fields[index++];
		m.owner = fields[index++];
		m.hash = fields[index++];
		m.timestamp = Long.parseLong(fields[index++]);
		
		return m;
	}
	
	@Override
	public String toString() {
		// Omits extra, so that value is lost on a round trip through parse.
		return TextUtils.join("|", new Object[] {
				width,
				height,
				label,
				owner,
				hash,
				timestamp
		});
	}
}
