package sellemex.iclient;

import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import romexis_lib_resource.types.CPatient;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

/** The client's DICOM file services, as modules get them from the application. */
public interface IDicomServices {

	/**
	 * Saves the image as DICOM file(s) at path (a volume of single slices as path + NNN.dcm).
	 *
	 * @return the names of the files written, null on failure
	 */
	LinkedList<String> saveImageDicom(String ourAETitle, CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, boolean enhancedCT,
			CStudy cstudy, String path, ProgressMonitor monitor, boolean sendAnnotations, boolean anonymize, int anonymizingIndex,
			boolean anonymizeNameOnly, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities, int nCompressMode);
}
