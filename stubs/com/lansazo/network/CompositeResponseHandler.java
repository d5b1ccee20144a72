// Stands in for the DICOM toolkit's CompositeResponseHandler; PixelMed's gathers the responses, handed on here as this toolkit's lists.
package com.lansazo.network;

import com.lansazo.dicom.AttributeList;

public abstract class CompositeResponseHandler extends com.pixelmed.network.CompositeResponseHandler {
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
