/*
 * A modal Swing dialog gathers every choice of a volume export, and the caller reads them through
 * getters once the dialog is hidden. The constructor stacks four panels: target fields, the
 * include check boxes, the delivery radio buttons with viewer options, and OK/Cancel. It disables
 * options the context cannot support and hides every delivery except Folder in cloud mode. It then
 * presets the fields from the workstation's local settings when the application supplies a base
 * proxy and a workstation. After setVisible(true) returns, the caller checks getReturnValue and
 * may call updateSettings to store the choices under the same setting IDs that loadSettings reads.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.typesg.LocalSetting;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

/**
 * The choices of a volume export: where to (folder and file name; or a CD, an ISO image, a
 * folder with the viewer, or a new image of the patient), as what (multi-frame or single-frame
 * DICOM, downsampled by 1, 2 or 4, 16 or 12 bits, compressed), with what (anonymized, cropped to
 * the crop box, in its original orientation, annotations, implants and nerves, burned in or not,
 * intraoral scans, segmented teeth and jaws, face scans as .pro or .obj). The choices are kept
 * per workstation (local settings 440 on) and preset from there. Without a dialog the caller
 * sets what it needs and reads the rest as preset.
 */
public class Export3DDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Option i is stored under SETTING_FIRST_OPTION + i, so the thirteen options take IDs 450 to
	 * 462, and the delivery is stored as an index under 447.
	 */
	static final int SETTING_FOLDER = 440, SETTING_TYPE = 441, SETTING_RESCALE = 442, SETTING_BITS = 443, SETTING_PLATFORM = 444,
			SETTING_LANGUAGE = 445, SETTING_AUTOSTART = 446, SETTING_DELIVERY = 447, SETTING_FIRST_OPTION = 450;

	/**
	 * The order of these labels must match the index constants below and the stored IDs, because
	 * setting 450 + i maps to m_Options[i]; inserting a label in the middle would shift every
	 * stored option.
	 */
	private static final String[] OPTIONS = { "Anonymize", "Crop to the crop box", "Original orientation", "Annotations",
			"Implants and nerves", "Burn in implants and nerves", "Intraoral scans", "Segmented teeth", "Burn off segmented teeth",
			"Segmented jaws", "Face scans (.pro)", "Face scans (.obj)", "Compressed" };
	private static final int ANONYMIZE = 0, CROPPED = 1, ORIGINAL = 2, ANNOTATIONS = 3, IMPLANTS = 4, BURN_IMPLANTS = 5, IO_SCANS = 6,
			SEG_TOOTH = 7, BURN_SEG_TOOTH = 8, SEG_JAWS = 9, PROFACE = 10, PROFACE_OBJ = 11, COMPRESSED = 12;
	/**
	 * These are indices into m_Delivery; updateSettings stores the selected index and loadSettings
	 * reselects by it, so reordering the buttons changes what stored values mean.
	 */
	private static final int FOLDER = 0, CD = 1, ISO = 2, VIEWER = 3, NEW_IMAGE = 4;

	private final JTextField m_Folder = new JTextField(28);
	private final JTextField m_FileName = new JTextField("volume", 16);
	private final JComboBox<String> m_Type = new JComboBox<String>(new String[] { "Multi-frame DICOM", "Single-frame DICOM" });
	/**
	 * The constructor fills this with three entries for factors 1, 2 and 4, and getRescaleFactor
	 * relies on index i meaning a factor of 1 << i.
	 */
	private final JComboBox<String> m_Rescale = new JComboBox<String>();
	/**
	 * Index 0 means 16 bits and index 1 means 12 bits; the stored setting holds the bit count, not
	 * the index, and getBitDepth and loadSettings translate between the two.
	 */
	private final JComboBox<String> m_Bits = new JComboBox<String>(new String[] { "16", "12" });
	private final JCheckBox[] m_Options = new JCheckBox[OPTIONS.length];
	private final JRadioButton[] m_Delivery = { new JRadioButton("Folder", true), new JRadioButton("CD/DVD"), new JRadioButton("ISO image"),
			new JRadioButton("Folder with viewer"), new JRadioButton("New image") };
	private final JComboBox<String> m_Platform = new JComboBox<String>(new String[] { "Windows", "macOS" });
	private final JTextField m_Language = new JTextField("en", 4);
	private final JCheckBox m_Autostart = new JCheckBox("Start the viewer from the disc");
	/**
	 * The burning speed starts at 4 and ranges from 1 to 52 in steps of 1; updateSettings does not
	 * store it.
	 */
	private final JSpinner m_BurningSpeed = new JSpinner(new SpinnerNumberModel(4, 1, 52, 1));
	/**
	 * This starts at 1, so closing the dialog by Cancel or by the window frame reads as not
	 * confirmed; only OK sets it to 0.
	 */
	private int m_ReturnValue = 1;

	public Export3DDlg(IRxApplication app, ActionController actionController, AbstractButton exportButton, double pixelSizeMM, boolean cloud,
			boolean renderingEnabled) {
		// The dialog is modal, so showing it blocks the caller until OK or Cancel hides it;
		// without an application it has no owner.
		super(app != null ? app.getMainFrame() : null, ResImg3D.L_EXPORT, true);
		// Each label shows the voxel size that results from the factor; for example, pixelSizeMM
		// 0.2 gives "1 (0.20 mm)", "2 (0.40 mm)" and "4 (0.80 mm)". Locale.US keeps the decimal
		// point whatever the default locale is.
		for (int f : new int[] { 1, 2, 4 })
			m_Rescale.addItem(f + " (" + String.format(java.util.Locale.US, "%.2f", pixelSizeMM * f) + " mm)");
		JPanel target = new JPanel(new GridLayout(0, 2, 6, 4));
		target.add(new JLabel("Folder"));
		JPanel folder = new JPanel(new BorderLayout());
		folder.add(m_Folder, BorderLayout.CENTER);
		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			// The chooser opens at the folder typed so far, and the absolute path of the folder
			// picked replaces the text.
			JFileChooser fc = new JFileChooser(m_Folder.getText());
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				m_Folder.setText(fc.getSelectedFile().getAbsolutePath());
		});
		folder.add(browse, BorderLayout.EAST);
		target.add(folder);
		target.add(new JLabel("File name"));
		target.add(m_FileName);
		target.add(new JLabel("Format"));
		target.add(m_Type);
		target.add(new JLabel("Voxel size"));
		target.add(m_Rescale);
		target.add(new JLabel("Bits"));
		target.add(m_Bits);
		JPanel options = new JPanel(new GridLayout(0, 2));
		options.setBorder(BorderFactory.createTitledBorder("Include"));
		for (int i = 0; i < OPTIONS.length; i++) {
			m_Options[i] = new JCheckBox(OPTIONS[i]);
			m_Options[i].setName(OPTIONS[i]);
			options.add(m_Options[i]);
		}
		// Cropping is offered only when an action controller with a crop box exists. A disabled
		// box starts unticked, and loadSettings will not tick it either.
		m_Options[CROPPED].setEnabled(actionController != null && actionController.getCrop() != null);
		// The segmented teeth and segmented jaws options need rendering enabled.
		m_Options[SEG_TOOTH].setEnabled(renderingEnabled);
		m_Options[BURN_SEG_TOOTH].setEnabled(renderingEnabled);
		m_Options[SEG_JAWS].setEnabled(renderingEnabled);
		JPanel delivery = new JPanel(new GridLayout(0, 3));
		delivery.setBorder(BorderFactory.createTitledBorder("Export to"));
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton b : m_Delivery) {
			group.add(b);
			delivery.add(b);
			// In cloud mode only Folder stays visible, and it is selected from the start.
			// loadSettings skips a stored delivery whose button is hidden, so Folder stays
			// selected.
			b.setVisible(!cloud || b == m_Delivery[FOLDER]);
		}
		delivery.add(new JLabel("Viewer"));
		delivery.add(m_Platform);
		delivery.add(m_Language);
		delivery.add(m_Autostart);
		delivery.add(new JLabel("Burning speed"));
		delivery.add(m_BurningSpeed);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			// Hiding instead of disposing keeps the components alive, so the caller can still read
			// the fields afterwards.
			m_ReturnValue = 0;
			setVisible(false);
		});
		JButton cancel = new JButton(ResImg.L_CANCEL);
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel content = new JPanel();
		content.setLayout(new javax.swing.BoxLayout(content, javax.swing.BoxLayout.Y_AXIS));
		content.add(target);
		content.add(options);
		content.add(delivery);
		content.add(buttons);
		setContentPane(content);
		// Presetting needs the application, its base proxy and a client workstation; without any
		// of them the fields keep their constructor defaults.
		if (app != null && app.getBaseProxy() != null && app.getClientWorkstation() != null)
			loadSettings(app.getBaseProxy(), app.getClientWorkstation().getDeviceID());
		pack();
		// The dialog is placed relative to the export button; a null button centres it on the
		// screen.
		setLocationRelativeTo(exportButton);
	}

	/** Presets the dialog from the workstation's settings. */
	private void loadSettings(IBaseProxy baseProxy, int deviceID) {
		// The loop selects every local setting of the device and applies those whose ID it knows;
		// any other ID is ignored.
		try {
			LocalSetting filter = new LocalSetting();
			filter.setDeviceID(deviceID);
			for (LocalSetting s : baseProxy.selectLocalSettings(filter)) {
				// The int value is read for every row, including the string settings, where it
				// goes unused.
				int id = s.getSettingID(), v = s.getIntValue();
				// Each branch checks its range before applying a value. The rescale index must be
				// 0 to 2. A stored 12 selects 12 bits and any other value selects 16. The delivery
				// index must be in range and its button visible. An option is ticked only if the
				// stored value is 1 and its box is enabled; for example, ID 455 with value 1 ticks
				// "Burn in implants and nerves".
				if (id == SETTING_FOLDER && s.getStringValue() != null)
					m_Folder.setText(s.getStringValue());
				else if (id == SETTING_TYPE)
					setExportType(v);
				else if (id == SETTING_RESCALE && v >= 0 && v < 3)
					m_Rescale.setSelectedIndex(v);
				else if (id == SETTING_BITS)
					m_Bits.setSelectedIndex(v == 12 ? 1 : 0);
				else if (id == SETTING_PLATFORM)
					setViewerPlatform(v);
				else if (id == SETTING_LANGUAGE && s.getStringValue() != null)
					setExportLanguage(s.getStringValue());
				else if (id == SETTING_AUTOSTART)
					setLauncherAutostart(v == 1);
				else if (id == SETTING_DELIVERY && v >= 0 && v < m_Delivery.length && m_Delivery[v].isVisible())
					m_Delivery[v].setSelected(true);
				else if (id >= SETTING_FIRST_OPTION && id < SETTING_FIRST_OPTION + OPTIONS.length)
					m_Options[id - SETTING_FIRST_OPTION].setSelected(v == 1 && m_Options[id - SETTING_FIRST_OPTION].isEnabled());
			}
		} catch (Exception e) {
			// Any failure is logged, and the fields keep whatever was applied before it.
			RxLogWriter.writeLogMsg("Export3DDlg: the workstation's export settings could not be read", e);
		}
	}

	/** Keeps the choices as the workstation's settings. */
	public void updateSettings(IBaseProxy baseProxy, int deviceID) throws Exception {
		// LinkedHashMap keeps insertion order, so the rows are inserted from the folder through
		// the type and the other fields to the options; the type of the value decides whether it
		// goes into the string or the int column.
		Map<Integer, Object> values = new LinkedHashMap<Integer, Object>();
		values.put(SETTING_FOLDER, getFolder());
		values.put(SETTING_TYPE, getExportType());
		values.put(SETTING_RESCALE, m_Rescale.getSelectedIndex());
		values.put(SETTING_BITS, getBitDepth());
		values.put(SETTING_PLATFORM, getViewerPlatform());
		values.put(SETTING_LANGUAGE, getExportLanguage());
		values.put(SETTING_AUTOSTART, getLauncherAutostart() ? 1 : 0);
		// Only the selected delivery is stored; if no button is selected, no delivery row is
		// written.
		for (int i = 0; i < m_Delivery.length; i++) {
			if (m_Delivery[i].isSelected())
				values.put(SETTING_DELIVERY, i);
		}
		// Every option is written as 0 or 1, disabled ones included.
		for (int i = 0; i < OPTIONS.length; i++)
			values.put(SETTING_FIRST_OPTION + i, m_Options[i].isSelected() ? 1 : 0);
		LinkedList<LocalSetting> rows = new LinkedList<LocalSetting>();
		for (Map.Entry<Integer, Object> e : values.entrySet()) {
			LocalSetting s = new LocalSetting();
			s.setDeviceID(deviceID);
			s.setSettingID(e.getKey());
			// getFolder and getExportLanguage yield Strings; every other value here is an
			// autoboxed Integer.
			if (e.getValue() instanceof Integer)
				s.setIntValue((Integer) e.getValue());
			else
				s.setStringValue((String) e.getValue());
			rows.add(s);
		}
		// Rows are inserted one by one, so an exception from one insert leaves the earlier rows
		// written and reaches the caller.
		for (LocalSetting s : rows)
			baseProxy.insertLocalSetting(s);
	}

	/** 0 after OK, 1 otherwise. */
	public int getReturnValue() {
		return m_ReturnValue;
	}

	/** In the surgery module the segmented jaws go along. */
	public void setSurgeryMode() {
		// The box is ticked even when rendering is off and the box is disabled.
		m_Options[SEG_JAWS].setSelected(true);
	}

	public String getFolder() { return m_Folder.getText(); }
	public void setFolder(String folder) { m_Folder.setText(folder); }
	public String getFileName() { return m_FileName.getText(); }
	public void setFileName(String name) { m_FileName.setText(name); }
	/** 0: multi-frame DICOM, 1: single-frame DICOM. */
	public int getExportType() { return m_Type.getSelectedIndex(); }
	/**
	 * A type outside the combo's range is ignored, and the selection stays as it was.
	 */
	public void setExportType(int type) { if (type >= 0 && type < m_Type.getItemCount()) m_Type.setSelectedIndex(type); }
	/** 1, 2 or 4: the volume is downsampled by it. */
	public int getRescaleFactor() { return 1 << m_Rescale.getSelectedIndex(); }
	/**
	 * Only index 1 gives 12; any other index gives 16.
	 */
	public int getBitDepth() { return m_Bits.getSelectedIndex() == 1 ? 12 : 16; }
	/** The view the export is taken from; the volume as it is. */
	public int getViewSelection() { return 0; }
	public boolean getAnonymize() { return m_Options[ANONYMIZE].isSelected(); }
	public boolean getExportCropped() { return m_Options[CROPPED].isSelected(); }
	public boolean getExportOriginal() { return m_Options[ORIGINAL].isSelected(); }
	public boolean getIncludeAnnotations() { return m_Options[ANNOTATIONS].isSelected(); }
	public boolean getIncludeImplantsAndNerves() { return m_Options[IMPLANTS].isSelected(); }
	public boolean getBurnNervesAndImlants() { return m_Options[BURN_IMPLANTS].isSelected(); }
	public boolean getExportIoScan() { return m_Options[IO_SCANS].isSelected(); }
	public boolean getExportSegmentedTooth() { return m_Options[SEG_TOOTH].isSelected(); }
	public boolean getBurnOffSegmentedTooth() { return m_Options[BURN_SEG_TOOTH].isSelected(); }
	public boolean getExportSegmentedJaws() { return m_Options[SEG_JAWS].isSelected(); }
	public boolean getExportProface() { return m_Options[PROFACE].isSelected(); }
	public boolean getExportProfaceObj() { return m_Options[PROFACE_OBJ].isSelected(); }
	public boolean getExportCompressed() { return m_Options[COMPRESSED].isSelected(); }
	/**
	 * There is no getter for Folder delivery; it is the case where none of the four deliveries
	 * below is selected.
	 */
	public boolean getExportToCD() { return m_Delivery[CD].isSelected(); }
	public boolean getExportToISOImage() { return m_Delivery[ISO].isSelected(); }
	public boolean getExportWithViewer() { return m_Delivery[VIEWER].isSelected(); }
	public boolean getExportAsNewImage() { return m_Delivery[NEW_IMAGE].isSelected(); }
	/** 0: Windows, 1: macOS. */
	public int getViewerPlatform() { return m_Platform.getSelectedIndex(); }
	public void setViewerPlatform(int platform) { if (platform >= 0 && platform < m_Platform.getItemCount()) m_Platform.setSelectedIndex(platform); }
	public String getExportLanguage() { return m_Language.getText(); }
	public void setExportLanguage(String language) { m_Language.setText(language); }
	public boolean getLauncherAutostart() { return m_Autostart.isSelected(); }
	public void setLauncherAutostart(boolean autostart) { m_Autostart.setSelected(autostart); }
	/**
	 * The spinner's number model holds Integer values, so the cast holds.
	 */
	public int getBurningSpeed() { return (Integer) m_BurningSpeed.getValue(); }
}
