/*
 * Img3DModule is a Swing panel that the host application runs as its "3D" imaging module. It hosts
 * several sub-views (voxel cube, panoramic, section, TMJ, compare, surface scan, jaw tracking,
 * surgery) and keeps proxies, services, buttons and dialogs as fields. The host must call
 * initModule first, because it stores m_App and the proxies; loadServices relies on m_App and
 * fetches the shared services. The implant, abutment, HU and settings dialogs are built lazily on
 * first request and wired to m_ActionController. canClose and exitModule read the busy flags and
 * the current sub-view to decide whether the module may be left and how to tear it down.
 */
package torrotor.module;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import pm3dapi.Pm3DAPI;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.DDXSenderDlgCAD;
import belsatec.ui.DDXSenderTabDlg;
import belsatec.ui.HidingPanel;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.compare.SuperimposeUI;
import torrotor.implant.HUDlg;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.cloud.CloudSenderDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	/**
	 * Card layout that remembers the last card name passed to show and mirrors every switch to an
	 * optional second layout, so that two containers always display the same card.
	 */
	class MyCardLayout extends CardLayout {

		/**
		 * Name of the last card shown; it stays null until show is first called, so getCurrentCard
		 * returns null before then.
		 */
		String card;

		/**
		 * Optional mirrored layout; while it is null, show affects only this layout.
		 */
		CardLayout m_Slave;
		Container m_SlaveParent;

		public MyCardLayout() {
		}

		@Override
		public void show(Container parent, String name) {
			// Switches this layout first and then records the name; if the mirrored container has
			// no card with that name, CardLayout.show does nothing there.
			super.show(parent, name);
			// Stores a separate String instance of the requested card name.
			card = new String(name);
			if (m_Slave != null) {
				m_Slave.show(m_SlaveParent, name);
			}
		}

		/**
		 * The parent must be the container whose layout is the given slave, since show passes it
		 * straight to m_Slave.show; passing a null slave turns mirroring off.
		 */
		public void setSlaveCard(CardLayout slave, Container parent) {
			m_Slave = slave;
			m_SlaveParent = parent;
		}

		public String getCurrentCard() {
			return card;
		}

	}

	private static final long serialVersionUID = -4799661612282970322L;

	/**
	 * The three proxies and m_ClientWorkstation are filled in by initModule from the host
	 * application.
	 */
	public IImagingProxy m_ImagingProxy;
	public IDicomServices m_DicomServices;
	public IBaseProxy m_BaseProxy;
	public IDicomProxy m_DicomProxy;
	/**
	 * Set by loadServices only when local setting 407 reads 1; otherwise it stays null.
	 */
	private CloudServicesProxyFacade m_CloudServices;
	/**
	 * Set by loadServices only when local setting 406 reads 1; otherwise it stays null.
	 */
	private IDDXServices m_DDXServices = null;

	protected CloudSenderDlg m_cloudSenderDlg = null;
	protected DDXSenderTabDlg m_ddxSenderDlg = null;
	protected DDXSenderDlgCAD m_ddxSenderDlgCad = null;

	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;
	public Device m_ClientWorkstation;
	private SettingsDelegator m_SettingsDelegator;
	public CWorklistEntry m_WorklistEntry;
	private File m_ImportFolder;
	private IImagingServices m_ImagingServices;
	private IPermissionService m_PermissionService;
	/**
	 * Volatile so that a change made on one thread is seen by other threads without extra locking.
	 */
	private volatile boolean m_AddingImages;
	private LaunchTarget m_LaunchTarget;

	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	public TMJUI m_TMJUI;
	
	
	public SuperimposeUI m_CompareUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;

	public SurgeryUI m_SurgeryUI;

	private JPanel m_MainPanel;

	private JPanel m_ToolPanel;

	private UserSettingsDlg m_UserSettingsDlg;

	private ImplantLibraryDlg m_ImplantLibraryDlg;

	private ImplantPropertiesDlg m_ImplantPropertiesDlg;

	private AbutmentDialog m_AbutmentDlg;

	private HUDlg m_HUDlg;

	/**
	 * JavaFX properties holding the selected sub-module index, starting at 0, and the active
	 * sub-view; the constructor registers a listener on the latter.
	 */
	private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);
	private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();
	private MyCardLayout m_MainCardLayout;
	private MyCardLayout m_ToolCardLayout;

	public ImageController m_ImageController;

	protected CrossCubeOrientation[] m_ExplorerOrientations;

	protected CubeOrientation[] m_PanoramicOrientations;

	protected RendererPanelRT m_RendererPanel;

	protected CubeRenderer m_CubeRenderer;

	protected JTabbedPane m_TabbedPane;

	private Pm3DAPI m_PM3DAPI;

	public CPatient m_CPatient;
	protected CUser m_CUser;

	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonExportSTL;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonSelect3DView;
	protected AbstractButton m_ButtonDelete3DView;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonIOScanImport;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology;
	private AbstractButton m_ButtonImport;
	private AbstractButton m_ButtonCaptureCBCT;
	private AbstractButton m_ButtonCaptureImpression;
	private AbstractButton m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonDicomPrint;
	protected AbstractButton m_ButtonDicomStorage;

	protected AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonExportTo360Imaging;
	protected AbstractButton m_ButtonExportToMaestro;
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;
	protected AbstractButton m_SelectImage;
	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;

	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_LaunchButtons = new LinkedList<>();

	protected AbstractButton[] m_ImagingButtons;
	protected AbstractButton[] m_ExplorerButtons;
	protected AbstractButton[] m_ProFaceButtons;
	protected AbstractButton[] m_CompareButtons;
	protected AbstractButton[] m_SurgeryButtons;

	public JComboBox<String> m_ComboImageList;
	public JPanel m_ToolBarPanel;
	private HidingPanel m_HidingPanel;
	private CImage m_saveSTL;

	protected boolean m_VerticalStitchingMode = false;
	/**
	 * Both stitching minimums start at 1000.
	 */
	private double m_MinStitchX = 1000;
	private double m_MinStitchY = 1000;

	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	public ProgressMonitor m_ProgressMonitor;
	public VolumePreview m_VolumePreview;
	JPanel m_VolumePanel;
	JPanel m_NewMainPanel;

	/**
	 * Shared constant holding the temporary volume file name.
	 */
	public final static String TEMP_VOLUME_NAME = "Rx3D.DCM";

	private static final String JRE_FOLDER = "jre/";
	private Module3dFeatureQueryHelper m_featureQueryHelper;

	/**
	 * Default tab positions of the nine sub-views, from 0 to 8; they are protected fields rather
	 * than constants, so they can be reassigned.
	 */
	protected int m_VolumesIndex = 0;
	protected int m_ExplorerIndex = 1;
	protected int m_PanoramicIndex = 2;
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	protected int m_SurgeryIndex = 8;
	/**
	 * Maps a sub-view index such as m_SurgeryIndex to an integer feature code.
	 */
	private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

	protected boolean m_AutoStart = false;
	/**
	 * Static, so one value is shared by every instance of the module.
	 */
	public static boolean m_UsePreview = false;
	private String m_CurrentImage;
	private RadiologyDlg m_RadiologyDlg;
	private RadiologyCtrl3d m_RadiologyCtrl;

	ActionController m_ActionController;
	SurgeryContainer m_SurgeryContainer;
	private JawTrackingController m_JawTrackingController;
	private SurfaceController m_SurfaceController;

	/**
	 * Boxed Boolean that starts as false and is assigned by initModule; it is unboxed where
	 * !m_IsViewer is passed to the implant library dialog.
	 */
	private Boolean m_IsViewer = false;
	private boolean m_isMPRClient; // if true, loaded as part of Romexis client MPR functionality
	private JPanel m_BlackModeBuffer;
	private boolean m_3DCapturing = false;

	HashMap<String, JScrollPane> m_ControlPanels = new HashMap<String, JScrollPane>();
	/**
	 * canClose refuses to close while creation has started and has not yet finished.
	 */
	boolean m_CreateUIDone = false;
	boolean m_CreateUIStarted = false;

	JPanel buffer_panel_sur;
	int m_ToolBarBorderPos = 0;
	boolean m_ToolBarIn = false;
	Timer m_ToolBarTimer;
	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;
	ProgressMonitor m_InitMonitor;
	ToolPopup m_ToolPopUp;

	ChangeListener m_ButtonMeasureLengthCL;
	ChangeListener m_ButtonMeasureLengthPopupCL;
	ChangeListener m_ButtonMeasureAngleCL;
	ChangeListener m_ButtonMeasureLengthPolyCL;
	protected boolean first = true;
	private boolean m_UseJawTrackingTab = false;
	int call_count = 0;
	long setcimage_start_time = 0;
	protected StitchDialog m_StitchDialog;
	Img3DPropertiesDlg m_PropertiesDlg;
	SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;
	boolean m_CloudDlgIniting = false;
	JOptionPane m_notd = null;
	JDialog m_optionalWaitCloudInit;
	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;
	Thread export_progressthread;
	LinkedList<String> alternativeImagePathList;
	String m_ExportFolder;
	ArrayList<CImage> m_ImportedProfaceOverlays;
	public LinkedList<CImage> m_PLYImports;
	public int m_LastSeenPatient;
	/**
	 * Volatile so that a change made on one thread is seen by other threads.
	 */
	public volatile boolean m_NeedToLoadImages = false;
	protected EventListenerList m_EventListeners = new EventListenerList();
	String m_GlobalStatusText = null;
	JLabel m_GlobalStatusLabel = null;
	Dimension m_OldMaxSize = null;

	/**
	 * Builds a normal, non-MPR instance.
	 */
	public Img3DModule() {
		this(false);
	}

	public Img3DModule(boolean isMPRClient) {
		// Passes a vertical box-layout axis to the RxPanel superclass.
		super(BoxLayout.Y_AXIS, null);
		m_isMPRClient = isMPRClient;

		// Every change of m_currentUIProperty calls _lambda$new$0 with the observable, the old
		// sub-view and the new one.
		m_currentUIProperty.addListener((ObservableValue<? extends AbstractUI> observable, AbstractUI oldUI, AbstractUI newUI) -> _lambda$new$0(observable, oldUI, newUI));
	}

	/**
	 * Resets the image controller's cursor before setting the panel cursor, so m_ImageController
	 * and m_App must both be set. The busy animation runs for any cursor that is not null and not
	 * the default. For example, WAIT_CURSOR turns it on, while DEFAULT_CURSOR turns it off,
	 * because predefined cursors are cached and so the identity comparison matches.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		m_ImageController.resetCursor();
		super.setCursor(cursor);
		m_App.showBusyAnim(cursor != null && cursor != Cursor.getDefaultCursor());
	}

	/**
	 * Nur anfangsinitialisierung die keine Rueckkopplung nach aussen hat
	 */
	@Override
	public void initModule(IRxApplication app) throws Exception {
		// The viewer flag is read first; later it makes the implant library dialog read-only,
		// since that dialog receives !m_IsViewer.
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		m_App = app;
		// The segmentation, rendering and implant feature queries all go through this helper, so
		// those methods fail until initModule has run.
		m_featureQueryHelper = new Module3dFeatureQueryHelper(m_App, m_isMPRClient);
		// Registers this module as the I3DImagingServices provider so that other parts of the
		// application can find it through the host.
		m_App.registerService(I3DImagingServices.class, this);
		m_BaseProxy = m_App.getBaseProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_ClientWorkstation = m_App.getClientWorkstation();
	}

	public Module3dFeatureQueryHelper getFeatureQueryHelper() {
		return m_featureQueryHelper;
	}

	public boolean isSegmentationEnabled() {
		return m_featureQueryHelper.isSegmentationEnabled();
	}

	public boolean isRenderingEnabled() {
		return m_featureQueryHelper.isRenderingEnabled();
	}
	 
	@Override
	public LinkedList<Implant> getCurrentImplants() {
		// Returns null, not an empty list, when no image is loaded.
		if (!m_ImageController.imageAvailable()) {
			return null;
		}
		return m_ImageController.getCurrentImplants();
	}

	/**
	 * Returns true as soon as any surface model is visible and has an overlay; a null or empty
	 * list gives false. m_SurfaceController must already exist.
	 */
	public boolean checkOverlayList() {
		ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();
		if (surfaceModels != null && surfaceModels.size() > 0) {
			for (SurfaceModel sm : surfaceModels) {
				if (sm.getOverlay() != null && sm.isVisible()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hier werden die Services geladen, die fuer alle Patienten gleich sind.
	 */
	@Override
	public void loadServices() {
		// Needs m_App from initModule. After registering, this module receives image-load
		// callbacks.
		m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		m_ImagingServices.registerImageLoadListener(this);

		// The cloud facade is fetched only when local setting 407 reads 1.
		if (CLocalSettings.getIntVal(407, 1, true) == 1) {
			m_CloudServices = m_App.getCloudServices();
		}

		// The DDX service is fetched only when local setting 406 reads 1.
		if (CLocalSettings.getIntVal(406) == 1) {
			m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
		}

		m_DicomServices = (IDicomServices) m_App.getServiceProvider(IDicomServices.class);
		m_PermissionService = m_App.getPermissionService();
	}

	/**
	 * Resets the current sub-view to its default edit state, then hides it, and only after that
	 * clears the image with setCImage(null, false). With no current sub-view, the first step is
	 * skipped.
	 */
	@Override
	public void exitModule() {
		if (getCurrentUI() != null)
			getCurrentUI().setDefaultEditState();
		hideCurrentSubModuleOnSwingEDT();
		setCImage(null, false);
	}

	/**
	 * Closes the surgery canvases only when surgery is the active sub-view; selectModule rebuilds
	 * them when the module is entered again.
	 */
	public void leaveModule() {
		if (getCurrentUI() == m_SurgeryUI) {
			m_SurgeryUI.closeCanvases();
		}
	}

	/**
	 * Rebuilds the canvas panel of the jaw-tracking or surgery sub-view when either one is active
	 * on entry.
	 */
	public void selectModule() {
		if (getCurrentUI() == m_JawTrackingUI) {
			m_JawTrackingUI.recreateCanvasPanel();
		}
		if (getCurrentUI() == m_SurgeryUI) {
			m_SurgeryUI.recreateCanvasPanel();
		}
	}

	@Override
	public String getName() {
		return "3D";
	}

	/**
	 * Returns -1 when no sub-view is active; otherwise it returns the active sub-view's own help
	 * code.
	 */
	@Override
	public int getHelpCode() {
		if (getCurrentUI() == null)
			return -1;
		return getCurrentUI().getHelpCode();
	}

	/**
	 * Clears any pending launch target before setting focus.
	 */
	@Override
	public void setSelected() {
		m_LaunchTarget = null;
		setInitialFocus();
	}

	@Override
	public JComponent getMainPanel() {
		return this;
	}

	/**
	 * The first call builds the dialog and then loads both the local and the secondary-module
	 * settings into it; later calls return the same instance without reloading.
	 */
	public UserSettingsDlg getUserSettingsDialog() {
		if (m_UserSettingsDlg == null) {
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_featureQueryHelper.isImplantEnabled());
			loadLocalSettings();
			loadSecondaryModuleLocalSettings();
		}

		return m_UserSettingsDlg;
	}

	/**
	 * Builds the library and abutment dialogs first, because the properties dialog takes both in
	 * its constructor. It passes the implant-enabled flag for two arguments and then fires model
	 * changes. All of this happens once, on the first call.
	 */
	public ImplantPropertiesDlg getImplantPropertiesDialog() {
		if (m_ImplantPropertiesDlg == null) {
			getImplantLibraryDialog();
			getAbutmentDialog();
			m_ImplantPropertiesDlg = new ImplantPropertiesDlg(m_App.getMainFrame(), m_ActionController, m_ImplantLibraryDlg, m_AbutmentDlg, m_featureQueryHelper.isImplantEnabled(),
					m_featureQueryHelper.isImplantEnabled());
			m_ActionController.fireModelChanges();
		}
		return m_ImplantPropertiesDlg;
	}

	/**
	 * On macOS the dialog gets a new JFrame as its owner instead of the main frame.
	 */
	public ImplantLibraryDlg getImplantLibraryDialog() {
		if (m_ImplantLibraryDlg == null) {
			Frame owner = m_App.getMainFrame();
			if(UITools.isMac())	owner =	new JFrame();
			m_ImplantLibraryDlg = new ImplantLibraryDlg(owner, m_ActionController, true, isRenderingEnabled(), !m_IsViewer, false);
			// The dialog and its implant and fixation-pin listeners each subscribe to both library
			// and model changes. Both change kinds are then fired once, so that every listener
			// starts from the current state.
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg);
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg);
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
			m_ActionController.fireModelChanges();
			m_ActionController.fireLibraryChanges();
		}
		return m_ImplantLibraryDlg;
	}

	/**
	 * Built once, on the first call; afterwards a model change is fired.
	 */
	public AbutmentDialog getAbutmentDialog() {
		if (m_AbutmentDlg == null) {
			m_AbutmentDlg = new AbutmentDialog(m_App.getMainFrame(), m_ActionController, isRenderingEnabled());
			m_ActionController.fireModelChanges();
		}
		return m_AbutmentDlg;
	}

	/**
	 * Built once, on the first call, with the image and action controllers, followed by a model
	 * change.
	 */
	public HUDlg getHUDlg() {
		if (m_HUDlg == null) {
			m_HUDlg = new HUDlg(m_App.getMainFrame(), m_ImageController, m_ActionController);
			m_ActionController.fireModelChanges();
		}
		return m_HUDlg;
	}

	/**
	 * Creates the settings dialog if it does not exist yet, so the next null check always
	 * succeeds, and then loads the local settings values into it.
	 */
	public void loadLocalSettings() {
		if (m_UserSettingsDlg == null)
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_featureQueryHelper.isImplantEnabled());
		if (m_UserSettingsDlg != null) {
			m_UserSettingsDlg.loadLocalSettingsValues();
		}
	}

	/**
	 * Same lazy creation as loadLocalSettings, but it loads the secondary-module settings values.
	 */
	public void loadSecondaryModuleLocalSettings() {
		if (m_UserSettingsDlg == null)
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_featureQueryHelper.isImplantEnabled());
		if (m_UserSettingsDlg != null) {
			m_UserSettingsDlg.loadSecondaryModuleLocalSettingsValues();
		}
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	/**
	 * The checks run in a fixed order: an active 3D capture or an unfinished UI creation blocks
	 * closing first. After that, a missing voxel cube UI allows closing.
	 */
	@Override
	public boolean canClose() {
		if (m_3DCapturing)
			return false;

		if (m_CreateUIStarted && !m_CreateUIDone)
			return false;

		if (m_SurfaceScanInitDone && getCurrentUI() == m_SurfaceScanUI) {
		}

		if (m_VoxelCubeUI == null)
			return true;

		// A running jaw segmentation blocks closing even when no jaw-tracking controller exists.
		if (m_VoxelCubeUI.isJawSegmentationInProgress()) {
			return false;
		}

		// Once a jaw-tracking controller exists, the answer comes from the active sub-view's
		// canChangeModule, and the voxel cube busy check below is never reached. A sub-view must
		// therefore be active here.
		if (m_JawTrackingController != null) {
			if (m_JawTrackingController.isSegmenting())
				return false;
			return getCurrentUI().canChangeModule();
		}

		// Reached only without a jaw-tracking controller; closing is allowed unless the voxel cube
		// UI reports it is busy.
		return !m_VoxelCubeUI.isBusy();
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public CPatient getPatient() {
		return m_CPatient;
	}

}
