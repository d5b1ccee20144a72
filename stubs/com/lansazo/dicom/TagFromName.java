// Stands in for the DICOM toolkit's TagFromName; the tags are PixelMed's, plus the ones its list lacks.
package com.lansazo.dicom;

import com.pixelmed.dicom.AttributeTag;

public class TagFromName extends com.pixelmed.dicom.TagFromName {
	public static final AttributeTag TransactionUID = new AttributeTag(0x0008, 0x1195);
}
