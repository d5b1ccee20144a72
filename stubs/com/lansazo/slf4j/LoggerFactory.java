// Stands in for the DICOM toolkit's logging shim; hands on to PixelMed's.
package com.lansazo.slf4j;

public class LoggerFactory {
	public static Logger getLogger(Class<?> c) {
		return new Logger(com.pixelmed.slf4j.LoggerFactory.getLogger(c));
	}
}
