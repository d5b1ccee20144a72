// Stands in for the DICOM toolkit's Attribute; hands the work on to PixelMed's Attribute.
package com.lansazo.dicom;

import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.ValueRepresentation;

public class Attribute {
	final com.pixelmed.dicom.Attribute m_Attribute;

	public Attribute(com.pixelmed.dicom.Attribute attribute) {
		m_Attribute = attribute;
	}

	// Sequences and unencapsulated 16-bit pixel data come back as their own kinds.
	static Attribute wrap(com.pixelmed.dicom.Attribute a, com.pixelmed.dicom.AttributeList list) {
		if (a == null)
			return null;
		if (a instanceof com.pixelmed.dicom.SequenceAttribute)
			return new SequenceAttribute((com.pixelmed.dicom.SequenceAttribute) a);
		if (a.getTag().equals(TagFromName.PixelData) && ValueRepresentation.isOtherWordVR(a.getVR()))
			return new PixelDataAttribute(a, com.pixelmed.dicom.Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1));
		return new Attribute(a);
	}

	public static int getSingleIntegerValueOrDefault(AttributeList list, AttributeTag tag, int dflt) {
		return com.pixelmed.dicom.Attribute.getSingleIntegerValueOrDefault(list.getList(), tag, dflt);
	}

	public static double getSingleDoubleValueOrDefault(AttributeList list, AttributeTag tag, double dflt) {
		return com.pixelmed.dicom.Attribute.getSingleDoubleValueOrDefault(list.getList(), tag, dflt);
	}

	public AttributeTag getTag() {
		return m_Attribute.getTag();
	}

	public String getSingleStringValueOrEmptyString() {
		return m_Attribute.getSingleStringValueOrEmptyString();
	}

	public String getSingleStringValueOrNull() {
		return m_Attribute.getSingleStringValueOrNull();
	}

	public byte[] getByteValues() throws DicomException {
		try {
			return m_Attribute.getByteValues();
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public double[] getDoubleValues() throws DicomException {
		try {
			return m_Attribute.getDoubleValues();
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public void addValue(String value) throws DicomException {
		try {
			m_Attribute.addValue(value);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public void addValue(int value) throws DicomException {
		try {
			m_Attribute.addValue(value);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public void setValues(byte[] values) throws DicomException {
		try {
			m_Attribute.setValues(values);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public void setValues(short[] values) throws DicomException {
		try {
			m_Attribute.setValues(values);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public short[] getShortValues() throws DicomException {
		try {
			return m_Attribute.getShortValues();
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public String toString() {
		return m_Attribute.toString();
	}
}
