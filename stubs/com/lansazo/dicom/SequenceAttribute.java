// Stands in for the DICOM toolkit's SequenceAttribute; hands the work on to PixelMed's SequenceAttribute.
package com.lansazo.dicom;

import java.util.Iterator;

import com.pixelmed.dicom.AttributeTag;

public class SequenceAttribute extends Attribute {
	public SequenceAttribute(AttributeTag tag) {
		super(new com.pixelmed.dicom.SequenceAttribute(tag));
	}

	SequenceAttribute(com.pixelmed.dicom.SequenceAttribute attribute) {
		super(attribute);
	}

	public void addItem(AttributeList item) {
		((com.pixelmed.dicom.SequenceAttribute) m_Attribute).addItem(item.getList());
	}

	public Iterator<SequenceItem> iterator() {
		final Iterator<com.pixelmed.dicom.SequenceItem> items = ((com.pixelmed.dicom.SequenceAttribute) m_Attribute).iterator();
		return new Iterator<SequenceItem>() {
			public boolean hasNext() {
				return items.hasNext();
			}

			public SequenceItem next() {
				return new SequenceItem(items.next());
			}
		};
	}
}
