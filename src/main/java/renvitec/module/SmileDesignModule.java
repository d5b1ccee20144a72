package renvitec.module;

import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import renvitec.smiledesign.SmileDesignUI;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.ISmileDesignServices;
import sellemex.types.CDecodedImage;

/** The smile design workspace as a module of the client: a tab that holds SmileDesignUI; the smile design services. */
public class SmileDesignModule implements IRxModule, ISmileDesignServices {

	public static final String NAME = "SmileDesign";

	private final SmileDesignUI m_UI = new SmileDesignUI(this);
	private boolean m_UIDone = false;
	private CPatient m_Patient;

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_UI.initModule(app);
		app.registerService(ISmileDesignServices.class, this);
	}

	@Override
	public void loadServices() {
	}

	@Override
	public void createUI() {
		m_UI.createUI();
		m_UIDone = true;
	}

	@Override
	public boolean createUIDone() {
		return m_UIDone;
	}

	@Override
	public void exitModule() {
		m_UI.onClosePatient();
		m_UI.cleanup();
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
		m_UI.setSelected();
	}

	/** Opens the workspace on the photo (a face or an intraoral photo). */
	public void setSelectedWithImage(CDecodedImage cdimage) {
		m_UI.setSelectedWithImage(cdimage);
	}

	@Override
	public JPanel getMainPanel() {
		return m_UI.getMainPanel();
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public void setPatient(CPatient cpatient) {
		// the open design is saved and closed with its patient, its photos leave the workspace
		if (m_Patient != null) {
			m_UI.onClosePatient();
			m_UI.cleanup();
		}
		m_Patient = cpatient;
		m_UI.setPatient(cpatient);
	}

	@Override
	public void setUser(CUser cuser) {
		m_UI.setUser(cuser);
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}

	/** Opens the workspace on a face photo and an intraoral photo that are not stored. */
	public void setTestImage(CDecodedImage face, CDecodedImage intra) {
		m_UI.setTestImage(face, intra);
	}

	public SmileDesignUI getUI() {
		return m_UI;
	}
}
