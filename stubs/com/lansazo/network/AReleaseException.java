// Stands in for the DICOM toolkit's AReleaseException; a kind of PixelMed's.
package com.lansazo.network;

public class AReleaseException extends com.pixelmed.network.AReleaseException {
	public AReleaseException(String message) {
		super(message);
	}
}
