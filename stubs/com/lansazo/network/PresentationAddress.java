// Stands in for the DICOM toolkit's PresentationAddress; PixelMed's does the work.
package com.lansazo.network;

public class PresentationAddress extends com.pixelmed.network.PresentationAddress {
	public PresentationAddress(String hostname, int port) {
		super(hostname, port);
	}
}
