package sellemex.iclient;

import java.awt.Frame;
import java.io.File;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.types.CImage;

public interface I3DImagingServices {

	/** Imports a CAD/CAM case (zip file) for the patient through the import dialog. */
	void importCadCamDlg(CUser cUser, CPatient cPatient, Frame frame, String cadcamZIPfile);

	/** Imports a 3D file (DICOM, STL, PLY, PRO) into the 3D module. */
	void import3DService(String fileName);

	CUser getCUser();

	void setPatient(CPatient cpatient);

	/** Stores a face scan (.pro) for the patient; returns its image. */
	CImage importProFaceImage(File proFile, CPatient cpatient);

	/** Stores an OBJ model for the patient (from the file, or the bytes); returns its image. */
	CImage onImportOBJFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport, CPatient patient);
}
