// Stands in for the DICOM toolkit's IdentifierHandler (PixelMed's counterpart, on this toolkit's lists), given each identifier a query returns.
package com.lansazo.network;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;

public class IdentifierHandler {
	public void doSomethingWithIdentifier(AttributeList identifier) throws DicomException {
	}
}
