package telravex.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import belsatec.client.PermissionService;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.tools.IPermissionService;
import belsatec.uikit.UITools;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import renvitec.module.XRayModule;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.User;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;
import telravex.proxy.ResourceProxyAdapter;
import torrotor.module.Img3DModule;
import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;

/**
 * The stand-alone viewer, which serves the proxies of a viewer bundle from its ViewerData instead
 * of a server: it opens the bundle that an export with the viewer wrote (viewer.ini naming the
 * image folders) and shows its images in the client's 2D and 3D modules, run in viewer mode. Its
 * debug switch is the system property rx.viewer_debug: the proxies then print each call.
 */
public class RxViewer implements IRxApplication {

	/** Permission of the viewer's user: it may export what it shows. */
	private static final int PERMISSION_EXPORT = 73;

	private final ViewerData m_ViewerData;
	private final ResourceProxyAdapter m_ResourceProxy;
	private final BaseProxyAdapter m_BaseProxy;
	private final IImagingProxy m_ImagingProxy;
	private final Device m_Workstation;
	private final JFrame m_MainFrame = new JFrame("Viewer");
	private final JTabbedPane m_ModuleTabs = new JTabbedPane();
	private final List<IRxModule> m_Modules = new LinkedList<IRxModule>();
	private final List<IRxAppListener> m_Listeners = new LinkedList<IRxAppListener>();
	private final Map<Class<?>, Object> m_Services = new HashMap<Class<?>, Object>();
	private final IPermissionService m_PermissionService = new PermissionService(this);
	private final XRayModule m_XRayModule = new XRayModule();
	private final Img3DModule m_Img3DModule;
	private CPatient m_CurrentPatient = null;
	private IRxModule m_CurrentModule = null;
	/** The last ID given to a patient or image of the bundle. */
	private int m_LastID = 0;

	public static boolean isDebug() {
		return Boolean.getBoolean("rx.viewer_debug");
	}

	/** Builds the viewer's window with the modules in viewer mode (call on the event thread). */
	public RxViewer(ViewerData viewerData) throws Exception {
		System.setProperty(RxProperties.KEY_B_IS_VIEWER, "true");
		m_ViewerData = viewerData;
		m_ResourceProxy = new ResourceProxyAdapter(viewerData);
		m_BaseProxy = new BaseProxyAdapter(viewerData);
		m_ImagingProxy = (IImagingProxy) Proxy.newProxyInstance(IImagingProxy.class.getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(proxy, method, args) -> {
					if (isDebug())
						System.out.println("------ImagingProxy: " + method.getName());
					if (method.getName().equals("getImageInfos"))
						return m_ViewerData.getImageInfos((ImageInfo) args[0]);
					if (method.getName().equals("getCImage") && args.length == 3)
						return m_ViewerData.getCImage((ImageInfo) args[0], (Boolean) args[1]);
					// the bundle holds no other rows (studies, overlays, attributes)
					if (Collection.class.isAssignableFrom(method.getReturnType()))
						return method.getReturnType().getDeclaredConstructor().newInstance();
					throw new UnsupportedOperationException(method.getName());
				});
		m_Workstation = m_ResourceProxy.getClientPC();
		HashSet<Integer> permissions = new HashSet<Integer>(Arrays.asList(PERMISSION_EXPORT));
		Person person = new Person();
		person.setLastName("Viewer");
		m_ResourceProxy.setCurrentUser(new CUser(new CPerson(person, null, null), new User(), null, permissions));
		addModule(m_XRayModule);
		m_Img3DModule = new Img3DModule();
		addModule(m_Img3DModule);
		m_ModuleTabs.addChangeListener(e -> {
			int index = m_ModuleTabs.getSelectedIndex();
			if (index >= 0 && m_Modules.get(index) != m_CurrentModule)
				selectModule(m_Modules.get(index), true);
		});
		m_MainFrame.getContentPane().add(m_ModuleTabs);
		m_MainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		m_MainFrame.setSize(new Dimension(1024, 720));
		m_MainFrame.setLocationRelativeTo(null);
		loginDone(m_ResourceProxy.getCurrentUser());
	}

	private void addModule(IRxModule module) throws Exception {
		module.initModule(this);
		module.loadServices();
		module.createUI();
		m_Modules.add(module);
		m_ModuleTabs.addTab(module.getName(), module.getMainPanel());
	}

	/**
	 * Reads the bundle in folder: each DICOM file of the image folders that its viewer.ini names
	 * becomes an image of the patient in its header. The first patient is made current and the
	 * bundle's first image is shown.
	 */
	public void openBundle(File folder) throws Exception {
		ImageInfo first = null;
		for (String line : Files.readAllLines(new File(folder, "viewer.ini").toPath(), StandardCharsets.UTF_8)) {
			File[] files = line.matches("Image\\d+=.*") ? new File(folder, line.substring(line.indexOf('=') + 1).trim()).listFiles() : null;
			if (files == null)
				continue;
			Arrays.sort(files);
			for (File file : files) {
				if (!file.getName().toLowerCase().endsWith(".dcm"))
					continue;
				DcmImage header = new DcmImage(true);
				header.loadFile(file);
				CImage cimage = header.getCDImage().getCImage();
				cimage.getImageInfo().setImageID(++m_LastID);
				cimage.getImageInfo().setPatientID(findPatient(header.getPatient()).getPersonID());
				cimage.getImageInfo().setStatus(1);
				// the file carries no sub type: a volume of the bundle is one that the 3D module lists (sub type 1)
				if (cimage.getImageType() == 5)
					cimage.getImageInfo().setImageSubType(1);
				cimage.replaceAttribute(1, file.getAbsolutePath());
				m_ViewerData.insertCImage(cimage);
				if (first == null)
					first = cimage.getImageInfo();
			}
		}
		if (first == null)
			throw new IOException("No images in the bundle " + folder);
		Person query = new Person();
		query.setPersonID(first.getPatientID());
		setActivePatient(new CPatient(m_ResourceProxy.selectPerson(query).getFirst(), null));
		openImage(first);
	}

	/** The bundle's patient of the same external ID as the header's, or the header's as a new one. */
	private CPatient findPatient(CPatient fromHeader) throws Exception {
		Person query = new Person();
		query.setExternalID(fromHeader.getExternalID() == null ? "" : fromHeader.getExternalID());
		LinkedList<Person> found = m_ResourceProxy.selectPerson(query);
		if (!found.isEmpty())
			return new CPatient(found.getFirst(), null);
		fromHeader.getPerson().setExternalID(query.getExternalID());
		fromHeader.getPerson().setPersonID(++m_LastID);
		return m_ResourceProxy.insertCPatient(fromHeader);
	}

	public void show() {
		m_MainFrame.setVisible(true);
	}

	@Override
	public JFrame getMainFrame() {
		return m_MainFrame;
	}

	@Override
	public IResourceProxy getResourceProxy() {
		return m_ResourceProxy;
	}

	@Override
	public IBaseProxy getBaseProxy() {
		return m_BaseProxy;
	}

	@Override
	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	@Override
	public IDicomProxy getDicomProxy() {
		return null;
	}

	@Override
	public Device getClientWorkstation() {
		return m_Workstation;
	}

	@Override
	public CUser getCurrentUser() {
		return m_ViewerData.getCurrentUser();
	}

	@Override
	public CPatient getCurrentPatient() {
		return m_CurrentPatient;
	}

	@Override
	public void setActivePatient(CPatient cpatient) {
		m_CurrentPatient = cpatient;
		m_ViewerData.setSelectedPatient(cpatient);
		m_MainFrame.setTitle("Viewer" + (cpatient == null ? "" : " - " + cpatient.getName(0)));
		for (IRxModule module : m_Modules)
			module.setPatient(cpatient);
		for (IRxAppListener listener : m_Listeners)
			listener.patientChanged(cpatient);
	}

	@Override
	public boolean closePatientAndUpdatePanel() {
		setActivePatient(null);
		return true;
	}

	@Override
	public void loginDone(CUser cuser) {
		for (IRxModule module : m_Modules)
			module.setUser(cuser);
	}

	@Override
	public void logout() {
	}

	@Override
	public IRxModule getCurrentModule() {
		return m_CurrentModule;
	}

	@Override
	public void selectModule(IRxModule module, boolean bEnable) {
		int index = m_Modules.indexOf(module);
		if (index < 0)
			return;
		m_CurrentModule = module;
		m_ModuleTabs.setSelectedIndex(index);
		module.setSelected();
	}

	@Override
	public Hashtable<String, IRxModule> getModuleTable() {
		Hashtable<String, IRxModule> table = new Hashtable<String, IRxModule>();
		for (IRxModule module : m_Modules)
			table.put(module.getName(), module);
		return table;
	}

	@Override
	public void setSelectedModule(String moduleName, boolean bEnable) {
		for (IRxModule module : m_Modules) {
			if (module.getName().equals(moduleName))
				selectModule(module, bEnable);
		}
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
		m_Listeners.add(listener);
	}

	/** The viewer holds no licence. */
	@Override
	public boolean isFeatureLicensed(int feature) {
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

	/** Volumes (5) and surface models (8) go to the 3D module, other images to the 2D module. */
	@Override
	public void openImage(ImageInfo imageInfo) {
		if (imageInfo.getImageType() == 5 || imageInfo.getImageType() == 8) {
			selectModule(m_Img3DModule, true);
			m_Img3DModule.onViewImage(imageInfo);
			return;
		}
		selectModule(m_XRayModule, true);
		m_XRayModule.openImage(imageInfo);
	}

	@Override
	public void openImage(CDecodedImage cdimage) {
		selectModule(m_XRayModule, true);
		m_XRayModule.openImage(cdimage);
	}

	@Override
	public void openImage(Object[] params) {
		RxLogWriter.writeLogMsg("No image viewer module to open " + params.length + " images");
	}

	@Override
	public void addKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> filter) {
	}

	@Override
	public void removeKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> filter) {
	}

	@Override
	public void showBusyAnim(boolean bBusy) {
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(bBusy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	@Override
	public boolean isInSmallYMode() {
		return UITools.isInSmallYMode();
	}

	@Override
	public CloudServicesProxyFacade getCloudServices() {
		return null;
	}

	@Override
	public IPermissionService getPermissionService() {
		return m_PermissionService;
	}

	/**
	 * Starts the viewer on the bundle folder given (or its viewer.ini, as the bundle's autorun.inf
	 * names it); its local settings are kept in the file that
	 * the system property rx.viewer_settings names, else viewer-settings.ser in the user's home.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Arguments: bundle folder (or its viewer.ini)");
			return;
		}
		ViewerData data = new ViewerData(new File(System.getProperty("rx.viewer_settings",
				System.getProperty("user.home") + File.separator + "viewer-settings.ser")));
		SwingUtilities.invokeAndWait(() -> {
			UITools.setRomexisLookAndFeel();
			try {
				RxViewer viewer = new RxViewer(data);
				viewer.show();
				File bundle = new File(args[0]).getAbsoluteFile();
				viewer.openBundle(bundle.isFile() ? bundle.getParentFile() : bundle);
			} catch (Exception e) {
				RxLogWriter.writeStackTrace(e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "Viewer", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		});
	}
}
