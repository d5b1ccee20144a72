// Stands in for the DICOM toolkit's DicomNetworkException; a kind of PixelMed's.
package com.lansazo.network;

public class DicomNetworkException extends com.pixelmed.network.DicomNetworkException {
	public DicomNetworkException(String message) {
		super(message);
	}

	static DicomNetworkException of(com.pixelmed.network.DicomNetworkException e) {
		return e instanceof DicomNetworkException ? (DicomNetworkException) e : new DicomNetworkException(e.getMessage());
	}
}
