// Stands in for the DICOM toolkit's DicomInputStream; hands the work on to PixelMed's DicomInputStream.
package com.lansazo.dicom;

import java.io.IOException;
import java.io.InputStream;

public class DicomInputStream extends com.pixelmed.dicom.DicomInputStream {
	private com.pixelmed.dicom.TransferSyntax m_From;
	private TransferSyntax m_TransferSyntax;

	public DicomInputStream(InputStream i) throws IOException {
		super(i);
	}

	public DicomInputStream(InputStream i, String transferSyntaxUID, boolean readMetaHeader) throws IOException {
		super(i, transferSyntaxUID, readMetaHeader);
	}

	public TransferSyntax getTransferSyntaxInUse() {
		com.pixelmed.dicom.TransferSyntax ts = super.getTransferSyntaxInUse();
		if (ts != m_From) {
			m_From = ts;
			m_TransferSyntax = ts == null ? null : new TransferSyntax(ts.getUID());
		}
		return m_TransferSyntax;
	}
}
