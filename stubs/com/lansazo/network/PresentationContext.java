// Stands in for the DICOM toolkit's PresentationContext; PixelMed's does the work.
package com.lansazo.network;

import java.util.LinkedList;

public class PresentationContext extends com.pixelmed.network.PresentationContext {
	PresentationContext(byte identifier, String abstractSyntaxUID, LinkedList<String> transferSyntaxUIDs) {
		super(identifier, abstractSyntaxUID, transferSyntaxUIDs);
	}
}
