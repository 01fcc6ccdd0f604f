/*
 * A LengthMeasurer whose measure returns 256 for every argument, including null.
 */
package com.telsavia.droidcamx;

public class FixedLengthMeasurer implements LengthMeasurer {

	@Override
	public int measure(String arg) {
		return 256;
	}

}
