/*
 * Declares the steps for taking in a received cloud package. The package is imported either from a
 * zip file or from files that are already unzipped, and its content is then opened for a patient.
 * That content can be 2D images, an ortho case, a 3D case or model with its surface models, an
 * attachment, a smile design case or a CAD/CAM case.
 */
package sellemex.cloud;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import romexis_lib_resource.types.CPatient;
import sellemex.types.CCloudCase;
import sellemex.types.CImage;

/** Imports received cloud packages into the patient data and opens their content. */
public interface ICloudPackageInputHandler {

	CCloudCase importCloudCaseZip(File zipFile, CPatient cpatient, boolean smileDesignImport);

	boolean importUnzippedCloudCase(List<File> unzippedFiles, CPatient cpatient);

	void open2dImages(CPatient casePatient, int imageId);

	void open2dImages(CPatient casePatient, ArrayList<Integer> imagesIDsToOpen);

	void openPatient(CPatient cpatient);

	void openOrthoCase(CPatient cpatient, ArrayList<Integer> orthoCases);

	void open3dCaseImage(CCloudCase caseObj);

	void open3dCaseImage(CImage cimage3dOrModel, LinkedList<CImage> surfaceModels, CPatient cpatient);

	void openAttachment(CImage cimage);

	void openSmileDesignCase(CPatient casePatient, ArrayList<Integer> imagesIDsToOpen);

	void openCadCamCase(CPatient casePatient);

	void onDownloadImportOpen(boolean onDownload, CCloudCase mainCaseObj);

	/**
	 * The view set here is the counterpart of ICloudCaseView.setInputHandler.
	 */
	void setParentView(ICloudCaseView cloudCaseView);
}
