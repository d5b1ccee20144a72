package torrotor.module;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.tools.CadCamImporter;
import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import torrotor.ui.CadCamLauncher;
import valroro.types.CWorklistEntry;

/**
 * The CAD/CAM module: the current patient's CAD/CAM cases (images of type 9, subtype 130), a new
 * case and the opening of a stored one, each run by a CadCamLauncher that starts the design
 * program and imports what it saves, and a case's DDX send; it provides the CAD/CAM services. The launchers register here while they run, so a case is
 * not opened twice and its saves do not overlap.
 */
public class ImgCadCamModule implements IRxImagingModule, ICadCamServices {

	public static final String NAME = "CAD/CAM";

	/** Licence features of the design program (PlanCAD) and of the scan program (PlanScan). */
	static final int FEATURE_DESIGN = 32;
	static final int FEATURE_SCAN = 31;

	private IRxApplication m_App;
	private JPanel m_Panel;
	private CPatient m_CPatient;
	private final List<CadCamLauncher> m_Launchers = new LinkedList<CadCamLauncher>();
	private final DefaultListModel<CImage> m_Cases = new DefaultListModel<CImage>();
	private final JList<CImage> m_CaseList = new JList<CImage>(m_Cases);
	private boolean m_DesignAcquired;
	private boolean m_ScanAcquired;

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		app.registerService(ICadCamServices.class, this);
	}

	@Override
	public void loadServices() {
	}

	@Override
	public void createUI() {
		m_Panel = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton newCase = new JButton("New case");
		newCase.addActionListener(e -> onNewCase());
		JButton openCase = new JButton("Open case");
		openCase.addActionListener(e -> onOpenCase(m_CaseList.getSelectedValue()));
		buttons.add(newCase);
		buttons.add(openCase);
		// the DDX lab exchange, where the client offers it
		if (m_App.getServiceProvider(IDDXServices.class) != null) {
			JButton ddx = new JButton("Send to DDX");
			ddx.addActionListener(e -> onDDXExport(m_CaseList.getSelectedValue()));
			buttons.add(ddx);
		}
		m_CaseList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_CaseList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				ImageInfo info = ((CImage) value).getImageInfo();
				String text = ((CImage) value).getStringAttrib(1101) + String.format("   %d %06d", info.getImageDate(), info.getImageTime());
				return super.getListCellRendererComponent(list, text, index, selected, focus);
			}
		});
		m_Panel.add(buttons, BorderLayout.NORTH);
		m_Panel.add(new JScrollPane(m_CaseList), BorderLayout.CENTER);
	}

	/** Starts the design program on a new case when the design or scan feature is licensed. */
	private void onNewCase() {
		if (m_CPatient != null && acquireLicenses())
			runNewCase(m_DesignAcquired, m_ScanAcquired);
	}

	/** Opens a stored case in the design program when the design or scan feature is licensed. */
	private void onOpenCase(CImage caseCImage) {
		if (caseCImage != null && acquireLicenses())
			runOpenCase(caseCImage, m_DesignAcquired, m_ScanAcquired);
	}

	/** Opens the 3D module's DDX CAD sender on the case and its models. */
	private void onDDXExport(CImage caseCImage) {
		if (caseCImage == null)
			return;
		ArrayList<Integer> modelIDs = new ArrayList<Integer>();
		for (CImage model : getModelsOfCase(caseCImage))
			modelIDs.add(model.getImageID());
		((Img3DModule) m_App.getServiceProvider(I3DImagingServices.class)).beginDDXExport(true, modelIDs, caseCImage, this);
	}

	/** The lab files of the case zip's export_3shape folder: summary.xml and its .3oxz as order.3oxz. */
	@Override
	public void get3ShapeFiles(CImage cadCamCase, File folder) {
		folder.mkdirs();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(m_App.getImagingProxy().getOrigImageData(cadCamCase)))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				String name = entry.getName();
				if (name.equals(CadCamImporter.EXP_3SHAPE_FOLDER + "/" + CadCamImporter.SUMMARY_FILE))
					Files.write(new File(folder, CadCamImporter.SUMMARY_FILE).toPath(), zip.readAllBytes());
				else if (name.startsWith(CadCamImporter.EXP_3SHAPE_FOLDER + "/") && name.endsWith("." + CadCamImporter.OXZ_SUFFIX))
					Files.write(new File(folder, "order." + CadCamImporter.OXZ_SUFFIX).toPath(), zip.readAllBytes());
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("CAD/CAM: the 3Shape files of case " + cadCamCase.getImageID() + " could not be read", e);
		}
	}

	/** Acquires the design and scan features; tells the user when neither is licensed. */
	private boolean acquireLicenses() {
		m_DesignAcquired = m_App.acquireLicensedFeature(FEATURE_DESIGN);
		m_ScanAcquired = m_App.acquireLicensedFeature(FEATURE_SCAN);
		if (!m_DesignAcquired && !m_ScanAcquired)
			JOptionPane.showMessageDialog(m_Panel, "CAD/CAM design is not licensed.", ResApp.T_CADCAM, JOptionPane.WARNING_MESSAGE);
		return m_DesignAcquired || m_ScanAcquired;
	}

	/** Behind the licence check: a new case in the design program with the features acquired. */
	public void runNewCase(boolean designLicensed, boolean scanLicensed) {
		createLauncher(designLicensed, scanLicensed).onRunCadCam();
	}

	/** Behind the licence check: the stored case in the design program, with the models imported from it. */
	public void runOpenCase(CImage caseCImage, boolean designLicensed, boolean scanLicensed) {
		createLauncher(designLicensed, scanLicensed).onOpenRestoration(caseCImage, getModelsOfCase(caseCImage));
	}

	/** A launcher for the current patient, registered while it runs. */
	private CadCamLauncher createLauncher(boolean designLicensed, boolean scanLicensed) {
		CadCamLauncher launcher = new CadCamLauncher(m_App.getMainFrame(), this, m_App, m_CPatient, designLicensed, scanLicensed);
		synchronized (m_Launchers) {
			m_Launchers.add(launcher);
		}
		return launcher;
	}

	/** The models (type 8) imported from the case, linked to it by attribute 625. */
	private ArrayList<CImage> getModelsOfCase(CImage caseCImage) {
		ArrayList<CImage> models = new ArrayList<CImage>();
		ImageInfo query = new ImageInfo();
		query.setPatientID(caseCImage.getImageInfo().getPatientID());
		query.setImageType(8);
		try {
			for (ImageInfo info : m_App.getImagingProxy().getImageInfos(query)) {
				CImage model = m_App.getImagingProxy().getCImage(info, false, false);
				ImageAttrib parent = model.getAttrib(625);
				if (parent != null && parent.getIntValue() == caseCImage.getImageID())
					models.add(model);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("CAD/CAM: the models of case " + caseCImage.getImageID() + " could not be read", e);
		}
		return models;
	}

	/** Reads the cases of the current patient into the list. */
	private void loadCases() {
		m_Cases.clear();
		if (m_CPatient == null)
			return;
		ImageInfo query = new ImageInfo();
		query.setPatientID(m_CPatient.getPersonID());
		query.setImageType(9);
		try {
			for (ImageInfo info : m_App.getImagingProxy().getImageInfos(query)) {
				if (info.getImageSubType() == 130)
					m_Cases.addElement(m_App.getImagingProxy().getCImage(info, false, false));
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("CAD/CAM: the cases could not be read", e);
		}
	}

	/** A launcher has stored a case and its new models: the case list and the image list are read again. */
	public void addToCaseList(CImage caseCImage, LinkedList<CImage> models) {
		RxLogWriter.writeLogMsg("CAD/CAM: case " + (caseCImage == null ? "-" : caseCImage.getImageID()) + " stored with " + (models == null ? 0 : models.size()) + " new models");
		javax.swing.SwingUtilities.invokeLater(() -> {
			loadCases();
			IImagingServices imaging = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
			if (imaging != null)
				imaging.refreshImageList(true);
		});
	}

	/**
	 * Whether another launcher works on the scan. While the design program runs or its case folder
	 * is being saved it is in process; a launcher that already imports from its copy of the folder
	 * is not, and when the case is opened again (reopen) it is told so and skips its zip upload.
	 */
	public boolean isLauncherInProcess(String scanId, boolean reopen) {
		if (scanId == null)
			return false;
		synchronized (m_Launchers) {
			for (CadCamLauncher launcher : m_Launchers) {
				if (!scanId.equals(launcher.getScanId()) || launcher.isInInitPhase())
					continue;
				if (reopen && (launcher.isInStlImportPhase() || launcher.isInZipImportPhase()))
					launcher.setIsReopened();
				else
					return true;
			}
		}
		return false;
	}

	/** Whether a launcher of the scan is importing its models or its case zip. */
	public boolean isAnotherLauncherForSameCaseInImportPhase(String scanId) {
		synchronized (m_Launchers) {
			for (CadCamLauncher launcher : m_Launchers) {
				if (scanId != null && scanId.equals(launcher.getScanId()) && (launcher.isInStlImportPhase() || launcher.isInZipImportPhase()))
					return true;
			}
		}
		return false;
	}

	public void endLauncherProcess(CadCamLauncher launcher) {
		synchronized (m_Launchers) {
			m_Launchers.remove(launcher);
		}
	}

	public void releaseLicenses() {
		if (m_DesignAcquired)
			m_App.releaseLicensedFeature(FEATURE_DESIGN);
		if (m_ScanAcquired)
			m_App.releaseLicensedFeature(FEATURE_SCAN);
		m_DesignAcquired = m_ScanAcquired = false;
	}

	/** The command port of a running scan program; this module starts none. */
	public int getPlanScanCmdPort() {
		return 0;
	}

	/** This module hands the design program no exported models, so there are none to delete. */
	public void deleteTempExportedSTLs() {
	}

	/** Cases are started from the patient, not from a worklist entry. */
	public CWorklistEntry getWorklistEntry() {
		return null;
	}

	@Override
	public boolean createUIDone() {
		return m_Panel != null;
	}

	@Override
	public void exitModule() {
		releaseLicenses();
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	@Override
	public void setSelected() {
		loadCases();
	}

	@Override
	public JComponent getMainPanel() {
		return m_Panel;
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	/** Not while a design program runs or its case is being saved. */
	@Override
	public boolean canClose() {
		synchronized (m_Launchers) {
			return m_Launchers.isEmpty();
		}
	}

	@Override
	public void setPatient(CPatient cpatient) {
		m_CPatient = cpatient;
		loadCases();
	}

	@Override
	public void setUser(CUser cuser) {
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public String isBusyOnBackground() {
		return canClose() ? null : "CAD/CAM case is being saved";
	}
}
