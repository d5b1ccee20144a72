/*
 * Declares the 3D module's services in four parts. These are importing CAD/CAM cases and 3D files;
 * control of the patient, user, image list and sub-views; volume reconstruction, stitching and
 * license release; and import and export of 3D data as DICOM, STL, OBJ, face scans and info files.
 */
package sellemex.iclient;

import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;
import javafx.beans.property.SimpleIntegerProperty;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;
import sellemex.tools.ExportCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.typesg.Implant;
import valroro.types.CWorklistEntry;

/** The 3D module's services to the rest of the program (found through the host's service registry). */
public interface I3DImagingServices {

	/** Imports a CAD/CAM case (zip file) for the patient through the import dialog. */
	void importCadCamDlg(CUser cUser, CPatient cPatient, Frame frame, String cadcamZIPfile);

	/** Imports a 3D file (DICOM, STL, PLY, PRO) into the 3D module. */
	void import3DService(String fileName);

	// ---- patient, user, images and sub-views

	CPatient getPatient();

	void setPatient(CPatient cpatient);

	void setWorklistEntry(CWorklistEntry worklistEntry);

	CUser getCUser();

	Device getClientWorkstation();

	/**
	 * Gives only the workstation's id as an int, next to getClientWorkstation, which returns the
	 * whole Device row.
	 */
	int getClientWsId();

	void updateImageList(boolean resetCurrentImage);

	void setCImage(CImage cimage, boolean addToList);

	boolean setSelectedWithImage(int imageID);

	boolean deleteImage(CImage cimage);

	/**
	 * Declared to throw any Exception, so a caller must catch or pass on a failed insert.
	 */
	CImage insertImage(CImage cimage) throws Exception;

	void storeCurrentCImage();

	LinkedList<Implant> getCurrentImplants();

	void pressButton(String name);

	String[] getSubModules();

	boolean setSubModule(String name);

	int getSelectedSubModule();

	/**
	 * A JavaFX property, so callers can bind to or listen for changes of the sub-module index that
	 * getSelectedSubModule reads once.
	 */
	SimpleIntegerProperty selectedSubModuleProperty();

	int[] getDisablingPermissionCodes();

	CView3d createRadiologyView(String finding);

	boolean setRadiologyView(int viewID);

	void onDigitalCast();

	// ---- reconstruction and stitching

	void fetchDataSet();

	void partialReconstruction();

	void reconstructVolume();

	void reReconstructVolume();

	void releaseLicenses();

	CImage stitchForViewer(LinkedList<CImage> imagesToStitch);

	CImage stitchForViso(LinkedList<CImage> imagesToStitch);

	/** A volume of the list with its voxels, read to be stitched. */
	CImage readImageDataForStitching(sellemex.typesg.ImageInfo info);

	/**
	 * Takes the 2D imaging services as a parameter, so the implementation works through the object
	 * it is given.
	 */
	void reconstructSmartPan(IImagingServices didapiServices);

	// ---- import and export

	CImage importProFaceImage(File proFile, CPatient cpatient);

	CImage storeProfaceImage(byte[] plyBytes, byte[] textureBytes);

	void addProfaceOverlay(CImage savedProFaceCImage, int cbctId) throws Exception;

	void importSTLToViewer(File stlFile, CImage parentCImage, int stlNumber);

	/**
	 * Returns the resulting image, where onImportSTLFile returns nothing; both take the file
	 * together with its bytes.
	 */
	CImage onImportOBJFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport, CPatient patient);

	void onImportSTLFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport);

	void importRawImage();

	void exportSTL();

	void exportImplantsToMaterialise();

	String exportSTLfromDBService(CImage cimage, String path, String filenameBase);

	/**
	 * Returns a list of strings, like exportDcmImageToFile below.
	 */
	LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase, boolean anonymizeNameOnly);

	void exportDicomImage(CPatient cpatient, IRxApplication app, CDecodedImage cdImage, File targetImgFolder, String fileName, boolean useProcImage,
			boolean anonymize);

	/**
	 * anonymize and anonymizeNameOnly are separate flags, and nCompressMode is a plain int whose
	 * allowed values are left to the implementation.
	 */
	LinkedList<String> exportDcmImageToFile(boolean anonymize, boolean anonymizeNameOnly, ExportCase exportCase, int nCompressMode, boolean enhancedCT,
			CStudy cstudy, String pathName, CDecodedImage volumeImage) throws Exception;

	/**
	 * The info file name is passed without its suffix, and format is a plain String.
	 */
	void writeImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly,
			String caseDescription, CUser user);
}
