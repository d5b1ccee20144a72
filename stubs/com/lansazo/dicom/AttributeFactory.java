// Stands in for the DICOM toolkit's AttributeFactory; PixelMed's makes the attribute of the dictionary's value representation.
package com.lansazo.dicom;

import com.pixelmed.dicom.AttributeTag;

public class AttributeFactory {
	public static Attribute newAttribute(AttributeTag tag) throws DicomException {
		try {
			com.pixelmed.dicom.Attribute a = com.pixelmed.dicom.AttributeFactory.newAttribute(tag);
			return a instanceof com.pixelmed.dicom.SequenceAttribute ? new SequenceAttribute((com.pixelmed.dicom.SequenceAttribute) a) : new Attribute(a);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}
}
