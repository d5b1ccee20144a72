// Stands in for the DICOM toolkit's FileMetaInformation; hands the work on to PixelMed's.
package com.lansazo.dicom;

public class FileMetaInformation {
	public static void addFileMetaInformation(AttributeList list, String transferSyntaxUID, String sourceApplicationEntityTitle) throws DicomException {
		try {
			com.pixelmed.dicom.FileMetaInformation.addFileMetaInformation(list.getList(), transferSyntaxUID, sourceApplicationEntityTitle);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new DicomException(e.getMessage());
		}
	}
}
