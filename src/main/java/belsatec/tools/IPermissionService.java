package belsatec.tools;

import romexis_lib_resource.types.CPatient;

/** The current user's rights for the modules' jobs; the ...WithAuthDlg checks tell the user when they fail. */
public interface IPermissionService {

	boolean authorizedForExport();

	boolean authorizedForImport();

	boolean authorizedForPrinting();

	boolean authorizedForDelete();

	/** Whether the user holds the permission; else says so. */
	boolean checkAnyPermissionWithAuthDlg(int permission);

	/** Whether the user may take x-ray images of the patient; else says so. */
	boolean checkPermissionsToCaptureXRayImagesWithAuthDlg(CPatient cpatient);
}
