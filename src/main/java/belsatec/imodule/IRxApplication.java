package belsatec.imodule;

import java.util.Hashtable;
import javax.swing.JFrame;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.tools.IPermissionService;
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

/** The application that hosts the modules: its window, the server's proxies, the user, the patient and the services. */
public interface IRxApplication {

	JFrame getMainFrame();

	IResourceProxy getResourceProxy();

	IBaseProxy getBaseProxy();

	IImagingProxy getImagingProxy();

	IDicomProxy getDicomProxy();

	/** This workstation, as the server knows it. */
	Device getClientWorkstation();

	CUser getCurrentUser();

	CPatient getCurrentPatient();

	/** Makes the patient the current one of all modules. */
	void setActivePatient(CPatient cpatient);

	/** Closes the current patient; false when a module refused. */
	boolean closePatientAndUpdatePanel();

	/** The login module's answer: the user who logged in, or null. */
	void loginDone(CUser cuser);

	void logout();

	IRxModule getCurrentModule();

	void selectModule(IRxModule module, boolean bEnable);

	void setSelectedModule(String moduleName, boolean bEnable);

	/** Offers a service of a module to the others, under its interface. */
	void registerService(Class<?> serviceInterface, Object provider);

	/** The registered provider of the service, or null. */
	Object getServiceProvider(Class<?> serviceInterface);

	void addAppListener(IRxAppListener listener);

	boolean isFeatureLicensed(int feature);

	boolean hasFeatureExpired(int feature);

	/** Takes a seat of a licensed feature; false when none is free. */
	boolean acquireLicensedFeature(int feature);

	void releaseLicensedFeature(int feature);

	void openImage(ImageInfo imageInfo);

	void openImage(CDecodedImage cdimage);

	void openImage(Object[] params);

	void addKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> filter);

	void removeKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> filter);

	void showBusyAnim(boolean bBusy);

	boolean isInSmallYMode();

	/** The cloud services of the server, for the current user. */
	CloudServicesProxyFacade getCloudServices();

	/** The current user's rights. */
	IPermissionService getPermissionService();

	/** The modules by name. */
	Hashtable<String, IRxModule> getModuleTable();
}
