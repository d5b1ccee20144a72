// Stands in for the DICOM toolkit's SequenceItem; hands the work on to PixelMed's SequenceItem.
package com.lansazo.dicom;

public class SequenceItem {
	private final com.pixelmed.dicom.SequenceItem m_Item;

	SequenceItem(com.pixelmed.dicom.SequenceItem item) {
		m_Item = item;
	}

	public AttributeList getAttributeList() {
		return new AttributeList(m_Item.getAttributeList());
	}
}
