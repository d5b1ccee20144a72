// Stand-in for the jaw tracker vendor's capture API (a device): a capture call failed.
package com.taltalor.pmiiwrapper.exceptions;

public class PmiiCaptureException extends Exception {
	public PmiiCaptureException(String message) {
		super(message);
	}
}
