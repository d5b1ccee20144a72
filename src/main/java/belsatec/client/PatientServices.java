package belsatec.client;

import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.layout.VBox;
import ralradex.tools.RxLogWriter;
import romexis_lib_resource.iclient.IFiles;
import romexis_lib_resource.iclient.IPatientModule;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;

/**
 * The client's patient services to the rest of the program (found through the host's service
 * registry): the active patient, and the loading of the patient's images into the 2D module.
 */
public class PatientServices implements IPatientModule, IPatientPanelFx, IFiles {

	private final IRxApplication m_App;
	private volatile boolean m_Loading;
	private int m_Loaders;

	/** The patient panel's parts are JavaFX ones: the JavaFX toolkit is started (once) and kept running. */
	public PatientServices(IRxApplication app) {
		m_App = app;
		new JFXPanel();
		Platform.setImplicitExit(false);
	}

	/** The client reads the patients when the selection dialog opens: there is no list to read again. */
	@Override
	public void refreshPatientList() {
	}

	/** Shows the changed data of the active patient. */
	@Override
	public void updatePatient(CPatient cpatient) {
		CPatient active = m_App.getCurrentPatient();
		if (cpatient != null && active != null && active.getPersonID() == cpatient.getPersonID())
			SwingUtilities.invokeLater(() -> m_App.setActivePatient(cpatient));
	}

	@Override
	public IPatientPanelFx getPatientPanelFx() {
		return this;
	}

	/** Makes the patient the active one and loads its images again on a thread of its own. */
	@Override
	public Thread startImageLoading(VBox box, CPatient cpatient) {
		synchronized (this) {
			m_Loaders++;
			m_Loading = true;
		}
		Thread loader = new Thread(() -> {
			try {
				CPatient active = m_App.getCurrentPatient();
				if (active == null || active.getPersonID() != cpatient.getPersonID())
					SwingUtilities.invokeAndWait(() -> m_App.setActivePatient(cpatient));
				updateImageList();
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Loading the images of patient " + cpatient.getPersonID() + " failed", e);
			} finally {
				synchronized (this) {
					if (--m_Loaders == 0)
						m_Loading = false;
				}
			}
		});
		loader.start();
		return loader;
	}

	@Override
	public boolean canClose() {
		return !m_Loading;
	}

	@Override
	public void selectPatient(CPatient cpatient, CImage cimage, boolean reload, Runnable whenDone) {
		SwingUtilities.invokeLater(() -> {
			m_App.setActivePatient(cpatient);
			if (whenDone != null)
				whenDone.run();
		});
	}

	/** The 2D module reads the active patient's images again. */
	@Override
	public void updateImageList() {
		IImagingServices imaging = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		if (imaging != null)
			imaging.refreshImageListInCurrentThread(true, false);
	}
}
