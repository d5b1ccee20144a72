package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.tools.CadCamImporter;
import belsatec.uikit.RxDialog;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.zip4jWrapper;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import valroro.types.CWorklistEntry;

/**
 * Imports a CAD/CAM case (a zip of the case folder) for the patient: with OK the zip is unpacked
 * and its folder imported as a new case of the patient, its models and snapshots with it.
 */
public class CadCamImportDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private final CadCamImporter m_Importer;
	private final CPatient m_CPatient;
	private final IRxApplication m_App;
	private final LinkedList<CImage> m_ImportedSTLs;
	private final JLabel m_File = new JLabel();
	private String m_CadCamDirFile;

	public CadCamImportDlg(Frame owner, CWorklistEntry worklistEntry, CUser cuser, CPatient cpatient, CImage caseCimage, IRxApplication app,
			IImagingProxy imagingProxy, LinkedList<CImage> importedSTLs, IBaseProxy baseProxy, String clientAeTitle, int deviceID) {
		super(owner, "Import CAD/CAM case", true);
		m_Importer = new CadCamImporter(worklistEntry);
		m_CPatient = cpatient;
		m_App = app;
		m_ImportedSTLs = importedSTLs != null ? importedSTLs : new LinkedList<CImage>();
		m_OutermostPanel.add(m_File, BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
	}

	/** The case's zip file (or its unpacked folder). */
	public void setCadCamDirFile(String cadCamDirFile) {
		m_CadCamDirFile = cadCamDirFile;
		m_File.setText(cadCamDirFile);
		pack();
	}

	/** Imports the case; returns the new case image, null when it failed. */
	public CImage importCase() throws Exception {
		File source = new File(m_CadCamDirFile);
		String scanId = source.getName().replaceFirst("\\.zip$", "");
		File folder = source;
		boolean unpacked = source.isFile();
		if (unpacked) {
			folder = Files.createTempDirectory("cadcam").toFile();
		}
		try {
			if (unpacked) {
				new zip4jWrapper(source.getPath(), false).extractAllFiles(folder.getPath());
			}
			return m_Importer.importCadcamContentsFromDiskForPatient(m_App, m_CPatient, m_ImportedSTLs, folder.getPath() + File.separator, scanId, true);
		} finally {
			if (unpacked) {
				FileTools.deleteAllFiles(folder);
			}
		}
	}

	@Override
	protected void onOK() {
		CImage imported = null;
		try {
			imported = importCase();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("CadCamImportDlg: import of " + m_CadCamDirFile + " failed", e);
		}
		if (imported == null) {
			JOptionPane.showMessageDialog(this, "The case could not be imported", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		super.onOK();
	}
}
