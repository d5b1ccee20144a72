// Stands in for the DICOM toolkit's DicomException (PixelMed's are turned into this one).
package com.lansazo.dicom;

public class DicomException extends Exception {
	public DicomException(String message) {
		super(message);
	}
}
