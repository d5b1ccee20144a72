// Stand-in for the jaw tracker vendor's capture API (a device): the API could not be loaded.
package com.taltalor.pmiiwrapper.exceptions;

public class PmiiApiLoadingException extends Exception {
	public PmiiApiLoadingException(String message) {
		super(message);
	}
}
