package sellemex.tools;

import sellemex.types.CDecodedImage;

/** Reads DICOM files into images for an import. */
public interface IDicomImportMediator {

	/** The volume (or image) of the DICOM file, null when it can't be read. */
	CDecodedImage load3DImageFromFile(String path);
}
