// Stands in for the DICOM toolkit's CFindRequestCommandMessage; PixelMed's builds the command.
package com.lansazo.network;

import java.io.IOException;

import com.lansazo.dicom.DicomException;

public class CFindRequestCommandMessage {
	private final byte[] m_Bytes;

	public CFindRequestCommandMessage(String affectedSOPClassUID) throws DicomException, IOException {
		try {
			m_Bytes = new com.pixelmed.network.CFindRequestCommandMessage(affectedSOPClassUID).getBytes();
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public byte[] getBytes() {
		return m_Bytes;
	}
}
