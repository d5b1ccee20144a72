package valroro.pmdicom;

import java.io.File;

import ralradex.tools.RxLogWriter;
import sellemex.tools.IDicomImportMediator;
import sellemex.types.CDecodedImage;
import valroro.service.DcmImage;

/** Reads DICOM files for imports through the program's DICOM reader. */
public class DicomImportMediator implements IDicomImportMediator {

	@Override
	public CDecodedImage load3DImageFromFile(String path) {
		try {
			DcmImage dcm = new DcmImage();
			// loadFile tells whether the file was compressed; the image is there either way
			if (path != null && new File(path).isFile()) {
				dcm.loadFile(new File(path));
				return dcm.getCDImage();
			}
		} catch (Exception e) {
			RxLogWriter.writeStackTrace(e);
		}
		return null;
	}
}
