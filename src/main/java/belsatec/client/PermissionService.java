package belsatec.client;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.tools.IPermissionService;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * The rights of the application's current user. Export needs permission 73 (as the cloud's export
 * approval asks); the other jobs name no permission of their own and are open to a logged-in user.
 */
public class PermissionService implements IPermissionService {

	static final int PERMISSION_EXPORT = 73;

	private final IRxApplication m_App;

	public PermissionService(IRxApplication app) {
		m_App = app;
	}

	private boolean loggedIn() {
		return m_App.getCurrentUser() != null;
	}

	@Override
	public boolean authorizedForExport() {
		CUser cuser = m_App.getCurrentUser();
		return cuser != null && cuser.hasPermission(PERMISSION_EXPORT);
	}

	@Override
	public boolean authorizedForImport() {
		return loggedIn();
	}

	@Override
	public boolean authorizedForPrinting() {
		return loggedIn();
	}

	@Override
	public boolean authorizedForDelete() {
		return loggedIn();
	}

	@Override
	public boolean checkAnyPermissionWithAuthDlg(int permission) {
		CUser cuser = m_App.getCurrentUser();
		if (cuser != null && cuser.hasPermission(permission))
			return true;
		JOptionPane.showMessageDialog(m_App.getMainFrame(), "No permission (" + permission + ")", "Permission",
				JOptionPane.WARNING_MESSAGE);
		return false;
	}

	@Override
	public boolean checkPermissionsToCaptureXRayImagesWithAuthDlg(CPatient cpatient) {
		return loggedIn() && cpatient != null;
	}
}
