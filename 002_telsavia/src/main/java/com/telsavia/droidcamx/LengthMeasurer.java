/*
 * Callback interface whose one method returns an int for a string.
 */
package com.telsavia.droidcamx;

public interface LengthMeasurer {
	int measure(String arg);
}
