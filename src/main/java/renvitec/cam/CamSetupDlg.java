/*
 * Dialog for choosing one capture device from a non-editable combo box. The constructor preselects
 * defaultDevice, OK copies the chosen name into m_SelectedDevice, Cancel only closes, and the
 * caller reads getSelectedDevice afterwards.
 */
package renvitec.cam;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import belsatec.uikit.RxDialog;

public class CamSetupDlg extends RxDialog {
	private String m_SelectedDevice;
	JComboBox m_ComboDev;
	
	public CamSetupDlg(Frame owner, Component source, String [] names, String defaultDevice) {
		super(owner, "Intracam Capture Setup", true, true);
		
		// Seeded with the default so Cancel, or OK with no selection, returns it unchanged, even
		// when it is not among names.
		m_SelectedDevice = defaultDevice;
		
		createGUI(names, defaultDevice);
		
		setLocationRelativeTo(owner);
	}
	
	public String getSelectedDevice() {
		return m_SelectedDevice;
	}

	@Override
	protected void onOK() {
		
		int index = m_ComboDev.getSelectedIndex();
		
		if (index >= 0) {
			m_SelectedDevice = (String) m_ComboDev.getItemAt(index);
		}
		
		dispose();
	}

	@Override
	protected void onCancel() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	private void createGUI(String [] names, String defaultDevice) {
		Container contentPane = getContentPane();
		
		m_ComboDev = new JComboBox (names);
		contentPane.add(m_ComboDev);
		
		m_ComboDev.setAlignmentX(0f);
		m_ComboDev.setEditable(false);
		
		// Falls back to the first entry when defaultDevice is null or not found; with an empty
		// names array setSelectedIndex(0) throws IllegalArgumentException.
		int index = 0;
		if (defaultDevice != null) {
			for (int n=0; n<names.length; n++) {
				if (names[n].equals(defaultDevice)) {
					index = n;
					break;
				}
			}
		}
		
		m_ComboDev.setSelectedIndex(index);

		JPanel panel = createOkCancelPanel();
		
		panel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		contentPane.add(panel);

		pack();
	}

}
