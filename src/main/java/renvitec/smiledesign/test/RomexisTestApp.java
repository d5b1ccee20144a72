/*
 * Acts as the host application for a harness with no server behind it. The caller sets the public
 * frame and patient fields directly. Services go into a map keyed by interface class, and only the
 * last module passed to selectModule is remembered. Every proxy, the user, the workstation, cloud
 * and permission lookups return null, and licensing queries all deny.
 */
package renvitec.smiledesign.test;

import belsatec.tools.IPermissionService;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JFrame;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import ralradex.iserver.IBaseProxy;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;
import valroro.iserver.IDicomProxy;

/**
 * The application of the smile design harness: its frame and a test patient, no server; no
 * licensed feature is granted.
 */
public class RomexisTestApp implements IRxApplication {

	/**
	 * Null until the caller assigns it, so getMainFrame returns null before that.
	 */
	public JFrame m_Frame;
	public CPatient m_Patient;
	/**
	 * Keyed by the interface class: registering the same class again replaces the earlier
	 * provider, and an unregistered class yields null.
	 */
	private final HashMap<Class<?>, Object> m_Services = new HashMap<>();
	/**
	 * Changed only by selectModule; setSelectedModule ignores the name it gets.
	 */
	private IRxModule m_CurrentModule;

	@Override
	public JFrame getMainFrame() {
		return m_Frame;
	}

	@Override
	public IResourceProxy getResourceProxy() {
		// Each server proxy here is null, so code reaching the server through this application
		// must check for null.
		return null;
	}

	@Override
	public IBaseProxy getBaseProxy() {
		return null;
	}

	@Override
	public IImagingProxy getImagingProxy() {
		return null;
	}

	@Override
	public IDicomProxy getDicomProxy() {
		return null;
	}

	@Override
	public Device getClientWorkstation() {
		return null;
	}

	@Override
	public CUser getCurrentUser() {
		return null;
	}

	@Override
	public CPatient getCurrentPatient() {
		return m_Patient;
	}

	@Override
	public void setActivePatient(CPatient cpatient) {
		m_Patient = cpatient;
	}

	@Override
	public boolean closePatientAndUpdatePanel() {
		// Always reports success once the patient is cleared.
		m_Patient = null;
		return true;
	}

	@Override
	public void loginDone(CUser cuser) {
	}

	@Override
	public void logout() {
	}

	/** The harness knows its current module only. */
	@Override
	public Hashtable<String, IRxModule> getModuleTable() {
		// A new table on each call, so changes to it don't reach this object; it has at most one
		// entry, under the module's name.
		Hashtable<String, IRxModule> table = new Hashtable<String, IRxModule>();
		if (m_CurrentModule != null)
			table.put(m_CurrentModule.getName(), m_CurrentModule);
		return table;
	}

	@Override
	public IRxModule getCurrentModule() {
		return m_CurrentModule;
	}

	@Override
	public void selectModule(IRxModule module, boolean bEnable) {
		// bEnable is ignored; any module, null included, becomes current.
		m_CurrentModule = module;
	}

	@Override
	public void setSelectedModule(String moduleName, boolean bEnable) {
	}

	@Override
	public void registerService(Class<?> serviceInterface, Object provider) {
		m_Services.put(serviceInterface, provider);
	}

	@Override
	public Object getServiceProvider(Class<?> serviceInterface) {
		return m_Services.get(serviceInterface);
	}

	@Override
	public void addAppListener(IRxAppListener listener) {
	}

	@Override
	public boolean isFeatureLicensed(int feature) {
		// No feature is licensed, each one counts as expired, and acquiring one fails, so
		// licence-gated paths stay off.
		return false;
	}

	@Override
	public boolean hasFeatureExpired(int feature) {
		return true;
	}

	@Override
	public boolean acquireLicensedFeature(int feature) {
		return false;
	}

	@Override
	public void releaseLicensedFeature(int feature) {
	}

	@Override
	public void openImage(ImageInfo imageInfo) {
	}

	@Override
	public void openImage(CDecodedImage cdimage) {
	}

	@Override
	public void openImage(Object[] params) {
	}

	@Override
	public void addKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> filter) {
	}

	@Override
	public void removeKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> filter) {
	}

	@Override
	public void showBusyAnim(boolean bBusy) {
	}

	@Override
	public CloudServicesProxyFacade getCloudServices() {
		return null;
	}

	@Override
	public boolean isInSmallYMode() {
		return false;
	}

	@Override
	public IPermissionService getPermissionService() {
		return null;
	}
}
