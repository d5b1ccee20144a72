// Stands in for the DICOM toolkit's PixelDataAttribute (16-bit pixel data per frame); hands the work on to PixelMed's Attribute.
package com.lansazo.dicom;

import java.util.Arrays;

public class PixelDataAttribute extends Attribute {
	private final int m_NumberOfFrames;

	PixelDataAttribute(com.pixelmed.dicom.Attribute attribute, int numberOfFrames) {
		super(attribute);
		m_NumberOfFrames = Math.max(numberOfFrames, 1);
	}

	public short[][] getPixelValues() throws DicomException {
		short[] values = getShortValues();
		int frameLength = values.length / m_NumberOfFrames;
		short[][] frames = new short[m_NumberOfFrames][];
		for (int f = 0; f < m_NumberOfFrames; f++)
			frames[f] = Arrays.copyOfRange(values, f * frameLength, (f + 1) * frameLength);
		return frames;
	}
}
