/*
 * Builds one client session: the constructor gets the server proxies from an RxConnection,
 * registers shared services in a map keyed by interface, and fills a CardLayout with a login card
 * and a module card. Modules are added in a fixed order, so the first tabs line up with m_Modules
 * by index, and the cloud and admin tabs are appended after them. Login, logout and patient
 * changes flow out first to every module and then to every app listener, in registration order.
 * Closing, logout and patient switches all first ask the modules canClose and stop at the first
 * refusal.
 */
package belsatec.client;

import belsatec.tools.IPermissionService;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.ddx.DDXServices;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.ui.CameraStatusListener;
import belsatec.ui.CameraStatusPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.ui.DDXImportCaseDlg;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.tools.MRomexisTools;
import belsatec.tools.UsageTrackingEventListener;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import renvitec.module.PrintModule;
import renvitec.module.SmileDesignModule;
import renvitec.module.XRayModule;
import romexis_lib_resource.iclient.IFiles;
import romexis_lib_resource.iclient.IPatientModule;
import renvitec.admin.SecuritySettingsPanel;
import romexis_lib_proxy.iserver.IRomexisSession;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CLicenseInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;
import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;
import valroro.iserver.IDicomProxy;
import vallanix.module.LoginModule;
import vallanix.patient.CloudManagementTabPanel;
import vallanix.patient.PatientSelectionDlg;
import renvitec.solanna.SolannaStarter;

/**
 * The client program: connects to the server, shows the login screen, and after login the
 * current patient and the modules. It is the application that the modules know as IRxApplication.
 */
public class RxClient implements IRxApplication {

	/**
	 * Keys of the two cards in m_Cards: show() and logout() bring up the login card, and
	 * loginDone() brings up the module card.
	 */
	private static final String CARD_LOGIN = "login";
	private static final String CARD_MODULES = "modules";
	/** The permission that opens the administration tab. */
	static final int PERMISSION_ADMINISTRATION = 1;

	/**
	 * Kept after the constructor so that exit() can close it and the licence checks can query it.
	 */
	private final RxConnection m_Connection;
	private final IResourceProxy m_ResourceProxy;
	private final IBaseProxy m_BaseProxy;
	private final IImagingProxy m_ImagingProxy;
	private final IDicomProxy m_DicomProxy;
	private final CloudServicesProxyFacade m_CloudServices;
	private final Device m_ClientWorkstation;
	/**
	 * The close button does nothing by itself (see the constructor); closing always goes through
	 * exit().
	 */
	private final JFrame m_MainFrame = new JFrame("Dental imaging");
	private final JPanel m_Cards = new JPanel(new CardLayout());
	private final JTabbedPane m_ModuleTabs = new JTabbedPane();
	private final JLabel m_UserLabel = new JLabel();
	private final JLabel m_PatientLabel = new JLabel();
	private final LoginModule m_LoginModule;
	/**
	 * Insertion order matches the first tabs of m_ModuleTabs, which lets a tab index be used
	 * directly as a list index.
	 */
	private final List<IRxModule> m_Modules = new LinkedList<IRxModule>();
	/**
	 * Notified in the order added, so the usage tracking listener, added in the constructor, hears
	 * each event before listeners added later.
	 */
	private final List<IRxAppListener> m_Listeners = new LinkedList<IRxAppListener>();
	/**
	 * Holds one provider per interface; a second registerService for the same interface replaces
	 * the first, and an unknown interface yields null.
	 */
	private final Map<Class<?>, Object> m_Services = new HashMap<Class<?>, Object>();
	private CUser m_CurrentUser = null;
	private CPatient m_CurrentPatient = null;
	private IRxModule m_CurrentModule = null;
	private XRayModule m_XRayModule;
	private SmileDesignModule m_SmileDesignModule;
	private Img3DModule m_Img3DModule;
	private SecuritySettingsPanel m_SecuritySettings = null;
	private CloudManagementTabPanel m_CloudTab = null;
	/**
	 * Hidden in createModuleArea; showCloudTab hands both buttons to the cloud tab at the first
	 * login.
	 */
	private final PseudoButtonPanel m_CreateCaseBtn = new PseudoButtonPanel(null, 0, new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			m_CloudTab.createNewCase();
		}
	}, null, ResBase.L_NEW_CASE, null);
	private final PseudoButtonPanel m_ReplyCaseBtn = new PseudoButtonPanel(null, 1, new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			m_CloudTab.replyToSelectedCase();
		}
	}, null, ResBase.L_REPLY_CASE, null);
	/**
	 * Built with this during field initialisation; its constructor only stores the reference, so
	 * nothing of the half-built client is read at that point.
	 */
	private final PermissionService m_PermissionService = new PermissionService(this);

	/** Connects to the server at host:port and builds the main window (call on the event thread). */
	public RxClient(String host, String port) throws Exception {
		// The local host name identifies this workstation, both to the connection and to the
		// server's setClientName, which returns the Device used later for user events.
		String clientName = InetAddress.getLocalHost().getHostName();
		m_Connection = new RxConnection(host, port, clientName);
		IRomexisSession session = m_Connection.getSession();
		m_ResourceProxy = session.getResourceProxy();
		m_BaseProxy = session.getBaseProxy();
		m_ImagingProxy = session.getImagingProxy();
		m_DicomProxy = session.getDicomProxy();
		m_CloudServices = new CloudServicesProxyFacade(this, session.getCloudConnectionProxy());
		m_ClientWorkstation = m_ResourceProxy.setClientName(clientName);
		// Must run before the getGS reads below, since those read the global settings loaded here.
		RxSettings.setGlobalSettings(m_BaseProxy.selectGlobalSettings());
		// the DDX lab exchange on the practice's keys; the 3D module fetches it when local setting 406 is 1
		if (!RxSettings.getGS(950, "").isEmpty())
			registerService(IDDXServices.class, new DDXServices(RxSettings.getGS(950, ""), RxSettings.getGS(951, ""),
					RxSettings.getGS(952, ""), RxSettings.getGS(953, ""), RxSettings.getGN(954, 0)));
		UsageTrackingTools.m_BaseProxy = m_BaseProxy;
		UsageTrackingTools.initSession(m_Connection);
		UsageTrackingEventListener tracking = new UsageTrackingEventListener();
		tracking.setBaseProxy(m_BaseProxy);
		// Added first, so tracking sees every later user, patient and module change.
		addAppListener(tracking);
		// the login module reads its settings when made
		m_LoginModule = new LoginModule();
		// initModule must come before createUI, and createUI before getMainPanel can give the
		// panel for the login card.
		m_LoginModule.initModule(this);
		m_LoginModule.createUI();
		m_Cards.add(m_LoginModule.getMainPanel(), CARD_LOGIN);
		// At this point m_Img3DModule and m_XRayModule are still null; the module area only reads
		// them inside button and menu listeners, which run after the constructor.
		m_Cards.add(createModuleArea(), CARD_MODULES);
		PatientServices patientServices = new PatientServices(this);
		// The same instance serves both interfaces, and it is registered before any module is
		// added, so it is present when the modules' initModule and loadServices run.
		registerService(IPatientModule.class, patientServices);
		registerService(IFiles.class, patientServices);
		m_XRayModule = new XRayModule();
		// The order of the addModule calls sets the tab order; the first one added becomes the
		// module selected at the first login.
		addModule(m_XRayModule);
		addModule(new PrintModule());
		m_SmileDesignModule = new SmileDesignModule();
		addModule(m_SmileDesignModule);
		m_Img3DModule = new Img3DModule();
		addModule(m_Img3DModule);
		addModule(new ImgCadCamModule());
		// Added without a constraint, so it takes the content pane's centre; startCamera may add a
		// status panel at the south below it.
		m_MainFrame.getContentPane().add(m_Cards);
		m_MainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		m_MainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		m_MainFrame.setSize(new Dimension(1024, 720));
		m_MainFrame.setLocationRelativeTo(null);
		startCamera();
	}

	/**
	 * The network camera: its stream starter when local setting 560 gives the stream port, and the
	 * dental unit at the host:port of the system property belsatec.localunit.
	 */
	private void startCamera() {
		// A value of 0 or less skips the camera completely: no status panel, no listener, no unit
		// connection.
		if (CLocalSettings.getIntVal(560) <= 0)
			return;
		try {
			SolannaStarter starter = new SolannaStarter(new CameraStatusListener() {
				@Override
				public void snapshotTaken(List<String> filenames) {
					RxLogWriter.writeLogMsg("Camera photos " + filenames);
				}
			});
			m_MainFrame.getContentPane().add(CameraStatusPanel.getInstance(), BorderLayout.SOUTH);
			// On every patient change the starter gets the patient's getName(0), or null when the
			// patient is cleared.
			addAppListener(new RxAppListenerAdapter() {
				@Override
				public void patientChanged(CPatient patient) {
					starter.patientChanged(patient == null ? null : patient.getName(0));
				}
			});
			String address = System.getProperty("belsatec.localunit");
			// Without the property, the starter and the status panel stay active, but no dental
			// unit is connected.
			if (address == null)
				return;
			LocalUnit unit = new LocalUnit((u, event) -> {
				// The listeners hear of the unit only once its connection is up.
				if (event.getType() == LocalUnitEvent.Types.CONNECTION_ESTABLISHED) {
					for (IRxAppListener listener : m_Listeners)
						listener.dentalUnitConnected(u);
				}
				// The feed resolution is set before the event is passed on, so the starter handles
				// the event with the unit's current resolution.
				if (event.getType() == LocalUnitEvent.Types.CONNECTION_ESTABLISHED || event.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED)
					starter.setFeedResolution(u.getFeedResolution());
				try {
					starter.handleUnitEvent(u, event);
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Dental unit event " + event + ": " + e);
				}
			});
			// The split is made at the last colon, so only the part after it is the port:
			// "unitpc:5000" gives host "unitpc" and port 5000.
			unit.connect(address.substring(0, address.lastIndexOf(':')), Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
			m_MainFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					starter.exitRequested();
					unit.close();
				}
			});
		} catch (IOException e) {
			// The client keeps running without the camera; the status panel and patient listener
			// added before the failure stay in place.
			RxLogWriter.writeLogMsg("Network camera not started", e);
		}
	}

	private JPanel createModuleArea() {
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		JButton selectPatient = new JButton("Select patient");
		selectPatient.addActionListener(e -> selectPatient());
		JButton logout = new JButton(ResApp.T_LOGOUT);
		logout.addActionListener(e -> logout());
		// the 3D module's reconstruction services
		JButton reconstruction = new JButton("Reconstruction");
		JPopupMenu menu = new JPopupMenu();
		// Each entry reads m_Img3DModule only when clicked, by which time the constructor has set
		// it.
		menu.add("Reconstruct").addActionListener(e -> m_Img3DModule.reconstructVolume());
		menu.add(ResApp.L_RERECONSTRUCTION).addActionListener(e -> m_Img3DModule.reReconstructVolume());
		menu.add(ResApp.L_PARTIAL_RECONSTRUCTION).addActionListener(e -> m_Img3DModule.partialReconstruction());
		menu.add(ResApp.L_FETCH_DATASET_FROM_RECO).addActionListener(e -> m_Img3DModule.fetchDataSet());
		menu.add("SmartPan recovery").addActionListener(e -> m_Img3DModule.reconstructSmartPan(m_XRayModule));
		// The menu opens directly below the button, at its left edge.
		reconstruction.addActionListener(e -> menu.show(reconstruction, 0, reconstruction.getHeight()));
		UsageTrackingTools.register(logout, "ResApp.T_LOGOUT");
		// the DDX lab case import, which nothing else opens, where the DDX service is offered
		JButton ddxImport = new JButton("DDX import");
		// Decided once here; a service registered later does not show the button.
		ddxImport.setVisible(getServiceProvider(IDDXServices.class) != null);
		// A new dialog is made on every click.
		ddxImport.addActionListener(e -> new DDXImportCaseDlg(this, m_ResourceProxy, m_MainFrame, "DDX", false).setVisible(true));
		bar.add(m_UserLabel);
		bar.add(Box.createHorizontalStrut(16));
		bar.add(m_PatientLabel);
		bar.add(Box.createHorizontalGlue());
		m_CreateCaseBtn.setVisible(false);
		m_ReplyCaseBtn.setVisible(false);
		bar.add(m_CreateCaseBtn);
		bar.add(m_ReplyCaseBtn);
		bar.add(ddxImport);
		bar.add(selectPatient);
		bar.add(reconstruction);
		bar.add(logout);
		JPanel area = new JPanel(new BorderLayout());
		area.add(bar, BorderLayout.NORTH);
		area.add(m_ModuleTabs, BorderLayout.CENTER);
		m_ModuleTabs.addChangeListener(e -> {
			int index = m_ModuleTabs.getSelectedIndex();
			// Tabs past the module count (cloud, admin) leave the current module unchanged, and
			// re-selecting the current module's tab does nothing.
			if (index >= 0 && index < m_Modules.size() && m_Modules.get(index) != m_CurrentModule)
				selectModule(m_Modules.get(index), true);
		});
		return area;
	}

	/** Runs the module through its start (init, services, UI) and gives it a tab. */
	private void addModule(IRxModule module) throws Exception {
		// Each module goes through initModule, loadServices and createUI in this order; an
		// unfinished UI is only logged, and the module is still added.
		module.initModule(this);
		module.loadServices();
		module.createUI();
		if (!module.createUIDone())
			RxLogWriter.writeLogMsg(module.getName() + ": its UI was not finished");
		m_Modules.add(module);
		// Modules that offer I3DImagingServices get their panel wrapped with a button row for
		// their sub-modules; all others show their own panel.
		m_ModuleTabs.addTab(module.getName(), module instanceof I3DImagingServices ? withSubModules((I3DImagingServices) module, module.getMainPanel())
				: module.getMainPanel());
	}

	/** The module's sub-views (the 3D module's explorer, panoramic, ...) as a row of buttons above its panel. */
	private JPanel withSubModules(I3DImagingServices module, JComponent panel) {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		for (String name : module.getSubModules()) {
			JButton button = new JButton(name);
			// Each button switches the module to the sub-module name it was made for.
			button.addActionListener(e -> module.setSubModule(name));
			bar.add(button);
		}
		JPanel area = new JPanel(new BorderLayout());
		area.add(bar, BorderLayout.NORTH);
		area.add(panel, BorderLayout.CENTER);
		return area;
	}

	/** Shows the window with the login screen. */
	public void show() {
		((CardLayout) m_Cards.getLayout()).show(m_Cards, CARD_LOGIN);
		m_MainFrame.setVisible(true);
		// Runs after the frame is visible, so the login module is selected in a window that is
		// already shown.
		m_LoginModule.setSelected();
	}

	/** Lets the user pick the patient to work on. */
	public void selectPatient() {
		PatientSelectionDlg dlg = new PatientSelectionDlg(m_MainFrame, m_ResourceProxy, false);
		dlg.setVisible(true);
		// The dialog's return value is read right after setVisible; only 0 goes on to change the
		// patient.
		if (dlg.getReturnValue() != 0)
			return;
		for (IRxModule module : m_Modules) {
			// Only modules that need a patient are asked, and one refusal keeps the current
			// patient.
			if (module.needsPatient() && !module.canClose())
				return;
		}
		setActivePatient(dlg.getSelectedPatient());
	}

	private void exit() {
		// Every module is asked before any of them exits, so a refusal leaves all modules and the
		// window untouched.
		for (IRxModule module : m_Modules) {
			if (!module.canClose())
				return;
		}
		for (IRxModule module : m_Modules)
			module.exitModule();
		// Closed only after every module has exited.
		m_Connection.close();
		m_MainFrame.dispose();
		// the program ends after the window's closed listeners (the JavaFX toolkit and the RMI callbacks stay otherwise)
		SwingUtilities.invokeLater(() -> System.exit(0));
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
		return m_DicomProxy;
	}

	@Override
	public CloudServicesProxyFacade getCloudServices() {
		return m_CloudServices;
	}

	@Override
	public Device getClientWorkstation() {
		return m_ClientWorkstation;
	}

	@Override
	public CUser getCurrentUser() {
		return m_CurrentUser;
	}

	@Override
	public CPatient getCurrentPatient() {
		return m_CurrentPatient;
	}

	@Override
	public void setActivePatient(CPatient cpatient) {
		m_CurrentPatient = cpatient;
		// A null patient empties the label; otherwise it reads e.g. "name (id)" from getName(0)
		// and getDispID(0).
		m_PatientLabel.setText(cpatient == null ? "" : cpatient.getName(0) + " (" + cpatient.getDispID(0) + ")");
		if (cpatient != null && m_CurrentUser != null) {
			try {
				// Logs a user event of type 4 only when both a patient and a user are set; a
				// logging failure does not stop the switch.
				LoginModule.addUserEvent(m_ResourceProxy, m_ClientWorkstation, m_CurrentUser, 4, cpatient);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Patient access not logged", e);
			}
		}
		// Modules hear of the change before the app listeners do; the null patient is passed on as
		// well.
		for (IRxModule module : m_Modules)
			module.setPatient(cpatient);
		for (IRxAppListener listener : m_Listeners)
			listener.patientChanged(cpatient);
	}

	@Override
	public boolean closePatientAndUpdatePanel() {
		for (IRxModule module : m_Modules) {
			if (module.needsPatient() && !module.canClose())
				return false;
		}
		setActivePatient(null);
		return true;
	}

	@Override
	public void loginDone(CUser cuser) {
		// A null user leaves the login screen and the current user unchanged.
		if (cuser == null)
			return;
		m_CurrentUser = cuser;
		m_UserLabel.setText(cuser.getName());
		for (IRxModule module : m_Modules)
			module.setUser(cuser);
		for (IRxAppListener listener : m_Listeners)
			listener.userChanged(cuser);
		showCloudTab();
		// The admin tab is rebuilt at every login according to this user's permission.
		showAdminTab(cuser.hasPermission(PERMISSION_ADMINISTRATION));
		MRomexisTools.replicateDIDAPIConfigsToServer(m_BaseProxy, m_ClientWorkstation);
		((CardLayout) m_Cards.getLayout()).show(m_Cards, CARD_MODULES);
		// Logout leaves m_CurrentModule set, so this selection happens only at the first login.
		if (m_CurrentModule == null && !m_Modules.isEmpty())
			selectModule(m_Modules.get(0), true);
	}

	@Override
	public void logout() {
		for (IRxModule module : m_Modules) {
			// Any module refusing to close cancels the whole logout, before anything is cleared.
			if (!module.canClose())
				return;
		}
		// The patient is cleared while the user is still set; with a null patient,
		// setActivePatient logs no access event.
		setActivePatient(null);
		m_CurrentUser = null;
		m_UserLabel.setText("");
		for (IRxModule module : m_Modules)
			module.setUser(null);
		for (IRxAppListener listener : m_Listeners)
			listener.userChanged(null);
		// the next user starts at the first tab, chosen before the admin tab goes, so the tab before it
		// (the cloud tab, which connects for its user when shown) is not shown in between
		m_ModuleTabs.setSelectedIndex(0);
		showAdminTab(false);
		((CardLayout) m_Cards.getLayout()).show(m_Cards, CARD_LOGIN);
		m_LoginModule.setSelected();
	}

	/** The cloud tab (case list and case view) after the module tabs, made at the first login; its buttons go in the top bar. */
	private void showCloudTab() {
		// Made once and kept across logouts and logins.
		if (m_CloudTab != null)
			return;
		m_CloudTab = new CloudManagementTabPanel(this, m_ResourceProxy, m_ImagingProxy, null);
		m_CloudTab.setCreateCaseBtn(m_CreateCaseBtn);
		m_CloudTab.setReplyCaseBtn(m_ReplyCaseBtn);
		m_ModuleTabs.addTab(ResBase.L_CLOUD_CASES, m_CloudTab);
	}

	/** The administration tab (security settings) after the module tabs, for users with the permission. */
	private void showAdminTab(boolean bShow) {
		// Any previous panel is removed, and a new one is made each time the permission allows it.
		if (m_SecuritySettings != null)
			m_ModuleTabs.remove(m_SecuritySettings);
		m_SecuritySettings = bShow ? new SecuritySettingsPanel(m_MainFrame, m_BaseProxy) : null;
		if (bShow)
			m_ModuleTabs.addTab(AdmText.L_SSP_SECURITY_SETTINGS, m_SecuritySettings);
	}

	@Override
	public IRxModule getCurrentModule() {
		return m_CurrentModule;
	}

	@Override
	public void selectModule(IRxModule module, boolean bEnable) {
		int index = m_Modules.indexOf(module);
		// A module that was never added is ignored.
		if (index < 0)
			return;
		// Set before the tab is selected, so the change listener that setSelectedIndex fires finds
		// this module current and does not select it again.
		m_CurrentModule = module;
		m_ModuleTabs.setEnabledAt(index, true);
		m_ModuleTabs.setSelectedIndex(index);
		module.setSelected();
		for (IRxAppListener listener : m_Listeners)
			listener.moduleChanged(module.getName());
	}

	@Override
	public Hashtable<String, IRxModule> getModuleTable() {
		Hashtable<String, IRxModule> table = new Hashtable<String, IRxModule>();
		// Keyed by module name; if two modules share a name, the later one wins.
		for (IRxModule module : m_Modules)
			table.put(module.getName(), module);
		return table;
	}

	@Override
	public void setSelectedModule(String moduleName, boolean bEnable) {
		for (IRxModule module : m_Modules) {
			// Every module with that name is selected in turn, so the last match ends up current.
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

	/** Answered from the server's licence information. */
	@Override
	public boolean isFeatureLicensed(int feature) {
		// Queried from the connection on each call; missing licence information counts as not
		// licensed.
		CLicenseInfo info = m_Connection.getLicenseInformation();
		return info != null && info.hasFeature(feature);
	}

	@Override
	public boolean hasFeatureExpired(int feature) {
		// Expiry is just the inverse of the licence check.
		return !isFeatureLicensed(feature);
	}

	@Override
	public boolean acquireLicensedFeature(int feature) {
		// Acquiring takes nothing; it only checks the licence, and release below does nothing.
		return isFeatureLicensed(feature);
	}

	@Override
	public void releaseLicensedFeature(int feature) {
	}

	/** 2D images go to the 2D module; volumes (5) and surface models (8) to the 3D module. */
	@Override
	public void openImage(ImageInfo imageInfo) {
		// Any other image type goes to the 2D module.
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

	/** {image, "SmileDesign"} opens the smile design workspace on the photo. */
	@Override
	public void openImage(Object[] params) {
		// Needs at least two elements, with a CDecodedImage first; anything else is only logged.
		if (params.length > 1 && SmileDesignModule.NAME.equals(params[1]) && params[0] instanceof CDecodedImage) {
			selectModule(m_SmileDesignModule, true);
			m_SmileDesignModule.setSelectedWithImage((CDecodedImage) params[0]);
			return;
		}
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
		// Sets a wait or default cursor on the whole frame.
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(bBusy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	@Override
	public boolean isInSmallYMode() {
		return UITools.isInSmallYMode();
	}

	/** Starts the client: arguments are the server's host and port. */
	public static void main(String[] args) throws Exception {
		// Without both arguments, the program prints the usage line and ends.
		if (args.length < 2) {
			System.out.println("Arguments: host port");
			return;
		}
		// The client is built and shown on the event thread, as the constructor requires; on
		// failure, the error is logged, shown, and the program exits with status 1.
		SwingUtilities.invokeAndWait(() -> {
			UITools.setRomexisLookAndFeel();
			try {
				new RxClient(args[0], args[1]).show();
			} catch (Exception e) {
				RxLogWriter.writeStackTrace(e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "Connection failed", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		});
	}

	@Override
	public IPermissionService getPermissionService() {
		return m_PermissionService;
	}
}
