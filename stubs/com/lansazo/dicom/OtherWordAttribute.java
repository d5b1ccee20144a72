// Stands in for the DICOM toolkit's OtherWordAttribute (16-bit words, e.g. pixel data); hands the work on to PixelMed's.
package com.lansazo.dicom;

import com.pixelmed.dicom.AttributeTag;

public class OtherWordAttribute extends Attribute {
	public OtherWordAttribute(AttributeTag tag) {
		super(new com.pixelmed.dicom.OtherWordAttribute(tag));
	}
}
