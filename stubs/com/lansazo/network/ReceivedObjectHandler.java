// Stands in for the DICOM toolkit's ReceivedObjectHandler (PixelMed's counterpart), told of each object a storage SCP receives.
package com.lansazo.network;

import java.io.IOException;

import com.lansazo.dicom.DicomException;

import sellemex.types.CDicomActivity;

public abstract class ReceivedObjectHandler {
	/**
	 * @param activity the DICOM activity of the association the object came on (may be null)
	 */
	public abstract void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle, CDicomActivity activity)
			throws DicomNetworkException, DicomException, IOException;
}
