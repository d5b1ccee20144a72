/*
 * A non-modal dialog that hosts a case view for composing a cloud case. The constructor only
 * stores its inputs. initCloudCaseManager must run before the view, the manager or contact updates
 * do anything.
 */
package vallanix.cloud;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JScrollPane;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;
import romexis_lib_resource.types.CUser;
import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;

/** The window in which an imaging module composes and sends a new cloud case (a case view in send mode). */
public class CloudSenderDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private IRxApplication m_App;
	private Frame m_Frame;
	private CloudAccountInfo m_AccInfo;
	private boolean m_TruAbutmentExport;
	private CloudCaseManager m_CloudCaseManager;
	private CloudCaseView m_CaseView;

	public CloudSenderDlg(CUser cuser, IRxApplication app, Frame frame, CloudAccountInfo accInfo, boolean isTruAbutmentExport) {
		super(frame, ResBase.L_CLOUD_CASES, false);
		m_App = app;
		m_Frame = frame;
		m_AccInfo = accInfo;
		m_TruAbutmentExport = isTruAbutmentExport;
	}

	/** Makes the case manager (with the imaging modules as its stewards) and the case view it fills. */
	public void initCloudCaseManager() {
		// The 2D and 3D imaging service providers are cast to stewards. A provider that does not
		// implement ICloudSteward makes the cast throw ClassCastException.
		ICloudSteward steward2d = (ICloudSteward) m_App.getServiceProvider(IImagingServices.class);
		ICloudSteward steward3d = (ICloudSteward) m_App.getServiceProvider(I3DImagingServices.class);
		m_CloudCaseManager = new CloudCaseManager(m_Frame, m_App, m_App.getImagingProxy(), steward2d, steward3d, null);
		m_CaseView = new CloudCaseView(this, m_CloudCaseManager, m_App, m_Frame, m_AccInfo, m_TruAbutmentExport);
		// The view is made with the manager, and the manager then gets the view, so each refers to
		// the other.
		m_CloudCaseManager.setCaseView(m_CaseView);
		m_OutermostPanel.add(new JScrollPane(m_CaseView), BorderLayout.CENTER);
		setSize(new Dimension(1000, 760));
		setLocationRelativeTo(m_Frame);
	}

	public CloudCaseManager getCloudCaseManager() {
		// Null until initCloudCaseManager has run.
		return m_CloudCaseManager;
	}

	public void updateContactList() {
		// Does nothing before initCloudCaseManager has made the view.
		if (m_CaseView != null)
			m_CaseView.updateContactList();
	}
}
