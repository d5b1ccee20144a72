package belsatec.cloud;

import romexis_lib_resource.types.CUser;
import sellemex.types.CImage;

/** An imaging module's help in sending its images to the cloud (the 2D and 3D imaging services). */
public interface ICloudSteward {

	/** Asks who approves the export; null when nobody did. */
	CUser getCUserApprovalForExport(boolean pwdRequired);

	/** Writes a surface model or face photo of the image into the export folder; the file's path, or null. */
	String exportStlOrProfaceToCloudPackage(String exportPath, CImage originalImage, String exportFileName, boolean fileNameIsForEmail);

	void showCadcamExportDeniedMsg();
}
