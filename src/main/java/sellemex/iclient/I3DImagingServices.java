package sellemex.iclient;

import java.awt.Frame;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public interface I3DImagingServices {

	/** Imports a CAD/CAM case (zip file) for the patient through the import dialog. */
	void importCadCamDlg(CUser cUser, CPatient cPatient, Frame frame, String cadcamZIPfile);

	/** Imports a 3D file (DICOM, STL, PLY, PRO) into the 3D module. */
	void import3DService(String fileName);
}
