// Stands in for the DICOM toolkit's AttributeList; hands the work on to PixelMed's AttributeList.
package com.lansazo.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import com.pixelmed.dicom.AttributeTag;

public class AttributeList {
	private final com.pixelmed.dicom.AttributeList m_List;

	public AttributeList() {
		this(new com.pixelmed.dicom.AttributeList());
	}

	public AttributeList(com.pixelmed.dicom.AttributeList list) {
		m_List = list;
	}

	public com.pixelmed.dicom.AttributeList getList() {
		return m_List;
	}

	// Encapsulated pixel data without a PixelMed codec makes the read fail.
	public long read(DicomInputStream i) throws IOException, DicomException {
		try {
			return m_List.read(i);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public long read(DicomInputStream i, AttributeTag stopTag) throws IOException, DicomException {
		try {
			return m_List.read(i, stopTag);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public Attribute get(AttributeTag tag) {
		return Attribute.wrap(m_List.get(tag), m_List);
	}

	public void put(Attribute a) {
		m_List.put(a.m_Attribute);
	}

	public Collection<Attribute> values() {
		Collection<Attribute> values = new ArrayList<Attribute>();
		for (com.pixelmed.dicom.Attribute a : m_List.values())
			values.add(Attribute.wrap(a, m_List));
		return values;
	}

	public void write(String fileName, String transferSyntaxUID, boolean useMeta, boolean useBufferedStream) throws IOException, DicomException {
		try {
			m_List.write(fileName, transferSyntaxUID, useMeta, useBufferedStream);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}

	public String toString() {
		return m_List.toString();
	}
}
