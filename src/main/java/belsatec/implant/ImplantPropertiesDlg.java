/*
 * A non-modal dialog with two buttons that show dialogs built elsewhere, the implant library and
 * the abutment dialog; it keeps no state of its own beyond these buttons.
 */
package belsatec.implant;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.uikit.RxDialog;
import torrotor.panoramic.ActionController;

/**
 * The properties of the implants of the section view; its buttons open the implant library and
 * the abutment dialog it was given.
 */
public class ImplantPropertiesDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	public ImplantPropertiesDlg(Frame owner, ActionController actionController, ImplantLibraryDlg libraryDlg,
			AbutmentDialog abutmentDlg, boolean implantEnabled, boolean editable) {
		super(owner, "Implant properties", false);
		JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
		JButton library = new JButton("Implant library");
		// The given dialogs are shown as they are and not rebuilt, so a null dialog fails only
		// when its button is clicked.
		library.addActionListener(e -> libraryDlg.setVisible(true));
		library.setEnabled(implantEnabled);
		JButton abutment = new JButton("Abutment");
		abutment.addActionListener(e -> abutmentDlg.setVisible(true));
		// Also needs editable: implantEnabled true with editable false enables only the library
		// button.
		abutment.setEnabled(implantEnabled && editable);
		buttons.add(library);
		buttons.add(abutment);
		m_OutermostPanel.add(buttons, BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
	}
}
