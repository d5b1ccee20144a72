/*
 * Builds and runs the 3D imaging module panel. createUI sets up one ImageController that every
 * sub-view shares, the action, surface and jaw-tracking controllers, an optional renderer and the
 * VoxelCubeUI. It then lays out a toolbar row, a status strip, a card-switched main area, and a
 * fixed-width tool column that always shows the same card as the main area. Tab indices for
 * optional features are numbered in a fixed order from the feature query helper, and some are
 * mapped to feature codes. A global key dispatcher sends Delete, arrow, F8 and letter keys to the
 * current sub-view while the main panel is showing, and the surface-scan and jaw-tracking views
 * are built lazily on first use.
 */
package torrotor.module;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.LocalUnit;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.compare.SuperimposeUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryContainer;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.VoxelCubeUI;

import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;
import romexis_laf.RomexisSplitPaneUI;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * The module is itself the panel the application shows; the app listener added at the end of
 * createUI compares the current module with this instance to decide whether to show or hide the
 * current sub-module.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	/**
	 * m_ImagingProxy, m_BaseProxy and m_App must be set before createUI, which dereferences m_App
	 * right away and passes both proxies into the ImageController.
	 */
	public IImagingProxy m_ImagingProxy;
	public IBaseProxy m_BaseProxy;
	public IRxApplication m_App;
	/**
	 * Created in createUI from m_App; setting 62 is read from it to decide m_UsePreview.
	 */
	private SettingsDelegator m_SettingsDelegator;

	public VoxelCubeUI m_VoxelCubeUI;
	public SuperimposeUI m_CompareUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;

	private JPanel m_MainPanel;
	private JPanel m_ToolPanel;

	/**
	 * Main-area and tool-column card layouts; the main one is the master and drives the tool one
	 * as its slave.
	 */
	private MyCardLayout m_MainCardLayout;
	private MyCardLayout m_ToolCardLayout;

	public ImageController m_ImageController;
	protected CrossCubeOrientation m_ExplorerOrientations[];
	protected CubeOrientation m_PanoramicOrientations[];

	protected RendererPanelRT m_RendererPanel;

	protected JTabbedPane m_TabbedPane;
	protected CUser m_CUser;

	public JPanel m_ToolBarPanel;
	JPanel m_VolumePanel;

	/**
	 * createUI calls this with no null check, so it must be set beforehand; it is also told to
	 * disable rendering when the renderer cannot be built.
	 */
	private Module3dFeatureQueryHelper m_featureQueryHelper;

	/**
	 * Defaults kept only for disabled features; createUI renumbers enabled ones from 2, so a
	 * disabled feature's default can equal an enabled feature's index.
	 */
	protected int m_PanoramicIndex = 2;
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	protected int m_SurgeryIndex = 8;

	/**
	 * Filled in createUI for sectional-with-implant (104), TMJ (122), compare (154), jaw tracking
	 * (155) and surgery (190); panoramic and surface scan never get an entry.
	 */
	private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

	/**
	 * Static, so every instance shares the value written by the last createUI call: true only when
	 * setting 62 equals 1.
	 */
	public static boolean m_UsePreview = false;

	private RadiologyDlg m_RadiologyDlg;
	private RadiologyCtrl3d m_RadiologyCtrl;
	ActionController m_ActionController;
	SurgeryContainer m_SurgeryContainer;

	private JawTrackingController m_JawTrackingController;
	private SurfaceController m_SurfaceController;

	/**
	 * When true, createUI skips the hierarchy listener that concludes dialogs and the listener
	 * that hides the radiology dialog on module change.
	 */
	private boolean m_isMPRClient;

	/**
	 * Keyed by a sub-view's UI key; the Up and Down handler scrolls the entry of the current UI,
	 * and with no entry the arrows fall through to normal dispatch.
	 */
	HashMap<String, JScrollPane> m_ControlPanels = new HashMap<String, JScrollPane>();

	boolean m_CreateUIDone = false;
	boolean m_CreateUIStarted = false;

	/**
	 * Strip under the toolbar that holds the global status label, shown in a scroll pane that
	 * scrolls only horizontally.
	 */
	JPanel buffer_panel_sur;

	/**
	 * Set by the init methods even when the view already existed; they stay false if the view's
	 * construction throws.
	 */
	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;

	/**
	 * Starts with the text "LOADING" and is placed in buffer_panel_sur by createUI.
	 */
	JLabel m_GlobalStatusLabel = null;

	protected class ModuleAdapter extends ComponentAdapter {

		@Override
		public void componentShown(ComponentEvent e) {
		}

		@Override
		public void componentHidden(ComponentEvent e) {
		}

		@Override
		public void componentResized(ComponentEvent e) {

			// Only resize does anything here: the current sub-view recalculates its sizes, and the
			// null check covers the case with no current UI.
			if (getCurrentUI() != null)
				getCurrentUI().setSizes();
		}

		@Override
		public void componentMoved(ComponentEvent e) {
		}
	}

	/**
	 * MyCardLayout ermöglicht einen Slave, welcher immer genau das gleiche
	 * anzeigt
	 */
	class MyCardLayout extends CardLayout {

		/**
		 * Name of the card last shown; null until the first show call.
		 */
		String card;
		CardLayout m_Slave;
		Container m_SlaveParent;

		public MyCardLayout() {
			super();
		}

		/**
		 * Shows the card on this layout, then the same name on the slave; a slave without a card
		 * of that name leaves its panel unchanged, as CardLayout does for unknown names.
		 */
		public void show(Container parent, String name) {
			super.show(parent, name);
			card = new String(name);
			if (m_Slave != null)
				m_Slave.show(m_SlaveParent, name);
		}

		/**
		 * Wiring this once makes every later show on the master switch the slave panel too.
		 */
		public void setSlaveCard(CardLayout slave, Container parent) {
			m_Slave = slave;
			m_SlaveParent = parent;
		}

		/**
		 * Returns null if show has never been called.
		 */
		public String getCurrentCard() {
			return card;
		}

	}

	@Override
	public void createUI() {

		// Marks the start before any work, so a caller can tell a build that began apart from one
		// that finished (m_CreateUIDone).
		m_CreateUIStarted = true;

		m_SettingsDelegator = new SettingsDelegator(m_App);
		m_UsePreview = (m_SettingsDelegator.getIntVal(62) == 1);

		m_ImageController = new ImageController(m_App.getMainFrame(), m_ImagingProxy, m_BaseProxy, m_CUser,
				isRenderingEnabled(), m_SettingsDelegator, this);

		// Enabled features get consecutive indices from 2. For example, with panoramic off and
		// sectional and TMJ on, Section becomes 2 and TMJ 3, while m_PanoramicIndex keeps its
		// default of 2.
		int indexCnt = 2;
		if (m_featureQueryHelper.isPanoramicEnabled()) {
			m_PanoramicIndex = indexCnt;
			indexCnt++;
		}

		if (m_featureQueryHelper.isSectionalEnabled() || m_featureQueryHelper.isImplantEnabled()) {
			m_SectionIndex = indexCnt;
			indexCnt++;
			// The section index gets a feature code only when implant is enabled, not when
			// sectional alone is enabled.
			if (m_featureQueryHelper.isImplantEnabled())
				m_MapIndexToFeatureCode.put(m_SectionIndex, 104);
		}

		if (m_featureQueryHelper.isTMJEnabled()) {
			m_TMJIndex = indexCnt;
			indexCnt++;
			m_MapIndexToFeatureCode.put(m_TMJIndex, 122);
		}

		if (m_featureQueryHelper.isCompareEnabled()) {
			m_CompareIndex = indexCnt;
			indexCnt++;
			m_MapIndexToFeatureCode.put(m_CompareIndex, 154);
		}

		if (m_featureQueryHelper.isSurfaceScanEnabled()) {
			m_SurfaceScanIndex = indexCnt;
			indexCnt++;
		}

		if (m_featureQueryHelper.isJawTrackingEnabled()) {
			// Post-increment gives the same result as the two-step form above: the index takes
			// indexCnt, then the counter moves on.
			m_JawTrackingIndex = indexCnt++;
			m_MapIndexToFeatureCode.put(m_JawTrackingIndex, 155);
		}

		if (m_featureQueryHelper.isSurgeryEnabled()) {
			m_SurgeryIndex = indexCnt++;
			m_MapIndexToFeatureCode.put(m_SurgeryIndex, 190);
		}

		if (!m_isMPRClient) {
			addHierarchyListener(new HierarchyListener() {
				public void hierarchyChanged(HierarchyEvent he) {
					// Hierarchy events fire for any change to the ancestors, so the check acts
					// only when the panel has stopped showing.
					if (!isShowing()) {
						// cancel modal dialogs if panel is no longer showing
						if (getCurrentUI() != null)
							getCurrentUI().concludeDialogs();
					}
				}
			});

			m_App.addAppListener(new RxAppListenerAdapter() {
				public void moduleChanged(String newModule) {
					setRadiologyDlgVisible(false);
				}
			});

		}

		m_ToolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ToolPanel.setOpaque(false);
		// The card layout replaces the BoxLayout the factory gave the tool panel; it becomes the
		// slave of the main card layout further down.
		m_ToolCardLayout = new MyCardLayout();
		m_ToolPanel.setLayout(m_ToolCardLayout);

		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// Builds m_ToolBarPanel, which the layout code below aligns and wraps in a scroll pane, so
		// it has to run first.
		createToolBar();
		JPanel panel = createComboPanel();
		panel.setAlignmentY(0.5f);

		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		buffer_panel_sur = new JPanel();
		buffer_panel_sur.setLayout(new BoxLayout(buffer_panel_sur, BoxLayout.Y_AXIS));
		buffer_panel_sur.setAlignmentX(0f);
		buffer_panel_sur.setAlignmentY(0f);
		buffer_panel_sur.setOpaque(true);
		buffer_panel_sur.setBackground(Color.BLACK);

		fillButtonArrays();

		registerCommands();

		m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		m_TabbedPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		m_ExplorerOrientations = m_ImageController.getExplorerOrientations();
		m_PanoramicOrientations = m_ImageController.getPanoramicOrientations();

		// Both controllers wrap the shared ImageController and are handed to the ActionController,
		// so all three see the same image state.
		m_JawTrackingController = new JawTrackingController(m_ImageController);
		m_SurfaceController = new SurfaceController(m_ImageController);
		m_ActionController = new ActionController(m_ImageController, m_App.getMainFrame(), m_JawTrackingController,
				m_SurfaceController, isRenderingEnabled());

		CubeRenderer cubeRenderer = null;
		if (isRenderingEnabled()) {
			// Throwable is caught so that an error, not only an exception, while building the
			// renderer leaves the module usable; rendering is then disabled and m_RendererPanel
			// stays null for everything wired below.
			try {
				cubeRenderer = new CubeRenderer(m_ImageController, m_ActionController, 1, null, null);
				m_RendererPanel = new RendererPanelRT(this, m_ImageController, m_ActionController, cubeRenderer, true);
				addModuleChangeListener(m_RendererPanel);

			} catch (Throwable ex) {
				ex.printStackTrace(System.out);
				m_featureQueryHelper.disableRendering();
			}
		}

		m_SurgeryContainer = new SurgeryContainer(null, m_ImageController, m_ActionController, m_ImagingProxy,
				m_RendererPanel, m_App);

		// Wires the renderer panel, which may be null, and the surgery container into the action
		// controller so actions can reach them.
		m_ActionController.setRendererPanel(m_RendererPanel);
		m_ActionController.addSurfaceModelChangeListener(m_RendererPanel);
		m_ActionController.setSurgeryContainer(m_SurgeryContainer);

		m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
				m_ImageController, m_ActionController);
		// VoxelCubeUI listens for both module changes and image changes, and it is the first
		// sub-view made current.
		this.addModuleChangeListener(m_VoxelCubeUI);
		m_ImageController.addImageChangeListener(m_VoxelCubeUI);

		JPanel cubePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		cubePanel.add(m_VoxelCubeUI);
		cubePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_VoxelCubeUI.setOpaque(false);

		m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Replaces the factory panel created just above; painting is skipped while the
		// surface-scan view is current and no image is loaded.
		m_MainPanel = new JPanel() {

			@Override
			public void paint(Graphics g) {
				if (getCurrentUI() == m_SurfaceScanUI && !m_ImageController.imageAvailable())
					return;
				super.paint(g);
			}
		};

		m_MainPanel.setAlignmentX(0f);
		m_MainPanel.setAlignmentY(0f);

		m_MainCardLayout = new MyCardLayout();

		m_MainPanel.setLayout(m_MainCardLayout);

		// From here on, showing a card on the main panel also shows the tool-column card with the
		// same name.
		m_MainCardLayout.setSlaveCard(m_ToolCardLayout, m_ToolPanel);

		m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		m_VolumePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		setCurrentUI(m_VoxelCubeUI);

		addComponentListener(new ModuleAdapter());

		// handles keyboard commands
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(new KeyEventDispatcher() {
					@Override
					public boolean dispatchKeyEvent(KeyEvent ke) {
						// Delete is forwarded only when no modal dialog is open, so a dialog's own
						// Delete handling is not taken over.
						if (ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED
								&& !UITools.isModalDialogShowing() && m_MainPanel.isShowing()) {
							// forward delete command to current UI
							getCurrentUI().deleteCurrent();
							return true;
						}

						// Up and Down move the current UI's control-panel scroll pane by 5 model
						// units. For example, a value of 40 becomes 35 on Up; the scroll bar's
						// model keeps the value within its range.
						if ((ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_DOWN)
								&& ke.getID() == KeyEvent.KEY_PRESSED && m_MainPanel.isShowing()) {
							JScrollPane scrollPane = m_ControlPanels.get(getCurrentUI().getUIKey());

							if (scrollPane != null) {
								int oldVal = scrollPane.getVerticalScrollBar().getModel().getValue();
								int increment = 5;
								if (ke.getKeyCode() == KeyEvent.VK_UP)
									increment = -5;
								scrollPane.getVerticalScrollBar().getModel().setValue(oldVal + increment);
								return true;

							}
						}

						// F8 is handled only while the compare view is current.
						if (ke.getKeyCode() == KeyEvent.VK_F8 && m_MainPanel.isShowing()
								&& getCurrentUI().equals(m_CompareUI)) {
							getCurrentUI().pressedFB();
							return true;
						}

						// Keys the current UI gets on press; of these, only A, D and Alt are also
						// forwarded on release.
						int keyCodesPress[] = { KeyEvent.VK_Z, KeyEvent.VK_S, KeyEvent.VK_A, KeyEvent.VK_D,
								KeyEvent.VK_W, KeyEvent.VK_G, KeyEvent.VK_E, KeyEvent.VK_B, KeyEvent.VK_L,
								KeyEvent.VK_O, KeyEvent.VK_R, KeyEvent.VK_V, KeyEvent.VK_C, KeyEvent.VK_SPACE,
								KeyEvent.VK_M, KeyEvent.VK_T, KeyEvent.VK_ALT };

						int keyCodesRelease[] = { KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_ALT };

						if (m_MainPanel.isShowing()) {
							Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
							// Skipped when a text component has focus, so typing letters in a
							// field does not trigger view shortcuts; the event still returns false
							// and reaches the field.
							if (owner != null && !(owner instanceof JTextComponent)) {
								int keycode = ke.getKeyCode();
								int id = ke.getID();

								if (id == KeyEvent.KEY_PRESSED) {
									for (int i = 0; i < keyCodesPress.length; i++) {
										if (keyCodesPress[i] == keycode) {
											getCurrentUI().keyPressed(keycode, ke.isShiftDown(), ke.isAltDown());
										}
									}
								} else if (id == KeyEvent.KEY_RELEASED) {
									for (int i = 0; i < keyCodesRelease.length; i++) {
										if (keyCodesRelease[i] == keycode) {
											getCurrentUI().keyReleased(keycode);
										}
									}
								}
							}
						}

						return false;
					}
				});

		// The cube view is card "E"; the surface-scan and jaw-tracking views are added later as
		// cards "S" and "J".
		m_MainPanel.add(cubePanel, "E");

		if (m_featureQueryHelper.isSectionalEnabled() || m_featureQueryHelper.isImplantEnabled()) {
			initSectionUI();
		}

		m_GlobalStatusLabel = new JLabel("LOADING");

		m_GlobalStatusLabel.setOpaque(false);
		m_GlobalStatusLabel.setForeground(LAFConstants.WHITE30);
		m_GlobalStatusLabel.setFont(RomexisLookAndFeel.getMediumFont());
		buffer_panel_sur.add(m_GlobalStatusLabel);

		buffer_panel_sur.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		// The module is laid out left to right: the column with toolbar, status strip and main
		// area first, then the tool column.
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		m_ToolBarPanel.setAlignmentX(0f);
		m_ToolBarPanel.setAlignmentY(0f);

		buffer_panel_sur.setAlignmentX(0f);
		buffer_panel_sur.setAlignmentY(0f);

		m_MainPanel.setAlignmentX(0f);
		m_MainPanel.setAlignmentY(0f);

		JScrollPane scrollPane = new JScrollPane(m_ToolBarPanel);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// A zero-height scroll bar takes no space but keeps the toolbar scrollable sideways by 16
		// pixels per unit.
		scrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		scrollPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		scrollPane.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JScrollPane scrollPaneFor_buffer_panel_sur = new JScrollPane(buffer_panel_sur);
		scrollPaneFor_buffer_panel_sur.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPaneFor_buffer_panel_sur.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
		scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setUnitIncrement(16);
		scrollPaneFor_buffer_panel_sur.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		scrollPaneFor_buffer_panel_sur.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel v_left = new JPanel(new BorderLayout());

		v_left.setAlignmentX(0f);
		v_left.setAlignmentY(0f);
		v_left.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel toolbarAndBufferContainer = new JPanel();
		toolbarAndBufferContainer.setLayout(new BoxLayout(toolbarAndBufferContainer, BoxLayout.Y_AXIS));
		toolbarAndBufferContainer.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		toolbarAndBufferContainer.add(scrollPane);
		toolbarAndBufferContainer.add(scrollPaneFor_buffer_panel_sur);

		// The toolbar and status strip sit in NORTH at their preferred height, and the main card
		// area fills the rest.
		v_left.add(toolbarAndBufferContainer, BorderLayout.NORTH);
		v_left.add(m_MainPanel, BorderLayout.CENTER);

		this.add(v_left);
		this.add(m_ToolPanel);

		m_ToolPanel.setOpaque(true);
		// The tool column is pinned to AbstractUI.m_ControlPanelWidth; the 9999 maximum height
		// lets it stretch vertically.
		m_ToolPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth, 9999));
		m_ToolPanel.setMinimumSize(new Dimension(AbstractUI.m_ControlPanelWidth, 0));
		m_MainPanel.setOpaque(true);
		m_ToolBarPanel.setOpaque(true);
		m_ToolPanel.setBackground(LAFConstants.grey7);
		m_MainPanel.setBackground(Color.black);

		// Added whatever m_isMPRClient is, so the current sub-module is always shown or hidden as
		// this module gains or loses focus in the application.
		m_App.addAppListener(new IRxAppListener() {

			public void moduleChanged(String newModule) {
				System.out.println("OrthoModule:IRxAppListener:moduleChanged:" + newModule);
				if (m_App.getCurrentModule() == Img3DModule.this)
					showCurrentSubModuleOnSwingEDT();
				else
					hideCurrentSubModuleOnSwingEDT();

			}

			public void patientChanged(CPatient patient) {
			}

			public void userChanged(CUser user) {
			}

			public void dentalUnitConnected(LocalUnit localUnit) {
			}

		});

		// Set only when every step above has finished without throwing.
		m_CreateUIDone = true;
	}

	/**
	 * Builds the radiology dialog and its controller only when feature 125 is licensed; otherwise
	 * both stay null. It needs m_ImageController, so it depends on createUI having run.
	 */
	protected void create3dRadiologyModule() {

		boolean radiologyLicensed = m_App.isFeatureLicensed(125);

		if (!radiologyLicensed)
			return;

		m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
		m_RadiologyCtrl = new RadiologyCtrl3d(m_ImageController, m_RadiologyDlg.getPanel());

		m_ImageController.addImageChangeListener(m_RadiologyCtrl);
	}

	/**
	 * Builds the surface-scan view at most once, guarded by the null check. If this runs before
	 * createUI has made the card layout, the view is built but not added, and later calls skip the
	 * add because the view already exists.
	 */
	private void initSurfaceScanPanel() {
		try {
			if (m_SurfaceScanUI == null) {
				m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_SurfaceController, m_ActionController);
				this.addModuleChangeListener(m_SurfaceScanUI);
				m_ImageController.addImageChangeListener(m_SurfaceScanUI);
				if (m_MainCardLayout != null) {
					m_MainPanel.add(m_SurfaceScanUI, "S"); // must only be
															// called once!
				}
			}

			m_SurfaceScanInitDone = true;

		} catch (Exception e) {
			// A failure is logged and m_SurfaceScanInitDone stays false.
			RxLogWriter.writeLogMsg("Img3DModule: failed to init SurfaceScanPanel: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void initJawTrackingPanel() {
		try {
			if (m_JawTrackingUI == null) {
				// The static flag is raised only while the jaw-tracking view is built, so the
				// split panes made during that construction pick up the black style, and it is
				// lowered right after.
				RomexisSplitPaneUI.m_Black = true;
				m_JawTrackingUI = new JawTrackingUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_ActionController, m_JawTrackingController);
				RomexisSplitPaneUI.m_Black = false;
				this.addModuleChangeListener(m_JawTrackingUI);
				m_ImageController.addImageChangeListener(m_JawTrackingUI);
				if (m_MainCardLayout != null) {
					m_MainPanel.add(m_JawTrackingUI, "J"); // must only be
															// called once!
				}
			}

			m_JawTrackingInitDone = true;

			// Initialisation and default panels run later on the event thread, on every call, even
			// when the view already existed; a failed construction skips this because the catch is
			// reached first.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					m_JawTrackingUI.initialize();
					m_JawTrackingUI.openDefaultPanels();
				}
			});

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: failed to init JawTrackingPanel: " + e.getMessage());
			e.printStackTrace(System.out);
		}
	}

}
