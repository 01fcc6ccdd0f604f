/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.telsavia.droidcamx;

public class ConversionException extends Exception {
	public ConversionException(String message) {
		super(message);
	}
}
