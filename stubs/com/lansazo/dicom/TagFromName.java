// Stands in for the DICOM toolkit's TagFromName; the tags are PixelMed's, plus the ones its list lacks.
package com.lansazo.dicom;

import com.pixelmed.dicom.AttributeTag;

public class TagFromName extends com.pixelmed.dicom.TagFromName {
	public static final AttributeTag TransactionUID = new AttributeTag(0x0008, 0x1195);
	public static final AttributeTag FailedSOPSequence = new AttributeTag(0x0008, 0x1198);
	public static final AttributeTag CommandGroupLength = new AttributeTag(0x0000, 0x0000);
	public static final AttributeTag EventTypeID = new AttributeTag(0x0000, 0x1002);
	public static final AttributeTag ActionTypeID = new AttributeTag(0x0000, 0x1008);
}
