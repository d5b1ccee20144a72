/*
 * Builds a dialog that collects a clinic name, free-text comments, a target PDF path and an
 * open-after-saving choice, and hands them back through plain getters once OK or Cancel hides it.
 * The constructor stacks four indented rows, plus optional banner images, into one vertical panel
 * and prefills the path from user preferences. The Browse button goes through chooseFile, which
 * shows a save chooser under the system look and feel, stores the pick under the same preferences
 * key and returns an absolute path or an empty string. The listener then turns a chosen folder
 * into a full default file path.
 */
package renvitec.smiledesign;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

/**
 *
 * @brief dialog for editing the details about SD report
 */
public class SmileDesignReportDlg extends RxDialog {

	final private static long serialVersionUID = -6839510961183836888L;
	/**
	 * Preferences key under the node named after this class; the constructor reads it to prefill
	 * the path field and chooseFile writes every approved selection to it, so it can hold a file
	 * path rather than a folder.
	 */
	final private static String LAST_USED_FOLDER = "Romexis.SmileDesign.ReportDlg.LastUsedFolder";
	/**
	 * File name appended when the user picks a directory in the chooser.
	 */
	final private static String SD_REPORT_DEF="RomexisSmileDesignReport.pdf";

	private RxTextField m_Clinic;
	private JTextArea m_Comments;
	private RxTextField m_Folder;
	private JButton m_btnFile;
	/**
	 * Name part of the last browsed selection; it starts as the default report name and is reset
	 * to it whenever a folder is picked.
	 */
	private String    m_File = SD_REPORT_DEF;
	private JPanel    m_MainPanel;
	private boolean   m_LaunchReport;
	private JCheckBox m_OpenReportCheckbox;

	// -------------------------------------------------------------------------
	@Override
	protected void onOK()
	{
		// Only hides the dialog and records 0 as the result; the entered values stay in the
		// widgets for the caller to read through the getters.
		setVisible(false);
		m_ReturnValue = 0;
	}
	//----------------------------------------------------------
	@Override
	protected void onCancel()
	{
		// Runs the base cancel handling first, then hides the dialog and records 2, so callers can
		// tell a cancel from the 0 that onOK stores.
		super.onCancel();
		setVisible(false);
		m_ReturnValue = 2;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}	
	public SmileDesignReportDlg(Frame frame, String title, boolean modal) {
		super(frame, title, modal, false/*passFlowLayout*/,false/*passWithHelpBtn*/);

		// 1st widget (Name or Clinic
		JPanel panel1 = PanelFactory.createEmptyPanel(RxTextField.VERTICAL);
		JLabel labelLab = new JLabel("Clinic name:");
		labelLab.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Clinic = new RxTextField(200,SwingConstants.HORIZONTAL);
		JPanel panel1Inner = PanelFactory.createEmptyPanel(RxTextField.HORIZONTAL);
		panel1Inner.add(Box.createHorizontalStrut(20));
		panel1Inner.add(labelLab);
		JPanel panel1Inner2 = PanelFactory.createEmptyPanel(RxTextField.HORIZONTAL);
		panel1Inner2.add(Box.createHorizontalStrut(20));
		panel1Inner2.add(m_Clinic);
		panel1.add(panel1Inner);
		panel1.add(panel1Inner2);

		// 2nd widget (comments
		JPanel panel2 = PanelFactory.createEmptyPanel(RxTextField.VERTICAL);
		JLabel labelComments = new JLabel("Comments:");
		m_Comments = new JTextArea();
		m_Comments.setPreferredSize(new Dimension(500,90));
		m_Comments.setMinimumSize(new Dimension(500,90));
		// Reuses the clinic field's border so the multi-line area matches the single-line fields.
		m_Comments.setBorder(m_Clinic.getBorder());
		JPanel panel2Inner = PanelFactory.createEmptyPanel(RxTextField.HORIZONTAL);
		panel2Inner.add(Box.createHorizontalStrut(20));
		panel2Inner.add(labelComments);
		JPanel panel2Inner2 = PanelFactory.createEmptyPanel(RxTextField.HORIZONTAL);
		panel2Inner2.add(Box.createHorizontalStrut(20));
		panel2Inner2.add(m_Comments);
		panel2.add(panel2Inner);
		panel2.add(Box.createVerticalStrut(5));
		panel2.add(panel2Inner2);

		// 3rd widget (save to file)
		JPanel panel3 = PanelFactory.createEmptyPanel(RxTextField.VERTICAL);
		JLabel labelFolder = new JLabel("Save to file:");
		m_Folder = new RxTextField(500,SwingConstants.HORIZONTAL);
		Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
		// Falls back to empty text when no path has been stored yet.
		m_Folder.setText(prefs.get(LAST_USED_FOLDER,""));
		m_btnFile = new JButton("Browse");
		m_btnFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Starts the chooser from whatever is in the field, which may be a full file path
				// from an earlier pick rather than a folder.
				String selectedPath = chooseFile(m_Folder.getText());
				// An empty result means the chooser was cancelled, so the field is left as it was.
				if (!selectedPath.isEmpty())
				{
					File file = new File(selectedPath);
					// A folder gets the default name appended: picking /home/u/reports yields
					// /home/u/reports/RomexisSmileDesignReport.pdf, while picking /home/u/a.pdf
					// keeps that path and sets m_File to a.pdf.
					if (file.isDirectory())
					{
						m_File = SD_REPORT_DEF;
						String folderPath = file.getAbsolutePath() + File.separator + SD_REPORT_DEF;
						m_Folder.setText(folderPath);
					}
					else
					{
						m_File = file.getName();
						m_Folder.setText(selectedPath);
					}
				}
			}
		});

		JPanel panel3Inner = PanelFactory.createEmptyPanel(RxTextField.HORIZONTAL);
		panel3Inner.add(Box.createHorizontalStrut(20));
		panel3Inner.add(labelFolder);
		JPanel panel3Inner2 = PanelFactory.createEmptyPanel(RxTextField.HORIZONTAL);
		panel3Inner2.add(Box.createHorizontalStrut(20));
		panel3Inner2.add(m_Folder);
		panel3Inner2.add(Box.createHorizontalStrut(20));
		panel3Inner2.add(m_btnFile);
		panel3.add(panel3Inner);
		panel3.add(panel3Inner2);

		//4th
		// add checkbox
		m_OpenReportCheckbox = new JCheckBox("Open report after saving");
		JPanel panel4 = PanelFactory.createEmptyPanel(RxTextField.HORIZONTAL);
		panel4.add(Box.createHorizontalStrut(15));
		panel4.add(m_OpenReportCheckbox);

		m_MainPanel = PanelFactory.createEmptyPanel(RxTextField.VERTICAL);

		// The banner image is optional: any load failure is printed and the form is laid out
		// without it.
		try {
			ImageIcon filler1 = ResImg.loadIcon("i_pmcloud_filler1.png", false);
			JLabel picLabel = new JLabel(filler1);
			m_MainPanel.add (picLabel);
			m_MainPanel.add(PanelFactory.createFillerY(35));
		} catch (Exception ee) {
			ee.printStackTrace(System.out);
		}

		m_MainPanel.add(panel1);
		m_MainPanel.add(Box.createVerticalStrut(20));
		m_MainPanel.add(panel2);
		m_MainPanel.add(panel3);
		m_MainPanel.add(panel4);
		m_MainPanel.add(Box.createVerticalStrut(20));
		m_MainPanel.add(createOkCancelPanel());
		// OK is relabelled as the save action, and both buttons get the same fixed 100x30 size.
		m_ButtonOK.setVisible(true);
		m_ButtonOK.setText("Save Report");
		m_ButtonOK.setPreferredSize(new Dimension(100,30));
		m_ButtonCancel.setVisible(true);
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonCancel.setPreferredSize(new Dimension(100,30));

		try {
			m_MainPanel.add(PanelFactory.createFillerY(20));
			ImageIcon filler2 = ResImg.loadIcon("i_pmcloud_filler2.png", false);
			JLabel picLabel = new JLabel(filler2);
			m_MainPanel.add (picLabel);
		} catch (Exception ee) {
			ee.printStackTrace(System.out);
		}

		// The three input rows get fixed 700-pixel widths so they line up; the comments row gets
		// the extra height for its 90-pixel text area.
		LayoutTools.setComponentSize(panel1, 700, 50);
		LayoutTools.setComponentSize(panel2, 700, 150);
		LayoutTools.setComponentSize(panel3, 700, 50);
		getContentPane().add(m_MainPanel);
		// Packing first gives the dialog its final size, which setLocationRelativeTo needs to
		// centre it over the owner frame.
		pack();
		this.setLocationRelativeTo(frame);
	}

	public String getClinic()
	{
		return m_Clinic.getText();
	}

	public String getComments()
	{
		return m_Comments.getText();
	}

	public void setClinic(String clinic)
	{
		m_Clinic.setText(clinic);
	}

	public void setComments(String comments)
	{
		m_Comments.setText(comments);
	}

	public void setFolder(String lastUsedFolder) {
		m_Folder.setText(lastUsedFolder);
	}

	public String getFolder() {
		return m_Folder.getText();
	}

	public boolean isLaunchReport()
	{
		// Reads the checkbox state at call time, so the answer is still available after OK has
		// hidden the dialog.
		return m_OpenReportCheckbox.isSelected();
	}

	/**
	 * Shows a save chooser that accepts both files and directories. It starts in the given folder
	 * or, when that is null, in the stored last path or the current working directory. It returns
	 * the absolute path of the approved selection and stores it in preferences, or returns an
	 * empty string when the user cancels.
	 */
	public String chooseFile(String folder )
	{
		// Set system look and feel.
		UITools.setSystemLookAndFeel();
		Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
		if (folder==null)
		{
			folder = prefs.get(LAST_USED_FOLDER,new File(".").getAbsolutePath());
		}
		JFileChooser chooser = new JFileChooser(folder);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogTitle("SmileDesign report export to PDF");
		chooser.setApproveButtonText("Ok");
		chooser.addChoosableFileFilter(new FileFilter() {
			String description = "Smile Design Report Files (*.PDF)";
			String extension = "pdf";

			@Override
			public String getDescription() {
				return description;
			}

			@Override
			public boolean accept(File f) {
				if(f == null) return false;
				// Directories must pass so the user can navigate into them; files match when their
				// lowercased name ends with pdf, so Report.PDF is listed.
				if(f.isDirectory()) return true;
				return (f.getName().toLowerCase().endsWith(extension));
			}
		});
		File file = null;
		// With a null parent the chooser is not attached to this dialog.
		int returnVal = chooser.showSaveDialog(null);
		// restore the Romexis look and feel
		UITools.setRomexisLookAndFeel();
		if(returnVal == JFileChooser.APPROVE_OPTION){
			file = chooser.getSelectedFile();
			prefs.put(LAST_USED_FOLDER, file.getAbsolutePath());
			return file.getAbsolutePath();
		}else{
			return new String ("");
		}
	}

	/**
	 * Standalone harness that opens the dialog over an empty frame and disposes the frame once
	 * setVisible returns.
	 */
	public static void main(String[] args) {

		JFrame frame = new JFrame("SD Report test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		SmileDesignReportDlg dlg = new SmileDesignReportDlg(frame, "Smile Design Report",true);

		frame.pack();
		dlg.setVisible(true);
		frame.dispose();

	}

}
