/*
 * Maps a key and value to a string; only convertStrict declares ConversionException.
 */
package com.telsavia.droidcamx;

public interface Converter {
	String convert(String key, String value);
	String convertStrict(String key, String value)
			throws ConversionException;
}
