// Stands in for the DICOM toolkit's TransferSyntax (toString gives the UID); the UIDs and rules are PixelMed's.
package com.lansazo.dicom;

public class TransferSyntax extends com.pixelmed.dicom.TransferSyntax {
	public TransferSyntax(String uid) {
		super(uid);
	}
}
