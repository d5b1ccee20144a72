/*
 * A modal dialog gathers the choices of a surface scan export, and the caller reads them through
 * getters once it is hidden. The constructor preselects STL and adds the viewer fields only
 * outside cloud mode. It also installs a listener that falls back to STL whenever .pro is picked
 * while it is disabled. A combo index maps to a format code through TYPES, and getExportType and
 * setExportType translate between the two. The dialog reads no settings itself; updateSettings
 * stores only the folder, type, offset and modifications choices.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import ralradex.iserver.IBaseProxy;
import ralradex.typesg.LocalSetting;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;

/**
 * The choices of a surface scan export: folder and file name, the format (0 face scan .pro, 1
 * OBJ, 2 STL, 3 PLY, 100 STL and 101 PLY encapsulated in DICOM; .pro only for face scans kept
 * as a grid), whether the scan is moved as its active overlay places it, whether the user's
 * changes go along, and a viewer folder. The choices are written as the workstation's settings
 * (local settings 460 on). The return value is JOptionPane.OK_OPTION after OK.
 */
public class ExportSurfaceScanDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * These IDs, 460 to 463, are the workstation settings written by updateSettings.
	 */
	static final int SETTING_FOLDER = 460, SETTING_TYPE = 461, SETTING_OFFSET = 462, SETTING_MODIFICATIONS = 463;
	/**
	 * TYPES[i] is the format code for combo item i, so it must stay parallel to TYPE_NAMES; index
	 * 0 is the .pro entry that m_ProEnabled guards.
	 */
	private static final int[] TYPES = { SurfaceScanUI.TYPE_PRO, SurfaceScanUI.TYPE_OBJ, SurfaceScanUI.TYPE_STL, SurfaceScanUI.TYPE_PLY,
			SurfaceScanUI.TYPE_DICOM_STL, SurfaceScanUI.TYPE_DICOM_PLY };
	private static final String[] TYPE_NAMES = { "Face scan (.pro)", "OBJ", "STL", "PLY", "DICOM (STL)", "DICOM (PLY)" };

	private final JTextField m_Folder = new JTextField(28);
	private final JTextField m_FileName = new JTextField("scan", 16);
	private final JComboBox<String> m_Type = new JComboBox<String>(TYPE_NAMES);
	private final JCheckBox m_ActiveOffset = new JCheckBox("As placed by its overlay");
	private final JCheckBox m_Modifications = new JCheckBox("With the changes made");
	private final JCheckBox m_WithViewer = new JCheckBox("Folder with viewer");
	private final JComboBox<String> m_Platform = new JComboBox<String>(new String[] { "Windows", "macOS" });
	private final JTextField m_Language = new JTextField("en", 4);
	private final JCheckBox m_AutoStart = new JCheckBox("Start the viewer from the disc");
	/**
	 * Whether .pro may be selected; enableProType sets it, and the type listener and setExportType
	 * check it.
	 */
	private boolean m_ProEnabled = true;
	/**
	 * This stays CANCEL_OPTION unless OK is pressed, including when the window is closed by its
	 * frame.
	 */
	private int m_ReturnValue = JOptionPane.CANCEL_OPTION;

	public ExportSurfaceScanDlg(Component parent, AbstractButton exportButton, boolean cloud) {
		// The dialog is owned by the parent's window and is application modal, so showing it
		// blocks the caller and input to the application's other windows until it is hidden.
		super(parent != null ? SwingUtilities.getWindowAncestor(parent) : (Window) null, ResImg3D.L_EXPORT, ModalityType.APPLICATION_MODAL);
		// Index 2 makes STL the default format.
		m_Type.setSelectedIndex(2);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
		fields.add(new JLabel("Folder"));
		JPanel folder = new JPanel(new BorderLayout());
		folder.add(m_Folder, BorderLayout.CENTER);
		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			JFileChooser fc = new JFileChooser(m_Folder.getText());
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				m_Folder.setText(fc.getSelectedFile().getAbsolutePath());
		});
		folder.add(browse, BorderLayout.EAST);
		fields.add(folder);
		fields.add(new JLabel("File name"));
		fields.add(m_FileName);
		fields.add(new JLabel("Format"));
		fields.add(m_Type);
		fields.add(m_ActiveOffset);
		fields.add(m_Modifications);
		// In cloud mode the viewer controls are never added, but their getters still return their
		// defaults: unticked, Windows, "en" and unticked.
		if (!cloud) {
			fields.add(m_WithViewer);
			fields.add(m_Platform);
			fields.add(m_Language);
			fields.add(m_AutoStart);
		}
		// Picking .pro while it is disabled bounces the choice to STL; the nested selection fires
		// this listener again, but index 2 ends it.
		m_Type.addActionListener(e -> {
			if (!m_ProEnabled && m_Type.getSelectedIndex() == 0)
				m_Type.setSelectedIndex(2);
		});
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			m_ReturnValue = JOptionPane.OK_OPTION;
			setVisible(false);
		});
		JButton cancel = new JButton(ResImg.L_CANCEL);
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(exportButton);
	}

	/** Offers the .pro format (only for a face scan kept as a grid). */
	public void enableProType(boolean enable) {
		m_ProEnabled = enable;
		// When .pro is withdrawn while selected, the same STL fallback is applied at once.
		if (!enable && m_Type.getSelectedIndex() == 0)
			m_Type.setSelectedIndex(2);
	}

	/** Keeps the choices as the workstation's settings. */
	public void updateSettings(IBaseProxy baseProxy, int deviceID) throws Exception {
		// The file name and the viewer choices are not stored.
		int[][] ints = { { SETTING_TYPE, getExportType() }, { SETTING_OFFSET, getExportWithActiveOffset() ? 1 : 0 },
				{ SETTING_MODIFICATIONS, getIncludeModifications() ? 1 : 0 } };
		LocalSetting folder = new LocalSetting();
		folder.setDeviceID(deviceID);
		folder.setSettingID(SETTING_FOLDER);
		folder.setStringValue(getFolder());
		// The folder row is written first, so a failure on a later insert leaves it stored and the
		// exception reaches the caller.
		baseProxy.insertLocalSetting(folder);
		for (int[] v : ints) {
			LocalSetting s = new LocalSetting();
			s.setDeviceID(deviceID);
			s.setSettingID(v[0]);
			s.setIntValue(v[1]);
			baseProxy.insertLocalSetting(s);
		}
	}

	public int getReturnValue() { return m_ReturnValue; }
	public String getFolder() { return m_Folder.getText(); }
	public void setFolder(String folder) { m_Folder.setText(folder); }
	public String getFilename() { return m_FileName.getText(); }
	public void setFilename(String name) { m_FileName.setText(name); }

	/** 0 .pro, 1 OBJ, 2 STL, 3 PLY, 100 STL in DICOM, 101 PLY in DICOM. */
	public int getExportType() { return TYPES[m_Type.getSelectedIndex()]; }

	/**
	 * The loop selects the index whose code matches the type. .pro is skipped while it is
	 * disabled, and an unknown code leaves the selection unchanged.
	 */
	public void setExportType(int type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == type && (i != 0 || m_ProEnabled))
				m_Type.setSelectedIndex(i);
		}
	}

	public boolean getExportWithActiveOffset() { return m_ActiveOffset.isSelected(); }
	public void setExportWithActiveOffset(boolean active) { m_ActiveOffset.setSelected(active); }
	public boolean getIncludeModifications() { return m_Modifications.isSelected(); }
	public boolean getExportWithViewer() { return m_WithViewer.isSelected(); }
	public void setExportWithViewer(boolean withViewer) { m_WithViewer.setSelected(withViewer); }
	/** 0: Windows, 1: macOS. */
	public int getViewerPlatform() { return m_Platform.getSelectedIndex(); }
	public String getViewerLanguageAbbreviation() { return m_Language.getText(); }
	public boolean getViewerAutoStart() { return m_AutoStart.isSelected(); }
}
