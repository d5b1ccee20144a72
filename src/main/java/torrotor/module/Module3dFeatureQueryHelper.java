package torrotor.module;

import belsatec.imodule.IRxApplication;

/**
 * Tells the 3D module which of its parts are on. Implants (feature 104) need the licence; the
 * sub-views behind a concurrent licence (TMJ 122, compare 154, jaw tracking 155, surgery 190)
 * are listed and take their licence when they are entered. A client that shows the 3D module
 * only for its multiplanar views (MPR client) has the explorer, panoramic and sectional views
 * alone. Rendering is on until the renderer fails to start.
 */
public class Module3dFeatureQueryHelper {

	private final IRxApplication m_App;
	private final boolean m_IsMPRClient;
	private boolean m_RenderingEnabled = true;

	public Module3dFeatureQueryHelper(IRxApplication app, boolean isMPRClient) {
		m_App = app;
		m_IsMPRClient = isMPRClient;
	}

	public void disableRendering() {
		m_RenderingEnabled = false;
	}

	public boolean isRenderingEnabled() {
		return m_RenderingEnabled;
	}

	public boolean isPanoramicEnabled() {
		return true;
	}

	public boolean isSectionalEnabled() {
		return true;
	}

	public boolean isImplantEnabled() {
		return !m_IsMPRClient && m_App.isFeatureLicensed(104);
	}

	public boolean isTMJEnabled() {
		return !m_IsMPRClient;
	}

	public boolean isCompareEnabled() {
		return !m_IsMPRClient;
	}

	public boolean isSurfaceScanEnabled() {
		return !m_IsMPRClient;
	}

	public boolean isJawTrackingEnabled() {
		return !m_IsMPRClient;
	}

	public boolean isSurgeryEnabled() {
		return !m_IsMPRClient;
	}

	public boolean isProFaceEnabled() {
		return !m_IsMPRClient;
	}

	public boolean isSegmentationEnabled() {
		return !m_IsMPRClient && m_RenderingEnabled;
	}
}
