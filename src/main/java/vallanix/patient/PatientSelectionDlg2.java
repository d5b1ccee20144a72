package vallanix.patient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import belsatec.imodule.IRxApplication;
import romexis_lib_resource.types.CPatient;

/** Patient selection for the host's modules: shows the dialog and hands back the patient picked. */
public class PatientSelectionDlg2 extends PatientSelectionDlg {

	private static final long serialVersionUID = 1L;

	public PatientSelectionDlg2(Frame owner, IRxApplication app, boolean bFromList) {
		super(owner, app.getResourceProxy(), bFromList);
	}

	/** Shows the dialog, with or without its search; the patient picked, or null. */
	public CPatient setSearchPanelVisibility(boolean visible) {
		Component search = find(getContentPane(), "search");
		if (search != null)
			search.getParent().setVisible(visible);
		setVisible(true);
		return getReturnValue() == 0 ? getSelectedPatient() : null;
	}

	private static Component find(Container container, String name) {
		for (Component c : container.getComponents()) {
			if (name.equals(c.getName()))
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
