// Stands in for the DICOM toolkit's CompositeResponseHandler; PixelMed's gathers the responses, handed on here as this toolkit's lists.
package com.lansazo.network;

import java.io.IOException;

import com.lansazo.dicom.AttributeList;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationDataValue;

public abstract class CompositeResponseHandler extends com.pixelmed.network.CompositeResponseHandler {
	private byte m_PresentationContextIDUsed;

	public void sendPDataIndication(PDataPDU pdu, com.pixelmed.network.Association association) throws com.pixelmed.network.DicomNetworkException, com.pixelmed.dicom.DicomException, IOException {
		if (!pdu.getPDVList().isEmpty())
			m_PresentationContextIDUsed = ((PresentationDataValue) pdu.getPDVList().getFirst()).getPresentationContextID();
		super.sendPDataIndication(pdu, association);
	}

	/** The presentation context of the message being handled. */
	public byte getPresentationContextIDUsed() {
		return m_PresentationContextIDUsed;
	}

	protected final void evaluateStatusAndSetSuccess(com.pixelmed.dicom.AttributeList list) {
		evaluateStatusAndSetSuccess(new AttributeList(list));
	}

	protected final void makeUseOfDataSet(com.pixelmed.dicom.AttributeList list) {
		makeUseOfDataSet(new AttributeList(list));
	}

	protected abstract void evaluateStatusAndSetSuccess(AttributeList list);

	protected void makeUseOfDataSet(AttributeList list) {
	}
}
