// Stands in for the DICOM toolkit's IdentifierMessage: a data set encoded in a transfer syntax by PixelMed.
package com.lansazo.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.pixelmed.dicom.DicomOutputStream;

public class IdentifierMessage {
	private final byte[] m_Bytes;

	public IdentifierMessage(AttributeList list, String transferSyntaxUID) throws DicomException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			list.getList().write(new DicomOutputStream(bytes, null, transferSyntaxUID));
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
		m_Bytes = bytes.toByteArray();
	}

	public byte[] getBytes() {
		return m_Bytes;
	}
}
