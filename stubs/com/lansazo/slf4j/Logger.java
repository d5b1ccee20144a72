// Stands in for the DICOM toolkit's logging shim; hands on to PixelMed's.
package com.lansazo.slf4j;

public class Logger {
	private final com.pixelmed.slf4j.Logger m_Logger;

	Logger(com.pixelmed.slf4j.Logger logger) {
		m_Logger = logger;
	}

	public void info(String msg) {
		m_Logger.info(msg);
	}
}
