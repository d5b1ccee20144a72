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
import belsatec.archive.ArchiveRetriever;
import belsatec.cloud.CloudCaseManager;
import belsatec.ddx.DDXServices;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.localunit.LocalUnit;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.ImportTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.types.CommandLine;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.ImageParamDlg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxProgressMonitor;
import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.TagFromName;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.concurrent.Task;
import javax.imageio.ImageIO;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import ralradex.types.SyncObject;
import renvitec.module.XRayModule;
import renvitec.tools.ImgExporter;
import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;
import romexis_laf.RomexisSplitPaneUI;
import romexis_laf.WindowGlue;
import romexis_lib_dr.iclient.IDentalRecordServices;
import romexis_lib_resource.types.CPerson;
import romexis_lib_sync.tools.SynchronizationMarshallingTools;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.ICadCamServices;
import sellemex.math.RxMatrixUtils;
import sellemex.model_3d_export.ObjFileWriter;
import sellemex.tools.DicomTools;
import sellemex.tools.ExportCase;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.tools.MeshObject;
import sellemex.tools.RxVersionConverter;
import sellemex.tools.SurfaceOverlayLoader;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImageGroup;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.ViewAttrib;
import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.IArtefactCtrl;
import torrotor.capture.SmartPanRecoverer;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.ui.CadCamImportDlg;
import torrotor.ui.CephDialog;
import torrotor.ui.Export3DDlg;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.ExportSurfaceScanDlg;
import torrotor.ui.GuideOrder360Imaging;
import torrotor.ui.GuideOrder;
import torrotor.ui.IPopupMenuButtons;
import torrotor.ui.PlanElementSTLExporter;
import torrotor.ui.ProModel;
import torrotor.ui.ProModelOrderForm;
import torrotor.ui.STLImportDialog;
import torrotor.ui.SubModuleChangeWorker;
import vallanix.cloud.CloudCaseView;
import vallanix.patient.PatientSelectionDlg;
import vallanix.tools.GlobalStatusText;
import vallanix.tools.LoginDialog;
import valroro.pmdicom.DicomAttributeConstructUtil;
import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.PMDcmTools;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.service.DcmImage;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	/**
	 * Card layout that remembers the last card name passed to show and mirrors every switch to an
	 * optional second layout, so that two containers always display the same card.
	 * MyCardLayout ermöglicht einen Slave, welcher immer genau das gleiche
	 * anzeigt
	 * Remembers the last card shown and repeats each show on an optional slave layout with the same
	 * card name, so two containers switch together; getCurrentCard returns null until the first
	 * show.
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
	 * Source of the image infos that updateImageList(boolean) queries; each failed query shows an
	 * error dialog over the main frame.
	 * m_ImagingProxy, m_BaseProxy and m_App must be set before createUI, which dereferences m_App
	 * right away and passes both proxies into the ImageController.
	 * Used to fetch CImage records by image ID, always with the pixel and thumbnail flags set to
	 * false in this class.
	 * Source of overlays and binary surface data; when null, no ProFace .pro or .obj export
	 * happens.
	 * Used to fetch CImage metadata without pixels or thumbnail, and to update UIDs before STL/PLY
	 * attribute lists are built.
	 * Remote proxy behind every database read and write here; readImageFromDB returns null and
	 * readSubImageFromDB returns false when it is null, but the import path uses it unchecked.
	 * Proxy that addProfaceOverlay writes new overlays through; it must be set before that method is
	 * called.
	 */
	// Instance objects
	// Some handle to proxy, application and permission service, available for all sub UIs
	public IImagingProxy m_ImagingProxy;
	public IDicomServices m_DicomServices;
	/**
	 * Read by createButtons to look up the default launch target, so it must be assigned first.
	 * Passed to the dialog's updateSettings after every export attempt, whether it succeeded or
	 * not.
	 */
	public IBaseProxy m_BaseProxy;
	public IDicomProxy m_DicomProxy;
	/**
	 * Set by loadServices only when local setting 407 reads 1; otherwise it stays null.
	 */
	private CloudServicesProxyFacade m_CloudServices;
	/**
	 * Set by loadServices only when local setting 406 reads 1; otherwise it stays null.
	 * Stays null when DDX is not available; both DDX entry points check it first and show the keys
	 * error dialog.
	 * Supplies the cloud export folder and receives the final export file name; it is dereferenced
	 * only on the bDDXCloud path.
	 */
	private IDDXServices m_DDXServices = null;

	/**
	 * Sender dialogs are created on first use and then reused, so state such as a running send
	 * thread carries over between calls.
	 */
	protected CloudSenderDlg m_cloudSenderDlg = null;
	/**
	 * If this is still null when the export thread needs it, the thread waits once for one second,
	 * then logs and skips the sender update.
	 */
	protected DDXSenderTabDlg m_ddxSenderDlg = null;
	protected DDXSenderDlgCAD m_ddxSenderDlgCad = null;

	/**
	 * Image list that setCImage prepends a copy of the new ImageInfo to when addToList is set; it
	 * is created on the first such call and passed to setImageList.
	 * Holds the list reference last passed to setImageList, not a copy, and may be null.
	 * setSelectedWithImage searches it and StitchDialog receives it.
	 * List of image infos for the patient; onMoveImageToOtherPatient removes moved entries from it
	 * and passes it back to setImageList.
	 * Volumes offered in the volume select list; created on demand when an exported image is
	 * re-imported, and new entries go to the front.
	 * Images listed for the patient. onModelImportFinished creates it lazily and puts new imports at
	 * the front, and both read methods return early when it is null.
	 */
	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;
	/**
	 * Only its device ID is used here, passed to a new StitchDialog.
	 * Dereferenced unguarded in exportDcmImageToFile, so it must be set whenever the volume is
	 * exported.
	 * Its device ID is the key passed to updateSettings when the dialog settings are saved.
	 */
	public Device m_ClientWorkstation;
	/**
	 * Created in createUI from m_App; setting 62 is read from it to decide m_UsePreview.
	 * Supplies the per-key integer settings that switch the order-service and launch-preset
	 * buttons on; a value of 1 means listed, any other value means not listed.
	 * Source of the reconstruction host and port, both read at settings index 1.
	 */
	private SettingsDelegator m_SettingsDelegator;
	/**
	 * setPatient always clears this, and setWorklistEntry sets it only after that call returns.
	 */
	//Added to support full DICOM tag exporting
	public CWorklistEntry m_WorklistEntry;
	/**
	 * Null until the first approved file chooser; after that, the chooser opens in this folder.
	 * Starting folder handed to the file chooser in onImport3DFiles.
	 */
	private File m_ImportFolder;
	/**
	 * Used at click time, not at creation, by the capture action when the viso property is on.
	 * When null, process2DImage stores the images but skips both level regeneration and the
	 * handoff to the imaging module.
	 * Used only as an XRayModule for imports that carry no raw pixel data; when null, such imports
	 * are not handed on.
	 */
	/** Reference to the imaging services of the application */
	private IImagingServices m_ImagingServices;
	/**
	 * deleteImage asks this before anything else and returns false without any dialog when delete
	 * is not authorized.
	 */
	private IPermissionService m_PermissionService;
	/**
	 * Volatile so that a change made on one thread is seen by other threads without extra locking.
	 * Raised only for the span of an addImage call into the file module. It is volatile so that a
	 * read from any thread sees the current value.
	 * Read at the start of imagesLoaded; while it is true, incoming image loads are ignored. It is
	 * volatile, so a write made on one thread is seen by imagesLoaded running on another.
	 */
	private volatile boolean m_AddingImages;
	/**
	 * Shared launch state that the worker thread clears and resolves again on every launch, so it
	 * holds the most recent run's target.
	 */
	private LaunchTarget m_LaunchTarget;

	// Explorer
	// Controls
	//  2D CT / Voxel Cube
	public VoxelCubeUI m_VoxelCubeUI;
	// Panoramic
	public PanoramicUI m_PanoramicUI;
	// Cross Section / Implants
	public SectionUI m_SectionUI;
	// TMJ
	public TMJUI m_TMJUI;
	
	
	// Misc
	public SuperimposeUI m_CompareUI;
	/**
	 * onShowProperties asks it whether a shape is selected and which image ID the selection
	 * belongs to.
	 */
	// Surface Scan
	// List of surface scans
	// This is the main UI, class which contains the panels and layers for
	// full 3D
	public SurfaceScanUI m_SurfaceScanUI;
	/**
	 * Built by initJawTrackingPanel, which is gated by m_JawTrackingInitDone rather than by a null
	 * check like the other sub-UIs.
	 */
	public JawTrackingUI m_JawTrackingUI;

	// navigated Surgery
	public SurgeryUI m_SurgeryUI;

	/**
	 * Holds one card per created sub-UI under short names ("E", "P", "C", "T", "M", "S", "J",
	 * "SU"); a sub-UI is added here only the first time it is selected.
	 */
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
	 * Index of the selected sub-module, starting at 0 and rewritten from the current UI's key
	 * whenever the current UI changes.
	 */
	private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);
	private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();
	/**
	 * Shows card "E" in m_MainPanel on every patient change.
	 * Main-area and tool-column card layouts; the main one is the master and drives the tool one
	 * as its slave.
	 * Its current card name "S" is treated as the surface scan tab by onDelete and
	 * onShowProperties.
	 * A current card named "S" is how onDDXExport recognises the surface scan tab.
	 * Its current card is compared with "SU" to decide whether the export runs in surgery mode.
	 */
	private MyCardLayout m_MainCardLayout;
	private MyCardLayout m_ToolCardLayout;

	/**
	 * Supplies the current CImage, and receives updateImage after a properties dialog returns 0.
	 * Source of the loaded volume, its levels and its implants; read by process2DImage and by
	 * every export path.
	 */
	// Controller for image related tasks
	public ImageController m_ImageController;

	/**
	 * Only element 0 of this array or of m_PanoramicOrientations is used here, as the orientation
	 * for a rescaled export, chosen by the current UI key.
	 * Only element 0 is read here: its Z-direction orientation is copied when exporting from the UI
	 * keyed "E".
	 */
	protected CrossCubeOrientation[] m_ExplorerOrientations;

	protected CubeOrientation[] m_PanoramicOrientations;

	protected RendererPanelRT m_RendererPanel;

	protected CubeRenderer m_CubeRenderer;

	protected JTabbedPane m_TabbedPane;

	/**
	 * Created lazily by fetchDataSet or partialReconstruction and reused by later calls, so the host
	 * and port read at creation stay in effect.
	 */
	private Pm3DAPI m_PM3DAPI;

	/**
	 * On delete the inactivated image is removed from this patient's decoded-image cache. The
	 * patient is also passed to StitchDialog.
	 * The patient put into the DICOM attribute lists and into every info file.
	 * Patient used when frames are merged, when XML metadata is applied and when ProFace data is
	 * imported.
	 */
	public CPatient m_CPatient;
	/**
	 * Its person ID is written as the updatedBy value of an inactivated image.
	 * Its CPerson is written as the operator or provider in info files; it is dereferenced without
	 * a null check.
	 */
	protected CUser m_CUser;

	/**
	 * Handed to the export dialog's constructor.
	 */
	//Imaging button fields
	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonExportSTL;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonSelect3DView;
	protected AbstractButton m_ButtonDelete3DView;
	/**
	 * The fields explicitly initialised to null stay null until createButtons assigns them;
	 * any code that runs earlier sees null.
	 */
	// Buttons
	protected AbstractButton m_ButtonReset3DView;
	/**
	 * enableCompareButtons always sets this to the opposite of the Compare group's state.
	 */
	protected AbstractButton m_ButtonIOScanImport;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology;
	private AbstractButton m_ButtonImport;
	//Surface scan button fields
	private AbstractButton m_ButtonCaptureCBCT;
	private AbstractButton m_ButtonCaptureImpression;
	private AbstractButton m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonDicomPrint;
	/**
	 * Only enableImagingButtons changes it, and only when the image buttons are being disabled.
	 */
	protected AbstractButton m_ButtonDicomStorage;

	protected AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	// Button to store current 2D image to file module
	protected AbstractButton m_ButtonSave2D;
	/**
	 * Forced off by enableProFaceButtons whenever the module runs as a viewer.
	 */
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonExportTo360Imaging;
	protected AbstractButton m_ButtonExportToMaestro;
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;
	/**
	 * Created by createButtons but never put into any of the category lists there, so whoever
	 * lays out the toolbar has to place it through this field.
	 */
	protected AbstractButton m_SelectImage;
	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;

	/**
	 * These lists start empty. createToolBar reads them right after createButtons, so a button
	 * shows up in a toolbar group only if it is added by then.
	 * Category lists partition the buttons by role; a button can sit in m_Buttons and in one
	 * category list at the same time, and list order is the order of the add calls below.
	 */
	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
	/**
	 * Enabled or disabled together by setPatient and searched by name in pressButton; both loops
	 * skip null entries.
	 * Holds every button that passed its licence or setting check, followed by one trailing
	 * null entry that createButtons appends last, so readers of this list meet a null as its
	 * final element.
	 */
	protected LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();
	/**
	 * Buttons passed to every ToolPopup that showPopup builds.
	 */
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<>();
	/**
	 * Extra launch choices shown in the picker dialog; when this list is empty the picker is
	 * skipped and the default target is launched at once.
	 */
	protected LinkedList<AbstractButton> m_LaunchButtons = new LinkedList<>();

	/**
	 * Per-view button groups filled by fillButtonArrays; one button object can sit in several
	 * groups, so changing it through one group changes it in every group it belongs to.
	 */
	// Buttons
	protected AbstractButton[] m_ImagingButtons;
	protected AbstractButton[] m_ExplorerButtons;
	protected AbstractButton[] m_ProFaceButtons;
	protected AbstractButton[] m_CompareButtons;
	protected AbstractButton[] m_SurgeryButtons;

	/**
	 * The select-image popup reads its entries and selection from this combo box at click
	 * time, so it must be assigned before that button is pressed.
	 * When this is null, setImageList stores the list and returns without any UI update.
	 */
	public JComboBox<String> m_ComboImageList;
	// Tool bar:
	public JPanel m_ToolBarPanel;
	private HidingPanel m_HidingPanel;
	/**
	 * Fallback image for DICOM storage, used only when no current image exists and it passes the
	 * encapsulated STL support check.
	 * Last image of type 8 read by readImageFromDB, stored whether or not its surface binary data
	 * could be loaded.
	 */
	private CImage m_saveSTL;

	/**
	 * Set to true by initStitching when any captured image's param 1000 matches one of its listed
	 * values. It is cleared only at the start of onCaptureCBCTInner, and finishCaptureCBCT passes it
	 * to onStitch.
	 */
	protected boolean m_VerticalStitchingMode = false;
	/**
	 * Both stitching minimums start at 1000.
	 * Together with m_MinStitchY, holds the smallest param 601/602 value over the captured images.
	 * Both are reset to 1000.0 before each scan, so if no image carries the param the value stays
	 * 1000.0.
	 */
	// for stitching -----------------------------
	private double m_MinStitchX = 1000;
	/**
	 * The two stitching minimums start at 1000; the stitch toolbar action sets both to 0 just
	 * before calling onStitch, so a stitch started from the toolbar always begins with 0 in
	 * both fields.
	 */
	private double m_MinStitchY = 1000;

	/**
	 * Set while a switch is in progress; every return after it is set, apart from the early
	 * refusals above it, restores the default cursor.
	 * Indicators for various program cursors
	 */
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/**
	 * Cursor
	 */
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Replaced on each partialReconstruction call and updated from its worker thread, which sets it to
	 * 100 and closes it whether or not data came back.
	 * A new monitor is created for each read in onViewImage and closed by the reader thread.
	 * Created anew for each export with a range of 0 to 100, and closed through
	 * closeProgressMonitor once the export finishes.
	 * Replaced on each export and closed in the worker's finally block; it is also handed to
	 * ExportTools.exportWithViewer, which continues progress from 2 up to 100.
	 * Progress monitor
	 */
	// Progress shown while stitching
	public ProgressMonitor m_ProgressMonitor;
	// Volume preview
	public VolumePreview m_VolumePreview;
	JPanel m_VolumePanel;
	JPanel m_NewMainPanel;

	/**
	 * Shared constant holding the temporary volume file name.
	 */
	public final static String TEMP_VOLUME_NAME = "Rx3D.DCM";

	private static final String JRE_FOLDER = "jre/";
	/**
	 * Decides which sub-modules are listed and counted, and whether surface scans (image type 8)
	 * join the image lists.
	 * To get the available features
	 * createUI calls this with no null check, so it must be set beforehand; it is also told to
	 * disable rendering when the renderer cannot be built.
	 */
	private Module3dFeatureQueryHelper m_featureQueryHelper;

	/**
	 * Default tab positions of the nine sub-views, from 0 to 8; they are protected fields rather
	 * than constants, so they can be reassigned.
	 */
	protected int m_VolumesIndex = 0;
	// EXPLORER = Image Explorer (without any overlay)
	// PANORAMIC  = Panoramic MPR image
	// CROSS_SECTION = Multi-planar (MPR) images
	// MISC = Images compare and image fusion, ROI edit, SNC registration
	// SURFACE_SCAN = 3D surface model of the teeth and jaws, for implants model to tissues
	// IMPLANT = Dental implants
	// TMJ = TMJ image analysis - calculate condyle pos.. examine TMJ bone and articular disc
	// SURGERY = Render the components for RT surgery navigation (navigable surgery)
	// equal to module index
	protected int m_ExplorerIndex = 1;
	/**
	 * Fixed card indices used by setSubModule, whatever features are enabled; explorer uses the
	 * literal 1 instead of a field.
	 * These values must match what getIndex returns and the keys of m_MapIndexToFeatureCode, or
	 * the already-selected check and license release will pick the wrong view.
	 * Defaults kept only for disabled features; createUI renumbers enabled ones from 2, so a
	 * disabled feature's default can equal an enabled feature's index.
	 */
	// equal to module index
	protected int m_PanoramicIndex = 2;
	// equal to module index
	protected int m_SectionIndex = 3;
	// equal to module index
	protected int m_TMJIndex = 4;
	// equal to module index, compare and 3D superposition
	protected int m_CompareIndex = 5;
	/**
	 * Tab indices handed to selectSubModule when a surface-scan or jaw-tracking image is opened;
	 * setCImage uses index 1 for image type 5 and 0 otherwise.
	 */
	// equal to module index
	protected int m_SurfaceScanIndex = 6;
	// equal to module index, jaw tracking
	protected int m_JawTrackingIndex = 7;
	// equal to module index
	protected int m_SurgeryIndex = 8;
	/**
	 * Maps a sub-view index such as m_SurgeryIndex to an integer feature code.
	 * Maps a sub-module index to the license feature code acquired on entering it and released on
	 * leaving it; an index with no entry needs no license swap.
	 * Filled in createUI for sectional-with-implant (104), TMJ (122), compare (154), jaw tracking
	 * (155) and surgery (190); panoramic and surface scan never get an entry.
	 * Every value in this map is released as a licensed feature by releaseLicenses; the keys play no
	 * part in the shown code.
	 */
	private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

	//export to Romexis Viewer
	protected boolean m_AutoStart = false;
	/**
	 * Static, so one value is shared by every instance of the module.
	 * Static, so every instance shares the value written by the last createUI call: true only when
	 * setting 62 equals 1.
	 */
	public static boolean m_UsePreview = false;
	/**
	 * Compared by reference with the combo selection in onViewImage to skip a reload of the same
	 * entry.
	 * Combo text of the image being opened; cleared when an open fails or the image is archived, and
	 * set again by the retrieve thread after a successful restore.
	 */
	private String m_CurrentImage;
	private RadiologyDlg m_RadiologyDlg;
	/**
	 * Receives every list passed to setImageList, before the hidden subtypes are filtered out;
	 * skipped when null.
	 */
	private RadiologyCtrl3d m_RadiologyCtrl;

	ActionController m_ActionController;
	SurgeryContainer m_SurgeryContainer;
	private JawTrackingController m_JawTrackingController;
	/**
	 * Its current scan is the target of delete and properties when the surface card is showing.
	 * Supplies already loaded surface models, which take precedence over models rebuilt from
	 * ProFace images.
	 * Supplies the current scan that is encoded for export types 100 and 101.
	 */
	private SurfaceController m_SurfaceController;

	/**
	 * Boxed Boolean that starts as false and is assigned by initModule; it is unboxed where
	 * !m_IsViewer is passed to the implant library dialog.
	 * When true, readImageFromDB treats surface binary data as already present and never calls
	 * loadBinaryData.
	 */
	// Set when used as a frame viewer
	private Boolean m_IsViewer = false;
	/**
	 * When true, createUI skips the hierarchy listener that concludes dialogs and the listener
	 * that hides the radiology dialog on module change.
	 * When true, setCImage skips clearing the controllers' old images and surface models.
	 * When true, setRadiologyDlgVisible never creates the radiology module.
	 * When true, readDicomFile neither updates m_ProgressMonitor nor hands it to DcmImage.
	 */
	// true if the client is MPR type
	private boolean m_isMPRClient; // if true, loaded as part of Romexis client MPR functionality
	/**
	 * Made visible after each switch whenever FadeBoxPanel.m_BlackMode is set.
	 */
	private JPanel m_BlackModeBuffer;
	/**
	 * True from the moment the capture dialog is shown until finishCaptureCBCT starts.
	 */
	private boolean m_3DCapturing = false;

	/**
	 * Each scroll pane is stored under its UI name and added to the tool panel with that name as
	 * its constraint.
	 * Keyed by a sub-view's UI key; the Up and Down handler scrolls the entry of the current UI,
	 * and with no entry the arrows fall through to normal dispatch.
	 */
	HashMap<String, JScrollPane> m_ControlPanels = new HashMap<String, JScrollPane>();
	/**
	 * canClose refuses to close while creation has started and has not yet finished.
	 * Read through createUIDone; nothing here sets it to true.
	 */
	boolean m_CreateUIDone = false;
	boolean m_CreateUIStarted = false;

	/**
	 * Strip under the toolbar that holds the global status label, shown in a scroll pane that
	 * scrolls only horizontally.
	 */
	JPanel buffer_panel_sur;
	int m_ToolBarBorderPos = 0;
	boolean m_ToolBarIn = false;
	Timer m_ToolBarTimer;
	/**
	 * Set once the surface scan panel has been built, so the first-visit setup in selectSubModule
	 * runs only once.
	 * Set by the init methods even when the view already existed; they stay false if the view's
	 * construction throws.
	 * Must be true, with m_SurfaceScanUI non-null, before surface-scan export uses the live UI
	 * instead of the database.
	 */
	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;
	ProgressMonitor m_InitMonitor;
	ToolPopup m_ToolPopUp;

	ChangeListener m_ButtonMeasureLengthCL;
	ChangeListener m_ButtonMeasureLengthPopupCL;
	ChangeListener m_ButtonMeasureAngleCL;
	ChangeListener m_ButtonMeasureLengthPolyCL;
	/**
	 * Lets the first setCImage call clear state even when no image is current; it is turned off
	 * once an image whose ImageInfo type is 5 is passed in.
	 */
	protected boolean first = true;
	/**
	 * Set by openToJawTracking; while true, setCImage does not hand a non-type-5 image to
	 * SurfaceController, and it selects the jaw-tracking tab when that feature is enabled.
	 */
	private boolean m_UseJawTrackingTab = false;
	/**
	 * Counts setCImage calls; setcimage_start_time holds the nanoTime taken at the start of a
	 * switch for the closing duration log.
	 */
	int call_count = 0;
	long setcimage_start_time = 0;
	// Stitching dialog
	protected StitchDialog m_StitchDialog;
	/**
	 * Kept only so that a second request while it is showing returns early. Otherwise a new dialog
	 * replaces it on each call.
	 */
	Img3DPropertiesDlg m_PropertiesDlg;
	SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;
	/**
	 * Set on the calling thread before the cloud worker starts. It is cleared either by the
	 * event-thread step that decides whether to show the dialog, or by the worker when it ends
	 * without scheduling that step.
	 */
	boolean m_CloudDlgIniting = false;
	/**
	 * Pane behind the waiting dialog; once its value is neither null nor UNINITIALIZED_VALUE, the
	 * event-thread step drops the cloud dialog instead of showing it.
	 */
	JOptionPane m_notd = null;
	/**
	 * Modal waiting dialog built from m_notd; DO_NOTHING_ON_CLOSE stops the window close control
	 * from dismissing it, so only the cloud flow hides it.
	 */
	JDialog m_optionalWaitCloudInit;
	/**
	 * Raised by onViewImage before the reader thread starts and lowered by that thread, so a
	 * second request made during a read hits the busy check.
	 * Set while an archived image is being restored; the retrieve thread clears it on success and on
	 * failure, and declining the restore clears both flags.
	 */
	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;
	/**
	 * When this thread is alive, the launcher polls it every 100 ms and starts the external
	 * program only after it ends.
	 * Replaced on every volume or 4D export call, so it only ever refers to the most recently
	 * started export thread.
	 * Holds only the most recently started export thread; a new export overwrites this reference
	 * without waiting for the previous thread.
	 */
	Thread export_progressthread;
	/**
	 * Fallback file list handed to the command line when the export returns no alternative files.
	 * Recreated at the start of each onExportImage and onExport4D call and returned to the caller.
	 * Recreated on every export, passed to ExportCase through setPathList and returned to the
	 * caller of export3DCase.
	 * Assigned from the worker thread, and only on the use_defaults branch, with the paths that
	 * exportAllVisibleSurfaceScans returns.
	 */
	LinkedList<String> alternativeImagePathList;
	/**
	 * Root folder of the current export; always ends with a file separator, because image and
	 * viewer paths are appended to it directly.
	 */
	String m_ExportFolder;
	/**
	 * Overlays that setCImage adds to SurfaceController the next time an image becomes available
	 * through ImageController; the list is discarded after that.
	 * Images gathered during one mixed import that contains exactly one DICOM; a fresh list
	 * replaces it at the start of each such import.
	 */
	ArrayList<CImage> m_ImportedProfaceOverlays;
	public LinkedList<CImage> m_PLYImports;
	/**
	 * Patient ID of the first volume image in the last imagesLoaded call that arrived while no
	 * image list was held.
	 */
	public int m_LastSeenPatient;
	/**
	 * Volatile so that a change made on one thread is seen by other threads.
	 * volatile, so a write from another thread is visible to the check in setPatient.
	 * Set by imagesLoaded when volume images arrived for a patient other than m_CPatient, so that
	 * loading is left for later; cleared when the patients match.
	 */
	public volatile boolean m_NeedToLoadImages = false;
	/**
	 * Holds ModuleChangeListener registrations as class/listener pairs, which the fire methods
	 * walk two entries at a time.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
	/**
	 * Last status-bar summary built by setCImage and the label that shows it; the text is null
	 * when no image is open.
	 */
	String m_GlobalStatusText = null;
	/**
	 * Blanked on each patient change when it is set.
	 * Starts with the text "LOADING" and is placed in buffer_panel_sur by createUI.
	 */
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

		// Every change of m_currentUIProperty calls onCurrentUIChanged with the observable, the old
		// sub-view and the new one.
		m_currentUIProperty.addListener((ObservableValue<? extends AbstractUI> observable, AbstractUI oldUI, AbstractUI newUI) -> onCurrentUIChanged(observable, oldUI, newUI));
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

	/** Gives the keyboard focus to the shown sub-view. */
	private void setInitialFocus() {
		if (getCurrentUI() != null)
			getCurrentUI().requestFocusInWindow();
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

	/*
	 * Hosts a panel that switches among 3D sub-views (explorer, panoramic, section, TMJ, superimpose,
	 * surface scan, jaw tracking, surgery) and passes them the current patient's images. setPatient
	 * runs the current view's leave tasks, shows card "E", enables or disables the module buttons and
	 * sends the patient's image infos and decoded images to setImageList. The two updateImageList
	 * methods build filtered, newest-first lists, one from decoded images and the other from the
	 * imaging proxy. setSubModule maps a name to a fixed card index, while getSelectedSubModule counts
	 * only enabled features, so its positions follow the order of getSubModules.
	 */

	@Override
	public void setPatient(CPatient cpatient) {
		// Before the main panel exists, a patient change is ignored completely, so m_CPatient also
		// stays unchanged.
		if (m_MainPanel == null)
			return;
		
		// Leave tasks run on the current UI before any patient state changes.
		runOnLeaveModuleTasks(getCurrentUI());
		
		if (m_GlobalStatusLabel != null)
			m_GlobalStatusLabel.setText(" ");
		
		m_MainCardLayout.show(m_MainPanel, "E");
		
		// The entry belonged to the previous selection; setWorklistEntry puts the new one back
		// after this method returns.
		m_WorklistEntry = null;
		
		boolean hadpatient = false;
		if (m_CPatient != null)
			hadpatient = true;
		
		m_CPatient = cpatient;
		
		// A null patient disables every button and then returns early below.
		boolean enabled = m_CPatient != null;
		for (AbstractButton button : m_Buttons)
			if (button != null)
				button.setEnabled(enabled);
		
		boolean resetCurrentImage = true;
		// With no patient, setImageList gets null and the patient's images are never read.
		if (!enabled) {
			System.out.println("Img3DModule:setPatient");
			setImageList(null, false, resetCurrentImage);
			return;
		}
		
		// Of the patient's images, the volumes and models, as updateImageList(images) keeps them.
		LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>(cpatient.getImageList());
		infos.removeIf(ii -> !(ii.getImageType() == 5 && ii.getImageSubType() == 1 || ii.getImageType() == 8 && m_featureQueryHelper.isSurfaceScanEnabled()));
		// Only the values of the copied table are used, so the order of cdimages follows the
		// hashtable's iteration and not the image IDs.
		Hashtable<Integer, ?> cdimagehs = cpatient.getCDImageHashtableCopy();
		ArrayList<CDecodedImage> cdimages = new ArrayList<CDecodedImage>();
		for (Object obj : cdimagehs.values()) {
			CDecodedImage cdi = (CDecodedImage) obj;
			cdimages.add(cdi);
		}

		setImageList(infos, cdimages, false, resetCurrentImage);
		
		// One-shot flag: it is cleared before the reload, so a later patient change reloads again
		// only if the flag is set again.
		if (m_NeedToLoadImages) {
			m_NeedToLoadImages = false;
			updateImageList(resetCurrentImage);
		}
	}

	@Override
	public void setWorklistEntry(CWorklistEntry worklistEntry) {
		// worklistEntry must not be null, and setPatient has to run first because it clears
		// m_WorklistEntry.
		CPatient cpatient = worklistEntry.getCPatient();
		setPatient(cpatient);
		m_WorklistEntry = worklistEntry;
		return;
	}

	public boolean isModuleOrFeatureLicensed(int featureCode) {
		return m_App.isFeatureLicensed(featureCode);
	}
	
	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}

	/**
	 * Keeps images of type 5 with subtype 1, plus type 8 when surface scan is enabled; the list is
	 * sorted only in that case, otherwise it keeps the input order.
	 */
	public void updateImageList(ArrayList<CDecodedImage> images) {

		LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();
		
		for (CDecodedImage cd : images) {
			ImageInfo ii = cd.getImageInfo();
			if (ii.getImageType() == 5
					&& ii.getImageSubType() == 1)
				listImageInfo.add(ii);
		}
		
		if(m_featureQueryHelper.isSurfaceScanEnabled()) {
			for (CDecodedImage cd : images) {
				ImageInfo ii = cd.getImageInfo();
				if (ii.getImageType() == 8)
					listImageInfo.add(ii);
			}

            // newest image (highest ID) first
            Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
                // Returns 1 when o1 has the smaller ID, so higher IDs sort first: IDs 3, 7, 5
                // become 7, 5, 3. Equal IDs give 0, and Collections.sort is stable, so they keep
                // their order.
                @Override
                public int compare(ImageInfo o1, ImageInfo o2) {
                    ImageInfo i1 = o1;
                    ImageInfo i2 = o2;
                    int res = 0;
                    if (i1.getImageID() < i2.getImageID())
                        res = 1;
                    else if (i1.getImageID() > i2.getImageID())
                        res = -1;

                    return res;
                }
            };

            Collections.sort(listImageInfo, comparator);
            comparator = null;
		}
		
		// The full decoded list goes along with the filtered infos, not only the matching images.
		setImageList(listImageInfo, images, true, false);
	}

	@Override
	public void updateImageList(boolean resetCurrentImage) {
		// With no patient nothing is queried and setImageList is not called.
		if (m_CPatient == null) {
			return;
		}
			
		// Query template for the patient's type 5, subtype 1 images; it is reused below for type
		// 8, subtype 0, so the patient ID carries over.
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(m_CPatient.getPersonID());
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);
		
		LinkedList<ImageInfo> listImageInfo = null;
		
		try {
			listImageInfo = m_ImagingProxy.getImageInfos(imageInfo);
		}catch (Throwable e) {
			e.printStackTrace(System.out);
			System.out.println("Img3DModule:updateImageList:" + e);
			for (StackTraceElement ste : e.getStackTrace())
				System.out.println(ste);
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, 
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		if (m_featureQueryHelper.isSurfaceScanEnabled()) {
			try {
				imageInfo.setImageType(8);
				imageInfo.setImageSubType(0);
				LinkedList<ImageInfo> listFaceImageInfo = m_ImagingProxy.getImageInfos(imageInfo);
				// Scans are appended and the whole list is then sorted by ID across both types: a
				// volume with ID 12 and a scan with ID 15 come out as 15, 12.
				listImageInfo.addAll(listFaceImageInfo);

                // newest image (highest ID) first
                Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
                    @Override
                    public int compare(ImageInfo o1, ImageInfo o2) {
                        ImageInfo i1 = o1;
                        ImageInfo i2 = o2;
                        int res = 0;
                        if (i1.getImageID() < i2.getImageID())
                            res = 1;
                        else if (i1.getImageID() > i2.getImageID())
                            res = -1;

                        return res;
                    }
                };

                Collections.sort(listImageInfo, comparator);
                comparator = null;
			}catch (Throwable e) {
				e.printStackTrace(System.out);
				System.out.println("Img3DModule:updateImageList:" + e);
				for (StackTraceElement ste : e.getStackTrace())
					System.out.println(ste);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES,
						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		setImageList(listImageInfo, true, resetCurrentImage);
	}
	
		
	/**
	 * Returns a new list of the entries whose subtype is not 110 and, as a side effect, empties
	 * the list passed in.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list) {
		LinkedList<ImageInfo> profaceList = new LinkedList<ImageInfo>();
		for(ImageInfo ii : list)
			if(ii.getImageSubType() != 110) {
				profaceList.add(ii);
			}
		list.clear();
		return(profaceList);
	}
	
	@Override
	public void setUser(CUser cuser) {
		m_CUser = cuser;		
	}

	@Override
	public CUser getCUser() {
		return m_CUser;
	}
	
	public ImageController getImageController() {
		return m_ImageController;
	}
	
	/**
	 * Gives back the field as it is, null when it is unset.
	 */
	public VoxelCubeUI getVoxelCubeUI() {
		if (m_VoxelCubeUI != null)
			return m_VoxelCubeUI;
		return null;
	}

	public void selectJawTrackingModule() {
		selectSubModule(getIndex("J"));
	}
	
	public void selectSurgeryModule() {
		selectSubModule(getIndex("SU"));
	}

	@Override
	public void pressButton(String name) {
		// Only the first button whose name equals name is clicked; doClick fires its action
		// listeners. Buttons with null names never match, and when nothing matches the method only
		// logs.
		for (AbstractButton ab : m_Buttons) {
			if (ab != null && ab.getName() != null && ab.getName().equals(name)) {
				System.out.println("Img3DModule:pressButton:" + name + ":found:pressing...");
				ab.doClick();
				return;
			} else {
				System.out.println("Img3DModule:pressButton:" + (ab != null ? ab.getName() : "ab==null"));
			}
		}
		System.out.println("Img3DModule:pressButton:" + name + ":not found...");
	}

	@Override
	public String[] getSubModules() {
		// The order here defines the positions that getSelectedSubModule reports. The section
		// entry is labelled implants when that feature is enabled, otherwise cross section. The
		// literal labels must match those in setSubModule.
		LinkedList<String> subs = new LinkedList<String>();
		subs.add(new String(ResImg3D.L_EXPLORER));
		if (m_featureQueryHelper.isPanoramicEnabled())
			subs.add(new String(ResImg3D.L_PANORAMIC));
		if (m_featureQueryHelper.isSectionalEnabled() || m_featureQueryHelper.isImplantEnabled())
			subs.add(new String(m_featureQueryHelper.isImplantEnabled() ? ResImg3D.L_IMPLANTS : ResImg3D.L_CROSS_SECTION));
		if (m_featureQueryHelper.isTMJEnabled())
			subs.add(new String(ResImg3D.L_TMJ));
		if (m_featureQueryHelper.isCompareEnabled())
			subs.add(new String("Superimpose"));
		if (m_featureQueryHelper.isSurfaceScanEnabled())
			subs.add(new String(ResImg3D.L_SURFACE));
		if (m_featureQueryHelper.isJawTrackingEnabled())
			subs.add(new String("Jaw Motion"));
		if (m_featureQueryHelper.isSurgeryEnabled())
			subs.add(new String(ResImg3D.L_SURGERY));
		return subs.toArray(new String[subs.size()]);
	}

	@Override
	public boolean setSubModule(String name) {
		// Each test runs on its own and the last match wins; an unknown name returns false and
		// selects nothing.
		boolean ret = false;
		if (name.equals(ResImg3D.L_EXPLORER))
			ret = selectSubModule(1);
		if (name.equals(ResImg3D.L_PANORAMIC)) 
			ret = selectSubModule(m_PanoramicIndex);
		if (name.equals(ResImg3D.L_IMPLANTS) 
				|| name.equals(ResImg3D.L_CROSS_SECTION)) 
			ret = selectSubModule(m_SectionIndex);
		if (name.equals(ResImg3D.L_TMJ)) 
			ret = selectSubModule(m_TMJIndex);
		if (name.equals("Superimpose")) 
			ret = selectSubModule(m_CompareIndex);
		if (name.equals(ResImg3D.L_SURFACE))
			ret = selectSubModule(m_SurfaceScanIndex);
		if (name.equals("Jaw Motion"))
			ret = selectSubModule(m_JawTrackingIndex);
		if (name.equals(ResImg3D.L_SURGERY))
			ret = selectSubModule(m_SurgeryIndex);
		return ret;
	}

	@Override
	public int getSelectedSubModule() {
		// Counts only enabled features: with panoramic disabled and section enabled, the section
		// UI gives 1. A current UI whose feature is disabled gives -1.
		if (getCurrentUI() == null)
			return -1;
		int index = 0;
		if (getCurrentUI() == m_VoxelCubeUI)
			return index;
		if (m_featureQueryHelper.isPanoramicEnabled()) { 
			index++;
			if (getCurrentUI() == m_PanoramicUI) 
				return index;
		}
		if (m_featureQueryHelper.isSectionalEnabled() || m_featureQueryHelper.isImplantEnabled()) { 
			index++;
			if (getCurrentUI() == m_SectionUI) 
				return index;
		}
		if (m_featureQueryHelper.isTMJEnabled()) { 
			index++;
			if (getCurrentUI() == m_TMJUI) 
				return index;
		}
		if (m_featureQueryHelper.isCompareEnabled()) { 
			index++;
			if (getCurrentUI() == m_CompareUI) 
				return index;
		}
		if (m_featureQueryHelper.isSurfaceScanEnabled()) { 
			index++;
			if (getCurrentUI() == m_SurfaceScanUI) 
				return index;
		}
		if (m_featureQueryHelper.isJawTrackingEnabled()) { 
			index++;
			if (getCurrentUI() == m_JawTrackingUI) 
				return index;
		}
		if (m_featureQueryHelper.isSurgeryEnabled()) { 
			index++;
			if (getCurrentUI() == m_SurgeryUI) 
				return index;
		}
		return -1;
	}
	public void setControlPanel(String ui, JPanel controlPanel) {
		JScrollPane scrollPane = PanelFactory.wrapInAScrollPane(controlPanel, true);
		// Sets the scroll step for one arrow click or wheel notch to 5.
		scrollPane.getVerticalScrollBar().setUnitIncrement(5);
		m_ControlPanels.put(ui, scrollPane);
		m_ToolPanel.add(scrollPane, ui);
		if (m_ToolPanel.getComponentCount() == 0)
			m_ToolPanel.add(scrollPane);
	}

	/*
	 * Switches the 3D imaging workspace between its sub-views (explorer, panoramic, sections or
	 * implants, TMJ, superimpose, surface scan, jaw tracking, surgery), which share one card-layout
	 * panel, one image controller and one renderer panel. selectSubModule drives each switch: it
	 * checks whether the requested view is already shown, runs the current view's leave tasks, stores
	 * the view state, swaps feature licenses, then builds the target UI on first use and shows its
	 * card. Each sub-UI is created lazily, registered as a module-change and image-change listener,
	 * and primed with an image-change event so it starts in step with the loaded image. getIndex maps
	 * a UI key back to the integer index that selectSubModule and the license map use.
	 */
	/**
	 * The Img3DModule represents the UI and relavant components and data to do 3D
	 * Processing.
	 */

    /**
     * Go to one of the sub modules. CalledBy: ModuleChanger - to select
     * one of the sub modules Panel.ButtonListener - when some of the 3D widget
     * nav buttons are pressed ImageTree - when the user clicks on some of the
     * ImageTreeNode.
     * 
     * @param the_currentSubModule
     * @return true if the sub module was changed.
     *         false if not.
     */
    public boolean selectSubModule(int the_currentSubModule)
    {
        // Every path below dereferences the current UI, so one must already be set before the
        // first call.
        assert(getCurrentUI() != null);
        System.out.println("Img3DModule:selectSubModule:"+the_currentSubModule+":called:"+getCurrentUI().getUIKey());
        
    	boolean already = false;
    	// Both 0 and 1 mean the explorer, so either value is treated as a repeat while the
    	// explorer is showing; a repeat returns false without running leave tasks or touching
    	// licenses.
    	if((the_currentSubModule == 0 || the_currentSubModule == 1) && getCurrentUI() == m_VoxelCubeUI)
    		already = true;
    	if( the_currentSubModule == m_PanoramicIndex && getCurrentUI() == m_PanoramicUI)
    		already = true;
    	if( the_currentSubModule == m_SectionIndex && getCurrentUI() == m_SectionUI)
    		already = true;
    	if( the_currentSubModule == m_TMJIndex && getCurrentUI() == m_TMJUI)
    		already = true;
    	if( the_currentSubModule == m_CompareIndex && getCurrentUI() == m_CompareUI)
    		already = true;
    	if( the_currentSubModule == m_SurfaceScanIndex && getCurrentUI() == m_SurfaceScanUI)
    		already = true;
    	if( the_currentSubModule == m_JawTrackingIndex && getCurrentUI() == m_JawTrackingUI) {
    		already = true;
    	}
    	if( the_currentSubModule == m_SurgeryIndex && getCurrentUI() == m_SurgeryUI)
    		already = true;
    	if(already) {
    		System.out.println("Img3DModule:selectSubModule:sub module already selected, do nothing.");

    		return false;
    	}
        // Leave tasks run before canChangeModule is asked, so they run even when the current view
        // then refuses to change.
        runOnLeaveModuleTasks(getCurrentUI());
        
    	if(!(getCurrentUI()).canChangeModule())
    		return false;
    	
        // Saves the current view state before any license or card change.
        m_ImageController.storeCurrentView();

        boolean has3dimage = m_ImageController.getCImage() != null;
        
        // surface models without a 3D volume
        boolean hasProImage = !has3dimage && m_SurfaceController.hasSurfaceModels();
    
        // Surgery needs the selected index, the feature flag and a loaded volume; this flag also
        // decides below whether the module-change event is fired here or later from the surgery
        // thread.
        boolean isReadyForSurgery = the_currentSubModule == m_SurgeryIndex && m_featureQueryHelper.isSurgeryEnabled() && has3dimage;
        
        // assign previous UI key
        String previousUIKey = getCurrentUI().getUIKey();
        
        // Taken before setCurrentUI changes the current view, so it still names the view being
        // left.
        int previousIdx = getIndex(previousUIKey);
        String subModule = null; 

        // acquire license for the new selected UI
        if (m_MapIndexToFeatureCode.containsKey(the_currentSubModule)) {
          // Acquiring before releasing the old feature means a failed acquisition returns with the
          // previous license still held and the current view unchanged.
          int featureCode = m_MapIndexToFeatureCode.get(the_currentSubModule);
          boolean licenseAcquired = false;
          // Feature code 104 is never requested from the application; it is only released when
          // some other feature is acquired.
          if( featureCode == 104 ) {
        	  licenseAcquired = true; // the 3D module license is always to be assumed acquired
          }
          else {
        	  licenseAcquired = m_App.acquireLicensedFeature(featureCode);
          }
          if (!licenseAcquired) {
            JOptionPane.showMessageDialog(this,
            		ResApp.MSG_MAX_NUM_USERS_REACHED,
            		ResApp.T_CANT_GET_LICENSE,
              JOptionPane.WARNING_MESSAGE);
            return false;
          }
    	        if( featureCode != 104) {
    		        // another feature was acquired, so the 3D module license is released
    		        m_App.releaseLicensedFeature(104);
    	        }
        }

        // release license for the previous UI
        if (the_currentSubModule != previousIdx && m_MapIndexToFeatureCode.containsKey(previousIdx)) {
          // Example: from TMJ (4) to panoramic (2), the code for 2 is acquired first, then the
          // code for 4 is released; reselecting the same index releases nothing.
          m_App.releaseLicensedFeature(m_MapIndexToFeatureCode.get(previousIdx));
        }

        setCursor(WAIT_CURSOR);

    	// Index 0 opens the explorer even without a volume, while index 1 needs one; with no
    	// volume, index 1 falls to the final else and returns false.
    	if(the_currentSubModule == 0 || (the_currentSubModule == 1 && has3dimage)) {
    		enableExplorerButtons(true);
    		enableImagingButtons(has3dimage, false);
    		setCurrentUI(m_VoxelCubeUI);
    		m_MainCardLayout.show(m_MainPanel, "E");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = "ResImg3D.L_EXPLORER"; 
    	}
    	else if( the_currentSubModule == m_PanoramicIndex && m_featureQueryHelper.isPanoramicEnabled() && has3dimage ) {
    		if( m_PanoramicUI == null) {
    			// The static black flag is raised only while the split panes inside the new UI are
    			// built, then lowered so later panes are unaffected.
    			RomexisSplitPaneUI.m_Black = true;
    			m_PanoramicUI = new PanoramicUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController);

                this.addModuleChangeListener(m_PanoramicUI);
    			m_ImageController.addImageChangeListener(m_PanoramicUI);
    			if( isRenderingEnabled() ) {
    				m_PanoramicUI.addAnnotationListener(m_RendererPanel);
    			}
    			m_MainPanel.add(m_PanoramicUI, "P");
    			RomexisSplitPaneUI.m_Black = false;
    			// IMAGE_OPENED pushes the current image into the freshly created UI, since it
    			// missed earlier image-change events.
    			m_PanoramicUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, ImageChangeEvent.IMAGE_OPENED));
    		}
    		setCurrentUI(m_PanoramicUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);
    		m_MainCardLayout.show(m_MainPanel, "P");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = "ResImg3D.L_PANORAMIC"; 
    	}
    	else if( the_currentSubModule == m_SectionIndex && m_featureQueryHelper.isSectionalEnabled() && has3dimage ) {
    		if( m_SectionUI == null) {
                initSectionUI();
    		}
    		setCurrentUI(m_SectionUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);
    		m_MainCardLayout.show(m_MainPanel, "C");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = m_featureQueryHelper.isImplantEnabled()?"ResImg3D.L_IMPLANTS":"ResImg3D.L_CROSS_SECTION";
    	}
    	else if( the_currentSubModule == m_SectionIndex && m_featureQueryHelper.isImplantEnabled() && has3dimage ) {
    		// Reached only when the sectional feature is off but implants are on; both branches
    		// share m_SectionUI and differ in the card name and the page-view label.
    		if( m_SectionUI == null) {
                initSectionUI();
    		}
    		setCurrentUI(m_SectionUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);
    		// initSectionUI adds the sections UI under card "C".
    		m_MainCardLayout.show(m_MainPanel, "C");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = "ResImg3D.L_IMPLANTS";
    	}
    	else if( the_currentSubModule == m_TMJIndex && m_featureQueryHelper.isTMJEnabled() && has3dimage ) {
    		if( m_TMJUI == null) {
    			RomexisSplitPaneUI.m_Black = true;
    			
    			// we will pass the image controller to the TMJ as the current image receiver
    			m_TMJUI = new TMJUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController);
    			this.addModuleChangeListener(m_TMJUI);
    			m_ImageController.addImageChangeListener(m_TMJUI);

    			m_MainPanel.add(m_TMJUI, "T");
    			RomexisSplitPaneUI.m_Black = false;
    			m_TMJUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, ImageChangeEvent.IMAGE_OPENED));
    		}
    		setCurrentUI(m_TMJUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);

    		m_MainCardLayout.show(m_MainPanel, "T");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = "ResImg3D.L_TMJ";
    	}
        
    	else if(the_currentSubModule == m_CompareIndex && m_featureQueryHelper.isCompareEnabled() && has3dimage) {
    		if( m_CompareUI == null) {
    			RomexisSplitPaneUI.m_Black = true;
    			m_CompareUI = new SuperimposeUI(m_App.getMainFrame(),
                        isRenderingEnabled(),
                        m_RendererPanel,
                        this, m_ImageController, m_ActionController);
                this.addModuleChangeListener(m_CompareUI);
                m_ImageController.addImageChangeListener(m_CompareUI);

    			m_MainPanel.add(m_CompareUI, "M");
    			RomexisSplitPaneUI.m_Black = false;
                if( isRenderingEnabled() ) {
                    m_CompareUI.addAnnotationListener(m_RendererPanel);
                }
    			m_CompareUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, ImageChangeEvent.IMAGE_OPENED));
    		}
    		setCurrentUI(m_CompareUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);

    		enableCompareButtons(true);
    		m_MainCardLayout.show(m_MainPanel, "M");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
    		// if there is no image loaded in superimpose module mode, then we need to import some other volume
    		if( !m_ImageController.imageAvailable(1)){
    			// With no second volume, the import runs on its own thread so the Swing thread is
    			// not blocked; throwables raised while creating or starting that thread are
    			// ignored.
    			try {
    				Thread thread = new Thread("ImageReaderThread "+RxTimeTools.getDateTimeString()) {
    					@Override
    					public void run() {
    						m_CompareUI.importVolume();
    					}
    				};
    				// One step below the caller's priority, but never below Thread.MIN_PRIORITY.
    				thread.setPriority( Math.max( Thread.currentThread().getPriority()-1, Thread.MIN_PRIORITY) );
    				thread.start();

    			} catch(Throwable e) {

    			}
    		}
            subModule = "ResImg3D.L_SUPERIMPOSE"; 
    	}
        
    	else if( isReadyForSurgery ) {
			// Building the surgery UI runs off the calling thread; the card switch, button states
			// and module-change event are then posted to the Swing thread, so this method returns
			// true before the surgery view is actually visible.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
	    	    	if(m_SurgeryUI == null) {
    		    	    	initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
	    	    	}
	    	    	// The current UI is set only inside this posted task, so until it runs
	    	    	// getCurrentUI still returns the previous view.
	    	    	SwingUtilities.invokeLater(() -> {
    	        		enableExplorerButtons(false);
    	        		enableImagingButtons(m_ImageController.imageAvailable(), false);
    	        		enableSurgeryButtons(true);
    	        		m_MainCardLayout.show(m_MainPanel, "SU");
    	        		setCurrentUI(m_SurgeryUI);
    		    		if(FadeBoxPanel.m_BlackMode) {
    		    			m_BlackModeBuffer.setVisible(true);
    		    		}
    		    		// notice that this must be after all of ui's has been shown
    		    		fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
		    	});
				}});
			thread.start();
	    	subModule = "ResImg3D.L_SURGERY";
    	}
        
        else if(the_currentSubModule == m_SurfaceScanIndex && m_featureQueryHelper.isSurfaceScanEnabled() && (has3dimage||hasProImage)) {
            // The first visit builds the panel and fires the surface-image event once; later
            // visits skip both.
            if( !m_SurfaceScanInitDone ) {
            	initSurfaceScanPanel();
            	m_ImageController.fireOpenSurfaceImageEvent();
            }
    		setCurrentUI(m_SurfaceScanUI);
    		enableExplorerButtons(false);
    		enableImagingButtons(false, true);
    		
    		// When models exist but none is current, the first model's owner image becomes current
    		// and the event is fired again so listeners see that image.
    		if(m_SurfaceController.hasSurfaceModels() && m_SurfaceController.getCurrentScan() == null) {
    			//select first scan by default
    			final SurfaceModel firstSurfaceModel = m_SurfaceController.getSurfaceModels().get(0);
    			final CImage firstCImage = firstSurfaceModel.getOwnerCImage();
				m_SurfaceController.setCImage(firstCImage);
				m_ImageController.fireOpenSurfaceImageEvent();
    		}
    		enableProFaceButtons(m_SurfaceController.getCurrentScan() != null);

    		m_MainCardLayout.show(m_MainPanel, "S");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
      subModule = "ResImg3D.L_SURFACE";
    	}
    	else if( the_currentSubModule == m_JawTrackingIndex && m_featureQueryHelper.isJawTrackingEnabled() && has3dimage ) {
            if(!m_JawTrackingInitDone) {
            	initJawTrackingPanel();
            }
        		setCurrentUI( m_JawTrackingUI );
        		enableExplorerButtons(false);
        		enableImagingButtons(false, false);
        		enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);


        		m_MainCardLayout.show(m_MainPanel, "J");
        		if(FadeBoxPanel.m_BlackMode) {
        			m_BlackModeBuffer.setVisible(true);
        		}
                subModule = "Jaw Motion"; 

        } 
		else 
    	{
        	// Every unmet combination of index, feature flag and available data ends here, with
        	// false returned; by this point the current view's leave tasks and the license swap
        	// have already run.
        	System.out.println("Img3DModule:selectSubModule:no change to index:"+the_currentSubModule+":finished:"+getCurrentUI().getUIKey()+":"+m_MainCardLayout.getCurrentCard());

    		// The data-type warning is shown only when leaving surface scan, the only view that
    		// can be open without a volume; because the surgery case was already handled above,
    		// isReadyForSurgery is false here and the condition holds whenever the previous view
    		// was surface scan.
    		if( previousIdx == m_SurfaceScanIndex && the_currentSubModule != m_SurfaceScanIndex
    				&& (!has3dimage ||  !isReadyForSurgery )) {
    			JOptionPane.showMessageDialog(WindowGlue.getAlwaysOnTopFrame(),
    				ResImg.MSG_OPEN_CBCT,
    				ResImg.L_INVALID_DATA_TYPE,
    				JOptionPane.WARNING_MESSAGE);
    		}    		

        	this.setCursor(Cursor.getDefaultCursor());
        	return false;
    	}

    	System.out.println("Img3DModule:selectSubModule:"+the_currentSubModule+":finished:"+getCurrentUI().getUIKey()+":"+m_MainCardLayout.getCurrentCard());

        // send page view
        if (subModule != null) {
          // The label is sent with its literal text, for example "ResImg3D.L_EXPLORER", or "Jaw
          // Motion" for jaw tracking.
          UsageTrackingTools.sendPageView(subModule, true);
        }

        // The surgery path fires its own module-change event from the Swing thread once the UI
        // exists, so it is skipped here to avoid firing it twice.
        if( !isReadyForSurgery ) {
                	
            if( m_RendererPanel != null) {
            	// The flag stays true while listeners react to the module-change event and the
            	// view is shown, and is cleared about 100 ms later by the waiter thread.
            	m_RendererPanel.m_InSelectSubModule = true;
            }
            fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
            showCurrentSubModuleOnSwingEDT();
            // The flag is cleared and the renderer updated from this background thread after the
            // sleep; an interrupt is logged and the reset still runs.
            Thread waiter = new Thread(() -> {
                try {
                	Thread.sleep(100);
                } catch (InterruptedException e) {
    				RxLogWriter.writeStackTrace(e);
                }
                if( m_RendererPanel != null) {
	                m_RendererPanel.m_InSelectSubModule = false;
	                m_RendererPanel.update();
                }
            });
            waiter.start();
        }
        
        this.setCursor(Cursor.getDefaultCursor());
        return true; 
    }

    /**
     *
     * @param the_progressMonitorMessage Message to display under the bar chart label.
     * @return RxProgressMonitor object that can be closed.
     */
    public RxProgressMonitor initSurgeryUI(String the_progressMonitorMessage) {
        // Runs from 0 to 100 and is not cancelable; the caller receives the monitor and owns
        // closing it, since this method stops at 80.
        RxProgressMonitor progressMonitor = new RxProgressMonitor(m_App.getMainFrame(),
                this,
                the_progressMonitorMessage,
                ResImg.L_PLEASE_WAIT,
                0,
                100,
                false,
                false);
        // Unlike the other sub-UIs, this one also receives the imaging proxy, the application and
        // the progress monitor.
        m_SurgeryUI = new SurgeryUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController, m_ImagingProxy, m_App, progressMonitor);
        // Zero delays make the monitor pop up at once instead of waiting to judge the task's
        // length.
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        // now show the progress bar.
        progressMonitor.setProgress(0);
        progressMonitor.show();
        // Added to the card panel under "SU", the name selectSubModule later shows.
        m_MainPanel.add(m_SurgeryUI, "SU");
        progressMonitor.setProgress(25);
        this.addModuleChangeListener(m_SurgeryUI);
        progressMonitor.setProgress(45);
        m_ImageController.addImageChangeListener(m_SurgeryUI);
        if( isRenderingEnabled() ) {
            m_SurgeryUI.addAnnotationListener(m_RendererPanel);
        }
        // IMAGE_OPENED primes the new UI with the current image, as is done for the other lazily
        // built views.
        m_SurgeryUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, ImageChangeEvent.IMAGE_OPENED));
        progressMonitor.setProgress(80);
        return progressMonitor;
    }

    /**
     * Called for each imaging sub module and retrun the main sub module. To
     * Highlight the correct buttons on the toolbar
     *
     * @param the_UIKey to get the corresponding index
     * @return index of the corresponding module
     */
    public int getIndex(String the_UIKey) {
		// Checks run in this order and the first matching key wins, so a key matching two
		// predicates maps to the earlier index.
		if (Constant3D.keyOfExplorer(the_UIKey)) {
			return m_ExplorerIndex;
		} else
			if (Constant3D.keyOfPanoramic(the_UIKey)) {
				return m_PanoramicIndex;
			}
			else
				if (Constant3D.keyOfCrossSec(the_UIKey)) {
					return m_SectionIndex;
				} else
					if (Constant3D.keyOfTMJ(the_UIKey)) {
						return m_TMJIndex;
					} else
						if (Constant3D.keyOfSuperimpose(the_UIKey)) {
							return m_CompareIndex;
						} else
							if (Constant3D.keyOfSurfaceScan(the_UIKey)) {
								return m_SurfaceScanIndex;
							} else
								if ( Constant3D.keyOfJawTracking(the_UIKey)) {
									return m_JawTrackingIndex;
								} else if (Constant3D.keyOfSurgery(the_UIKey)) {
									return m_SurgeryIndex;
								} else {
									// An unrecognized key returns 1, the same value as
									// m_ExplorerIndex, so unknown views are treated as the
									// explorer.
									return 1;
								}
    }

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}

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
	/**
	 * The module is itself the panel the application shows; the app listener added at the end of
	 * createUI compares the current module with this instance to decide whether to show or hide the
	 * current sub-module.
	 */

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

		// The cube view is card "E", shown first as the explorer is selected without a volume; the
		// surface-scan and jaw-tracking views are added later as cards "S" and "J".
		m_MainPanel.add(cubePanel, "E");
		m_MainCardLayout.show(m_MainPanel, "E");
		enableImagingButtons(false, false);

		if (m_featureQueryHelper.isSectionalEnabled() || m_featureQueryHelper.isImplantEnabled()) {
			initSectionUI();
		}

		m_GlobalStatusLabel = new JLabel("LOADING");

		m_GlobalStatusLabel.setOpaque(false);
		m_GlobalStatusLabel.setForeground(LAFConstants.WHITE30);
		m_GlobalStatusLabel.setFont(RomexisLookAndFeel.getMediumFont());
		buffer_panel_sur.add(panel);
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

	/*
	 * Builds the Swing parts of a 3D imaging module panel: a toolbar of six button groups, and a row
	 * holding the image combo box and the view button. createToolBar must run before createComboPanel,
	 * because the combo width is computed from m_ToolBarPanel's preferred width. m_App must also be
	 * set before then, since its main frame supplies the screen size. createToolBar calls
	 * createButtons to fill the button lists, then hands each list to RomexisToolBar as one group
	 * panel.
	 */
	/**
	 * 3D imaging module panel. Builds the image combo box, the view button
	 * and the toolbar with its button groups.
	 */

	/**
	 * Returns the combo/button row and pins the combo to a fixed width. In small-X mode the combo
	 * is created and sized but left out of the row.
	 */
	private JPanel createComboPanel() {
		m_ComboImageList = new JComboBox<String>();
		m_ComboImageList.setEditable(false);

		Action action = new AbstractAction(ResImg3D.L_VIEW_IMAGE) {
			@Override
			public void	actionPerformed(ActionEvent e) {
				onViewImage();
			}
		};
		m_ButtonViewImage = new JButton(action);
		// bw adds up the width taken by the button and the gaps, so it can be subtracted from the
		// screen width when sizing the combo.
		int bw = m_ButtonViewImage.getPreferredSize().width;

		action = new AbstractAction(ResImg.L_PROPERTIES) {
			@Override
			public void	actionPerformed(ActionEvent e) {
				onShowProperties();
			}
		};

		JPanel panel = PanelFactory.createEmptyPanel(0);

		if (!UITools.isInSmallXMode() ) {
			panel.add(m_ComboImageList);
			panel.add(Box.createRigidArea(new Dimension(4,0)));
		}
		// Counted even when the 4 px rigid area above is skipped. In small-X mode the width is
		// fixed to 88 below, so bw does not matter there.
		bw += 4;

		panel.add(m_ButtonViewImage);
		
		panel.add(Box.createHorizontalStrut(2));
		bw += 2;


		panel.add(Box.createRigidArea(new Dimension(10,0)));
		bw += 10;

		// the combo box takes the screen width left over by the toolbar and the buttons
		int tbw = m_ToolBarPanel.getPreferredSize().width;
		Dimension scrs = UITools.getScreenSize(m_App.getMainFrame());

		// Example: a 1920 px screen, a 1200 px toolbar and an 80 px button give bw = 80+4+2+10 =
		// 96, so d = 1920-70-1200-96-26 = 528.
		int d = scrs.width - 70 - tbw - bw - 26;
		if (UITools.isInSmallXMode()) {
			d = 88;
		}
		int h = m_ComboImageList.getMinimumSize().height;

		// Making the preferred, minimum and maximum sizes equal stops the layout from stretching
		// or shrinking the combo.
		m_ComboImageList.setPreferredSize( new Dimension( d, h ) );
		m_ComboImageList.setMinimumSize( new Dimension( d, h ) );
		m_ComboImageList.setMaximumSize( new Dimension( d, h ) );

		return panel;
	}


	/**
	 * Fills the button lists, then builds a dark outer panel around a rounded inner panel that
	 * holds the six groups.
	 */
	protected void createToolBar() {


		// Must come first, since each list is passed to createToolBarPanel below.
		createButtons();

		// load the rounded corner icons:

		ResBase.loadIcon("i_rounded_corner.png");
		ResBase.loadIcon("i_rounded_corner_right.png");

		// The outer container uses a vertical BoxLayout, is left/top aligned, and holds only the
		// rounded inner panel.
		m_ToolBarPanel = new JPanel();

		JPanel toolBarPanel = PanelFactory.createEmptyPanel(0);
		toolBarPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		// The 1 px side and 4 px bottom margin sits outside the 8 px rounded border.
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 1, 4, 1);
		Border border = RoundedBorder.createRoundedBorder(8, 1.0f,
				LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
		toolBarPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, border));

		m_ToolBarPanel.add(toolBarPanel);		
		m_ToolBarPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.Y_AXIS));
		m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// Registers the inner panel under the horizontal 3D main toolbar id. Each group below
		// passes the same main id with its own sub id, S1 to S6.
		RomexisToolBar.registerMainToolBar(toolBarPanel,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);
		toolBarPanel
		.add(RomexisToolBar
				.createToolBarPanel(
						ResImg.L_IMPORT,
						m_InputButtons, 	
						0,
						RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
						RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1, true,
						false));


		// 48 px spacers keep the groups of each pair apart.
		toolBarPanel.add(LayoutTools.createHorizontalSpacer(48));


		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G5,
				m_CaptureButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2, true, false));


		// The two glues share the leftover width, so the view and image pair sits between the
		// import/capture pair and the output/export pair.
		toolBarPanel.add(Box.createHorizontalGlue());


		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1,
				m_ViewButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3, true, false));

		toolBarPanel.add(LayoutTools.createHorizontalSpacer(48));



		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE,
				m_ImageButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4, true, false));


		toolBarPanel.add(Box.createHorizontalGlue());

		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3,
				m_OutputButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5, true, false));

		toolBarPanel.add(LayoutTools.createHorizontalSpacer(48));

		// The export group comes last. The glue before the output group pushes this pair to the
		// right edge.
		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G6,
				m_ExportButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6, true, false));

	}

	/*
	 * Builds the toolbar buttons of a 3D imaging panel. createButtons wraps each command in a Swing
	 * AbstractAction, turns it into a button with XRayModule.createButton, keeps it in a field and
	 * files it into one or more category lists. Whether a button is listed depends on licensed feature
	 * numbers from m_App, on CLocalSettings values and on per-key values from m_SettingsDelegator, so
	 * those collaborators must be set before createButtons runs. Click handlers call the panel's own
	 * on... methods: the import actions run on a new thread, the others run on the thread that fires
	 * the action.
	 */
	/**
	 * The panel implements the module, image-load listener, 3D imaging services, cloud steward and
	 * lifecycle interfaces itself, so every button action below calls methods of this same object
	 * rather than of a separate controller.
	 */
		

	/**
	 * Must run after m_App, m_BaseProxy and m_SettingsDelegator are assigned, because licence,
	 * launch-target and setting checks are made during construction, not at click time. Each block
	 * follows the same steps: build the action, create the button, store it in its field and, if
	 * its check passes, add it to m_Buttons and to its category list. Calling this twice would add
	 * every button to the lists a second time, since the lists are never cleared here.
	 */
	protected void createButtons() {

		
		// Feature 104 gates the two order-service buttons further down; both also need their own
		// setting to equal 1.
		boolean implantEnabled  = m_App.isFeatureLicensed(104);
		Action action = null;
		

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The plain capture passes false for the second argument, whereas the artifact
				// button passes true and the impression button passes true as the last argument;
				// those flags are the only differences between the three capture buttons.
				boolean artefactElim = false; 
				// When the viso property is set, the capture is handed to the imaging services
				// instead of onCaptureCBCT, and the artifact flag is not used.
				boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
				if (isViso) {
					m_ImagingServices.onCaptureViso();
				}
				else onCaptureCBCT(false, artefactElim, null, false);
			}
		};
		m_ButtonCaptureCBCT = XRayModule.createButton(action, ResImg3D.loadIcon("i_xpan.png"), ResImg3D.loadIcon("i_xpan_s.png"), null, ResImg3D.TIP_CAPTURE, false, false, ResImg.L_TB_3DH_CAPTURE, "ResImg.L_TB_3DH_CAPTURE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(m_ButtonCaptureCBCT);
		m_CaptureButtons.add(m_ButtonCaptureCBCT);	
		
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Same capture call as the plain button except for the last argument, which is
				// true here.
				onCaptureCBCT(false, false, null, true);					
			}
		};
		m_ButtonCaptureImpression= XRayModule.createButton(action, ResImg3D.loadIcon("i_ximpression.png"), ResImg3D.loadIcon("i_ximpression_s.png"), null, ResImg3D.TIP_IMPRESSION_CAPTURE, false, false, ResImg3D.L_IMPRESSION_CAPTURE, "ResImg3D.L_IMPRESSION_CAPTURE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$		
		m_Buttons.add(m_ButtonCaptureImpression);
		m_CaptureButtons.add(m_ButtonCaptureImpression);



		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Differs from the plain capture only by passing true as the second argument.
				boolean artefactElim = true; 
				onCaptureCBCT(false, artefactElim, null, false);
			}
		};
		m_ButtonEliminateArtifacts = XRayModule.createButton(action, ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"), null, ResImg3D.TIP_ARTEFACT_REMOVAL, false, false, ResImg.L_TB_3DH_ARTEFACT_REMOVAL, "ResImg.L_TB_3DH_ARTEFACT_REMOVAL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(m_ButtonEliminateArtifacts);
		m_CaptureButtons.add(m_ButtonEliminateArtifacts);

		


		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Both minimums are zeroed before the call, so the 1000 starting values never
				// reach a stitch started from this button.
				m_MinStitchX = 0;
				m_MinStitchY = 0;
				onStitch(null, false);
			}
		};
		// The medical property chooses only the icon pair; the action, tooltip and label are the
		// same in both branches.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {	
			m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch2.png"), ResImg3D.loadIcon("i_stitch2_s.png"), null, ResImg3D.TIP_STITCHING, false, false , ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), null, ResImg3D.TIP_STITCHING, false, false , ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		m_Buttons.add(m_ButtonStitch);
		m_CaptureButtons.add(m_ButtonStitch);

		// import dicom -----------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.err.println("Img3DModule:createButtons() -> action 1 performed... onImport3DFiles"); //$NON-NLS-1$
				// onImport3DFiles runs on a new thread, so the click handler returns at once; each
				// click starts another thread, so two quick clicks run two imports at the same
				// time.
				Thread import3DThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();

			}
		};
		// This button is held only in the local variable, which the next creation overwrites; it
		// is not added to any list here.
		AbstractButton button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"), null, ResImg3D.TIP_IMPORT_MF, false, false, ResImg.L_TB_3DH_IMPORT_MF, "ResImg.L_TB_3DH_IMPORT_MF"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.err.println("Img3DModule:createButtons() -> action 2 performed... onImport3DFiles"); //$NON-NLS-1$
				Thread import3DThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();
			}
		};
		// Like the previous import button, this one is assigned only to the local variable and is
		// not listed.
		button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"), null, ResImg3D.TIP_IMPORT_SF, false, false, ResImg.L_TB_3DH_IMPORT_SF, "ResImg.L_TB_3DH_IMPORT_SF"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.err.println("Img3DModule:createButtons() -> action 3 performed... onImport3DFiles"); //$NON-NLS-1$
				Thread import3DThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();

			}
		};
		// Only this third import button is stored in a field and listed.
		m_ButtonImport = XRayModule.createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"), null, ResImg3D.TIP_3D_IMPORT, false, false, ResImg.L_IMPORT, "ResImg.L_IMPORT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_App.isFeatureLicensed(127);
		m_Buttons.add(m_ButtonImport);
		// Inserting at index 0 puts the import button at the head of m_InputButtons, whatever else
		// that list holds.
		m_InputButtons.add(0, m_ButtonImport);

		
		// import IO
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The click event is passed on, so onImportIOS receives the source component of
				// the click.
				onImportIOS(e);
			}
		};
		
		// Added to m_Buttons only, with no category list.
		m_ButtonIOScanImport = XRayModule.createButton(action, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), null, ResImg3D.TIP_FIT_MODEL, false, false, ResImg3D.L_FIT_MODEL, "ResImg3D.L_FIT_MODEL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_Buttons.add(m_ButtonIOScanImport);
		
		// export -----------------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onExportImage(false);
			}
		};
		m_ButtonExport = XRayModule.createButton(action, ResImg.loadIcon("i_export_32.png"), ResImg.loadIcon("i_export_32_s.png"), null, ResImg3D.TIP_EXPORT, false, false, ResImg.L_TB_3DH_EXPORT, "ResImg.L_TB_3DH_EXPORT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_Buttons.add(m_ButtonExport);
		m_ExportButtons.add(m_ButtonExport);


		// print -------------------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPrint(e);
			}
		};
		// print editor
		m_ButtonPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), null, ResImg.TIP_PRINT_EDITOR, false, false , ResImg.L_TB_3DH_PRINT_EDITOR, "ResImg.L_TB_3DH_PRINT_EDITOR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDicomPrint();
			}
		};
		// dicom print editor
		m_ButtonDicomPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), null, ResImg.TIP_DICOM_PRINT_EDITOR, false, false , ResImg.L_TB_3DH_DICOM_PRINT, "ResImg.L_TB_3DH_DICOM_PRINT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		// Dicom print is listed when either feature 107 or feature 108 is licensed, while dicom
		// storage below needs feature 108 alone; with only 107 licensed you get print without
		// storage.
		boolean dicomprintEnabled  = m_App.isFeatureLicensed(107);
		boolean dicomfullEnabled  = m_App.isFeatureLicensed(108);
		if (dicomprintEnabled || dicomfullEnabled)  {
			m_Buttons.add(m_ButtonDicomPrint);
			m_OutputButtons.add(m_ButtonDicomPrint);
		}
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDicomStorage();
			}
		};
		// dicom storage
		m_ButtonDicomStorage = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), null, ResImg.TIP_DICOM_STORAGE, false, false , ResImg.L_TB_3DH_DICOM_STORAGE, "ResImg.L_TB_3DH_DICOM_STORAGE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (dicomfullEnabled)  {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}
		
		// launch
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onLaunchApp((Component)e.getSource());
			}
		};
		
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// The default launch target is fetched once, while the buttons are built, and its name
		// becomes the tooltip; nothing in this method refreshes it later.
		LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);

		// A missing target or a target without a name leaves the generic launch tooltip in place.
		if (target != null && target.getName() != null) {
			launchToolTip = target.getName();
		}
		
		m_ButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), null, ResImg.TIP_LAUNCH_APP, false, false , ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Replaces the tooltip that createButton set from ResImg.TIP_LAUNCH_APP.
		m_ButtonLaunchApp.setToolTipText(launchToolTip);

		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);

		
		// export STL
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				onExportImageSTL();
			}
		};
		String exportButtonTips = "Export Objects as STLs";
		// Tooltip and labels here are literal strings rather than resource constants, so this
		// button keeps the same text in every locale.
		m_ButtonExportSTL = XRayModule.createButton(action, ResImg.loadIcon("icon_plan_stl_export.png"), ResImg.loadIcon("icon_plan_stl_export_s.png"), null, exportButtonTips, false, false , "Exp. Objects", "Exp. Objects"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_Buttons.add(m_ButtonExportSTL);
		m_OutputButtons.add(m_ButtonExportSTL);
		

		// cloud export --------------------------------------------------------------- 
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				onCloudExport(null, false);
			}
		};
		m_ButtonCloud = XRayModule.createButton(action, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), null, ResImg.TIP_EXPORT_CLOUD, false, false , ResImg.L_TB_H_CLOUD_EXPORT, "ResImg.L_TB_H_CLOUD_EXPORT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// ddx cloud export --------------------------------------------------------------- 
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				onDDXExport();
			}
		};
		m_ButtonDDXCloud = XRayModule.createButton(action, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"), null, ResImg.TIP_EXPORT_DDX, false, false , ResImg.L_TB_H_DDX_EXPORT, "ResImg.L_TB_H_DDX_EXPORT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The second export button is listed only when setting 406 is exactly 1. Because this
		// check comes first, the second export button is listed before the first one when both
		// checks pass.
		if (CLocalSettings.getIntVal(406) == 1) {
			m_Buttons.add(m_ButtonDDXCloud);
			m_OutputButtons.add(m_ButtonDDXCloud);
		}
		// Setting 407 is read through the three-argument overload, unlike setting 406 above; the
		// button is listed only when the returned value is 1.
		if (CLocalSettings.getIntVal(407, 1, true) == 1) {
			m_Buttons.add(m_ButtonCloud);
			m_OutputButtons.add(m_ButtonCloud);
		}
		
		// 3ddiagnostix 
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				exportImplantsToMaterialise(1);
			}
		};
		m_ButtonExportTo3DDiagnostix = XRayModule.createButton(action, ResApp.loadIcon("i_quick_launch_3ddiagnostix.png"), null, null, ResImg3D.TIP_ORDER_GUIDE_3DDIAGNOSTIX, false, false , ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Both feature 104 and setting 416 must hold; either one failing leaves the button created
		// but unlisted.
		if (implantEnabled && m_SettingsDelegator.getIntVal(416) ==1) {
			m_Buttons.add(m_ButtonExportTo3DDiagnostix);
			m_LaunchButtons.add(m_ButtonExportTo3DDiagnostix);
		}

		// 360IMAGING  
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				exportImplantsToMaterialise(2);
			}
		};
		m_ButtonExportTo360Imaging = XRayModule.createButton(action, ResApp.loadIcon("i_quick_launch_360_imaging.png"), null, null, ResImg3D.TIP_ORDER_GUIDE_360IMAGING, false, false , ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The same pattern as above with setting 423; the argument 2 passed by the action is the
		// only other difference from the previous button.
		if (implantEnabled && m_SettingsDelegator.getIntVal(423) ==1) {
			m_Buttons.add(m_ButtonExportTo360Imaging);
			m_LaunchButtons.add(m_ButtonExportTo360Imaging);
		}

		
		// save3dview ------------------------------------------------------
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				onSave3DView();
			}
		};
		button = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), null, ResImg3D.TIP_SAVE_VIEW, false, false , ResImg.L_TB_3DH_SAVE_VIEW, "ResImg.L_TB_3DH_SAVE_VIEW");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(button);
		m_ButtonSave3DView = button;
		m_ViewButtons.add(button);
		
		
		// reset view
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onResetView();
			}
		};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"), null, ResImg3D.TIP_RESET_VIEW, false, false, ResImg.L_TB_3DH_RESET_VIEW, "ResImg.L_TB_3DH_RESET_VIEW"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Starts deselected; the save and reset view buttons both go into m_ViewButtons in that
		// order.
		button.setSelected(false);
		m_Buttons.add(button);
		m_ButtonReset3DView = button;
		m_ViewButtons.add(button);
		
		
		
		// save 2D Slices -------------------------------------------------------------------- 
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onSave2D(e);
			}
		};
		m_ButtonSave2D = XRayModule.createButton(action, ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"), null, ResImg3D.TIP_SAVE_2D_VIEW, false, false, ResImg.L_TB_3DH_SAVE_2D_VIEW, "ResImg.L_TB_3DH_SAVE_2D_VIEW"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(m_ButtonSave2D);
		m_ImageButtons.add(m_ButtonSave2D);
		
		
		// ceph / transillumination -------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCreateCeph(e);				
			}
		};
		
		
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_transilu.png"), ResImg3D.loadIcon("i_transilu_s.png"), null, ResImg3D.TIP_TRANSILU, false, false, ResImg3D.L_TRANSILU, "ResImg3D.L_TRANSILU"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		else m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"), null, ResImg3D.TIP_CEPH, false, false, ResImg3D.L_CEPH, "ResImg3D.L_CEPH"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(m_ButtonCeph);
		m_ImageButtons.add(m_ButtonCeph);



		// findings
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRadiologyButton();
			}
		};
		// The only button here created with the first boolean flag set to true; it is listed only
		// when feature 125 is licensed.
		m_ButtonRadiology = XRayModule.createButton(action, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), null, ResImg.TT_OPEN_FINDINGS_DLG, true, false, ResImg.L_FINDINGS, "ResImg.L_FINDINGS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_ButtonRadiology.setSelected(false);
		boolean radiologyLicensed  = m_App.isFeatureLicensed(125);
		if (radiologyLicensed) {
			m_Buttons.add(m_ButtonRadiology);
			m_ImageButtons.add(m_ButtonRadiology);
		}


		// select image 
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{

				// The popup is rebuilt from scratch on every click, so it always mirrors the combo
				// box's current items and selection.
				JPopupMenu viewmenu = new JPopupMenu(ResImg3D.L_VOLUMES);
				JMenuItem sel = new JMenuItem(ResImg3D.L_SELECT_VIEW);
				// The first entry is a disabled header, followed by a separator, so real choices
				// start at menu position 2.
				sel.setEnabled(false);
				viewmenu.add(sel);
				viewmenu.addSeparator();
				int i=0;	
				// With an empty combo box the loop does nothing and the popup shows only the
				// header and the separator.
				i = m_ComboImageList.getItemCount();
				int selected = m_ComboImageList.getSelectedIndex();
				for (int j=0;j<i;j++)
				{	
					String item = m_ComboImageList.getItemAt(j).toString();

					// A fresh local variable is taken for each pass, so each menu action keeps its
					// own row number; the loop counter itself changes and cannot be captured by
					// the inner class.
					int index = j;

					AbstractAction menuaction = new AbstractAction(item)
					{
						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(ActionEvent e)
						{	
							// Choosing an entry only changes the combo box selection; any reaction
							// to the new volume comes from listeners on the combo box.
							m_ComboImageList.setSelectedIndex(index);

						}
					};

					JRadioButtonMenuItem mitem = new JRadioButtonMenuItem(menuaction);
					viewmenu.add(mitem);
					// getSelectedIndex returns -1 when nothing is selected; no row matches it
					// then, so no radio item is checked.
					if (j==selected) mitem.setSelected(true);
				}
				// Opens the popup at offset 16,16 from the clicked button.
				viewmenu.show((Component)e.getSource(), 16, 16);
			}
		};
		m_SelectImage = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), null, ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image", "Select Image"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_SelectImage.setSelected(false);
		// Always enabled here, regardless of how many images the combo box holds.
		m_SelectImage.setEnabled(true);
		
		// show properties  -------------------------------------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowProperties();
			}
		};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_volume_properties_s.png"), null, ResImg3D.TIP_PROPERTIES, false, false, ResImg.L_TB_3DH_PROPERTIES, "ResImg.L_TB_3DH_PROPERTIES"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The properties and delete buttons go only into m_ImageButtons, not into m_Buttons.
		m_ImageButtons.add(button);
		m_ButtonProperties = button;

		
		// delete
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDelete();
			}
		};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_volume_delete_s.png"), null, ResImg3D.TIP_INACTIVATE, false, false, ResImg.L_TB_3DH_INACTIVATE, "ResImg.L_TB_3DH_INACTIVATE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_ImageButtons.add(button);
		m_ButtonDeleteImage = button;

		
		// launch presets ------------------------------------------------------------------------

		// settings keys enabling each preset button, in the order of the presets below
		int[] launch_keys = { 410, 411, 413, 414, 417 };
		
		// three icons per preset: normal, selected, hidden
		String[] launch_icons={"i_quick_launch_codiagnostix.png",
								"i_quick_launch_codiagnostix_s.png",
								"i_quick_launch_codiagnostix_h.png",
								"i_quick_launch_dolphin.png",
								"i_quick_launch_dolphin_s.png",
								"i_quick_launch_dolphin_h.png",
								"i_quick_launch_nobel.png",
								"i_quick_launch_nobel_s.png",
								"i_quick_launch_nobel_h.png",
								"i_quick_launch_simplant.png",
								"i_quick_launch_simplant_s.png",
								"i_quick_launch_simplant_h.png",
								"i_quick_launch_maestro.png",
								"i_quick_launch_simplant_s.png",
								"i_quick_launch_simplant_h.png"};
		// The five preset arrays are parallel and are indexed by the preset's position in
		// launch_keys: texts and target names one per preset, icons three per preset. Adding a key
		// without extending every array throws ArrayIndexOutOfBoundsException during construction.
		String[] launch_button_texts = {ResImg3D.L_LAUNCH_PRESET_CODIAGNOSTIX,
										ResImg3D.L_LAUNCH_PRESET_DOLPHIN,
										ResImg3D.L_LAUNCH_PRESET_NOBEL,
										ResImg3D.L_LAUNCH_PRESET_SIMPLANT,
										ResImg3D.L_LAUNCH_PRESET_MAESTRO};
		String[] launch_target_names = {"PRESET_CODIAGNOSTIX",
										"PRESET_DOLPHIN",
										"PRESET_NOBEL", 
										"PRESET_SIMPLANT", 
										"PRESET_ORTHOSTUDIO"};
		// The position counter is advanced by hand at the end of the loop body and serves as the
		// index into the parallel arrays.
		int c = 0;
		
		for (int launch_key: launch_keys) {

			// A final copy is needed because the inner class cannot capture c, which changes.
			// Without it the action could not name its own target.
			final int count = c;
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onLaunchApp(launch_target_names[count]);
				}
			};
		
			
			// Only the first two of the three icons per preset are loaded; for example, at c = 2
			// the indices are 6 and 7, and index 8 is never used here.
			AbstractButton buttonLaunchPreset = XRayModule.createButton(action, ResApp.loadIcon(launch_icons[(c*3)+0]), ResApp.loadIcon(launch_icons[(c*3)+1]), null,
					ResImg.TIP_LAUNCH_APP, false, false, launch_button_texts[c], "");
			// Every preset button is created and stored in its field; only presets whose setting
			// equals exactly 1 are listed.
			if (m_SettingsDelegator.getIntVal(launch_key)==1) {
				m_Buttons.add(buttonLaunchPreset);
				m_LaunchButtons.add(buttonLaunchPreset);
			}

			// Maps each position to its field: 0 to 3 fill the four launch-preset fields and 4
			// fills m_ButtonExportToMaestro, so reordering launch_keys changes which button each
			// field holds.
			switch (c) {
				case 0: m_ButtonLaunchCodiagnostix = buttonLaunchPreset; break;
				case 1: m_ButtonLaunchDolphin = buttonLaunchPreset; break;
				case 2: m_ButtonLaunchNobel = buttonLaunchPreset; break;
				case 3: m_ButtonLaunchSimplant = buttonLaunchPreset; break;
				case 4: m_ButtonExportToMaestro = buttonLaunchPreset; break;
			}
			c++;
		}
			// -----------------------------------------------------------------------------------
		
		
		// finish
		m_Buttons.add(null);
		
	}

	/*
	 * Hosts the 3D imaging module as a Swing panel. It builds the module's toolbar buttons, groups
	 * them per sub-view, shows a tool popup and switches the active image. setCImage is the central
	 * path: it saves the outgoing image through ImageController, SurfaceController and the surgery
	 * container, then clears them. It then hands the incoming image to the matching controller, writes
	 * a status-bar summary and picks a tab through selectSubModule. The renderer panel's m_InSetCImage
	 * flag stays true for the whole switch and is cleared only in a later event-queue pass, just
	 * before ray tracing and then Java3D are refreshed. The button arrays hold references taken when
	 * fillButtonArrays runs, so the buttons must exist before it is called.
	 */
	
	
	/**
	 * Replaces any open popup with a new ToolPopup for the current UI, adding the source's own
	 * buttons when it implements IPopupMenuButtons. The passed Point is moved in place: with a
	 * usable height of 1000, loc.y 900 and a popup height of 300, the overflow is 200, so loc.y
	 * becomes 700.
	 */
	public void showPopup(Point loc, Object src)
	{
		closePopup();
		
		IPopupMenuButtons additionalButtons = null;
		
		if(src instanceof IPopupMenuButtons)
		{
			additionalButtons = (IPopupMenuButtons)src;
		}
		 
		m_ToolPopUp = new ToolPopup(m_App, m_ViewButtons, getCurrentUI(), additionalButtons);

		int usableHeight = UITools.getUsableScreenSize(m_App.getMainFrame()).height;

		// Keep the popup inside the usable screen area
		if ((loc.y + m_ToolPopUp.getPreferredSize().height) > usableHeight)
			loc.y -= (loc.y + m_ToolPopUp.getPreferredSize().height - usableHeight);

		m_ToolPopUp.setLocation(loc);
		m_ToolPopUp.setVisible(true);
	}
	
	/**
	 * Cancels and disposes the open popup, if any, and drops the reference so that a second call
	 * does nothing.
	 */
	public void closePopup()
	{
		if(m_ToolPopUp!=null)
		{
			m_ToolPopUp.onCancel();
			m_ToolPopUp.dispose();
			m_ToolPopUp = null;
		}
		
	}
	
	/**
	 * Builds a toolbar button bound to the action: a JToggleButton when isCheckable, else a
	 * JButton. The tooltip is written into the action's SHORT_DESCRIPTION, so every button sharing
	 * that action shows it. The selected icon also serves as the pressed icon. Buttons start
	 * disabled and stay inert until something enables them.
	 */
	public static AbstractButton createButton(Action action,
			ImageIcon normalIcon, 
			ImageIcon selectedIcon, 
			ImageIcon rolloverIcon, 
			String toolTipText,
			String iDescriptorName,
			boolean isCheckable)
	{
		action.putValue(Action.SHORT_DESCRIPTION, toolTipText);
		
		AbstractButton returnButton;

		if(isCheckable)
		{
			returnButton = new JToggleButton(action);
		}
		else
		{
			returnButton = new JButton(action);
		}
		
		if(normalIcon != null)
			returnButton.setIcon(normalIcon);
		
		if(selectedIcon != null)
		{	
			returnButton.setSelectedIcon(selectedIcon);
			returnButton.setPressedIcon(selectedIcon);
		}
		
		if(rolloverIcon != null)
			returnButton.setRolloverIcon(rolloverIcon);
		
		
		returnButton.setAlignmentX(LEFT_ALIGNMENT);
		returnButton.setEnabled(false);
		
	
		returnButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE);
	
		// The trackName property falls back to the tooltip text when no descriptor name is given.
		if(iDescriptorName != null)
		{
			returnButton.putClientProperty("trackName", iDescriptorName);
		}
		else
		{
			returnButton.putClientProperty("trackName", toolTipText);
		}
		
		
		// Button size follows the icon size
		Image img = normalIcon.getImage();
		// Minimum, preferred and maximum size are all fixed to the icon's pixel size, so layouts
		// never stretch the button; Image.getWidth(null) returns -1 while the image's size is not
		// yet known.
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		
		
		returnButton.setMinimumSize(new Dimension(w, h));
		returnButton.setPreferredSize(new Dimension(w, h));
		returnButton.setMaximumSize(new Dimension(w, h));
		
		returnButton.setOpaque(false);
		
		return returnButton;
	}
	
	/**
	 * Snapshots the button fields into the per-view arrays. Each array holds the field values at
	 * the time of the call, so a field that is still null stays null in the array. A button
	 * created later is not picked up until this runs again.
	 */
	protected void fillButtonArrays()
	{
		AbstractButton preArray[] = new AbstractButton[]{
				m_ButtonDicomPrint,
	    		m_ButtonDicomStorage, 
	    		m_ButtonLaunchApp,
	    		m_ButtonExportTo3DDiagnostix,
	    		m_ButtonExportTo360Imaging,
	    		m_ButtonExportToMaestro,
	    		m_ButtonLaunchCodiagnostix,
	    		m_ButtonLaunchDolphin,
	    		m_ButtonLaunchNobel,
	    		m_ButtonLaunchSimplant, 
	    		
	    		m_ButtonExport, 
	    		m_ButtonSave2D,
	    		m_ButtonCeph,
	    		m_ButtonPrint,
	    		m_ButtonProperties,
	    		m_ButtonDeleteImage,
	    		m_ButtonSave3DView,
	    		m_ButtonReset3DView,
	    		m_ButtonIOScanImport,
	    		m_ButtonRadiology,
	    		m_ButtonCloud,
	    		m_ButtonDDXCloud,
	    		m_ButtonExportSTL
	    		};
		 m_ImagingButtons = preArray;
		 
		 preArray = new AbstractButton[]{
				    m_ButtonCaptureCBCT,
		    		m_ButtonCaptureImpression,
		    		m_ButtonEliminateArtifacts,
		    		m_ButtonStitch,
		    		m_ButtonViewImage
		    		};
		 m_ExplorerButtons = preArray;
		
		 preArray = new AbstractButton[]{
				 	m_ButtonCaptureCBCT,
		    		m_ButtonCaptureImpression,
		    		m_ButtonSave2D,
		    		m_ButtonPrint,
		    		m_ButtonViewImage,
		    		m_ButtonProperties,
		    		m_ButtonDeleteImage,
		    		m_ButtonExport,
		    		m_ButtonLaunchApp,
		    		m_ButtonReset3DView,
		    		m_ButtonCloud,
		    		m_ButtonDDXCloud,
		    		m_ButtonExportToMaestro,
		    		m_ButtonExportSTL
		    		};
		 m_ProFaceButtons = preArray;
		 
		 preArray = new AbstractButton[]{
					m_ButtonExport, 
					m_ButtonExportSTL,
					m_ButtonCloud,
					m_ButtonReset3DView,
					m_ButtonProperties,
					m_ButtonDeleteImage,
		    		};
		 m_SurgeryButtons = preArray;
	    
		 preArray = new AbstractButton[]{
				 	m_ButtonSave2D,
		    		m_ButtonPrint,
		    		m_ButtonDicomPrint,
		    		m_ButtonSave3DView,
		    		m_ButtonReset3DView
		    		};
		 m_CompareButtons = preArray;
		 
	}

	/**
	 * Raises the jaw-tracking flag before opening the preview's selected image, so a later
	 * setCImage routes a non-type-5 image to the jaw-tracking tab rather than to the surface
	 * controller.
	 */
	public void openToJawTracking()
	{
		m_UseJawTrackingTab = true;
		m_VolumePreview.openSelectedImage();
	}
	
	/**
	 * Sets the active 3D image. Saves pending changes of the previous image, clears it,
	 * loads the new one, updates the status text and selects the matching tab.
	 */
	@Override
	public void setCImage(CImage cimage, boolean addToList) 
	{	
		// Nothing is switched until the voxel cube UI exists.
		if(m_VoxelCubeUI == null)
			return;
		
		call_count++;
		
		
		// The outgoing image comes from ImageController, or from SurfaceController when only a
		// surface scan is open.
		CImage currentImage =  m_ImageController.getCImage();
		
		if(currentImage == null)
			currentImage =  m_SurfaceController.getCurrentScan();
		
		if(currentImage==null && cimage==null)
		{
			System.out.println("Img3DModule:setCImage:called with null but was already null... do nothing");
			return;
		}
		
		// Held true until the deferred refresh at the end of the method clears it.
		if(m_RendererPanel != null)
 	        m_RendererPanel.m_InSetCImage=true;
		
		setcimage_start_time = System.nanoTime();
		
		// Save the previous image if it is fully loaded and not a surface image
	     if((currentImage != null && currentImage.getImageInfo().getStatus() == 1 && currentImage.getImageType() != 8)) 
	     {
	    	 // PM images get an autostorage attribute carrying the current user's person ID, or 0
	    	 // when there is no user.
	    	 if(currentImage.isPmImage())
	    	 {
	    		 PMDcmTools.addAutostorageAttrib(currentImage, (m_CUser != null? m_CUser.getPersonID():0));
	    	 }
	    	 
	    	 
	    	 System.out.println("Img3DModule:setCImage()");
	    	 // Stores the current view first; every write below also goes through ImageController
	    	 // while it still holds the outgoing image.
	    	 m_ImageController.storeCurrentView();
	    	 
	    	 byte[] cleaned = null;
	    	 
	    	 if (m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel!=null)
	    	 {
	    		 
	    		// Edited voxel data from the ray-tracing panel, if any, is saved into image
	    		// attribute 1900; failures are printed and do not stop the switch.
	    		cleaned = m_RendererPanel.m_RayTracingPanel.getCleanedVolumeBytes();
	    		 
	    	 }
	    	 
	    	 if(cleaned!=null)
	    	 {
	    		 try 
	    		 {
		    		 System.out.println("Img3DModule:setCImage:writing cleaned volume data...");
		    		 m_ImageController.saveBinaryFileToImageAttrib(1900, cleaned);
		    		 System.out.println("Img3DModule:setCImage:writing cleaned volume data done.");
	    		 }
	    		 catch(Exception ex)
	    		 {
	    			 ex.printStackTrace(System.out);
	    		 }
	    	 }
	    	 //if the previous edits were reverted, the attrib that stored the edited data
	    	 //has to be deleted
	    	 else 
	    	 {
	    		 try
	    		 {
		    		 ImageAttrib attr = currentImage.getAttrib(1900);  
		    		 
		    		 // Deletion happens only when attribute 1900 exists and the panel reports
		    		 // reverted edits; the attribute is then given status 3 rather than being
		    		 // removed from the image.
		    		 if(attr!=null && m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel!=null && m_RendererPanel.m_RayTracingPanel.revertedPreviousEdits())
		    		 {
		    			 System.out.println("Img3DModule:setCImage:deleting cleaned volume data...");
		    			 m_ImageController.getImagingProxy().deleteImageSpecificBinaryFile(currentImage, 1900);
		    			 attr.setStatus(3);
		    		 }
	    		 }
	    		 catch(Exception ex)
	    		 {
	    			 ex.printStackTrace(System.out);
	    		 }
	    	 }
	    	 
	    	 
	    	 // This is for segmentation data
	    	 ImageAttrib attr =  currentImage.getAttrib(1802);
	    	 // Surgery segments are saved when the image is a CBoneSegment with children or
	    	 // already carries attribute 1802.
	    	 boolean saveSurgerySegmentGroups = (
	    			 (currentImage instanceof CBoneSegment) && ((CBoneSegment)currentImage).hasSegmentChilds())
	    			 || (attr != null);
	    	 
	    	 // In a development environment the surgery save is skipped, and the image falls
	    	 // through to the plain dirty-image update below.
	    	 boolean isDev = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
	    	 
	    	 if (!isDev && saveSurgerySegmentGroups && m_SurgeryUI != null && m_SurgeryUI.getSurgeryContainer() != null
	    			 && m_SurgeryUI.getSurgeryContainer().getRootSegment() != null)
	    	 {
	    		 // Only dirty surgery data is written. The current intermediate op step is brought
	    		 // up to date first, then the segment tree under the outgoing image is saved with
	    		 // its pixel size as spacing.
	    		 boolean isAnyDataDirty = m_SurgeryUI.getSurgeryContainer().isAnyDataDirty();
	    		 
	    		 if(isAnyDataDirty)
	    		 {
	    			 RxLogWriter.writeLogMsg("Updating current Surgery data before image change/close");
	    			 
	    			 double spacing = currentImage.getPixelSize_mm();
	    			 
	    			 m_SurgeryUI.getSurgeryContainer().updateIfCurrentIsIntermedOpStep();
	    			 
	    			 m_SurgeryUI.getSurgeryContainer().saveTreeChildsRecursivelyInReversedOrder((CBoneSegment) currentImage, true, spacing, 0, null, null);
	    		 }
	    		 else
	    		 {
	    			 RxLogWriter.writeLogMsg("Current Surgery data already uptodate - no need to re-save before image change/close");
	    		 }
	    	 }
	    	 else
	    	 {
	    		 if(currentImage.isDirty())
	    		 {
	    			 System.out.println("Img3DModule:setCImage:updating image");
	    			 m_ImageController.updateCurrentImage();
	    		 }
	    		 else
	    		 {
	    			 System.out.println("Img3DModule:setCImage:no image update needed");
	    		 }
	    	 }
	     }
	     else if(currentImage != null)
	     {
	    	 // An image of type 8 is not saved here, but if it is a PM image it still gets the
	    	 // autostorage attribute.
	    	 if(currentImage.getImageType() == 8)
	    	 {
	    		 if(currentImage.isPmImage())
		    	 {
		    		 PMDcmTools.addAutostorageAttrib(currentImage, (m_CUser != null? m_CUser.getPersonID():0));
		    	 }
	    	 }
	     }
	     
	     
	     // Clearing runs only in non-MPR clients, and only when there is an outgoing image or this
	     // is still the first switch.
	     if((currentImage != null || first) && !m_isMPRClient)  //Clear old CImages
	     {
	    	 
	    	 if(cimage != null && cimage.getImageInfo() != null && cimage.getImageInfo().getImageType() == 5)
	    	 {
	    		 first = false;
	    	 }
	    	 
	    	if(currentImage != null)
	    	{    	
	    		m_ImageController.clearImage(0);
	    		m_ImageController.clearImage(1);
	    		m_ImageController.clearSurfaceImages();
	    	}
	    	
	    	// Surface models are dropped only when no surface-scan UI exists.
	    	if(m_SurfaceScanUI == null)
	    	{
	    		m_SurfaceController.clearSurfaceModels();
	    	}
	     }
	    
	     if(currentImage != null)
	     {
	    	 // Drops the local reference and requests finalization of objects already pending, so
	    	 // their finalizers run before the new image loads.
	    	 currentImage = null;
	    	 System.runFinalization();
	     }
	     
	     if(cimage != null)
	     {
	    	 //Check for images with non-supported orientation
	    	 if (!ImageTools.check3DImageOrientation(cimage) )  	    		 
	    	 {
		 			
				String [] options = {ResImg3D.L_ACCEPT_AND_CONTINUE, RxText.L_CANCEL};
				
				int ret = JOptionPane.showOptionDialog(this,  ResImg3D.MSG_NON_SUPPORTED_ORIENTATION,
						ResImg3D.ERR_NON_SUPPORTED_ORIENTATION,
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.ERROR_MESSAGE,
						null, options, options[1]);
				
				// Only the first option, accept and continue, returns YES_OPTION; choosing Cancel,
				// which is the default, or closing the dialog returns any other value.
				if(ret != JOptionPane.YES_OPTION)
				{
					m_CurrentImage = null;
					return;
				}
			}
	    	
	    	 if(addToList)
		     {
	    		 // A copy of the ImageInfo goes to the head of the list, which is then reapplied
	    		 // with the current image reset.
	    		 ImageInfo newInfo1 = new ImageInfo(cimage.getImageInfo());
	    		 if(m_CTImages == null)
	    			 m_CTImages = new LinkedList<ImageInfo>();
	    		 m_CTImages.addFirst(newInfo1);
	    		 boolean resetCurrentImage = true;
	    		 setImageList(m_CTImages, true, resetCurrentImage); 
	    	 
		     }
	     }
	     
	     // A null image or one whose ImageInfo type is 5 goes to ImageController slot 0 with slot
	     // 1 emptied; any other image is handled as a surface scan.
	     if(cimage == null || (cimage.getImageInfo() != null && cimage.getImageInfo().getImageType() == 5))
	     {
	    	 m_ImageController.setCImage(cimage, 0);
	    	 m_ImageController.setCImage(null, 1);

	    	 if(m_ImageController.imageAvailable())
	    	 {
	    		 //Add the imported ProFace overlays
		    	 if(m_ImportedProfaceOverlays!=null && m_ImportedProfaceOverlays.size()>0)
		    	 { 
		    		 
		    		 for(CImage imported : m_ImportedProfaceOverlays)
		    		 { 
			    		 m_SurfaceController.addOverlay(imported);
		    		 }
		    		 
		    		 m_ImportedProfaceOverlays = null;
		    	 }
		    	 
		    	 
	    		 // Surface models are loaded once if not yet present, and the first model's owner
	    		 // becomes the current scan when none is set.
	    		 if(m_SurfaceController.getSurfaceModels() == null)
	    		 {
	    			m_SurfaceController.loadSurfaceModels(null);
	    		 }
	    		 
	    		 if(m_SurfaceController.hasSurfaceModels() && m_SurfaceController.getCurrentScan() == null)
	    		 {
	    			SurfaceModel firstSurfaceModel = m_SurfaceController.getSurfaceModels().get(0);
	    			CImage firstCImage = firstSurfaceModel.getOwnerCImage();
	    			m_SurfaceController.setCImage(firstCImage);
	    		 }
	    		 
	    		 
	    		 byte [] binary = null;
	    		 try
	    		 {
		    		 // Edits saved earlier in attribute 1900 are read back and handed to the
		    		 // ray-tracing panel, the reverse of the save above; a read failure is printed
		    		 // and the volume opens unedited.
		    		 if(cimage.getAttrib(1900)!=null) //first check is there any edit data?
		    		 {
		    			 System.out.println("Img3DModule:setCImage:trying to load edited volume data");
		    			 binary = m_ImageController.getImageAttribBinaryFile(1900);
		    		 }
		    		 else
		    		 {
		    			 System.out.println("Img3DModule:setCImage:image has no edited volume data");
		    		 }
	    		 }
	    		 catch(Exception ex)
	    		 {
	    			ex.printStackTrace(System.out);
	    		 }
		    	 
		    	 if(binary!=null && m_RendererPanel!=null && m_RendererPanel.m_RayTracingPanel!=null)
		    	 {
		    		 m_RendererPanel.m_RayTracingPanel.setCleanedVolumeBytes(binary);
		    	 }
	    		 
	    	 }
	     }
	     else
	     {
	    	 // Surface scan image
	    	 if((m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled())
	    			 && !m_UseJawTrackingTab && cimage.getImageInfo().getImageSubType() != 112)
	    	 {
	    		 m_SurfaceController.setCImage(cimage);
	    		 
	    		 if(m_SurfaceController.getSurfaceModels() == null)
	    		 {
	    			 m_SurfaceController.loadSurfaceModels(cimage);
	    		 }
	    	 }
	     }
	     
     	// Explorer and panoramic orientations are reset on every switch, including a switch to
     	// null.
     	m_ImageController.resetExplorerOrientations();
     	m_ImageController.resetPanoramicOrientations();
     	
     	// Imaging buttons are enabled for a type-5 image and disabled for null; other image types
     	// leave them as they are.
     	if(cimage == null || cimage.getImageType() == 5)
     	{
     		enableImagingButtons(cimage != null, false);
     	}
     	
     	int tabindex = 0;
     	
       	if(cimage != null)
        {
     		// Opening through ImageController takes priority; a surface-only image instead closes
     		// the progress monitor and fires the surface-open event.
     		if(m_ImageController.imageAvailable())
     		{
     			m_ImageController.openImage();
     		}
     		else if(m_SurfaceController.imageAvailable())
     		{
     			if(m_ProgressMonitor != null)
     				m_ProgressMonitor.close();
     			m_ImageController.fireOpenSurfaceImageEvent();
     	    	
     		}
     		
     		if(cimage.getImageType() == 5)
     		{
     			// Write the volume info to the status bar
     			double pixelsize =  cimage.getPixelSize_mm();
     			
     			// Dimensions come from attributes 140 to 142 and fall back to the raw image's
     			// width, height and frame count when an attribute is zero or negative.
     			int x = cimage.getIntAttrib(140);
     			if(x <= 0)
     				x = cimage.getRawImage().getWidth();
     			
     			int y = cimage.getIntAttrib(141);
     			if(y <= 0)
     				y = cimage.getRawImage().getHeight();
     			
     			int z = cimage.getIntAttrib(142);
     			if(z <= 0)
     				z = cimage.getRawImage().getNumFrames();
     			
     			double voltage = cimage.getDoubleParam(100);
     			double current = cimage.getDoubleParam(101);
     			double exptime = cimage.getDoubleParam(102);
     			double dap = cimage.getDoubleParam(107);
     			
     			String m_VoltageField = null;
     			String m_CurrentField = null;
     			String m_ExpTimeField = null;
     			String m_DapField = null;
     			
     			// Numeric exposure values are used only when time, current and voltage are all
     			// positive; otherwise string attributes 11 to 14 are used as they are.
     			if(exptime > 0 && current > 0 && voltage > 0)
     			{
     				m_VoltageField = String.format(Locale.US, "%.0f", voltage);
     				m_CurrentField = String.format(Locale.US, "%.1f", current);
     				m_ExpTimeField = String.format(Locale.US, "%.3f", exptime);
     				
     				if(dap > 0)
     					m_DapField = String.format(Locale.US, "%.0f", dap);
     			}
     			else
     			{
     				m_VoltageField = cimage.getStringAttrib(11, "");
     				m_CurrentField = cimage.getStringAttrib(12, "");
     				m_ExpTimeField = cimage.getStringAttrib(13, "");
     				m_DapField = cimage.getStringAttrib(14, "");
     			}
     			 
     			// Pixel size is in millimetres, so dividing by 10 gives centimetres. For 400 × 400
     			// × 300 voxels at 0.2 mm, circ is 400 × 0.2 / 10 = 8.0 and height is 300 × 0.2 /
     			// 10 = 6.0, so size reads 8.0 × 6.0 cm (400 × 400 × 300).
     			double circ = (Math.max(x,y) * pixelsize) / 10;
     			double height = (z * pixelsize) / 10;
     			
     			String size = "\u00D8" 	+ String.format(Locale.US, "%.01f", circ) + " \u00D7 "
 								     	+ String.format(Locale.US, "%.01f", height) + " cm (" 
     									+ x + " \u00D7 " + y + " \u00D7 "+z +")";
     			
     			m_GlobalStatusText = cimage.getImageDateTime() + " - "
     							   + size + " - " 
     							   + String.format(Locale.US, "%.03f", pixelsize) + " mm - "
     							   + m_VoltageField + " kV " 
     							   + m_CurrentField + " mA "
     							   + m_ExpTimeField + " s - " 
     							   + cimage.getStringAttrib(2, "" ) ;
     		}
     		else
     		{
     			m_GlobalStatusText = cimage.getImageDateTime() +  " - " + cimage.getStringAttrib(2, "" ) ;
     			
     		}
     		
     		m_GlobalStatusLabel.setText(m_GlobalStatusText);
     		
     		setCurrentUI(m_VoxelCubeUI);
     		
     		// Type 5 goes to tab 1. Otherwise jaw tracking wins over surface scan when its flag or
     		// subtype 112 applies, and each enables its own buttons; everything else uses tab 0.
     		if(cimage.getImageType() == 5)
     		{
     			tabindex = 1;
     		}
     		else if(m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled())
	        {
     			if(m_featureQueryHelper.isJawTrackingEnabled() && (m_UseJawTrackingTab || cimage.getImageInfo().getImageSubType() == 112))
     			{
     				enableJawTrackingButtons(true);
     				
         			tabindex = m_JawTrackingIndex;
         		}
         		else if(m_featureQueryHelper.isSurfaceScanEnabled())
	        	{
	        		enableProFaceButtons(true);
	        		
	        		tabindex = m_SurfaceScanIndex; 
	        	}
         		else
         		{
         			tabindex = 0;
         		}
	        }
	        else
	        {
	        		tabindex = 0; 
	       }
          
        }
       	else
        {
       		// Without an image, the status label and global status are cleared and tab 0 is
       		// chosen.
       		if(m_GlobalStatusLabel != null)
       			m_GlobalStatusLabel.setText(" ");
       		
       		m_GlobalStatusText = null;
       		GlobalStatusText.clearStatus();
       		
       		tabindex = 0; 
        }
       	
       	try
        {
       		if(m_ProgressMonitor != null)
       			m_ProgressMonitor.close();
       		
        	// When selectSubModule returns false, the current UI is resized and the renderer gets
        	// a ModuleChangeEvent with arguments 3 and E instead; any exception here is printed
        	// and the method goes on.
        	if(selectSubModule(tabindex) == false)
        	{
        		getCurrentUI().setSizes();
        		
        		if(m_RendererPanel != null )
            	{
            		ModuleChangeEvent updateDetails = new ModuleChangeEvent(this, 3, "E", null);
            		
            		m_RendererPanel.moduleChangePerformed(updateDetails); 
            	}
        	}
        } 
        catch (Exception e) 
        {
        	e.printStackTrace(System.out);
        }
       	
       	if(cimage!=null)
       	{
       		System.out.println("Img3DModule:setCImage: imageID: " + cimage.getImageID());
       	}
       	
       	cimage = null;
       	
     	// Renderer switches are refreshed only when the image list was changed.
     	if(addToList && m_RendererPanel!=null)
     	{
     		m_RendererPanel.updateSwitches();
     	}
		
     	if(m_RendererPanel!=null)
     	{
     		// The refresh is queued on the event thread. The first pass clears m_InSetCImage and
     		// updates ray tracing; a second queued pass then updates Java3D and sets generation
     		// state E, so the two renderers update in separate events in that order.
     		SwingUtilities.invokeLater(new Runnable() 
     		{
     			public void run() 
     			{
		     		m_RendererPanel.m_InSetCImage=false;
		     		
		     		
		     		m_RendererPanel.updateRaytracing();
		     		
		     		SwingUtilities.invokeLater(new Runnable() 
		     		{
		     			public void run() 
		     			{
				     		m_RendererPanel.updateJava3D();
		
							m_ActionController.setGenerationState("E", true);  
		     			}
		     		});
     			}
     		});
     	}
     	
     	// Logs the elapsed time in seconds from the nanoTime difference; for example, 2.5E9 ns
     	// prints 2.5 s.
     	System.out.println("Img3DModule:setCImage:took:" + (float) ((System.nanoTime() - setcimage_start_time) / 1E09) + " s");
	}

	/*
	 * Connects the 3D imaging views to the imaging server proxy. It fills an image combo box from
	 * ImageInfo lists, switches tab-specific button groups on and off, runs the stitch dialog under a
	 * progress monitor, opens property dialogs and inactivates images after permission, confirmation
	 * and collection checks. Image lists arrive through setImageList, which stores m_CTImages, passes
	 * the list to m_RadiologyCtrl and rebuilds m_ComboImageList. setSelectedWithImage later searches
	 * that stored list to choose a combo index. Delete and properties take the current image from
	 * m_ImageController, or from m_SurfaceController when the card layout shows card "S". Dialog and
	 * combo work is done on the Swing event thread, either directly or through invokeLater.
	 */
	/**
	 * One instance serves as imaging module, image load listener, 3D imaging service, cloud steward
	 * and life-cycle participant, so all those roles share the fields below.
	 */
	
	/**
	 * Builds the label "date time" or "date time - comment" and appends it to the combo box. With
	 * no comment given, it asks the proxy for attribute type 2 of the image and uses the first
	 * returned string. A failing query is logged and the label is built without a comment.
	 */
	private void addImageToCombo(ImageInfo imageInfo, String comment) {

		if (comment == null) {
			try {
				ImageAttrib attrib = new ImageAttrib();
				attrib.setImageID(imageInfo.getImageID());
				// Attribute type 2: comment
				attrib.setAttribType(2);
				LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(attrib);
				if (attribs != null && !attribs.isEmpty()) {
					comment = attribs.getFirst().getStringValue();
				}
			} catch (Throwable e) {
				RxLogWriter.writeLogMsg("Failed to get 3D image attribute (comment)", e);
			}
		}
		
		String text = RxTimeTools.formatDate(imageInfo.getImageDate()) + " " +
				RxTimeTools.formatTimeWithSecs(imageInfo.getImageTime());
		
		if (comment != null) {
			text +=  " - " + comment;
		}

		// Check if combo already has an entry like this
		int j = m_ComboImageList.getItemCount();
		// Each existing entry equal to the current label appends "(2)", and later entries are
		// compared with the extended text. For example, with "X" and "X(2)" already listed, a
		// third "X" becomes "X(2)(2)".
		for (int i =0; i<j; i++) {
			String s = m_ComboImageList.getItemAt(i);
			if (s.equals(text)) {
				text +=  "(2)";
			}
		}
		
		
		m_ComboImageList.addItem(text);
	}
	
	public SurfaceController getSurfaceController() {
		return m_SurfaceController;
	}
	
	/**
	 * Passes no decoded images, so every comment is looked up from the server inside
	 * addImageToCombo.
	 */
	public void setImageList(LinkedList<ImageInfo> imageList, boolean selectFirst, boolean resetCurrentImage) {
		setImageList(imageList, null, selectFirst, resetCurrentImage);
	}
	
	/**
	 * Sets the list of image available.
	 *  
	 * @param imageList List of ImageInfos to set into the combobox.
	 * @param images The decoded versions of image list given
	 */
	public void setImageList(LinkedList<ImageInfo> imageList, 
			ArrayList<CDecodedImage> images, boolean selectFirst, boolean resetCurrentImage) {
		// Storing imagelist for reference
		m_CTImages = imageList;
		
		// Set datas to combobox in case it exists
		if (m_ComboImageList == null) {
			// m_CTImages is updated even in this case, so later searches already see the new list.
			return;
		}
		
		// Remove all elements from the combobox
		m_ComboImageList.removeAllItems();
		// Passing false for storage as well means the DICOM storage button is also disabled.
		if (resetCurrentImage) {
			
			// No 3D image yet, disable 3D buttons
			// but save potential storage enability
			enableImagingButtons(false, false);
			
		}
		// Provide changed data to module
		if (m_RadiologyCtrl != null) {
			m_RadiologyCtrl.set3DImageList(imageList);
		}
		if (imageList != null && !imageList.isEmpty()) {
			
			// Add image into combobox
			ImageInfo iinfo;
	    	// The local variable is reassigned to a shallow clone, so the loop walks a snapshot
	    	// while m_CTImages keeps the caller's list.
	    	Iterator<ImageInfo> iterator = 
	    			(imageList = 
	    			(LinkedList<ImageInfo>)imageList.clone()).iterator();
			
			String comment;
			while (iterator.hasNext()) {
				comment = null;
				iinfo = iterator.next();
				boolean showImage = true;
				// Images of subtype 150 or 152 stay in m_CTImages and in the radiology
				// controller's list but get no combo entry.
				if(iinfo.getImageSubType() == 150 || iinfo.getImageSubType() == 152)
				{
					showImage = false;
				}
				// A decoded image with the same ID supplies its string attribute 2 as the comment.
				// If no decoded image matches, comment stays null and addImageToCombo asks the
				// server instead.
				if (images != null) {
					for (CDecodedImage cdi : images) {
						if (cdi.getImageID() == iinfo.getImageID()) {
							comment = cdi.getCImage().
							getStringAttrib(2);
							break;
						}
					}
				}
				if (showImage) {
					addImageToCombo(iinfo, comment);
				}
			}
			// Select first item, if requested
			if (selectFirst && m_ComboImageList.getItemCount() > 0) {
				m_ComboImageList.setSelectedIndex(0);
			}
		}
		// Clears the current image and the voxel controller's data for this UI key. This is
		// skipped when the combo box is null, because of the early return above.
		if (resetCurrentImage) {
			// No current image
			setCImage(null, false);
			// Clear reference
			m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
		}
		repaint();
	}
	
	/**
	 * This method is called when a 3D image is going to be edited.
	 * Ensures that 3D tool will get activated and the given CT image
	 * is chosen in the combo box, and calls 'onViewImage()'.
	 * This is done by looping the image list to find the
	 * index for the given image ID, then using this index it sets
	 * combobox index into same state and calls onView to load the
	 * image into edit view.
	 *  
	 * @param imageID The ID of the 3D image to be activated on the 
	 * edit view.
	 */
	@Override
	public boolean setSelectedWithImage(final int imageID) {

		// The module is selected first. The search and combo change are queued with invokeLater,
		// so they run on the event thread after events already queued. The method returns true
		// before the search runs.
		m_App.selectModule(this, true);
		
		SwingUtilities.invokeLater(() -> {
			// Initialize auxiliary parameters
			int nIndexFound = -1;
			int nIndex = -1;
			// Go through ImageInfos attached to this module
			if (m_CTImages != null && !m_CTImages.isEmpty()) {
				for (ImageInfo image: m_CTImages) {
					if (image.getImageSubType() == 150 || image.getImageSubType() == 152)
						continue;	// no combo entry
					nIndex++;
					if (image.getImageID() == imageID) {
						nIndexFound = nIndex;
						break;
					}
				}
		    }
			// Act according to search outcome
			if (nIndexFound == -1) {
				System.out.println("(setSelectedWithImage) 3D image having" +
						" the given ID NOT found!\r\n");
				// If not found, just return
				return;
			}
			// JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside the
			// item range. That case is caught here and onViewImage is not called.
			try {
				// Try to set the detected index as current
				// combo index
				m_ComboImageList.setSelectedIndex(nIndexFound);
			} catch (Throwable e) {
				// If could not be done, return
				System.out.println("(setSelectedWithImage) The given 3D" +
						" Combo box index out of range!\r\n");
				return;
			}
			// Otherwise a success, call onViewImage to perform 
			// image loading etc
			onViewImage();
			
		});
		
		// Return true to indicate success
		return true;
	}
	/**
	 * Enables or disables the buttons that operate on 3D image in focus,
	 * and the 3D storage button.
	 * 
	 * @param enableImageButtons The boolean enabling / disabling all image focused editing
	 * 			operation and UI buttons. 
	 * @param enableStorageButton The boolean enabling / disabling 3D image storage button
	 * 			when the image buttons are disabled. 
	 */
	protected void enableImagingButtons(boolean enableImageButtons, boolean enableStorageButton) {
		System.out.println("Img3DModule:enableImagingButtons:" + enableImageButtons);
		// Every button in the group gets the same state. The storage button is handled separately
		// below.
		if (m_ImagingButtons != null) {
			for (int n = 0; n < m_ImagingButtons.length; n++) {
				m_ImagingButtons[n].setEnabled(enableImageButtons);
			}
		}
		/* Set the storage button only if focused operation buttons 
		 * are disabled. Otherwise the storage button is left as it is.
		 */
		if (!enableImageButtons) {
			// Enable storage button by parameter given value, even
			// when imaging buttons are disabled.
			m_ButtonDicomStorage.setEnabled(enableStorageButton);
		}
	} 
	/**
	 * Enables or disables the buttons that operate on Explore tab.
	 * 
	 * @param enableExplorerButtons The boolean enabling / disabling Explorer tab
	 * 			operation and UI buttons. 
	 */
	private void enableExplorerButtons(boolean enableExplorerButtons) {
		System.out.println("Img3DModule:enableExploreButtons:" + enableExplorerButtons);
		if (m_ExplorerButtons != null) {
			for (int n = 0; n < m_ExplorerButtons.length; n++) {
				// Only the Explorer group changes. No other button is touched.
				m_ExplorerButtons[n].setEnabled(enableExplorerButtons);
			}
		}
	}
	/**
	 * Enables or disables the buttons that operate on FACE tabs.
	 * 
	 * @param enableFaceButtons The boolean enabling / disabling FACE tab
	 * 			operation and UI buttons. 
	 */
	public void enableProFaceButtons(boolean enableFaceButtons) {
		System.out.println("Img3DModule:enableProFaceButtons:" + enableFaceButtons);
		if (m_ProFaceButtons != null) {
			for (int n = 0; n < m_ProFaceButtons.length; n++) {
				m_ProFaceButtons[n].setEnabled(enableFaceButtons);
			}
		}
		// Special case: this module activated as a frame viewer
		if (m_IsViewer) {
			// In viewer mode these three states are applied after the group loop, whatever the
			// argument, so they override anything the loop set on the same buttons.
			m_ButtonSave3DView.setEnabled(false);
			m_ButtonReset3DView.setEnabled(true);
			m_ButtonSave2D.setEnabled(true);
		}
	}	
	/**
	 * Enables or disables the buttons that operate on Compare tab.
	 * 
	 * @param enableCompareButtons The boolean enabling / disabling Compare tab
	 * 			operation and UI buttons. 
	 */
	private void enableCompareButtons(boolean enableCompareButtons) {
		System.out.println("Img3DModule:enableCompareButtons:" + enableCompareButtons);
		if (m_CompareButtons != null) {
			for (int n = 0; n < m_CompareButtons.length; n++) {
				m_CompareButtons[n].setEnabled(enableCompareButtons);
			}
		}
		// Special case: IO Scan import button is disabled
		// while the Compare buttons are enabled.
		m_ButtonIOScanImport.setEnabled(!enableCompareButtons);

	}
	/**
	 * Enables or disables the buttons that operate on Surgery tab.
	 * 
	 * @param enableSurgeryButtons The boolean enabling / disabling Surgery tab
	 * 			operation and UI buttons. 
	 */
	private void enableSurgeryButtons(boolean enableSurgeryButtons) {
		System.out.println("Img3DModule:enableSurgeryButtons:" + enableSurgeryButtons);
		if (m_SurgeryButtons != null) {
			for (int n = 0; n < m_SurgeryButtons.length; n++) {
				// Only the Surgery group changes. No other button is touched.
				m_SurgeryButtons[n].setEnabled(enableSurgeryButtons);
			}
		}
	}
	/**
	 * Enables or disables the buttons that operate on Jaw tracking tab.
	 *
	 * @param enableJawTrackingButtons The boolean enabling / disabling Jaw tracking tab
	 * 			operation and UI buttons.
	 */
	private void enableJawTrackingButtons(boolean enableJawTrackingButtons) {
		System.out.println("Img3DModule:enableJawTrackingButtons:" + enableJawTrackingButtons);
		if (m_ProFaceButtons != null) {
			for (int n = 0; n < m_ProFaceButtons.length; n++) {
				m_ProFaceButtons[n].setEnabled(enableJawTrackingButtons);
			}
		}
	}
	/**
	 * Start stitching dialog.
	 */
	protected void onStitch(final LinkedList<Integer> imagesToOpen, final boolean vertical) {
		// Runs without a completion callback.
		onStitch(imagesToOpen, vertical, null);
	}
	/**
	 * Start stitching dialog.
	 */
	protected void onStitch(final LinkedList<Integer> imagesToOpen, final boolean vertical, 
			final Runnable onStitchingFinished) {
		// If the stitch dialog does not exist yet, create it
		if (m_StitchDialog == null) {
			// An existing dialog is reused, so imagesToOpen and vertical take effect only when the
			// dialog is created. The retry path below passes null for imagesToOpen and therefore
			// relies on the dialog that already exists.
			m_StitchDialog = 
					new StitchDialog(this, m_App.getMainFrame(),  
					m_CTImages, m_ComboImageList, 
					m_CPatient, m_CUser, m_WorklistEntry, m_ClientWorkstation.getDeviceID(), 
					imagesToOpen, vertical);
		} 
		
		// Attempt to place stitch dialog in the center of 3D module panel
		// bounds.
		try {
			// A failure to center is only printed, and the dialog still opens.
			LoginDialog.centerOnComponent(this, m_StitchDialog);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		// Open the stitch dialog
		m_StitchDialog.setVisible(true);
		// Act on the situation, if stitchthread started
		if (StitchDialog.m_StitchThread != null) {
			// The monitor runs from 0 to 100. The caption and note come from the resource strings.
			m_ProgressMonitor = new ProgressMonitor(this,
			        ResImg3D.MSG_STITCHING_IMAGE +
			        "                        ",
			        ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
			// With both delays at 0, the setProgress(1) call below makes the monitor decide to pop
			// up right away.
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);
			// Start stitching thread
			StitchDialog.m_StitchThread.start();
			// The join runs on a separate thread so the event thread is not blocked. The result is
			// handed back to the event thread with invokeLater.
			Thread stitchwait = new Thread(() -> {
				try {
					// Wait for the stitch thread to finish
					StitchDialog.m_StitchThread.join();
				} catch (InterruptedException ex) {
					ex.printStackTrace(System.out);
				}
				// Close progress monitor and handle the result in EDT
				SwingUtilities.invokeLater(() -> {
					m_ProgressMonitor.close();
					// A negative return code reopens the dialog with the same orientation and
					// callback. m_StitchDialog is not released on that path, so the same dialog is
					// shown again, and the callback runs only after a later attempt ends without a
					// negative code.
					if (StitchDialog.m_StitchReturnCode < 0) {
						// Open stitch dialog again, allowing the user
						// to adjust the stitching and try again
						onStitch(null, vertical, onStitchingFinished);
					} else {
						// In case the stitched image was saved, add it
						// to the case list and open it
						if (m_StitchDialog.getSavedImage() != null) {
						    // The saved stitched image is wrapped as a decoded image for the case
						    // list, then set as the current image.
						    CDecodedImage cdimage = new CDecodedImage(m_StitchDialog.getSavedImage());
                            updateFileModuleCaseList(cdimage);
						    setCImage(m_StitchDialog.getSavedImage(), true);
						}
						// If stitching done, release reference
						m_StitchDialog = null;
						if (onStitchingFinished != null) {
							onStitchingFinished.run();
						}
					}	
				});
			});
			stitchwait.start();
		} else {
			// No stitch thread was started, so the callback runs at once and the dialog is
			// released right after it.
			if (onStitchingFinished != null) {
				onStitchingFinished.run();
			}
			// If stitching thread does not exist, release reference
			m_StitchDialog = null;
		}
	}

	/**
	 * Asks the user to confirm and, for planning images, also inactivates operation steps and
	 * surgery segments.
	 */
	@Override
	public boolean deleteImage(CImage cimage) {
		return deleteImage(cimage, true, true);
	}

	/**
	 * Inactivates the provided image without inactivating its operation steps
	 * and surgery segments.
	 *
	 * @param cimage The image to be inactivated.
	 * @param confirmDelete Flag indicating whether a confirmation dialog will pop up or not.
	 * @return false if not authorized, cancelled or the image may not be inactivated, otherwise true
	 */
	public boolean deleteImage(CImage cimage, boolean confirmDelete) {
		// Confirmation is up to the caller, and dependent operation steps and segments are left
		// active.
		return deleteImage(cimage, confirmDelete, false);
	}

	/**
	 * Inactivates the provided image.
	 *
	 * Note: if inactivate recursively is set and the image attribute segment_type is planning (1), then the method also:
	 * - inactivates all the operation steps belonging to the provided image
	 * - inactivates surgery segment collections belonging to the operation steps found above
	 * - inactivates surgery segments belonging to the surgery segment collections above
	 *
	 * @param cimage The image to be inactivated.
	 * @param confirmDelete Flag indicating whether a confirmation dialog will pop up or not.
	 * @param inactivateRecursively Flag indicating whether the relevant operation steps and segment collections will be inactivated
	 * @return false if not authorized, cancelled or the image may not be inactivated, otherwise true
	 */
	public boolean deleteImage(CImage cimage, boolean confirmDelete, boolean inactivateRecursively) {

		// Checked before any dialog, so an unauthorized user sees no prompt.
		if (!m_PermissionService.authorizedForDelete()) {
			return false;
		}

		// Confirm the delete
		if (confirmDelete) {
			int ret = JOptionPane.showConfirmDialog(this,
					ResImg.Q_INACTIVATE_IMAGE,
					RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
			// YES_OPTION is 0, so choosing No or closing the dialog cancels the delete.
			if (ret != 0) {
				return false;
			}
		}

		// Some validations and prerequisites if the image is surface scan...
		if (cimage.getImageType() == 8 && cimage.getImageSubType() == 151){

			// Check whether the surface scan belongs to orthognathic collection
			LinkedList<ImageInfo> orthoCaseImageInfos = null;
			// Without image info or a positive patient ID, no lookup is made. orthoCaseImageInfos
			// then stays null and the collection check below is skipped.
			int patientId = (cimage.getImageInfo() != null) ? cimage.getImageInfo().getPatientID() : 0;
			if (patientId > 0){
				ImageInfo imageInfo = new ImageInfo();
				// The query selects every image of type 12 that belongs to this patient.
				imageInfo.setImageType(12);
				imageInfo.setPatientID(patientId);
				try{
					orthoCaseImageInfos = m_ImagingProxy.getImageInfos(imageInfo);
				}
				catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(this,
							ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP,
							RxText.L_INACTIVATE,
							JOptionPane.ERROR_MESSAGE);
					// If the owner check cannot be completed, the image is not inactivated.
					return false;
				}
			}

			// Loop through each patient case and check if there are owner collections containing the deleted surface scan...
			if (orthoCaseImageInfos != null){
				for (ImageInfo ii : orthoCaseImageInfos){
					CImage ownerImage = null;
					try {
						// Each candidate is loaded without pixels or thumbnail, since only its
						// image groups are needed.
						ownerImage = m_ImagingProxy.getCImage(ii, false, false);
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP,RxText.L_INACTIVATE,JOptionPane.ERROR_MESSAGE);
						return false;
					}
					if (ownerImage != null){
						// The candidate's first group of type 4 is checked. If any of its elements
						// has the same image ID, the delete is refused with an information
						// message.
						CImageGroup group = ownerImage.getFirstImageGroupByType(4);
						if (group != null){
							for (ImageGroupElem elem : group.getSubElements()){
								if (elem.getImageID() == cimage.getImageID()){
									JOptionPane.showMessageDialog(this,
											ResImg3D.MSG_SURFACE_MODEL_BELONGS_TO_COLLECTION,
											RxText.L_INACTIVATE,
											JOptionPane.INFORMATION_MESSAGE);
									return false;
								}
							}
						}
					}
				}
			}
        }

		// Do the inactivation
		try {

			// Release shapes and image data
			cimage.resetShapes();
			cimage.resetImageData();

			// Inactivate relevant operation steps and surgery segments as well, if the image serves the purpose of planning.
			if (inactivateRecursively) {
				// Attribute 1802 with value 1 marks a planning image. Operation steps are
				// inactivated before the surgery segments.
				ImageAttrib segmentTypeAttr = cimage.getAttrib(1802);
				if (segmentTypeAttr != null && segmentTypeAttr.getIntValue() == 1) {

					SurgeryContainer.inactivateAllOperationSteps(cimage, m_App);
					SurgeryContainer.inactivateSurgerySegmentsRecursively(cimage, m_App);
				}
			}

			// Updating imageinfo status, updatedby (userid) and update date.
			ImageInfo imageInfo = cimage.getImageInfo();
			// A copy of the unchanged info is taken before the fields are modified, so the proxy
			// receives both the old and the new state.
			ImageInfo oldImageInfo = new ImageInfo(imageInfo);

			// Status 5: inactive
			imageInfo.setStatus(5);
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
            imageInfo.setUpdatedDate(0);
            imageInfo.setUpdatedTime(0);

            // Update imageinfo
            imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo, imageInfo);
		    // The info returned by the proxy replaces the image's own info.
		    cimage.setImageInfo(imageInfo);
			
		} catch (Throwable e) {
			// Any failure during inactivation is logged and shown. The finally block, the list
			// refresh and the cache removal below still run afterwards.
			e.printStackTrace();
			String msg = ResImg.E_UPDATE_IMAGE + " " +  cimage.getImageID();
			RxLogWriter.writeLogMsg(msg, e);
			msg += "\n";
			msg += e.getMessage();
			JOptionPane.showMessageDialog(this, msg, RxText.L_INACTIVATE,
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// Set current as null
			setCImage(null, false);
		}

		// Update the local list (removes the image we just inactivated)
		boolean resetCurrentImage = false;
		// Runs after the current image has been cleared in the finally block, so the refreshed
		// list no longer needs to reset it.
		updateImageList(resetCurrentImage);

		// Remove the image from the patient's cache and notify the image load listeners
		if (m_CPatient != null) {
			// The cached decoded image is removed by ID, and listeners are notified only when a
			// patient is set.
			m_CPatient.removeCDecodedImage(cimage.getImageID());
			if (m_ImagingServices != null) {
				m_ImagingServices.notifyImageLoadListeners();
			}
		}
		
		return true;
	}

	
	/**
	 * Delete / inactivate the currently open 3D image or, on the surface
	 * scan tab, the current surface scan. The user is asked to confirm
	 * the delete.
	 */
	private void onDelete() {
		// While the voxel view is busy, only a message is shown and nothing is deleted.
		if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
			
		CImage cimage = m_ImageController.getCImage();
		boolean surface_tab = false;
		// On the surface card the current surface scan replaces the 3D image as the delete target.
		if (m_MainCardLayout.getCurrentCard().equals("S")) {
			surface_tab = true;
		}
		if (surface_tab) {  // Get the surface scan
			cimage = m_SurfaceController.getCurrentScan();
		}
		// Uses the single-argument overload, so the user is always asked to confirm and planning
		// data is inactivated recursively.
		deleteImage(cimage);
	}
	
	public void showProperties(CImage cimage)
	{
		// Opens the dialogs without forcing the 3D dialog to be modal, so the volume table repaint
		// below is skipped.
		showProperties(cimage, false);
	}
	
	/*
	 * Show 3D or surface scan properties based for the first argument given.
	 * The modal flag makes the 3D properties dialog modal. The surface scan
	 * properties dialog is always modal.
	 */
	public void showProperties(CImage cimage, boolean ismodal) {
		
		// A 3D volume takes priority. Images of type 8 that are not volumes go to the surface scan
		// dialog, and any other image is ignored.
		if (cimage != null && cimage.is3dVolume()) {
			if (m_PropertiesDlg != null) {
				// Abort, if dialog already on screen
				if (m_PropertiesDlg.isShowing()) {
					// Returning here also skips the volume table repaint at the end.
					return;
				}
			}

			m_PropertiesDlg = new Img3DPropertiesDlg(
					m_App.getMainFrame(),
					m_App.getMainFrame(),
					m_ImagingProxy,
					cimage);

			if (ismodal) {
				m_PropertiesDlg.setModal(true);
			}

			m_PropertiesDlg.setVisible(true);

			// If OK button was pressed, update cimage
			if (m_PropertiesDlg.getReturnValue() == 0) {
				// A return value of 0 sends the edited image back through the image controller.
				m_ImageController.updateImage(this, cimage);
			}
		}
		else if (cimage != null && cimage.getImageType() == 8) {

			if (m_SurfaceScanPropertiesDlg != null) {
				// Abort, if dialog already on screen
				if (m_SurfaceScanPropertiesDlg.isShowing()) {
					return;
				}
			}

			m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg(
					m_App.getMainFrame(),
					m_App.getMainFrame(),
					m_ImagingProxy,
					cimage);

			// Unlike the 3D dialog, this one is modal whatever ismodal says.
			m_SurfaceScanPropertiesDlg.setModal(true);

			m_SurfaceScanPropertiesDlg.setVisible(true);
			// If OK button was pressed, update cimage
			if (m_SurfaceScanPropertiesDlg.getReturnValue() == 0) {
				m_ImageController.updateImage(this, cimage);
			}
		}
		
		/* Force the volume list to be visually updated with its
		 * custom renderer after a modal dialog.
		 */
		if (ismodal && m_VolumePreview != null) {
			// Repainted only when ismodal is set, even if the surface scan dialog was shown.
			m_VolumePreview.m_VolumeTable.repaint();
		}
	}

	
	private void onShowProperties() {
		
		// Defaults to the current 3D image. It is replaced below only when the surface card is
		// showing and a scan is loaded.
		CImage cimage = m_ImageController.getCImage();
		
		
		// Special handling: detect if surface scan tab on focus. 
		if (m_SurfaceScanUI != null
				&& m_SurfaceController.getCurrentScan() != null
				&& m_MainCardLayout.getCurrentCard().equals("S")) {
		
				if (m_SurfaceScanUI != null && !m_SurfaceScanUI.isShapeSelected())
				{
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// The selected shape's image ID may belong to a scan other than the current one.
				int imageID = m_SurfaceScanUI.getCImageIDForSelected();
		
			// If the selection is the current scan, the loaded object is reused and no server call
			// is made.
			if(m_SurfaceController.getCurrentScan().getImageID() == imageID)
			{
				cimage = m_SurfaceController.getCurrentScan();
			}
			else
			{
				ImageInfo ii = new ImageInfo();
				ii.setImageID(imageID);
				try{
					boolean getPixels = false;
					boolean getThumbnail = false;
					// Loaded without pixels or thumbnail. If this fails, the error is logged and
					// cimage keeps the value read from m_ImageController.
					cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
				}
				catch (Exception e)
				{
					RxLogWriter.writeLogMsg("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
				}
			}
		}

		// Without an image, no dialog opens and nothing is reported to the user.
		if (cimage == null) {
			return;
		}
		
		showProperties(cimage);
	}

	/*
	 * Hands the current 3D volume or surface scan to external programs, DICOM storage and printing.
	 * onLaunchApp(Component) either launches the default target directly or first shows a picker built
	 * from m_LaunchButtons. The String overload then resolves a LaunchTarget, exports the image to the
	 * temp directory on a worker thread, and starts the configured process. onDicomStorage gathers the
	 * current image plus one clone per visible surface overlay and gives them to a storage dialog,
	 * while printing is passed to the current UI's onSave2D. m_ImageController, m_PermissionService
	 * and the proxies are used without null checks, so they must be assigned before any handler runs.
	 */
	

	/**
	 * Shows a modal picker with the default launch entry first, then one row per button in
	 * m_LaunchButtons.
	 */
	private void onLaunchApp(Component source)
	{
		if ( m_LaunchButtons.isEmpty() )
		{
			onLaunchApp((String)null);
			return;
		}
		
		// Two columns are built in parallel: buttons go on the left and 32-pixel-high labels on
		// the right, so row i of each side belongs together.
		class LaunchDialog extends RxDialog
		{
			public LaunchDialog()
			{
				super(m_App.getMainFrame(), ResImg.L_LAUNCH_APP, true, false, true);
				JPanel base = PanelFactory.createEmptyPanel(0);
				base.setOpaque(false);
				JPanel left = PanelFactory.createEmptyPanel(1);
				JPanel right = PanelFactory.createEmptyPanel(1);
				base.add(left);
				base.add(right);
				left.setOpaque(false);
				right.setOpaque(false);
				AbstractAction action = new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						dispose();
						onLaunchApp((String)null);
						}
				};
				String launchToolTip = ResImg.TIP_LAUNCH_APP;
				// The default target only supplies the label text here; its button launches with a
				// null name, so the worker thread looks up the default target again.
				LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
				if (target != null && target.getName() != null)
					launchToolTip = target.getName();
				
				final AbstractButton realButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), null, ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH"); //$NON-NLS-1$ //$NON-NLS-2$
				realButtonLaunchApp.setEnabled(true);
				left.add(realButtonLaunchApp);

				final JLabel l = new JLabel(launchToolTip);
				l.setVerticalTextPosition(SwingConstants.CENTER);
				Dimension d = l.getPreferredSize();
				d.height = 32;
				LayoutTools.setComponentSize(l, d.width, d.height);
				right.add(l);
				// Clicking a label disposes the dialog before clicking its button, so the launch
				// never runs while this modal dialog is still open.
				l.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent me)
					{
						dispose();
						realButtonLaunchApp.doClick();
					}
				});
				
				for(final AbstractButton launch:m_LaunchButtons)
				{
					left.add(launch);
					JLabel l1 = new JLabel(launch.getName());
					Dimension d1 = l1.getPreferredSize();
					d1.height = 32;
					LayoutTools.setComponentSize(l1, d1.width, d1.height);
					right.add(l1);
					l1.addMouseListener(new MouseAdapter()
					{
						@Override
						public void mouseClicked(MouseEvent me)
						{
							dispose();
							launch.doClick();
						}
					});
				}
				add(base);
				pack();
			}
			
			@Override
			protected void onOK()
			{
			}
			@Override
			protected int getHelpCode()
			{
				return 0;
			}
		};

		
		// getLocationOnScreen requires the source component to be showing, so this overload must
		// be called from a visible control.
		LaunchDialog ld = new LaunchDialog();
		Point p = source.getLocationOnScreen();
		ld.setLocation(p);
		ld.setVisible(true);
	}
	
	/**
	 * Returns silently without export permission; all remaining work, including the export, runs
	 * on a new thread so the caller does not block.
	 */
	private void onLaunchApp(final String target_name)
	{
		if ( !m_PermissionService.authorizedForExport())
		{
			return;
		}
		
		Thread launcherThread = new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				boolean isOrthoLaunch = false;
				boolean orthoStudionLauchXML = false;
				m_LaunchTarget = null;

				if ( target_name != null )
				{
					String targetName = target_name;
					// Any name containing the text PRESET_ORTHOSTUDIO counts as an ortho launch,
					// but only an exact case-insensitive match is switched to the surface preset
					// when the surface scan tab is active.
					if(targetName.toUpperCase().contains("PRESET_ORTHOSTUDIO"))
						isOrthoLaunch = true;
					boolean isSurfaceScanTab = (getCurrentUI()  == m_SurfaceScanUI);
					if(targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO") && isSurfaceScanTab){
						//Select the surface scan preset
						targetName = "PRESET_ORTHOSTUDIO_SURFACE";
						orthoStudionLauchXML = false;
					}
					LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
					for ( LaunchTarget t : targets )
					{
						// The lookup is case-sensitive, unlike the preset checks above; if no name
						// matches, m_LaunchTarget stays null and the user gets the not-configured
						// warning.
						if ( targetName.equals(t.getName()) )
						{
							m_LaunchTarget = t;
							break;
						}
					}
					if(m_LaunchTarget != null){
						// XML launch values are exported instead of image files only when the
						// plain ortho preset's command line contains the %O placeholder.
						if(targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO") &&
								m_LaunchTarget.getCommandLine() != null && m_LaunchTarget.getCommandLine().contains("%O"))
							orthoStudionLauchXML = true;
					}
					
				}
				else
				{
					LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
					// Without a name, the default target is accepted only if the low byte of its
					// module ID is 5, 6, 7 or 8.
					if ( target != null && ((target.getModuleID() & 0xFF) == 5 
							|| (target.getModuleID() & 0xFF) == 6 
							|| (target.getModuleID() & 0xFF) == 7
							|| (target.getModuleID() & 0xFF) == 8))
					{
						m_LaunchTarget = target;
					}
				}

				if ( m_LaunchTarget == null )
				{
					JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				boolean stlexport = false;
				// A low byte of 7 exports a surface scan rather than the volume, so the image
				// comes from the surface tab: the selected scan, or else the first listed scan.
				if ((m_LaunchTarget.getModuleID() & 0xFF) == 7 )
				{
					stlexport = true;
				}
				int imageID;
				if(!stlexport){
					CImage cimage = m_ImageController.getCImage();
					if (cimage == null )
					{
						return;
					}
					imageID = cimage.getImageID();
					
				}else{
					// exporting surface
					if(getCurrentUI() !=  m_SurfaceScanUI || m_SurfaceScanUI == null){
						System.out.println("Img3DModule:onLaunchApp:no image to launch with");
						return; // no surface scans
					}
					
					if(m_SurfaceScanUI.getCImageIDForSelected() == 0){
						// nothing selected, take the first one
						ArrayList<Integer> list = m_SurfaceScanUI.getSurfaceScansImageIDs(true);
						if(list == null || list.isEmpty()){
							System.out.println("Img3DModule:onLaunchApp:no image to launch with");
							return; // no surface scans
						}
						imageID = list.get(0);
					}else{
						imageID = m_SurfaceScanUI.getCImageIDForSelected();
					}
					
				}
				
				
				
				// The binning setting is clamped to the range 1 to 3, for example 0 becomes 1, 5
				// becomes 3 and 2 stays 2.
				int binning = CLocalSettings.getIntVal(10, 1, true);
				if ( binning < 1 ) binning = 1;
				else if ( binning > 3 ) binning = 3;
				
				setCursor(WAIT_CURSOR);
				
				
				boolean multiframe = true;

				// The module ID mixes a low-byte kind with flag bits; for example 0x305 gives kind
				// 5, so multiframe stays true, and 0x100 and 0x200 are both set, so includeproface
				// is true and profaceformat is false.
				if (((m_LaunchTarget.getModuleID() & 0xFF) == 6)) {
					multiframe = false;
				}

				boolean includeproface = false;
				
				if (	
						((m_LaunchTarget.getModuleID() & 0x100) >> 8) != 0 ||
						((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0
					)
				{
					includeproface = true;
				}

				boolean profaceformat = true;

				if (((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0) {
					profaceformat = false;
				}

				boolean include_fitted = false;
				if (
						((m_LaunchTarget.getModuleID() & 0x400) >> 8) != 0 
						
					)
				{
					include_fitted = true;
				}
				
				boolean skip_volume = false;
				// Kind 8 forces include_fitted on and also sets skip_volume, whatever the 0x400
				// bit says.
				if (
						((m_LaunchTarget.getModuleID() & 0xFF) == 8) 
						
					)
				{
					include_fitted = true;
					skip_volume = true;
				}
				
				String path;
				String fileName;
				// For image 42, single-frame output goes to a temp subfolder named 42 with prefix
				// 42_; multiframe output goes straight to temp as 42.dcm, or as plain 42 for
				// surface export.
				if ( !multiframe )
				{
					File newdir = new File(FileTools.getTempDir() + Integer.toString(imageID));
					if(!newdir.exists())
						newdir.mkdir();
					path = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
					fileName = Integer.toString(imageID)+"_";
				}
				else
				{
					path = FileTools.getTempDir();

					if(stlexport)
					{
						fileName = Integer.toString(imageID);
						
					} else 
					{
						fileName = Integer.toString(imageID)+".dcm";
					}
				}
				
				
				LinkedList<String> altFiles = null;
				try
				{
					System.out.println("Img3DModule:onLaunchApp:exporting data");

					// The XML path runs the action controller's export first, then replaces
					// fileName with the name returned by the launch-values export.
					if (orthoStudionLauchXML) {
						m_ActionController.onExport(true);
						fileName = TransferTools.exportOrthoStudioLauchValues(m_CPatient, m_ImageController.getCImage(), path, m_ImagingProxy);

					}else{
						altFiles = onExportImage(false, true, path, fileName, multiframe, includeproface, profaceformat, include_fitted, skip_volume, binning);
					}
					if ( export_progressthread != null && export_progressthread.isAlive() )
					{
						System.out.println("Img3DModule:onLaunchApp:waiting for export to finish");

						// This blocks the worker thread until any background export finishes, so
						// the external program never sees partial files.
						do
						{
							Thread.sleep(100);
						} while ( export_progressthread.isAlive() );
					}
					System.out.println("Img3DModule:onLaunchApp:export finished");
					
					System.runFinalization();
				}
				catch (Throwable e)
				{
					e.printStackTrace(System.out);
					setCursor(DEFAULT_CURSOR);
					String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
					RxLogWriter.writeLogMsg(msg, e);
					msg += "\n"; //$NON-NLS-1$
					msg += e.getMessage();
					JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				if ( altFiles == null || altFiles.size() < 1 )
				{
					System.out.println("Using altimgpathlist");
					altFiles = alternativeImagePathList;
				}

				// An ortho launch with exactly one file gets an empty second entry appended, so
				// the command line always receives two alternative paths.
				if(altFiles != null && altFiles.size() == 1 && isOrthoLaunch)
					altFiles.add("");
				
				// Single-frame non-XML launches pass the export folder, for example temp plus 42
				// plus the separator; all others pass the full file path.
				if ( !multiframe && !orthoStudionLauchXML )
					fileName = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
				else 
					fileName = path + fileName;
				
				setCursor(DEFAULT_CURSOR);
				
				// The launch path is split into leading arguments, then the target's command-line
				// template is expanded with the patient, file name and alternative files.
				LinkedList<String> cmdList = new LinkedList<String>();
				String launchCommand = m_LaunchTarget.getPath();
				cmdList.addAll(CommandLine.formatLaunchCommand(launchCommand));
				try
				{
					cmdList.addAll(CommandLine.formatCommandLineAsList(
							m_LaunchTarget.getCommandLine(), 
							m_CPatient, 
							fileName, 
							altFiles));
					ProcessBuilder pb = new ProcessBuilder(cmdList);
					RxLogWriter.writeLogMsg("Launching: " + cmdList.toString()); //$NON-NLS-1$
					// The process is started and not waited on; only failures to build or start it
					// are reported, with the full command in the log and dialog.
					pb.start();
				}
				catch (Throwable e)
				{
					String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED  + " " + m_LaunchTarget.getName() + "\n" + launchCommand + "\nCommand Line: " + cmdList.toString() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					RxLogWriter.writeLogMsg(msg, e);
					msg += e.getMessage();
					JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		launcherThread.start();
	}
	
	/**
	 * Returns without action when there is no storage AE and the client is not in viewer mode, or
	 * when no image can be found.
	 */
	private void onDicomStorage()
	{
		CDicomAe stoargeAE = m_ImagingServices.getStorageAE(this);
		Boolean isViewer = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER);
		if ( stoargeAE == null &&!isViewer)
			return;  // No storage AE available and not running as viewer
		
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		
		//Check if surface scan should be exported
		CImage cimage = m_ImageController.getCImage();
		// With no current volume, the saved STL is tried first and then the surface controller's
		// current scan.
		if(cimage == null){
			if(m_saveSTL != null && PMEncapsulatedSTLIOD.isDICOMSupportedSurfaceObj(m_saveSTL)){
				cimage = m_saveSTL;
			}else if(m_SurfaceController != null && m_SurfaceController.getCurrentScan() != null){
				cimage = m_SurfaceController.getCurrentScan();
			}
		}
		if(cimage == null)
			return;  // nothing to store
		CDecodedImage cdimage = new CDecodedImage( cimage );
		// The window center is the voxel cube level minus 1000, for example level 1400 gives
		// center 400; both window values are also written back as attributes on the source image.
		cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel()+Integer.parseInt("-1000");
		cdimage.m_WindowWidth  = m_ImageController.getVoxelCubeWindow();

		cimage.replaceAttribute(181, cdimage.m_WindowCenter);
		cimage.replaceAttribute(180, cdimage.m_WindowWidth);
		LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
		cdimages.add(cdimage);
		CStudy cstudy = null;
		
		
		// Each visible surface overlay is added as a separate image
		CSurfaceOverlay surfaceOverlay = null;
		byte[] stlData = null;
		
		LinkedList<CSurfaceOverlay> overlays = cimage.getCSurfaceOverlays();
		LinkedList<CSurfaceOverlay> visibleOverlays = new LinkedList<CSurfaceOverlay>();
		if(overlays != null && ! overlays.isEmpty())
		{
			for(CSurfaceOverlay so :overlays)
			{
				if(so.isVisible())
					visibleOverlays.add(so);
			}
		}
		// Each visible overlay becomes its own clone of the decoded image, holding only that
		// overlay and with its type and subtype reset, so N visible overlays give N+1 images.
		if(!visibleOverlays.isEmpty())
		{
			for(CSurfaceOverlay so :visibleOverlays)
			{
				try
				{
					// export all visible as separate files
					CDecodedImage cdImplant = cdimage.cloneImage();
					cdImplant.getCImage().getCSurfaceOverlays().clear();
					cdImplant.getCImage().addSurfaceOverlay(so);
					cdImplant.getCImage().getImageInfo().setImageType(8);
					cdImplant.getCImage().getImageInfo().setImageSubType(151);
					cdimages.add(cdImplant);
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(Img3DModule.this, e, "Failed to set STL overlay", JOptionPane.ERROR_MESSAGE);					
				}
				
			}
		}		
		
		// No study is chosen here, so the dialog receives a null study along with the collected
		// image list.
		DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(m_App, m_VoxelCubeUI, m_BaseProxy, m_ImagingProxy, m_CPatient, m_CUser, stoargeAE, clientAeTitle, cdimages, cstudy);
		dicomStorageDlg.setVisible(true);
	}

	public IImagingServices getImagingServices()
	{
		return m_ImagingServices;
	}
	
	/**
	 * Needs printing permission; sends a non-DICOM print to whichever UI is current through its
	 * onSave2D.
	 */
	protected void onPrint(ActionEvent event)
	{
		if ( !m_PermissionService.authorizedForPrinting()) return;
		
		boolean printing = true;
		boolean dicom = false;
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	/**
	 * Same as onPrint, except that the dicom flag is true so the current UI produces a DICOM
	 * print.
	 */
	protected void onDicomPrint()
	{
		if ( !m_PermissionService.authorizedForPrinting()) return;
		
		boolean printing = true;
		boolean dicom = true;
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	/*
	 * Handles exporting from a 3D imaging panel in three ways: sending the current image or the
	 * selected surface scan through DDX services, sending CAD/CAM cases through a DDX CAD dialog, and
	 * building a 3D package for a cloud sender dialog. Both DDX paths first copy the current user's
	 * stored key pair into the DDX services, then reuse one lazily created dialog of each kind. Cloud
	 * export runs login and packaging on a worker thread while a modal waiting dialog runs on a second
	 * thread, then passes the result to the Swing event thread. m_CloudDlgIniting is shared by these
	 * threads and blocks a second cloud export until the first has opened, been cancelled or failed.
	 * Helper methods collect fitted implant overlays and the owner images of type-1 surface overlays.
	 */

    /*
     * __________________________ OPENING OF DDX EXPORT DIALOG __________________________
     */
    private void onDDXExport() {

        // Nothing can be sent without DDX services; the error reuses the DDX keys message.
        if (m_DDXServices == null) {
            RxLogWriter.writeLogMsg("Img3DModule:onDDXExport() - DDX services are not initialized. Config problem?");
            JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A refused export permission ends the flow with no message from this method.
        if (!m_PermissionService.authorizedForExport()) {
            return;
        }

        String appKey = null;
        String appPrvKey = null;
        CUser currentUser = m_App.getCurrentUser();
        // Keys are only checked when a user is logged in; with no current user the key check is
        // skipped and export continues.
        if (currentUser != null) {
            appKey = currentUser.getCPerson().getDDXPublicKey();
            appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

            boolean bSetKeys = false;
            // Both keys must be non-null and longer than 20 characters before they are pushed. For
            // example, lengths 21 and 40 pass, while 20 and 40 do not. Keys that fail are simply
            // not pushed, so keys already held by the services can still satisfy bAreKeysSet.
            if (appPrvKey != null && appKey != null) {
                if ((appPrvKey.length() > 20) && (appKey.length() > 20)) {
                    bSetKeys = true;
                }
            }
            if (bSetKeys) {
                m_DDXServices.setUserKeys(appKey, appPrvKey);
            }
            if (m_DDXServices.bAreKeysSet() == false) {
                JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // If the existing dialog is still sending, no new export starts and the dialog is only
        // shown again with its attachments left as they are.
        boolean bSendingFiles = false;
        if (m_ddxSenderDlg != null) {
            bSendingFiles = m_ddxSenderDlg.isSendingThreadRunning();
        }
        boolean bAddAttachments = true;
        LinkedList<String> alternativePath = null;

        // The status flag is set before the image export runs, so the DDX services see the export
        // as started while it runs.
        if (!bSendingFiles) {
            // -- INFO TO DDX SERVICES
            m_DDXServices.setExportStatusFlag(DDXServices.EXPORT_STARTED);
            // -- EXPORT IMAGE FOR DDX
            alternativePath = onExportImage(true);
        }
        // A non-empty or null result goes on to the dialog; an empty list ends the flow before any
        // dialog appears.
        if (alternativePath != null && alternativePath.size() < 1) {
            return;
        }
        // -- CREATE AND SHOW DDX DIALOG, USE PARENT FRAME
        if (m_ddxSenderDlg == null) {

            // The first call builds the dialog on the application frame. Later calls only refresh
            // the patient, so earlier dialog state is kept.
            m_ddxSenderDlg = new DDXSenderTabDlg(m_App, getAppFrame(), "DDX Cloud", false);
        } else {

            m_ddxSenderDlg.setPatient(m_App.getCurrentPatient());

        }

        m_ddxSenderDlg.setVisible(true);
        if (bSendingFiles) {
            return;
        }

        // Attachment data is filled only after the dialog is visible, and only when no send was
        // running.
        m_ddxSenderDlg.setPIDLabel();
        // -- SET ATTACHMENT DATA AND FILE NAMES
        m_ddxSenderDlg.setTabIndex(0);
        CImage cimage = null;
        {
            ImageInfo imgInfo = null;
            if (bAddAttachments) {
                boolean surface_tab = false;
                // On the surface scan card the selected scan is fetched by ID, without pixels or
                // thumbnail. A failure is logged and leaves cimage null, so no attachment data is
                // set.
                if (m_MainCardLayout.getCurrentCard().equals("S")) {
                    surface_tab = true;
                }
                if (surface_tab) {
                    int imageID = m_SurfaceScanUI.getCImageIDForSelected();
                    ImageInfo ii = new ImageInfo();
                    ii.setImageID(imageID);
                    try {
                        boolean getPixels = false, getThumbnail = false;
                        cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                        imgInfo = cimage.getImageInfo();
                    } catch (Exception e) {
                        RxLogWriter
                                .writeLogMsg(
                                        "Img3DModule:onExportImage() - Failed to get CImage for surface scan. Surface not selected?",
                                e);
                    }
                } else {
                    // On any other card the attachment is the image currently held by the image
                    // controller.
                    cimage = m_ImageController.getCImage();
                    imgInfo = cimage.getImageInfo();
                }
                if (cimage != null) {
                    // Exactly one image is attached, so index 0 of each length-1 array pairs the
                    // info with its attribute list.
                    int numImages = 1;
                    ImageInfo[] imageInfos = new ImageInfo[numImages];
                    imageInfos[0] = imgInfo;

                    @SuppressWarnings("unchecked")
                    LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[numImages];
                    LinkedList<ImageAttrib> attribs = cimage.getAttributes();
                    imageAttribs[0] = attribs;

                    m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
                    // createDDXInfo adds the file names and sets the image data again, with the
                    // size taken from the exported file.
                    createDDXInfo(imgInfo, imageAttribs);
                }
            }
        }
    }

    /**
     * Builds length-1 file name and image info arrays for the DDX dialog from the export file name
     * reported by the DDX services. With a path, a copy of the image info gets its size set to the
     * file length and replaces entry 0. With a null path, the name stays null and the given info
     * is kept. Exceptions are printed, and the finally block still sets the image data, so the
     * dialog receives imageInfos even when the file lookup fails.
     */
    public void createDDXInfo(ImageInfo imgInfo, LinkedList<ImageAttrib>[] imageAttribs) {
        int numImages = 1;
        String[] fileNames = new String[numImages];
        ImageInfo[] imageInfos = new ImageInfo[numImages];
        imageInfos[0] = imgInfo;
        try {
            String path = m_DDXServices.getExportFileName();
            // iNum starts at -1 and advances only for a non-null path, so entry 0 is written only
            // in that case.
            int iNum = -1;
            for (int i = 0; i < numImages; i++) {
                ImageInfo iInfo = new ImageInfo(imgInfo);
                if (path != null) {
                    iNum++;
                    File file = new File(path);
                    // File.length gives the size in bytes, or 0 when the file does not exist, and
                    // the value is narrowed to int.
                    iInfo.setImageSize((int) file.length());

                    fileNames[iNum] = path;
                    imageInfos[iNum] = iInfo;
                }
            }
            m_ddxSenderDlg.setFileNames(fileNames);
        } catch (Exception ex) {
            System.out.println(ex);
        } finally {
            m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
        }
    }

    /**
     * Starts a cloud export only when no export is starting and no cloud dialog is visible. The
     * work runs on a background thread: login, account and permission checks, then packaging of
     * the current image, the surface scans or the given CAD/CAM case into the dialog's case
     * manager. The dialog is then shown or dropped on the event thread. The flag chooses the
     * waiting-dialog title and is passed to the sender dialog.
     */
    public void onCloudExport(CadCamCaseObj cadCamCase, boolean isTruAbutmentExport) {

        if (!m_PermissionService.authorizedForExport()) {
            return;
        }

        // A dialog that exists but is hidden counts as closed, so a new export may replace it.
        if (m_CloudDlgIniting == false && (m_cloudSenderDlg ==  null || m_cloudSenderDlg.isVisible() == false)) {

            if (m_CloudServices == null) {
                RxLogWriter.writeLogMsg("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
                return;
            }

            // Start cloud authentication in separate thread and possibly show dialog
            m_CloudDlgIniting = true;
            Thread authAndDialogThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    boolean dialogOpenWaiting = false;
                    try {

                        // The waiting dialog gets its own thread because setVisible on a modal
                        // dialog blocks until it is hidden. Tooltips are off while it shows and
                        // come back on after it closes.
                        Thread optionalImportDlgThread = new Thread() {

                            @Override
                            public void run() {

                                ToolTipManager.sharedInstance().setEnabled(false);
                                String dlgTitle = isTruAbutmentExport ? ResBase.L_TRU_ABUTMENT_SEND : ResImg.L_CLOUD_EXPORT;
                                m_notd = new JOptionPane(ResApp.L_INITIALIZING, JOptionPane.INFORMATION_MESSAGE,
                                        JOptionPane.OK_CANCEL_OPTION, null, new String[]{});
                                m_optionalWaitCloudInit = m_notd.createDialog(Img3DModule.this, dlgTitle);
                                m_optionalWaitCloudInit.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                                m_optionalWaitCloudInit.setModal(true);
                                m_optionalWaitCloudInit.setVisible(true);
                                ToolTipManager.sharedInstance().setEnabled(true);

                            }
                        };

                        optionalImportDlgThread.start();

                        m_App.getCurrentUser();
                        // Every later step runs only when login and key setup report success;
                        // otherwise the worker falls through to finally, which clears the flag.
                        boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true);
                        if (loginAndKeysOk) {
                            CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
                            CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();

                            // Actions count as enabled only when an authentication response exists
                            // and its "Actions_Enabled" header reads true.
                            boolean cloudActionsEnabled = response != null
                                    && HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled");

                            // Each failure branch ends without a dialog. dialogOpenWaiting stays
                            // false, so finally clears m_CloudDlgIniting.
                            if (accInfo == null) {
                                RxLogWriter.writeLogMsg("onCloudExport(): Account info null.");
                                // A missing response or one with a status other than 200 is
                                // reported by status code, or only logged when there is no
                                // response at all.
                                if (response == null || response.getHttpStatusCode() != 200) {
                                    if (response != null) {
                                        CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
                                    } else {
                                        RxLogWriter.writeLogMsg("Img3DModule.onCloudExport: Cloud response not available");
                                    }
                                }
                            } else if (!cloudActionsEnabled) {
                                CloudCaseView.showCloudActionsNotEnabled();
                            } else if (!CloudCaseManager.checkExtraAuthentication(m_App, m_CUser)) {
                                RxLogWriter.writeLogMsg("onCloudExport(): Extra login FAILED or CANCELLED.");
                            } else {
                                m_cloudSenderDlg = null;
                                // The surface scan tab is detected by comparing the current UI
                                // with m_SurfaceScanUI, and this choice decides what gets
                                // packaged.
                                boolean isSurfaceScanTab = getCurrentUI() != null && getCurrentUI() == m_SurfaceScanUI;
                                m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, WindowGlue.getAlwaysOnTopFrame(), accInfo, isTruAbutmentExport);
                                m_cloudSenderDlg.initCloudCaseManager();
                                CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();

                                // An order status of 0 is only logged and does not stop the
                                // export.
                                if (accInfo.getOrderStatus() == 0) {
                                    RxLogWriter.writeLogMsg("Cloud order status inactive");
                                }

                                if (m_ImageController != null) {
                                    // The current view is stored before the image is copied below.
                                    m_ImageController.storeCurrentView();
                                }
                                CImage img = null;
                                LinkedList<CImage> surfaceModels = new LinkedList<>();
                                ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<>();
                                ArrayList<CImage> fittedProfaces = new ArrayList<CImage>();

                                // A CAD/CAM case sends no surface models (null). On the surface
                                // scan tab, each scan is fetched again to read its overlays, and
                                // those overlays are set on a new CImage built from the listed
                                // scan.
                                if (cadCamCase != null) {
                                    surfaceModels = null;
                                } else if ( isSurfaceScanTab) {
                                    ArrayList<CImage> surfaceModelsImages = m_SurfaceScanUI.getSurfaceScansImages(true);
                                    for (CImage cimage : surfaceModelsImages) {
                                        CImage modelCim = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, false);
                                        LinkedList<CSurfaceOverlay> models = modelCim.getCSurfaceOverlays();
                                        modelCim = new CImage(cimage);
                                        modelCim.setCSurfaceOverlays(models);
                                        surfaceModels.add(modelCim);
                                    }
                                } else if (m_ImageController.imageAvailable()) {
                                    if (!(m_ImageController.getCImage() instanceof CBoneSegment)) {
                                        fittedSTLs = getFittedSTLImplants();
                                        fittedProfaces = getActiveProfaceCImages();
                                    }
                                }

                                // The current image is copied when there is no case or the case
                                // has no image object, and the controller has an image. The copy
                                // gets the original's 3D views and a new list holding the same
                                // overlay objects.
                                if ((cadCamCase == null || cadCamCase.getCaseImgObj() == null) && m_ImageController.imageAvailable()) {
                                    CImage origCim = m_ImageController.getCImage();
                                    img = origCim != null ? new CImage(origCim) : null;
                                    if (img != null && origCim != null) {
                                        img.set3DViews(origCim.get3DViews());
                                        LinkedList<CSurfaceOverlay> csos = origCim.getCSurfaceOverlays();
                                        LinkedList<CSurfaceOverlay> csosReferences = new LinkedList<>(csos);
                                        img.setCSurfaceOverlays(csosReferences);
                                    }
                                    if (img != null && origCim != null) {
                                        // A bone segment copy is wrapped again as CBoneSegment and
                                        // given a reference to the original's child segments.
                                        if (origCim instanceof CBoneSegment) {
                                            img = new CBoneSegment(img);
                                            ((CBoneSegment) img).setTemporaryChildSegmentsReference(((CBoneSegment) origCim).getChildSegments(true));
                                        }
                                    }
                                }

                                // Strip pixel data and related heavy content before packaging
                                if (img != null) {
                                    img.setImageArr(null);
                                    img.setPseudoPoints(null);
                                    img.setSurfaceScanImage(null);
                                }

                                cloudCaseManager.init3DCloudPackage(img, surfaceModels, fittedSTLs, fittedProfaces, isSurfaceScanTab, cadCamCase);

                                // From here on, the event-thread runnable owns clearing
                                // m_CloudDlgIniting, so finally leaves it set.
                                dialogOpenWaiting = true;

                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // The waiting dialog is hidden first so its modal loop
                                            // ends. A value already chosen in its pane counts as a
                                            // cancel, as does a sender dialog that is no longer
                                            // displayable.
                                            if (m_optionalWaitCloudInit != null) {
                                                m_optionalWaitCloudInit.setVisible(false);
                                            }
                                            boolean continueToDlg = true;
                                            if (m_notd != null) {
                                                Object returnVal = m_notd.getValue();
                                                if (returnVal != null && returnVal != JOptionPane.UNINITIALIZED_VALUE) {
                                                    continueToDlg = false;
                                                }
                                            }
                                            if (m_cloudSenderDlg != null) {
                                                if (continueToDlg && m_cloudSenderDlg.isDisplayable()) {
                                                    m_cloudSenderDlg.setVisible(true);
                                                } else {
                                                    RxLogWriter.writeLogMsg("Cloud dlg opening was cancelled by user");
                                                    m_cloudSenderDlg = null;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace(System.out);
                                        } finally {
                                            m_CloudDlgIniting = false;
                                        }
                                    }
                                });
                                // Runs on the worker right after scheduling, so it may run before
                                // or after the dialog becomes visible.
                                m_cloudSenderDlg.updateContactList();
                            }
                        }
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("Failed to launch Cloud dialog: " + e.getMessage());
                        m_CloudDlgIniting = false;
                    } finally {
                        // Always hides the waiting dialog, including after failed checks and
                        // exceptions.
                        if (m_optionalWaitCloudInit != null) {
                            m_optionalWaitCloudInit.setVisible(false);
                        }
                        if (dialogOpenWaiting == false) {
                            m_CloudDlgIniting = false;
                        }
                    }
                }
            });

            authAndDialogThread.start();

        } else {
            System.out.println("Cloud dialog already initing or open...");
        }

    }

    /**
     * Opens the DDX CAD sender dialog for a CAD/CAM export after the same key check as
     * onDDXExport, but without the export permission check. Surface models are loaded by image ID
     * without pixels or thumbnail. IDs that fail to load or return null are skipped, and the rest
     * are handed to the dialog together with the case image.
     */
    public void beginDDXExport( boolean isCadcamExport,
            ArrayList<Integer> cadcamSurfaceModelsImageIds,
            CImage cadcamCaseCimage, ICadCamServices serv) {

        if (m_DDXServices == null) {
            JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String appKey = null;
        String appPrvKey = null;
        // With no current user the key check is skipped and the dialog still opens.
        CUser currentUser = m_App.getCurrentUser();
        if (currentUser != null) {
            appKey = currentUser.getCPerson().getDDXPublicKey();
            appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

            boolean bSetKeys = false;
            if (appPrvKey != null && appKey != null) {
                // As in onDDXExport, each key must be longer than 20 characters before it is
                // pushed to the services.
                if ((appPrvKey.length() > 20) && (appKey.length() > 20)) {
                    bSetKeys = true;
                }
            }
            if (bSetKeys) {
                m_DDXServices.setUserKeys(appKey, appPrvKey);
            }
            if (m_DDXServices.bAreKeysSet() == false) {
                JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        boolean isCADExport = true;
        // Whether this counts as a CAD/CAM case depends only on a case image being given;
        // isCadcamExport is not read.
        boolean isCadCamCase = cadcamCaseCimage != null;
        ICloudSteward thisObject = this;
        if (m_ddxSenderDlgCad == null) {

            // Created once with this module as its cloud steward; later calls only refresh the
            // case list.
            m_ddxSenderDlgCad = new DDXSenderDlgCAD(m_App, m_ImagingProxy, thisObject, getAppFrame(),
                    "SEND CASE TO DDX", false, serv);
        } else {
            m_ddxSenderDlgCad.updateCaseList();
        }
        // The dialog is shown before accounts and the patient label are updated and before the
        // package is set.
        m_ddxSenderDlgCad.setVisible(true);
        m_ddxSenderDlgCad.updateAccounts();
        m_ddxSenderDlgCad.setPIDLabel();

        LinkedList<CImage> surfaceModels = new LinkedList<CImage>();
        // A null ID list sends an empty model list; a fetch exception is printed and that ID is
        // skipped.
        if (cadcamSurfaceModelsImageIds != null) {
            for (Integer imageID : cadcamSurfaceModelsImageIds) {
                ImageInfo ii = new ImageInfo();
                ii.setImageID(imageID);
                CImage cimage = null;
                try {
                    boolean getPixels = false, getThumbnail = false;
                    cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                    if (cimage != null) {
                        surfaceModels.add(cimage);
                    }
                } catch (Exception e) {
                    System.out.println("Exception occurred while fetching surface model image data: " + e.getClass());
                }
            }
        }

        m_ddxSenderDlgCad.init3DCloudPackage(cadcamCaseCimage, surfaceModels, isCADExport, isCadCamCase);

    }

    public ActionController getActionController() {
        return m_ActionController;
    }

    public ImplantPlanModel getImplantPlanModel() {
        // Fails when m_ActionController is null, since the call is not guarded.
        return m_ActionController.getImplantPlanModel();
    }

    /**
     * Collects the surface overlay of every implant model held by the action controller. The order
     * follows HashMap iteration, which is not defined, and an empty map gives an empty list.
     */
    private ArrayList<CSurfaceOverlay> getFittedSTLImplants() {
        ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
        HashMap<Integer, SurfaceOverlayModel> implantList = m_ActionController.getSurfaceOverlayModels();
        for (SurfaceOverlayModel implant : implantList.values()) {
            fittedSTLs.add(implant.getSurfaceOverlay());
        }
        return fittedSTLs;
    }

    /**
     * Returns the owner images of surface models whose overlay, after the image controller updates
     * a copy of it, has type 1. Models without an overlay or owner image are skipped, and a
     * missing controller or empty model list gives an empty list.
     */
    public ArrayList<CImage> getProfaceCImages() {
        ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
        if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null
                && m_SurfaceController.getSurfaceModels().size() > 0) {
            for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
                if (sm.getOverlay() != null) {
                    Overlay newOverlay = new Overlay(sm.getOverlay());
                    newOverlay = m_ImageController.updateOverlay(sm.getOverlay(), newOverlay);
                    // The type is read from the updated copy, not from the model's own overlay.
                    if (newOverlay.getType() == 1) {
                        CImage proCimage = sm.getOwnerCImage();
                        if (proCimage != null) {
                            profaceCImages.add(proCimage);
                        }
                    }
                }
            }
        }
        return profaceCImages;
    }

    /**
     * Same selection as getProfaceCImages, but it also requires the updated overlay's enabled
     * value to be non-zero. Cloud export uses this to package only enabled overlays.
     */
    public ArrayList<CImage> getActiveProfaceCImages() {
        ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
        if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null
                && m_SurfaceController.getSurfaceModels().size() > 0) {
            for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
                if (sm.getOverlay() != null) {
                    Overlay newOverlay = new Overlay(sm.getOverlay());
                    newOverlay = m_ImageController.updateOverlay(sm.getOverlay(), newOverlay);
                    // A type-1 overlay with enabled equal to 0 is left out here, while
                    // getProfaceCImages would include it.
                    if (newOverlay.getType() == 1 && newOverlay.getEnabled()!=0) {
                        CImage proCimage = sm.getOwnerCImage();
                        if (proCimage != null) {
                            profaceCImages.add(proCimage);
                        }
                    }
                }
            }
        }
        return profaceCImages;
    }

	/*
	 * Provides the 3D imaging module's panel: it exports surface scans and volumes for cloud packages,
	 * asks a user to approve an export, and drives reconstructions through the m_PM3DAPI client.
	 * Surface-scan export first tries the live SurfaceScanUI and falls back to reading the model from
	 * the database through m_ImagingProxy. fetchDataSet and partialReconstruction both create
	 * m_PM3DAPI on first use from the host and port at settings index 1, then reuse it. Their long
	 * calls run on worker threads that share m_ImageController, m_VolumePreview and m_ProgressMonitor
	 * with the UI. Full and re-reconstruction clear the current image, open view 0 and hand the
	 * dataset ID to onCaptureCBCT.
	 */


	
	
	/**
	 * Returns the exported file path, or null or empty if both the UI export and the database
	 * export failed. For example, a first overlay of type 8 selects proface (0), and with the
	 * module not initialised the database proface export is used.
	 */
	@Override
	 public String exportStlOrProfaceToCloudPackage(String exportPath, CImage originalImage, 
	             String exportFileName, boolean fileNameIsForEmail)
	{
	  boolean _3DModuleInited = m_SurfaceScanInitDone && m_SurfaceScanUI != null;
	  int imageID = -1;
	  // Only the first surface overlay decides the format; any type other than 8 or 9, or no
	  // overlay at all, keeps STL.
	  int exportType = SurfaceScanUI.TYPE_STL; //2 = STL, 0 = proface
	  String filePathName = "";
	  boolean ok = false;
	  
	  imageID = originalImage.getImageID();
	  
	  int modelType = -1;
	  if(originalImage.getCSurfaceOverlays()!= null 
        && originalImage.getCSurfaceOverlays().getFirst() != null)
      {
	    modelType = originalImage.getCSurfaceOverlays().getFirst().getType();
	  }
	  if(modelType == 8 || modelType == 9)
	  {
	    exportType = SurfaceScanUI.TYPE_PRO;
	  }
	  
	  // The live export is tried first; a null or empty path from it leaves ok false, so the
	  // database path below still runs.
	  if(_3DModuleInited)
	  {
	    ControllableShape3D selectedCS = m_SurfaceScanUI.getControllableShapeWithImageId(imageID);
	    filePathName = m_SurfaceScanUI.exportSurfaceScan(exportPath, exportFileName, 
          exportType, true, true, false, selectedCS, null);
	    
	    if(filePathName == null || filePathName.isEmpty())
	    {
	      RxLogWriter.writeLogMsg("ERROR Surface scan export failed");
	    }
	    else
	    {
	      ok = true;
	    }
	  }
	  
	  // Reached both when the module was never initialised and when the live export failed.
	  if(!ok){
        
        
        if(exportType == SurfaceScanUI.TYPE_STL){
          //This calls the method that handles STL
          filePathName = TransferTools.exportStlFromDb(this, m_ImagingProxy, originalImage, exportPath, exportFileName);
        }
        else{
          //This is proface
          filePathName = TransferTools.exportProfaceFromDB(m_ImagingProxy, exportPath, exportFileName, originalImage);
        }
        
        
        if(filePathName == null || filePathName.isEmpty())
        {
          RxLogWriter.writeLogMsg("ERROR Surface scan export (from DB) failed");
        }
        else
        {
          ok = true;
        }
	   
	  }
	  
	  // The info file is written only after a successful export, and its failure is logged without
	  // changing the returned path.
	  if(ok && fileNameIsForEmail)
	  {
	    // exportPath and exportFileName are joined with no separator, so exportPath must already
	    // end with one for the file to land in that folder.
	    String tmpS = exportPath+exportFileName+".txt";
	    try
	    {
	      
	      ExportTools.writeImageInfoFile(originalImage,m_CPatient,m_CUser.getCPerson(),tmpS,false);
	    }
	    catch(Exception ex)
	    {
	      
	      RxLogWriter.writeLogMsg("Img3DModule.exportSTLToCloudPackage() - Failed to write " +
	          "image info file for surface scan - "+tmpS, ex);
	    }
	  }
	  
	  return filePathName;
	}

	/**
	 * Returns the paths collected in exportCase during exportVolumeAndMetadata; on an exception
	 * the list holds whatever was added before it.
	 */
	@Override
	  public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase,
	          boolean anonymizeNameOnly)
	{
	  // A new list is set first, so paths from an earlier export of the same case never leak into
	  // this result.
	  exportCase.setPathList(new LinkedList<String>());	  
	  
	  // The view is stored only when the case's image is the one on display, so the export picks
	  // up the current on-screen view state.
	  if(m_ImageController != null && m_ImageController.getCImage() != null && m_ImageController.getCImage().getImageID() == exportCase.getCImage().getImageID())
	  {
	    m_ImageController.storeCurrentView();
	  }
	  try
      {
	    
          exportVolumeAndMetadata(
                  false, false, anonymizeNameOnly, true, true, exportCase, 0, true, 
                  null, exportPath, caseFileName, true, true, false);
      } catch (Exception e)
    {
          // Failures are only printed; the caller still gets the possibly partial path list.
          e.printStackTrace(System.out);
    }
	  return exportCase.getPathList();
	}


	/**
	 * Shows an approval login dialog over the main frame and returns the approving user from
	 * getApproval.
	 */
	@Override
   public CUser getCUserApprovalForExport(boolean pwdRequired)
   {
       LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), true, 
               	pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT,
               	RxText.T_ERR_APPROVAL, true, false);
       CUser cuser = approveDlg.getApproval(this);
       
       return cuser;
   }

   @Override
   public void exportDicomImage(CPatient cpatient, IRxApplication app, 
		   CDecodedImage cdImage, File targetImgFolder, String fileName, 
		   boolean useProcImage, boolean anonymize)
   {
   }
	
   /**
    * Fetches a dataset from the reconstruction host and saves it as a file the user chooses; the
    * download and save run on a worker thread.
    */
   @Override
   public void fetchDataSet()
   {
     String host = m_SettingsDelegator.getStringVal(1,true);
     int port = m_SettingsDelegator.getIntVal(1);
     // An empty host or a negative port means no reconstruction host is configured, and only a
     // warning is shown.
     if(host != null && host.length() != 0 && port >= 0)
     {
       // A busy cube UI stops the fetch before any client is created or flag changed.
       if(m_VoxelCubeUI.isBusy())
       {
         JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
         return;
       }
       if(m_PM3DAPI == null)
       {
         m_PM3DAPI = new Pm3DAPI(null, host, port);
       }
       // Set before getDataSetID, so the flag is already true when the ID is resolved for the
       // current image.
       m_VoxelCubeUI.m_ReReconstruct = true;
       String datasetID= getDataSetID(m_ImageController.getCImage(),m_PM3DAPI,host, port,false, true);
       // A null or empty ID shows an error and starts no thread.
       if(datasetID != null && datasetID.length() >= 1)
       {
         //fetch dataset from recopc in a separate thread
         Thread fetcher = new Thread(new Runnable()
         {
           @Override
           public void run()
           {
             // A non-modal dialog is used so this worker thread keeps running while the wait
             // message is visible.
             JOptionPane pleaseWait = new JOptionPane(ResImg.L_PLEASE_WAIT+"...", JOptionPane.INFORMATION_MESSAGE);
             JDialog d=pleaseWait.createDialog(m_App.getMainFrame(),ResImg3D.L_FETCHING_DATASET);
             d.setModal(false);
             d.setVisible(true);

             long starttime = System.nanoTime();
             System.out.println("Img3DModule:fetchDataSet:calling PM3DAPI:getDebugDataset("+host+", "+port+", "+datasetID+")");
             byte[] data = m_PM3DAPI.getDebugDataset(host, port, datasetID);
             System.out.println("Img3DModule:fetchDataSet:PM3DAPI:getDebugDataset() took:"+(float)((System.nanoTime()-starttime)/1.0E9)+" s");

             // The wait dialog is hidden before the save dialog or any error appears, on success
             // and failure alike.
             d.setVisible(false);
             if(data != null)
             {
               // The system look and feel is in effect only while the file chooser is open; the
               // application look and feel is restored right after it closes.
               UITools.setSystemLookAndFeel();
               JFileChooser chooser = null;
               chooser = new JFileChooser();
               chooser.setMultiSelectionEnabled(false);
               chooser.setDialogType(JFileChooser.SAVE_DIALOG);
               chooser.setSelectedFile(new File(datasetID+".tar.gz"));
               int returnVal = chooser.showSaveDialog(m_App.getMainFrame());
               UITools.setRomexisLookAndFeel();
               if(returnVal == JFileChooser.APPROVE_OPTION)
               {
                 File file = chooser.getSelectedFile(); 
                 // Declining to overwrite ends the worker without writing anything.
                 if(file.exists())
                 {
                   int opt = JOptionPane.showConfirmDialog(Img3DModule.this, 
                       RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+
                       file.getPath(), ResImg3D.L_FETCH_DATASET, JOptionPane.YES_NO_OPTION);
                   if(opt != JOptionPane.YES_OPTION)
                   {
                     return;
                   }
                 }
                 try
                 {
                   FileOutputStream output = new FileOutputStream(file);
                   final int _1MB = 1024*1024; //one megabyte
                   // Data is written in 1 MB blocks plus one remainder block; for 2.5 MB, steps is
                   // 2, written reaches 2 MB, and the last 0.5 MB is written by the if below.
                   int steps = data.length/_1MB;
                   int written = 0;
                   for(int i = 0;i < steps; i++)
                   {
                     output.write(data, written, _1MB);
                     written += _1MB;
                   }
                   if(written < data.length)
                   {
                     output.write(data, written, data.length-written);
                   }
                   output.close();
                 }catch(Exception e)
                 {
                   JOptionPane.showMessageDialog(Img3DModule.this, e.getMessage(), 
                       ResImg3D.MSG_FETCH_DATASET_ERROR_WRITING, JOptionPane.ERROR_MESSAGE);
                 }
               }
             }
             else
             {
               // A null result from getDebugDataset shows this error and no save dialog.
               JOptionPane.showMessageDialog(Img3DModule.this, null, 
                   ResImg3D.MSG_FETCH_DATASET_NO_DATA, JOptionPane.ERROR_MESSAGE);
             }
           }
         }); 
         fetcher.start();
       }  
       else
       {
         JOptionPane.showMessageDialog(this, ResImg3D.MSG_FETCH_DATASET_ERROR, 
             ResImg3D.L_FETCH_DATASET_ERROR, JOptionPane.ERROR_MESSAGE);
       }
     }
     else
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, 
           null, JOptionPane.WARNING_MESSAGE);
     }
   }
   
   /**
    * Builds a half-size region around the current cross position and asks m_PM3DAPI to reconstruct
    * it at half the voxel size from the original dataset; the result is saved as a new image.
    */
   @Override
   public void partialReconstruction()
   {
     //get image params and forward to recopc
     //store the returned partial volume as a new image if successful
     if(!m_ImageController.imageAvailable())
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_VOLUME, 
           ResImg3D.L_ROI_RECO_NO_VOLUME, JOptionPane.INFORMATION_MESSAGE);
       return;
     }
     //get dataset id from image
     int roi = m_ImageController.getCImage().getIntAttrib(610);
     // An attribute 610 of 1 is what this method itself writes onto its result, so running it on
     // such an image is refused.
     if(roi == 1)
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_ALREADY_ROI, 
           ResImg3D.L_ROI_RECO_ALREADY_ROI, JOptionPane.INFORMATION_MESSAGE);
       return;
     }
     String stitchedID = m_ImageController.getCImage().getStringAttrib(611);
     // The stitched ID from attribute 611 wins; param 605 is used only when that attribute is
     // null.
     String datasetID = stitchedID == null ? m_ImageController.getCImage().getStringParam(605) : stitchedID;
     System.out.println("Img3DModule:partialReconstruction:datasetID:"+datasetID+":stitchedID:"+stitchedID);
     if(datasetID == null)
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_ID, 
           ResImg3D.L_ROI_RECO_NO_ID, JOptionPane.INFORMATION_MESSAGE);
       return;
     }
     boolean cuon = m_ImageController.getCImage().getDoubleParam(619) > 0d;
     if(m_PM3DAPI == null)
     {
       String host = m_SettingsDelegator.getStringVal(1,true);
       int port = m_SettingsDelegator.getIntVal(1);
       m_PM3DAPI = new Pm3DAPI(null, host, port);
     }
     int detailedResults[] = new int[10];
     // Only a true result from the client lets the worker start; detailedResults is filled by the
     // call but not read here.
     if(!m_PM3DAPI.fastPartialHighResPossible(datasetID,detailedResults))
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NON_SUPPORTED_PROGRAM, 
           ResImg3D.L_ROI_RECO_NON_SUPPORTED_PROGRAM, JOptionPane.INFORMATION_MESSAGE);
       return;
     }
   //spawn a thread
     Thread partial = new Thread(new Runnable()
     {
       // Every read of the source image is done before setCImage(null, false) below clears the
       // displayed image.
       @Override
       public void run()
       {
         boolean fullskull = false;
         ImageInfo ii = m_ImageController.getCImage().getImageInfo();
         int sourceimageid = ii.getImageID();
         if((int)m_ImageController.getCImage().getDoubleParam(1000) == 211)
         {
           fullskull = true;
         }
         LinkedList<ImageAttrib> ia = m_ImageController.getCImage().cloneAttributes();
         LinkedList<ImageParam> ip = m_ImageController.getCImage().getImageParams();
         int origVoxelSize = ii.getPixelSize();
         int newVoxelSize = origVoxelSize/2;
         int cx = m_ImageController.getSizeX();
         int cy = m_ImageController.getSizeY();
         int cz = m_ImageController.getSizeZ();
         int prestitchedframes = 0;
         int prestitchedwidth = 0;
         int prestitchedheight = 0;
         
         try
         {
           // A positive value here starts a search of the preview table for the image that holds
           // the pre-stitch sizes; the first image matching by ID or by dataset ID ends the
           // search.
           int stitchedID = m_ImageController.getCImage().getIntAttrib(611);
           System.out.println("stitchedID:"+stitchedID);
           if(stitchedID > 0)
           {
            //find the stitched image from the table model
             for(CImage ci:m_VolumePreview.m_VolumeTableModel.m_CImages)
             {
               System.out.println("ci:"+ci.getImageID());
               if(ci.getImageID() == stitchedID)
               {
                 prestitchedframes = ci.getIntAttrib(142);
                 prestitchedwidth = ci.getIntAttrib(140);
                 prestitchedheight = ci.getIntAttrib(141);
                 System.out.println("prestitchedframes:found1:"+prestitchedframes);
                 break;
               }
               //or match by dataset id
               else if(datasetID.equals(ci.getStringParam(605)))
               {
                 prestitchedframes = ci.getIntAttrib(142);
                 prestitchedwidth = ci.getIntAttrib(140);
                 prestitchedheight = ci.getIntAttrib(141);
                 System.out.println("prestitchedframes:found2:"+prestitchedframes);
                 break;
               }
             }
           }
         }catch (Exception exx) {exx.printStackTrace(System.out);}
         //get current view
         Point3d focusPnt = m_ExplorerOrientations[0].getCrossPositionInData();
         //calculate original voxel size coordinates of the cube
         int posx = (int)focusPnt.x,posy = (int)focusPnt.y,posz = (int)focusPnt.z;
         System.out.println("Img3DModule:partialReconstruction:cube center: "+focusPnt+" cube dimensions "+cx+" "+cy+" "+cz);
         // A positive attribute 142 is used as a depth smaller than cz; half the difference is
         // removed so the cross position becomes relative to that depth. For cz 500 and 400
         // frames, posz drops by 50.
         int oframes = m_ImageController.getCImage().getIntAttrib(142); 
         if(oframes > 0)
         {
           posz -=  (cz - oframes)/2; //half the offset
         }
         int oheight = m_ImageController.getCImage().getIntAttrib(141);
         if(oheight > 0)
         {
           posy -=  (cy - oheight)/2; //half the offset
         }
         int owidth = m_ImageController.getCImage().getIntAttrib(140);
         if(owidth > 0)
         {
           posx -= (cx - owidth)/2; //half the offset
         }
         System.out.println("Img3DModule:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+
             ":oframes:"+oframes+":oheight:"+oheight+":owidth:"+owidth);
         // When a pre-stitch size is known, the whole difference between the current and
         // pre-stitch size is removed as well, for each axis separately.
         if(prestitchedframes > 0)
         {
           posz -= oframes-prestitchedframes;
         }
         if(prestitchedwidth > 0)
         {
           posx -= owidth-prestitchedwidth;
         }
         if(prestitchedheight > 0)
         {
           posy -= oheight-prestitchedheight;
         }
         System.out.println("Img3DModule:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+
             ":psframes:"+prestitchedframes+":psheight:"+prestitchedheight+":pswidth:"+prestitchedwidth);
         
         // The region is half the cube on each axis, starting a quarter cube before the position
         // and clamped to lie inside it. For cx 400 and posx 300, nx is 200, the upper limit, so x
         // runs from 200 to 400.
         int nx = posx - cx/4;
         if(nx < 0) nx = 0;
         if(nx > (cx - cx/2)) nx = (cx - cx/2);
         int ny = posy - cy/4;
         if(ny < 0) ny = 0;
         if(ny > (cy - cy/2)) ny = (cy - cy/2);
         int nz = posz - cz/4;
         if(nz < 0) nz = 0;
         if(nz >= (cz - cz/2)) nz = (cz - cz/2);
         // The current image is cleared and the 3D view selected before the long fetch, so nothing
         // on screen refers to the source while the new volume arrives.
         setCImage(null, false);
         selectSubModule(0); //open the view
         m_App.selectModule(Img3DModule.this, false); //and enable it
         System.out.println("Img3DModule:partialReconstruction:x:"+(nx)+"-"+(nx+(cx/2))+":y:"+(ny)+"-"+(ny+(cy/2))+":z:"+(nz)+"-"+(nz+(cz/2))+":vso:"+origVoxelSize+":vsn:"+newVoxelSize+":ID:"+datasetID);
         int retVal[] = new int[5];
         // retVal gets a status code in index 0, read when data is null, and the x, y and z sizes
         // in indexes 1 to 3, used for the RawImage below.
         short data [][] =  m_PM3DAPI.getPartOfAnOldReconstruction(retVal,nx, nx+cx/2, 
             ny, ny+cy/2, nz, nz+cz/2, 
             origVoxelSize, newVoxelSize, datasetID);
         if(data != null)
         {
           System.out.println("Img3DModule:partialReconstruction:got data dimensions:x:"+retVal[1]+":y:"+retVal[2]+":z:"+retVal[3]);
           // Progress is moved to 50 only after data arrives; on failure it jumps from 1 straight
           // to 100.
           m_ProgressMonitor.setProgress(50);
           m_ProgressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
           RawImage ri = new RawImage(retVal[1], retVal[2], retVal[3], data, null);
           // A copy of the image info with ID 0 and half the voxel size describes the new volume;
           // for a voxel size of 200 the new one is 100.
           ii = new ImageInfo(ii);
           ii.setPixelSize(newVoxelSize);
           ii.setImageID(0); //reset imageID
           if(m_CUser != null)
           {
              ii.setUpdatedBy(m_CUser.getPersonID());
              ii.setOperatorID(m_CUser.getPersonID());
           }
           LinkedList<ImageParam> newpars= new LinkedList<ImageParam>();
           for(ImageParam par:ip) //skip parameter 107
           {
             // Every parameter except number 107 is carried over to the new image.
             if(par.getParamNumber() != 107)
             {
               newpars.add(par);
             }
           }
           CImage cimage = new CImage(ii, newpars, ia);
           cimage.setRawImage(ri);
           //set original image id into attributes
           cimage.replaceAttribute(8, sourceimageid);
           // Attribute 8 now holds the source image ID, and 610 set to 1 makes a later
           // partialReconstruction call on this image refuse to run.
           cimage.replaceAttribute(610, 1); //mark as partial reconstruction
           try
           {
             if(m_CUser != null)
             {
               cimage.replaceAttribute(23, m_CUser.getPersonID());
             }
             if(m_WorklistEntry != null)
             {
                //Replace worklist info with stuff known from worklist entry
                PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
             }
             PMDcmTools.addWorkstationInfo(cimage);
             // After insertImage the saved contents are copied back, and the fetched voxels are
             // attached again so the displayed image keeps them.
             CImage savedImage = insertImage(cimage);
             cimage.updateContents(savedImage);
             cimage.setRawImage(ri);
           }
           catch(Exception ex)
           {
             ex.printStackTrace(System.out);
           }
           // Reached even when saving threw, in which case the image is shown without the saved
           // contents copied back.
           setCImage(cimage,true);
         }
         else
         {
           System.out.println("Img3DModule:partialReconstruction:no data from recopc:"+retVal[0]);
           String errmsg1 = ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
           String errmsg2 = "Code:"+retVal[0];
           // Codes -1 to -6 get their own message; any other code is shown as the raw number.
           switch(retVal[0])
           {
             case -1:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_1; break;
             case -2:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_2; break;
             case -3:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_3; break;
             case -4:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_4; break;
             case -5:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_5; break;
             case -6:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_6; break;
           }
           JOptionPane.showMessageDialog(Img3DModule.this, errmsg2, 
             errmsg1, JOptionPane.WARNING_MESSAGE);
         }
         m_ProgressMonitor.setProgress(100);
         m_ProgressMonitor.close();
       }
     });//Thread
     
     // The monitor is created before the thread starts, so m_ProgressMonitor is already set when
     // the worker updates it.
     m_ProgressMonitor = new ProgressMonitor(this,
               ResApp.L_PARTIAL_RECONSTRUCTION, ResImg3D.MSG_ROI_RECO_FETCHING,
               0, 100);
     // Zero delays make the monitor appear at once instead of after the default wait.
     m_ProgressMonitor.setMillisToDecideToPopup(0);
     m_ProgressMonitor.setMillisToPopup(0);
     m_ProgressMonitor.setProgress(1);
     partial.start(); 
   }
	
   /**
    * Starts a new reconstruction of the displayed image's dataset through onCaptureCBCT with false
    * as its first argument.
    */
   @Override
   public void reconstructVolume()
   {
     // The dataset ID must be read before setCImage(null, false) clears the image; with no image
     // available, null is passed on.
     String datasetID = null;
       if(m_ImageController.imageAvailable())
       {
         datasetID = m_ImageController.getCImage().getStringParam(605);
       }
       setCImage(null, false);
       selectSubModule(0); //open the view
       m_App.selectModule(Img3DModule.this, false); //and enable it
       onCaptureCBCT(false,true,datasetID,false);   
   }
   
   /**
    * Same steps as reconstructVolume except that onCaptureCBCT gets true as its first argument.
    */
   @Override
   public void reReconstructVolume()
   {
     String datasetID = null;
       if(m_ImageController.imageAvailable())
       {
         datasetID = m_ImageController.getCImage().getStringParam(605);
       }
       setCImage(null, false);
       selectSubModule(0); //open the view
       m_App.selectModule(Img3DModule.this, false); //and enable it
       onCaptureCBCT(true,true,datasetID,false);  
   }
   
   /**
    * Releases every feature code stored in m_MapIndexToFeatureCode and leaves the map unchanged,
    * so a second call releases the same codes again.
    */
   @Override
   public void releaseLicenses()
   {
	   for (int featureCode : m_MapIndexToFeatureCode.values())
	   {
		   m_App.releaseLicensedFeature(featureCode);
	   }
   }

	/*
	 * Runs the 3D imaging module's CBCT capture flow, artefact elimination, volume stitching and
	 * SmartPan recovery, all through one shared Pm3DAPI instance and shared module state. A capture
	 * begins in onCaptureCBCT, which switches the UI and after a short delay calls onCaptureCBCTInner
	 * on the event dispatch thread. That method checks the reconstruction settings, prepares either a
	 * new capture or an artefact pass, and shows CBCTCaptureDlg. When the dialog has closed,
	 * finishCaptureCBCT loads the saved images, or passes them to initStitching and onStitch when more
	 * than one CBCT volume has arrived. The fields m_CTImages, m_VerticalStitchingMode and
	 * m_MinStitch* carry state between these steps.
	 */
 
 /**
  * The permission dialog is shown only for a new capture; artefact elimination skips it. The
  * method returns right away, and the capture itself runs later on the event dispatch thread.
  */
 public void onCaptureCBCT(final boolean reReconstruct,final boolean artefactElim,final String datasetID,final boolean impression) {
  if(!artefactElim) {
   if(!m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
    return;
   }
  }
  
  // In the surface-scan view with surface models but no CT image, the current image is cleared and
  // the view stays. Every other case switches to sub-module 1.
  if(getCurrentUI() == m_SurfaceScanUI && m_SurfaceController.hasSurfaceModels() && m_ImageController.getCImage() == null) {    
   setCImage(null,false);
  } else {
   selectSubModule(1);
  }
  //start the capture after a short delay on the event dispatch thread
  Thread initwaiter = new Thread(  new Runnable() {
   @Override
   public void run() {
    try {
     Thread.sleep(200);
    } catch (Exception e) {     
    }
      
    SwingUtilities.invokeLater(  new Runnable() {
     @Override
     public void run() {
      onCaptureCBCTInner(reReconstruct,artefactElim,datasetID,impression);
     }      
    });      
   }      
  });      
  initwaiter.start();
 } 
 
 /**
  * Aborts while the voxel cube is busy, resolves host and port, chooses the new-capture or
  * artefact path and shows the capture dialog. The dialog's outcome is always handled by
  * finishCaptureCBCT, either directly or after polling.
  */
 public void onCaptureCBCTInner(boolean reReconstruct, boolean artefactElim, String datasetID,boolean impression) {
        
  if(m_VoxelCubeUI.isBusy()) {
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
   return;
  }
  String host = m_SettingsDelegator.getStringVal(1, true);
  int port = m_SettingsDelegator.getIntVal(1);
  /* viewer mode uses its own host and port, setting 2 */
  Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
  // Outside viewer mode, a null or empty host or a negative port stops the capture with a warning;
  // port 0 passes.
  if (!isViewer && (host == null || host.length() == 0 || port < 0)) {
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
   return;
  }
  if(isViewer) {
   host = m_SettingsDelegator.getStringVal(2, true);
   port = m_SettingsDelegator.getIntVal(2);
  }
  m_VerticalStitchingMode = false;
  try {
   IArtefactCtrl artefactCtrl = null;
   Component parent = null;
   
   // Created once and then reused. Later calls with a different host or port keep the first
   // instance.
   if( m_PM3DAPI == null) {
    m_PM3DAPI = new Pm3DAPI(null,host,port);
   }
   // For a new capture, the current image and cube data are cleared and the panels are hidden. The
   // finally block below shows the panels again on every exit.
   if(!artefactElim) { //if not elim artifacts, visibility of main panel has to be set
    setCImage(null,false);
    m_CurrentImage = null;
    m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
    m_MainPanel.setVisible(false);
    m_ToolPanel.setVisible(false);  
    m_ToolBarPanel.setVisible(false);
   } else {
    // With an image loaded, artefact elimination refuses images whose attribute 8 is positive. The
    // dataset id comes from param 605, or from getDataSetID when that param is blank.
    CImage cimage = m_ImageController.getCImage();
    if(cimage != null) {
     m_VoxelCubeUI.m_ReReconstruct = false;
     int oldimageID = cimage.getIntAttrib(8);
     if(oldimageID > 0) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
      return;
     }
     datasetID = cimage.getStringParam(605);
     if(datasetID == null || datasetID.trim().length() < 1) {
      datasetID = getDataSetID(cimage,m_PM3DAPI,host,port,false,false);      
     }
     if(datasetID == null) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
      return;
     }
    } else {
     // With no image loaded, this becomes a re-reconstruction. When reReconstruct is set, the
     // user's choice sets HU correction, and a given datasetID is kept instead of being looked up.
     m_VoxelCubeUI.m_ReReconstruct = true;
     if (reReconstruct) {
      String[] opts = {ResImg3D.L_RERECONSTRUCTION_WITH_HU_CORRECTION, ResImg3D.L_RERECONSTRUCTION_WITHOUT_HU_CORRECTION};
      Object o = JOptionPane.showInputDialog(m_VoxelCubeUI,
                                             ResImg3D.MSG_RERECONSTRUCTION,
                                             ResApp.L_RERECONSTRUCTION,
                                             JOptionPane.QUESTION_MESSAGE,null,opts, opts[0]);
      if(o == null) {
       m_MainPanel.setVisible(true);
       m_ToolPanel.setVisible(true);
       m_ToolBarPanel.setVisible(true);
       return;
      }
      // An identity comparison works here because showInputDialog returns one of the option
      // objects passed to it.
      if(o == opts[0]) {
       m_VoxelCubeUI.m_HUCorrection = true;
      } else {
       m_VoxelCubeUI.m_HUCorrection = false;
      }
      if (datasetID == null) {
       datasetID = getDataSetID(cimage,m_PM3DAPI,host,port,false,false);
      }
     } else {
      datasetID = getDataSetID(cimage,m_PM3DAPI,host,port,false,false);
     }
     // A missing id returns silently here, while the loaded-image branch shows an error.
     if(datasetID == null) {
      return;
     }
    }
    // Only the artefact path gives the dialog the voxel cube as artefact control and a slice panel
    // as parent; a new capture passes null for both.
    artefactCtrl = m_VoxelCubeUI;
    parent = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
   }
   // Whether feature 108 is licensed is passed to the dialog as dicomfullEnabled.
   boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
   
   final CBCTCaptureDlg captureDlg = new CBCTCaptureDlg(m_App.getMainFrame(),parent,this,
                                                        m_PM3DAPI,m_ImagingProxy,host,port,
                                                        m_CPatient,m_CUser,m_WorklistEntry,
                                                        m_ClientWorkstation.getDeviceID(),
                                                        artefactElim, artefactCtrl,datasetID,dicomfullEnabled,impression);
   m_3DCapturing = true;
   System.out.println("Img3DModule:onCaptureCBCTInner:calling captureDlg.setVisible(true):" + captureDlg.m_DialogClosed);
   captureDlg.setVisible(true);
   System.out.println("Img3DModule:onCaptureCBCTInner:return from captureDlg.setVisible(true):" + captureDlg.m_DialogClosed);

   // If setVisible returned while the dialog is still open, a worker thread polls m_DialogClosed
   // every 100 ms and then finishes on the event dispatch thread. An interrupt ends the poll early
   // and finishes at once.
   if(!captureDlg.m_DialogClosed) {
    System.out.println("Img3DModule:onCaptureCBCTInner:dialog is still showing, waiting for it to close...");

    //wait for the dialog to close before finishing the capture
    Thread waiter = new Thread(  new Runnable() {
     @Override
     public void run() {
      
      try {
       do {
        Thread.sleep(100);
       } while(!captureDlg.m_DialogClosed);
      } catch (Exception e) {
       
      }

      SwingUtilities.invokeLater( () -> finishCaptureCBCT(artefactElim, impression,captureDlg) );
     }
    });
    waiter.start();
   } else {
    finishCaptureCBCT(artefactElim, impression,captureDlg);
   }
  } catch(Throwable e) {
   e.printStackTrace(System.out);
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED+"\n"+e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
   return;
  } finally {
   m_MainPanel.setVisible(true);
   m_ToolPanel.setVisible(true); 
   m_ToolBarPanel.setVisible(true);
  }
 }  
 
 /**
  * Processes the images saved by the dialog. A single volume becomes the current image or joins
  * the list; several volumes are queued for stitching in the finally block.
  */
 private void finishCaptureCBCT(boolean artefactElim,boolean impression, CBCTCaptureDlg captureDlg) {
  LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
  boolean multicapture = false;
  System.out.println("Img3DModule:finishCaptureCBCT:" + captureDlg.getReturnValue());
  try {
   m_3DCapturing = false;

   if(!artefactElim) { //restore the panels hidden for the capture
    m_MainPanel.setVisible(true);
    m_ToolPanel.setVisible(true); 
    m_ToolBarPanel.setVisible(true);
   }
   // For a 2D result, the cube UI is shown again and the selection is cleared. The finally block
   // still runs, so lookupTableChanged is always called.
   if(m_PM3DAPI.wasIt2DImage()) {
    m_VoxelCubeUI.setVisible(true);
    m_ImagingServices.setSelectedWithCDImages(null);
    return; //2D images are not handled in this module
   }
   // Any return value other than 0 just switches to sub-module 0.
   if(captureDlg.getReturnValue() == 0) {
   
    // An empty result shows an error and clears the dialog's saved images before returning.
    if(captureDlg.getSavedImages().size() < 1) {
     System.out.println("SAVED:" + captureDlg.getSavedImage());
     JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED+"\n"+ResImg3D.MSG_NO_IMAGE_RECEIVED,
       ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
     captureDlg.resetSavedImage();
     return;
    }

    // Impression captures skip the list update entirely.
    if(!impression) {
     setCImage(null,false);

     // Fills imagesToOpen with every saved image id when more than one CBCT volume has raw data.
     multicapture = initStitching(captureDlg.getSavedImages(), imagesToOpen);
     if(!multicapture) {
      System.out.println("Img3DModule:finishCaptureCBCT:only one volume:calling setCImage");
      CImage proface_scan = null;
      boolean profaceCaptured = false; //check if ProFace image captured
      boolean cbctCaptured = false; //check if CBCT image captured
      boolean proface_in_list = false;
      int c = 0;
      // Finds the ProFace (type 8) and type 5 images. For a ProFace image, it checks by id whether
      // m_CTImages already lists it, creating the list if it is null.
      for(CImage caps:captureDlg.getSavedImages()) {
       if(caps.getImageType() == 8) {
        profaceCaptured = true;
        System.out.println("Img3DModule:finishCaptureCBCT:ProFace image found in SavedImages:" + c);
        proface_scan = caps;
        if(m_CTImages != null) {
         for(ImageInfo ii:m_CTImages) {
          if(ii.getImageID() == proface_scan.getImageID()) {
           proface_in_list = true;
           break;
          }
         }
        } else {
         m_CTImages = new LinkedList<ImageInfo>();
        }
       } else if(caps.getImageType() == 5) {
        cbctCaptured = true;
       }
       ++c;
      }
      boolean combinedCapture = false; //combined capture when both CBCT and ProFace images are taken at once
      if(profaceCaptured && cbctCaptured) {
       combinedCapture = true;                             
      }
      // A combined capture puts the ProFace scan at the front of the list and keeps the current
      // image.
      if(combinedCapture) { //if combined scan, add ProFace scan to image list
       ImageInfo imageInfo = new ImageInfo(proface_scan.getImageInfo());              
       if(m_CTImages == null) {
        m_CTImages = new LinkedList<ImageInfo>();
       }
       m_CTImages.addFirst(imageInfo);
       boolean resetCurrentImage = false; //keep current scan
       setImageList(m_CTImages, false, resetCurrentImage);
             
      } else if(profaceCaptured && proface_scan != null) { //single capture ProFace scan case
       setCImage(proface_scan,!proface_in_list); //add only if not already in the list
      }
      // Chooses the image to show. For example, with saved [ProFace, CBCT] and ProFace enabled,
      // get(1), the CBCT, is shown. If the first image is ProFace and the feature is disabled, no
      // image is set here.
      if(captureDlg.getSavedImages().getFirst() == null || captureDlg.getSavedImages().getFirst().getImageType() != 8 || m_featureQueryHelper.isProFaceEnabled()) {
       if(captureDlg.getSavedImages().getFirst().getImageType() == 8 && captureDlg.getSavedImages().size() > 1 ) {
        setCImage(captureDlg.getSavedImages().get(1),true);
       } else if(!profaceCaptured || proface_scan == null || combinedCapture) {
        setCImage(captureDlg.getSavedImages().getFirst(),true);
       }
      }
      // Every saved image, ProFace included, is reported to the file module before the saved list
      // is cleared.
      for(CImage cimage:captureDlg.getSavedImages()) {
       CDecodedImage cdimage = new CDecodedImage(cimage);
       updateFileModuleCaseList(cdimage);
      }
      captureDlg.resetSavedImage();
     } else {
      System.out.println("Img3DModule:finishCaptureCBCT:multiple volumes:adding to list:" + captureDlg.getSavedImages().size());
      // Each image is added at the front, so saved [A, B] gives a list starting B, A. ProFace
      // images are skipped while the feature is disabled.
      for(CImage cimage:captureDlg.getSavedImages()) {
       ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());              

       if(m_CTImages == null) {
        m_CTImages = new LinkedList<ImageInfo>();
       }
       if(imageInfo.getImageType() == 8 && !m_featureQueryHelper.isProFaceEnabled()) {
        continue;
       }
       m_CTImages.addFirst(imageInfo);
      }
      boolean resetCurrentImage = false; //keep current image
      setImageList(m_CTImages, false, resetCurrentImage);
     }
    } //end if(!impression)
   } else {
    selectSubModule(0);
   }
  } catch(Throwable e) {
   e.printStackTrace(System.out);
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
   return;
  } finally {
   // In the multi-volume case, stitching is posted to run after this method returns. The
   // file-module update and resetSavedImage wait in the callback until stitching has finished.
   m_VoxelCubeUI.setVisible(true);         
   if(multicapture) {      
    Runnable onStitchingFinished = () -> {
      System.out.println("Img3DModule.finishCaptureCBCT(): update captured images to File module after stitching");
      for(CImage cimage : captureDlg.getSavedImages()) {
       CDecodedImage cdimage = new CDecodedImage(cimage);
       updateFileModuleCaseList(cdimage);
      }
      captureDlg.resetSavedImage();
    };
    
    SwingUtilities.invokeLater(new Runnable() {
     @Override
     public void run() {    
      onStitch(imagesToOpen,m_VerticalStitchingMode,onStitchingFinished);
     }      
    });      
   }   
   m_VoxelCubeUI.lookupTableChanged();
 }
 }
 
 /**
  * Returns false when at most one type 5 image has raw data. Otherwise it scans every image, CBCT
  * or not, for the stitch mode and minimum offsets, and adds every id to returnList. For example,
  * two CBCT volumes plus a ProFace image give three ids.
  */
 protected boolean initStitching(LinkedList<CImage> capturedImages, LinkedList<Integer> returnList) {
  try {
   int cbctCount = 0;
   for(CImage cimage : capturedImages) {
    if(cimage.getImageType() == 5 && cimage.getRawImage() != null) {
     ++cbctCount;
    }
   }
   if(cbctCount <= 1) {
    return false;
   }
   m_MinStitchX = 1000.0;
   m_MinStitchY = 1000.0;
   for(CImage cimage : capturedImages) {
    ImageParam ip = cimage.getImageParam(1000);
    if(ip != null) {
     // The cast truncates the value, so a stored 203.7 also counts as 203.
     if((int) ip.getDoubleValue() == 203 || (int) ip.getDoubleValue() == 216 || (int) ip.getDoubleValue() == 225 || (int) ip.getDoubleValue() == 320) {
      m_VerticalStitchingMode = true;
     }
    }
    ImageParam ipxpos = cimage.getImageParam(601);
    ImageParam ipypos = cimage.getImageParam(602);                     
    if(ipxpos != null) {
     if(ipxpos.getDoubleValue() < m_MinStitchX) {
      m_MinStitchX = ipxpos.getDoubleValue();
     }
    }
    if(ipypos != null) {
     if(ipypos.getDoubleValue() < m_MinStitchY) {
      m_MinStitchY = ipypos.getDoubleValue();
     }
    }                   
    returnList.add(new Integer(cimage.getImageID()));
   }
  } catch(Exception e) {
   RxLogWriter.writeLogMsg("Init stitching failed!",e);
  }
  return true;
 }
 
 @Override
 public CImage stitchForViewer(final LinkedList<CImage> imagesToStitch) {
  return null;
 }
 
 /**
  * Returns null at once; all the work is posted to the event dispatch thread. The images go to the
  * front of the list with the current image reset. A worker then polls every 100 ms until the
  * module is showing, ignoring interrupts, and starts a vertical stitch.
  */
 @Override
 public CImage stitchForViso(final LinkedList<CImage> imagesToStitch) {
  SwingUtilities.invokeLater(new Runnable() {
   @Override
   public void run() {
    if(m_CTImages == null) {
     m_CTImages = new LinkedList<ImageInfo>();
    }
    boolean resetCurrentImage = true;
     LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
    for(CImage image:imagesToStitch) {
     imagesToOpen.add(image.getImageID());
     ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
     m_CTImages.addFirst(imageInfo);
    }
    
    setImageList(m_CTImages, true, resetCurrentImage);
    //wait until the module is showing before stitching
    Thread waiter = new Thread(  new Runnable() {
     @Override
     public void run() {
      
      while (!Img3DModule.this.isShowing()) {
       try {
        Thread.sleep(100);
       } catch (InterruptedException e) {
       
       }
      }

      SwingUtilities.invokeLater(new Runnable() {
       @Override
       public void run() {
          onStitch(imagesToOpen,true);
       }
      });
     }
    });
    waiter.start();
   }
  });
  return null;
 }
 
 /**
  * Unlike a capture, there is no viewer-mode exception, and it requires a reachable DIDAPI; null
  * services count as unavailable. A null or empty dataset id from getDataSetID ends the call
  * silently.
  */
 @Override
 public void reconstructSmartPan(final IImagingServices didapiServices) {    
  
  String host = m_SettingsDelegator.getStringVal(1, true);
  int port  = m_SettingsDelegator.getIntVal(1);
  
  if(host == null || host.length() == 0 || port < 0) {
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
   return;
  }
    
  boolean didapiOk = false;
  if(didapiServices != null) {
   didapiOk =  didapiServices.isDidapiAvailable();
  }
  if(!didapiOk) {
   JOptionPane.showMessageDialog(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE);
   return;
  }  
  if(m_PM3DAPI == null) {
   m_PM3DAPI = new Pm3DAPI(null,host,port);
  }  
  String id = getDataSetID(null,m_PM3DAPI,host,port,true,false);
  if(id != null && id.length() > 0) {
   SmartPanRecoverer recoverer;
   recoverer = new SmartPanRecoverer(m_PM3DAPI,didapiServices,m_ImagingProxy,this,
                                     host,port,m_ClientWorkstation.getDeviceID());
   recoverer.startRecovery(id,m_CUser.getPersonID(),m_CPatient, isPatientPregnant());
  }
 }

 /**
  * Returns false when there is no patient or no dental-record service. The service is asked
  * without passing m_CPatient.
  */
 private boolean isPatientPregnant() {
  boolean isPregnant = false;
  IDentalRecordServices dentalRecord = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
  if(m_CPatient != null && dentalRecord != null) {
   isPregnant = dentalRecord.isPatientPregnant();
  }
  return isPregnant;
 }

	/*
	 * Hosts a Swing 3D imaging module: it reads CT images on a background thread, opens view and
	 * dialog tools over the current image, and stores named views and radiology views through a shared
	 * ImageController. onViewImage raises busy flags and a progress monitor before handing the read to
	 * a worker thread, and later requests are refused until those flags clear. getDataSetID builds a
	 * date-time key from an image, matches it against the frame sets listed by Pm3DAPI, and falls back
	 * to a modal picker. Most actions first check that the controller holds an image and then delegate
	 * to the sub-interface returned by getCurrentUI.
	 */

	/** Returns the dataset ID as String or NULL if the user presses cancel or no frame set could be read
	 */
	private String getDataSetID(CImage cimage, Pm3DAPI m_PM3DAPI, String host, int port, boolean smartPan, boolean fetchDataSet)
	{
		// Created before the dialog so that the local dialog class can add it and this method can
		// still read its selection after the modal dialog closes.
		JComboBox<String> cb = new JComboBox<String>();

		//create the imagedatetime string:
		String timestring = "" + (cimage == null ? "         " : cimage.getImageInfo().getImageTime());
		// Times (HHmmss) are padded to six characters, so 91530 becomes 091530 and 503 000503.
		while(timestring.length() < 6)
			timestring = "0"+timestring;
		timestring = timestring.substring(0, 6);
		// The key is the image date followed by the six time characters; with no image it is a
		// dash followed by spaces.
		String imagedatetime = "" + (cimage == null ? "-       " : cimage.getImageInfo().getImageDate()) + timestring;

		String[] framesets = null;
		// If the list cannot be read, an error message is shown and null is returned without
		// opening the picker.
		try {
			framesets= m_PM3DAPI.getFrameSetList(host, port, smartPan);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO, JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// A missing reconstruction PC time is shown as a dash; the value is copied into a final
		// variable because the local dialog class can only capture effectively final values.
		String recotime = m_PM3DAPI.getRecPCTime(host, port);
		if(recotime == null)
			recotime = "-";
		final String recopctime = recotime;

		System.out.println("Img3DModule:getDataSetID:Reco PC Time:"+recopctime);
		// With no frame sets the combo gets only the no-frames message, so the dialog still opens
		// but OK yields null.
		if(framesets != null && framesets.length >= 1 )
		{
			//sort the choices in descending order, so that the most recent CTs appear at the top of the list:
			LinkedList<String> itemList = new LinkedList<String>();

			// maxmatch starts at 0, so a frame set is only preselected if it shares at least one
			// leading character with the key.
			int maxmatch = 0;
			String matched = null;
			//first check if there is an exact match
			for(String frameset: framesets)
			{
				// An exact match returns at once and the user sees no dialog.
				if(frameset.equals(imagedatetime))
					return frameset;

				//also find the frameset with the maximum matching leading chars
				int matchingchars = 0;
				// Counts common leading characters; for example ABCD against ABXY stops at index 2
				// and gives 2.
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				while(matchingchars < l1 && matchingchars < l2
						&& frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars))
					matchingchars++;

				// The test is strict, so when two frame sets share the same prefix length the one
				// listed first by the server is kept.
				if(matchingchars > maxmatch)
				{
					matched = frameset;
					maxmatch = matchingchars;
				}

				itemList.add(frameset);
			}

			// Negating compareTo sorts in descending lexical order, so the largest key is listed
			// first.
			Collections.sort(itemList, new Comparator<String>() {
				@Override
				public int compare(String str1, String str2)
				{
					return -str1.compareTo(str2);
				}
			});

			// Items are added after sorting, and setSelectedItem below selects by value, so the
			// preselection does not depend on list position.
			for(String item: itemList)
			{
				cb.addItem(item);
			}

			//select the item with the longest consecutive common prefix
			if(matched != null)
				cb.setSelectedItem(matched);

		}
		else
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);


		//create the dialog window:
		String dialogTitle = cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;
		// A fetch request overrides both of the titles chosen above.
		if (fetchDataSet)
			dialogTitle = ResApp.L_FETCH_DATASET_FROM_RECO;
		
		// Local class that captures cimage, cb, imagedatetime and recopctime from this method.
		class FrameIDDialog extends RxDialog
		{
			public FrameIDDialog(Frame frameOwner, String title,
					boolean modal, boolean largetitle) {
				super(frameOwner, title, modal, largetitle);

				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);

				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + recopctime);
				ci.setAlignmentX(LEFT_ALIGNMENT);
				cb.setAlignmentX(LEFT_ALIGNMENT);

				// Order of rows: spacing, reconstruction PC time, image date-time key, frame set
				// combo, then the OK and Cancel panel; pack sizes the dialog to these rows.
				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);

				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK()
			{
				// OK only hides the dialog; the caller reads the result afterwards through
				// getReturnValue.
				setVisible(false);
			}

			@Override
			protected int getHelpCode()
			{
				return 0;
			}
		}

		// The dialog is modal, so setVisible blocks here until it is closed.
		FrameIDDialog choose = new FrameIDDialog(m_App.getMainFrame(), dialogTitle, true, true);
		LoginDialog.centerOnComponent(m_App.getMainFrame(), choose);
		choose.setVisible(true);

		// A return value of 0 counts as acceptance; the no-frames placeholder text is still turned
		// into null.
		if(choose.getReturnValue() == 0)
		{
			if(!((String)cb.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO))
				return (String)cb.getSelectedItem();
			else
				return null;
		}
		else
			return null;
	}
	
	@Override
	public int[] getDisablingPermissionCodes()
	{
		// Reports permission code 165 as the only disabling code.
		return new int[] {165};
	}	

	public void onViewImage(){
		// Delegates with a null ImageInfo, which is passed on unchanged to readImageFromDB.
		onViewImage(null);
	}
	
	public void onViewImage(ImageInfo info)
	{
		// Refuses a new read while the voxel cube UI is busy or a read or retrieval is running.
		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		// Returns early when the selected combo entry is the same String instance as
		// m_CurrentImage.
		if (m_CurrentImage != null && m_CurrentImage == (String)m_ComboImageList.getSelectedItem())
			return;

		// Flags, combo and cursor are set before the image is cleared and the thread starts, so
		// re-entrant calls are rejected by the check above.
		m_ReadingImage = true;
		m_ComboImageList.setEnabled(false);
		setCursor(WAIT_CURSOR);

		setCImage(null, false);

		// The range is 0 to 100, both popup delays are 0, and progress is set to 1 so the monitor
		// appears at once.
		m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);

		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);

		try
		{
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
				@Override
				public void run() {
					// The database read runs on this worker thread, not on the calling thread.
					readImageFromDB(info, true);
					// When a retrieval was started during the read, the thread returns with the
					// monitor open, m_ReadingImage still true and the wait cursor still set.
					if(m_RetreavingImage) return;
					if (m_ProgressMonitor != null)
					{
						try
						{
							// Any exception thrown while closing the monitor is ignored so that
							// the flag, combo and cursor are still reset.
							m_ProgressMonitor.close();
						}
						catch (Exception e1)
						{
							//ignored
						}
					}

					m_ReadingImage = false;
					m_ComboImageList.setEnabled(true);
					setCursor(DEFAULT_CURSOR);
				}
			};

			// One step below the caller's priority but never below MIN_PRIORITY, so a caller at 5
			// gives 4 and a caller at 1 gives 1.
			thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
			thread.start();
		}
		catch (Throwable e)
		{
			// If the thread cannot be created or started, the flag, combo and cursor are restored
			// so that later reads are not blocked.
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create ImageReaderThread ", e);
			RxLogWriter.writeAllStackTraces();
			m_ReadingImage = false;
			m_ComboImageList.setEnabled(true);
			setCursor(DEFAULT_CURSOR);
		}
	}

	/**
	 * Forward save request to current user interface
	 */
	protected void onSave2D(ActionEvent e)
	{
		boolean printing = false;
		boolean dicom = false;

		// Forwards the save with both the printing and the DICOM flag false.
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	private void initSectionUI()
	{
		// Only builds the section UI once; later calls just log.
		if (m_SectionUI != null)
		{
			System.out.println("Img3DModule:initSectionUI:ui already exists, do nothing!");
			return;
		}
		// The static split pane flag is raised only around constructing and adding the section UI,
		// then lowered again.
		RomexisSplitPaneUI.m_Black = true;
		m_SectionUI = new SectionUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController, m_featureQueryHelper.isImplantEnabled());
		// The section UI listens for both module changes and image changes.
		addModuleChangeListener(m_SectionUI);
		m_ImageController.addImageChangeListener(m_SectionUI);

		// Annotation events go to the renderer panel only when rendering is enabled.
		if (isRenderingEnabled())
			m_SectionUI.addAnnotationListener(m_RendererPanel);

		m_MainPanel.add(m_SectionUI, "C");
		RomexisSplitPaneUI.m_Black = false;
		// Sends the new UI an IMAGE_OPENED ImageChangeEvent at once instead of waiting for the next
		// change.
		m_SectionUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, ImageChangeEvent.IMAGE_OPENED));
	}

	public void onImportIOS(ActionEvent e)
	{
		// Does nothing when the controller holds no image.
		if(!m_ImageController.imageAvailable())
			return;

		STLImportDialog cd = new STLImportDialog(this, m_ActionController, m_RendererPanel, m_ImageController, m_ImageController.getCImage(), m_App.getMainFrame(), ResImg3D.L_FIT_MODEL, true);
		cd.setLocationRelativeTo(this);

		cd.setVisible(true);
		// After the dialog's setVisible call returns, a toggle button that triggered the action is
		// deselected.
		if (e != null && e.getSource() instanceof JToggleButton)
		{
			((JToggleButton)e.getSource()).setSelected(false);
		}

		if (m_RendererPanel != null)
			m_RendererPanel.updateSwitches();

		cd = null;
	}

	protected void onCreateCeph(ActionEvent e)
	{
		if(!m_ImageController.imageAvailable())
			return;

		// The dialog title depends on the medical property read from RxProperties.
		CephDialog cd = new CephDialog(this, m_ImageController, m_SurfaceController, m_App.getMainFrame(),
				RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()?
						ResImg3D.L_TRANSILU_DIALOG:ResImg3D.L_CEPH_DIALOG
						, true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		cd = null;
	}
	
	private void onRadiologyButton()
	{
		try
		{
			// Syncs the dialog with the button state; any exception is only logged.
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());			
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("Img3DModule: onRadiologyButton: ", e);
		}
	}
		
	public void setRadiologyDlgVisible(boolean visible)
	{
		// The radiology module is created lazily, only when showing is requested, no dialog exists
		// yet and the client is not MPR, then told the module is 3D and given an image change with
		// code 2.
		if ((m_RadiologyDlg == null) && visible && !m_isMPRClient)
		{
			create3dRadiologyModule();
			if (m_RadiologyCtrl != null)
			{
				m_RadiologyCtrl.m_ctrl.moduleChanged("3D");
				m_RadiologyCtrl.imageChangePerformed(new ImageChangeEvent(this, ImageChangeEvent.IMAGE_OPENED));	
			}			
		}
		if (m_RadiologyDlg != null)
			m_RadiologyDlg.setVisible(visible);
		// The button is updated as well, so calls from other code keep the button and the dialog
		// in step.
		if (m_ButtonRadiology != null)
			m_ButtonRadiology.setSelected(visible);
	}
	
	
	/*Create a new CView3d object for a given finding
	 * return NULL if no view could be created.
	 */
	@Override
	public CView3d createRadiologyView(String finding)
	{
		// Returns null when no image is loaded.
		if(!m_ImageController.imageAvailable())
			return null;
		// The current UI builds the view and the controller stores it; the value returned by the
		// controller replaces the built view.
		CView3d view = getCurrentUI().createRadiologyView(finding);
		//store the created view in the CImage
		view = m_ImageController.addRadiologyView(view);

		return view;
	}

	@Override
	public boolean setRadiologyView(int viewID)
	{
		final String tag = "Img3dModule: setRadiologyView: ";
		boolean success = false;

		try
		{
			CView3d view = null;
			CImage curImage = m_ImageController.getCImage() ;
			if(curImage != null)
				view = curImage.getView3d(viewID);

			if(view != null)
			{
				// Only views of type 7 are handled; attribute ATTRIB_UI_KEY supplies the UI key, which
				// selects the sub-module.
				if(view.getViewType() == 7)
				{
					ViewAttrib uiKeyAttr = view.getViewAttribute(CubeOrientation.ATTRIB_UI_KEY);	//get the UI key to activate the right window
					String uiKey = uiKeyAttr.getStringValue();
					int index = getIndex(uiKey);

					selectSubModule(index);

					//only show the radiology image in the right subwindow
					if(uiKey.equals(getCurrentUI().getUIKey()))
					{
						getCurrentUI().setView(0, view, true, true);
						success = true;
					}
				}
			}
			else
				System.out.println(tag+"cannot find radiology view ID " + viewID + " for current cimage");
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("Img3dModule: setRadiologyView, Exception : ", e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}

		return success;
	}

	@Override
	public void storeCurrentCImage()
	{
		// The current view is stored in the image first, then the updated image is written back
		// through the controller.
		if(m_ImageController != null && m_ImageController.imageAvailable())
		{
			//update the current view in the current image in the image controller
			m_ImageController.storeCurrentView();

			//also update the cimage in the list of cimages and write it to the db:
			m_ImageController.updateImage(this, m_ImageController.getCImage());
		}
	}

	public void onSave3DView()
	{
		// In the M interface with no second image loaded, this starts a volume import instead of
		// saving a view.
		if(getCurrentUI().getUIKey().equals("M") && !m_ImageController.imageAvailable(1))
		{
			((SuperimposeUI)getCurrentUI()).importVolume();
			return;
		}

		String[] vals  = null;
		String inputs = new String();
		Object input = JOptionPane.showInputDialog(this, ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME,ResImg3D.MSG_SAVE_3D_VIEW_TITLE, JOptionPane.PLAIN_MESSAGE, null, vals, inputs);

		if(input != null)
		{
			// Colons are replaced because a colon joins the name to the UI key; for UI key K, the
			// entry Left:side is stored as Left side:K.
			input = ((String)input).replaceAll(":"," ");
			inputs = (String)input+":"+getCurrentUI().getUIKey();
			if (inputs == null || inputs.trim().length() <= 0 )
				return;

			//check for duplicate names
			boolean dup = false;
			// Duplicates are checked against the full name including the UI key, so the same name
			// can be saved once per interface.
			LinkedList<CView3d> views = m_ImageController.getViews(true);
			for(CView3d view: views)
			{
				if (view != null && view.getViewName()!= null && view.getViewName().equals(inputs))
				{
					dup = true;
					break;
				}
			}
			if(!dup)
			{
				CubeOrientation[] orientations = getCurrentUI().getOrientations();
				// The main view comes from the first orientation with type 1; the UI's attributes
				// for its view ID are followed by its own cross attributes.
				CView3d view = orientations[0].getView(getCurrentUI());//create a view based on the main slice.
				view.setViewName(inputs);
				view.setViewType(1);

				LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
				LinkedList<ViewAttrib> attributes = getCurrentUI().getViewAttributes(view.getViewID(), true);
				if(crossAttribs != null)
					attributes.addAll(crossAttribs);

				view.setViewAttributes(attributes);

				view.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

				//add the currently visible superimposed image in a separate sub image view:
				if (orientations.length > 1 && m_ImageController.imageAvailable(1))
				{
					CView3d view2 = orientations[1].getView(getCurrentUI());
					view2.setViewName(inputs);//same as main view
					view2.setViewType(12);

					LinkedList<ViewAttrib> attributes2 = new LinkedList<ViewAttrib>();
					LinkedList<ViewAttrib> crossAttribs2 = view2.getViewAttributes();
					if(crossAttribs2 != null)
						attributes2.addAll(crossAttribs2);

					view2.setViewAttributes(attributes2);

					view2.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

					view.setSubImageView(1, view2);
				}


				m_ImageController.addVoxelCubeView(0, view, 1);
			}
			// On a duplicate name nothing is stored and an error is shown.
			if (dup)
				JOptionPane.showMessageDialog(this,ResImg3D.MSG_DUPLICATE_VIEW_NAME, ResImg3D.L_DUPLICATE_VIEW_NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	public void onResetView() {
		getCurrentUI().resetView();

	}

	public void onMoveImageToOtherPatient(CImage cimage)
	{
		Frame mainFrame = m_App.getMainFrame();

		// Requires permission 76, offering an authorization dialog; if it is denied, nothing
		// changes.
		if (!m_PermissionService.checkAnyPermissionWithAuthDlg(76))
		{
			return;
		}

		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(mainFrame, m_App.getResourceProxy(), false);
		patientSelectionDlg.setVisible(true);

		// A return value of 0 means a patient was chosen; choosing the current patient only shows
		// a warning.
		if (patientSelectionDlg.getReturnValue() == 0)
		{
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();

			if(cpatient.getPersonID() == m_CPatient.getPersonID())
			{
				JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
				return;
			}

			//change the image info:
			ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());

			// The new info carries the target patient, the logged-in user as updater, and an
			// updated date and time of zero.
			imageInfo.setPatientID(cpatient.getPersonID());
			//store it under the currently logged in user:
			imageInfo.setUpdatedBy(m_CUser.getPersonID());

			//time:
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);

			CImage updatedImage = new CImage(imageInfo, null);
			// On failure the error is logged and shown and the method returns with the image list
			// unchanged.
			try
			{
				m_ImagingProxy.updateImage(updatedImage);
				String msg = ResImg.MSG_IMG_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51, 0));
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID() + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				return;
			}

			//remove the moved image from the image list:
			int imageId = cimage.getImageID();
			if (m_CTImages != null)
			{
				// The iterator's remove is used so that entries can be dropped during the loop;
				// every entry with the moved image ID is removed.
				ListIterator<ImageInfo> itr = m_CTImages.listIterator();
				while (itr.hasNext())
				{
					ImageInfo info = itr.next();
					if (info.getImageID() == imageId)
						itr.remove();
				}
			}

			boolean resetCurrentImage = true;
			// The shortened list is reapplied with the current image reset.
			setImageList(m_CTImages, false, resetCurrentImage);

		}
	}

	public void process2DImage(LinkedList<CDecodedImage> cdimages, boolean colorImage, ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious)
	{
		// Delegates with the extra trailing flag set to false.
		process2DImage(cdimages,colorImage,pm,setSelected,profaceImage,closePrevious,false);

	}

	/*
	 * Saves derived 2D images and starts the 3D module's export flows: STL surface export, guide
	 * orders, and volume or case exports to files or to the DDX cloud. process2DImage encodes each
	 * decoded image as PNG and rewrites its DICOM attributes from the loaded volume, the worklist and
	 * the current levels. It then inserts the image through the imaging proxy and hands the whole
	 * batch to the imaging module. Each export method first checks export permission. The volume
	 * exports also end any editing, then run export3DCase on a background thread whose handle is kept
	 * in export_progressthread. The controller, renderer, patient, user and workstation fields are
	 * dereferenced by these methods, so they must be set before any of them runs.
	 */
	/**
	 * Module responsible of editing and visualising 3D image.
	 */

    /**
     * Inserts processed images to db and module
     * @param cdimages LinkedList<CDecodedImage>
     * @param colorImage boolean
     * @param pm ProgressMonitor
     */
    public void process2DImage(final LinkedList<CDecodedImage> cdimages, boolean colorImage, final ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious, boolean savingSlices) {
        // One-based position of the current image, used for the monitor's progress value and its
        // "n/total" note.
        int count=1;
        // Insert images
        for (CDecodedImage cdimage : cdimages) {
            if (pm != null) {
                pm.setProgress(count);
                pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE+" "+count+"/"+cdimages.size());
            }

            // Holds the PNG bytes produced in the first try block and passed to insertImage in the
            // second.
            byte[] arrImage = null;
            try {
                ImageInfo imageInfo = cdimage.getImageInfo();
                imageInfo.setImageFormat("png");
                imageInfo.setPatientID(m_CPatient.getPersonID());
                imageInfo.setUpdatedBy(m_CUser.getPersonID());

                // Update date, time and image id are zeroed so the inserted record does not carry
                // over the source image's values.
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);

                imageInfo.setImageID(0);

                BufferedImage origImage = cdimage.getOrigImage();

                arrImage = ImageTools.getImageAsByteArr(origImage, "png");
                int bitDepth = ImageTools.getBitDepth(origImage);
                imageInfo.setBitDepth(bitDepth);

                // The stored size is the encoded PNG length, not the raster size; a 512x512 image
                // yields whatever byte count the PNG encoding produces.
                imageInfo.setImageSize(arrImage.length);
            } catch (Throwable e) {
                String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg,
                                              ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                // Returning here stops the whole batch: later images are not inserted, the monitor
                // is not closed and no images reach the imaging module.
                return;
            }
            try {
                CImage cimage = cdimage.getCImage();
                // Every saved image gets a freshly generated instance UID, so saving the same
                // slice twice gives two distinct instances.
                cimage.replaceAttribute(3,
                                        DicomTools.generateImageInstanceUID(cimage));
                if (!savingSlices) {
                    // Slice exports keep the existing series ids, other images get new ones.
                    cimage.replaceAttribute(194, null);
                    cimage.replaceAttribute(16, null);
                }
                String studyInstanceUID = cimage.getStringAttrib(4);
                // Proface images, and images that already have a study UID, keep what they have;
                // the others take the volume's study UID so they join its study.
                if (!profaceImage && (studyInstanceUID == null || studyInstanceUID.length()==0)
                        && m_ImageController.imageAvailable()) {
                    // Copy study instance uid from the volume, so the images get to the same study
                    studyInstanceUID = m_ImageController.getCImage().getStringAttrib(4);
                    // If the volume has no study UID either, one is generated and written back
                    // into the volume, so later saves from the same volume share it.
                    if (studyInstanceUID == null || studyInstanceUID.length()==0) {
                        studyInstanceUID = DicomTools.generateUID(0);
                        m_ImageController.getCImage().replaceAttribute(4,studyInstanceUID);
                        System.out.println("Img3DModule:process2DImage:adding StudyInstanceUID to volume:"+studyInstanceUID);
                    }
                    cimage.replaceAttribute(4,studyInstanceUID);
                } else {
                    System.out.println("Img3DModule:process2DImage:using volume original StudyInstanceUID:"+studyInstanceUID);
                }

                // Stores the PNG raster's width and height as attributes so they match the encoded
                // pixels.
                cimage.replaceAttribute(600,
                                        cdimage.getOrigImage().getWidth());
                cimage.replaceAttribute(601,
                                        cdimage.getOrigImage().getHeight());

                cimage.replaceAttribute(102, 3);
                cimage.replaceAttribute(103, 0);
                cimage.replaceAttribute(103, 0.0);

                // Worklist data has a fixed precedence: an active worklist entry first, then the
                // loaded volume for ordinary images, then the current surface scan for proface
                // images.
                if (m_WorklistEntry != null) {
                    PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
                } else if (!profaceImage) {
                    // Copy worklist info from base image to others
                    if (m_ImageController.getCImage() != null) {
                        PMDcmTools.copyWorklistInfo(m_ImageController.getCImage(), cimage);
                    }
                } else {
                    if (m_SurfaceController.getCurrentScan() != null) {
                        PMDcmTools.copyWorklistInfo(m_SurfaceController.getCurrentScan(), cimage);
                    }
                }

                PMDcmTools.addWorkstationInfo(cimage);
                // Colour images skip all level handling; grayscale images get window values and
                // possibly a levels operation.
                if (!colorImage) {
                    // ADDING LEVELS
                    if (cimage.getAttrib(181) != null) {
                        System.out.println("Img3DModule:process2DImage:already has levels attrs");
                    }
                    // The scan for an op with code 2 (which the log lines call the levels op)
                    // decides whether a new one is added below, so an existing one is never
                    // duplicated.
                    boolean haslevelsop = false;
                    if (cimage.getImageOps() != null) {
                        for (CImageOp op : cimage.getImageOps()) {
                            if (op.getOperationCode() == 2) {
                                haslevelsop = true;
                            }
                        }
                    }
                    if (haslevelsop) {
                        System.out.println("Img3DModule:process2DImage:already has levels op");
                    }

                    // WRITE PANORAMIC LEVELS TO IMAGE
                    cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
                    cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
                    // clip the image levels
                    if (cdimage.m_WindowCenter < Integer.parseInt("-1000")) {
                        cdimage.m_WindowCenter = Integer.parseInt("-1000");
                    }
                    // A width of 0 or below is raised to 1, so the stored window is never empty.
                    if (cdimage.m_WindowWidth < 1) {
                        cdimage.m_WindowWidth = 1; // Should never be lesser than 1
                    }
                    cimage.replaceAttribute(181,
                                            cdimage.m_WindowCenter);
                    cimage.replaceAttribute(180,
                                            cdimage.m_WindowWidth);

                    // The new op's range is level ± window/2 with integer division, clipped to
                    // 1..4095. For example, level 2000 and window 1000 give 1500..2500. Level 300
                    // and window 1000 give -200, raised to 1. Level 4000 and window 400 give 4200,
                    // lowered to 4095.
                    if (!haslevelsop) {
                        CImageOp cimageOp = new CImageOp(2);
                        cimageOp.setGamma(m_ImageController.getGammaValue());
                        int level = m_ImageController.getLevelValue();
                        int window = m_ImageController.getWindowValue();
                        int minval = level - (window / 2);
                        int maxval = level + (window / 2);
                        if (minval < 1) {
                            minval = 1;
                        }
                        if (maxval > 4095) {
                            maxval = 4095;
                        }
                        cimageOp.setMinVal(minval);
                        cimageOp.setMaxVal(maxval);
                        cimage.addImageOp(cimageOp);
                    }

                }

                boolean returnData = false;
                // Slice saves leave the monitor note as set at the top of the loop; other saves
                // refresh it before the database insert.
                if (pm != null && (!savingSlices)) {
                    pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE+" "+count+"/"+cdimages.size());
                }
                ArrayList<SyncObject> dbClasses = SynchronizationMarshallingTools.marshallObject(cimage);
                // Every marshalled object has its primary key, history id and change ids zeroed
                // before the insert.
                for (SyncObject so : dbClasses) {
                    so.setPrimaryKey(0);
                    so.setHistoryID(0);
                    so.setLocalChangeID(0);
                    so.setMasterChangeID(0);
                    so.setOriginalLocalID(0);
                }
                CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null,
                                                        cimage, arrImage, m_ClientWorkstation.getDeviceID(), returnData, false);
                // Copies the stored result back into the decoded image's CImage, so the caller's
                // list ends up reflecting the database record.
                cdimage.getCImage().updateContents(savedImage);

            } catch (Throwable e) {
                // Any failure in attribute setup or insert is logged, shown in a dialog and ends
                // the batch, like the encoding failure above.
                e.printStackTrace(System.out);
                String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg,
                                              ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (m_ImagingServices != null) {
                if (pm != null && (!savingSlices)) {
                    pm.setNote(ResImg3D.L_SAVE2D_APPLY_LEVELS+" "+count+"/"+cdimages.size());
                }
                // Regeneration runs after the insert, so levels are applied to the displayed image
                // only once it has been saved.
                cdimage.regenerateImage(); // Apply levels
            }
            count++;
        }
        // The monitor is closed once, after all images succeed; the early returns leave it open.
        if (pm != null) {
            pm.close();
        }
        // The handoff depends on the flags. Slice saves go in as one image stack. Other saves
        // either replace the selection (setSelected) or are inserted, with closePrevious passed
        // through.
        if (savingSlices && m_ImagingServices != null) {
            ((XRayModule) m_ImagingServices).setSelectedWithCDImageStack(cdimages);
        } else if (m_ImagingServices != null && (!savingSlices)) {
            if (setSelected) {
                m_ImagingServices.setSelectedWithCDImages(cdimages);
            } else {
                ((XRayModule)(m_ImagingServices)).insertCDImages(cdimages, closePrevious);
            }
        }
    }


    @Override
    public void exportSTL() {
        // Without a loaded volume there is nothing to export, so no dialog opens.
        if (!m_ImageController.imageAvailable()) {
            return;
        }

        // Make sure the bone model is on, so surface is what can be seen
        int oldmode = 0;
        int oldthres = 0;
        double oldtransp = 0.0;
        if (m_RendererPanel != null) {
            oldmode = m_RendererPanel.getMode();
            oldthres = m_RendererPanel.getThreshold();
            oldtransp = m_RendererPanel.getTransparency();
            // Modes below 3 are switched to a fixed surface preset so the export matches what can
            // be seen. Modes 3 and above are left as they are.
            if (oldmode < 3) {
                RendPreset rp = new RendPreset();
                rp.setMode(5);
                rp.setTransparency(0);
                rp.setThreshold(1100);
                rp.setBrightness(2500);
                rp.setSmoothing(true);
                RendOptions.setPreset(m_VoxelCubeUI, m_ImageController, m_RendererPanel, rp);
            }
        }

        // The renderer state captured before any preset change is passed to the dialog. If the
        // renderer panel is null, zeros are passed.
        ExportSTLDlg exp = new ExportSTLDlg(m_App.getMainFrame(), m_ImageController.getCImage(),
                                      m_RendererPanel,
                                      oldmode, oldthres, oldtransp);

        exp.setVisible(true);

    }

    @Override
    public void exportImplantsToMaterialise() {
        // Recipient 0 is the default order path: it needs at least one implant that is not from
        // the surface manufacturer.
        exportImplantsToMaterialise(0);
    }


    public void exportImplantsToMaterialise(int recipient) {
        if (!m_PermissionService.authorizedForExport()) {
            return;
        }
        System.out.println("Img3DModule:exportImplantsToMaterialise:" + recipient);
        // If the implant feature is disabled, the method skips straight to the "not initialized"
        // message at the end.
        if (m_featureQueryHelper.isImplantEnabled()) {
            try {

                // Check for implants
                LinkedList<CImplant> imps = m_ImageController.getCImage().getImplants();
                // Because && binds tighter than ||, recipient 1 proceeds even with no implants,
                // while recipients 0 and 2 need a non-empty implant list.
                if (imps != null && !imps.isEmpty() || recipient == 1) {

                    // Count the implants which require file export
                    int impc = 0;
                    // Implants whose manufacturer equals STLImportDialog.SURFACE_MANUFACTURER are
                    // not counted. For example, three implants of which two are surface ones give
                    // impc = 1.
                    if (imps != null) {
                        for (CImplant i : imps) {
                            if (STLImportDialog.SURFACE_MANUFACTURER.equals(i.getImplant().getManufacturer())) {
                                continue;
                            } else {
                                impc++;
                            }
                        }
                    }
                    // Recipient 2 opens the 360 imaging order dialog without looking at impc; it
                    // only needed a non-empty implant list above.
                    if (recipient == 2) {
                        GuideOrder360Imaging orderDialog = new GuideOrder360Imaging(getAppFrame(),this,
                                                       m_ImageController,m_ActionController);
                        orderDialog.setVisible(true);

                    } else if (impc > 0 || recipient == 1) {
                        GuideOrder pm = new GuideOrder(this, m_ImageController, m_ActionController, recipient);
                        pm.setVisible(true);
                    } else {
                        JOptionPane.showMessageDialog(m_App.getMainFrame(), null,
                                                      ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS,
                                                      JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), null,
                                                      ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS,
                                                      JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception ex) {
                // Exceptions are only printed, so the user sees no dialog when order preparation
                // fails.
                ex.printStackTrace(System.out);
            }
            return;
        }
        JOptionPane.showMessageDialog(m_App.getMainFrame(), null,
                                      ResImg3D.L_IMPLANT_NOT_INITIALIZED,
                                      JOptionPane.INFORMATION_MESSAGE);
    }


    protected LinkedList<String> onExportImage(boolean bDDXCloud) {
        // Uses default options: no preset path or name, single frame, nothing extra included and
        // binning 1.
        return onExportImage(bDDXCloud, false, null, null, false, false, false, false, false, 1);
    }

    /**
     * Export current plan element as an STL model
     */
    protected void onExportImageSTL() {
        // Unlike exportSTL, this path requires export permission before the plan element dialog
        // opens.
        if (!m_PermissionService.authorizedForExport()) {
            return;
        }
        PlanElementSTLExporter.Dialog exporterDlg
                = new PlanElementSTLExporter.Dialog(this, m_ImageController, m_RendererPanel,
                                                        m_BaseProxy, m_ClientWorkstation.getDeviceID());
        exporterDlg.setVisible(true);
    }


    public LinkedList<String> onExportImage(boolean bDDXCloud,
            boolean use_defaults,
            String path_in,
            String name_in,
            boolean multiframe_in,
            boolean include_pro,
            boolean pro_format,
            boolean include_fitted,
            boolean skip_volume,
            int binning_in) {

        alternativeImagePathList = new LinkedList<String>();

        if (!m_PermissionService.authorizedForExport()) {
            return alternativeImagePathList;
        }

        // Ending any editing first means an unfinished edit is settled before the export reads the
        // data.
        getCurrentUI().setDefaultEditState(); // End any editing

        boolean surface_tab = false;
        // Card "S" routes the whole export through exportSurfaceImage; any other card exports the
        // volume.
        if (m_MainCardLayout.getCurrentCard().equals("S")) {
            surface_tab = true;
        }

        if (surface_tab) {
            boolean bRet = exportSurfaceImage(bDDXCloud, use_defaults, path_in, name_in,
                                              multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in);
            // For a DDX surface export, failure returns an empty list. Success adds one dummy
            // entry here, and the shared block at the end of the method adds a second.
            if (bDDXCloud) {
                if (!bRet) return alternativeImagePathList;
                String dummy = "DDXExport_Dummy";
                alternativeImagePathList.add(dummy);
            }
        } else {
            boolean useCloud = bDDXCloud;
            String cloudFileName = "";
            String cloudFolder = "";

            if (useCloud) {
                CImage cimage = null;
                try {
                    // A failure to get the CImage is only logged, and cimage stays null.
                    cimage = m_ImageController.getCImage();
                } catch (Exception e) {
                    RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage of 3D volume", e);
                }

                cloudFolder = m_DDXServices.getExportFolderName();
                LinkedList<ImageAttrib> attribs = cimage.getAttributes();
                // The cloud file name defaults to "3Dvolume" and otherwise takes the string value
                // of the first attribute with type 3.
                cloudFileName = "3Dvolume";
                int nAttribLen =  attribs.size();
                for (int j=0; j<nAttribLen; j++) {
                    ImageAttrib imgAtt = attribs.get(j);
                    if (imgAtt.getAttribType() == 3) {
                        cloudFileName = imgAtt.getStringValue();
                        break;
                    }
                }
            }

            final String cloud_path_in = cloudFolder;
            // The "3D_" prefix is applied only for DDX exports, so a volume whose type 3 attribute
            // is "ABC" is written as "3D_ABC.dcm" in the export folder.
            if (bDDXCloud) {
                // DDX dicom export: the prefix marks the file as a 3D volume.
                cloudFileName = "3D_" + cloudFileName;
            }
            final String cloud_name_in = cloudFileName;

            // Export to file
            export_progressthread = new Thread("Export3DThread "+RxTimeTools.getDateTimeString()) {
                public void run() {
                    // useCloud is captured by the thread, so the choice between cloud and file
                    // export is fixed when the thread is created.
                    if (useCloud) {
                        // These locals shadow the method parameters, so a cloud export always uses
                        // these fixed options and ignores the caller's flags.
                        boolean use_defaults1 = false;

                        boolean include_pro = true;
                        boolean pro_format = false;
                        boolean include_fitted = true;
                        boolean skip_volume = false;

                        boolean multiframe = true;
                        // The binning setting is clamped to 1..3: a stored 0 becomes 1 and a
                        // stored 5 becomes 3.
                        int binning = m_SettingsDelegator.getIntVal(10);
                        if (binning < 1) binning = 1;
                        else if (binning > 3) binning = 3;

                        String filePathName = cloud_path_in + FileTools.getFileSeparator()
                                              + cloud_name_in + ".dcm";
                        // The target path is registered with the DDX services before the export,
                        // built as folder + separator + name + ".dcm".
                        m_DDXServices.setExportFileName(filePathName);
                        LinkedList<String> imgList = export3DCase(use_defaults1, cloud_path_in, cloud_name_in,
                                                        multiframe, include_pro, pro_format, include_fitted, skip_volume,
                                                        binning, true, false, false, 0,
                                                        "en", false, false);

                        ImageInfo[] imageInfos = null;
                        LinkedList<ImageAttrib>[] imageAttribs = null;
                        ImageInfo imgInfo = null;
                        // A null or empty result means the export failed, so the sender dialog's
                        // image rows are cleared.
                        if (imgList == null || imgList.size() < 1) {
                            // Reset as export was unsuccessful
                            if (m_ddxSenderDlg != null) {
                                m_ddxSenderDlg.removeImageDataRows();
                            }
                        } else {
                            // On success the dialog is given only the volume's own info and
                            // attributes, as a one-element array, even if export3DCase returned
                            // several paths.
                            CImage cimage = m_ImageController.getCImage();
                            imgInfo = cimage.getImageInfo();
                            int numImages = 1;
                            imageInfos = new ImageInfo[numImages];
                            imageInfos[0] = imgInfo;

                            imageAttribs = new LinkedList[numImages];
                            LinkedList<ImageAttrib> attribs = cimage.getAttributes();
                            imageAttribs[0] = attribs;
                        }
                        // After a failure both arrays are still null, so setImageData and
                        // createDDXInfo are skipped.
                        if (m_ddxSenderDlg != null && (imageInfos != null || imageAttribs != null)) {
                            m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
                            createDDXInfo(imgInfo, imageAttribs);
                        }
                    } else {
                        // File export passes the caller's options unchanged to export3DCase.
                        export3DCase(use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted,
                                     skip_volume, binning_in, false, false, false, 0,
                                     "en", false, false);
                    }
                }
            };
            // The method continues without waiting, so the returned list cannot reflect the
            // export's outcome.
            export_progressthread.start();
        }

        // This dummy is added before the background export has finished, so it only lets the cloud
        // flow continue and does not mean the export succeeded.
        if (bDDXCloud) {
            // A non-empty list lets the DDX cloud export go ahead
            String dummy = "DDXExport_Dummy";
            alternativeImagePathList.add(dummy);
        }
        return alternativeImagePathList;
    }


    public LinkedList<String> onExport4D(final String path_in, final String name_in,
            final boolean includeViewer,
            final int platformTypeForViewer,
            final String viewerLanguage,
            final boolean skipViewerLauncher,
            final boolean includePOICoordinates) {

        // The list is recreated here but not filled by this method, so callers receive it empty.
        alternativeImagePathList = new LinkedList<String>();

        if (!m_PermissionService.authorizedForExport()) {
            return alternativeImagePathList;
        }

        // As in onExportImage, editing is ended before the export thread reads the case.
        getCurrentUI().setDefaultEditState(); // End any editing

        // Export to file
        export_progressthread = new Thread("Export3DThread "+RxTimeTools.getDateTimeString()) {
            public void run() {
                // The 4D export always runs with defaults, multiframe, fitted data included and
                // binning 1. The viewer options are passed through from the caller.
                export3DCase(true, path_in, name_in, true, false, false, true,
                             false, 1, false, true, includeViewer, platformTypeForViewer,
                             viewerLanguage, skipViewerLauncher, includePOICoordinates);
            }
        };
        // The caller regains control immediately while the export continues on this thread.
        export_progressthread.start();

        return alternativeImagePathList;
    }

	/*
	 * Exports the volume loaded in the 3D imaging module, with optional overlays, metadata and a
	 * viewer. The target is a folder, an ISO image, a CD/DVD, or a new image re-imported into the
	 * database. export3DCase either shows Export3DDlg or fills that dialog with caller-supplied
	 * values, then copies every choice into an ExportCase. It prepares a private copy of the raw
	 * volume through ImageController, writes it with exportVolumeAndMetadata, and hands the result to
	 * ExportTools or re-imports it. m_ExportFolder, m_ProgressMonitor and alternativeImagePathList are
	 * reset on every call, and the image's raw data is restored before the method returns.
	 */
	/**
	 * Panel of the 3D imaging module; besides the UI role it acts as image load listener, 3D imaging
	 * service, cloud steward and module life cycle participant.
	 */
	
	
	/**
	 * Returns null when the dialog is cancelled or the volume cannot be prepared; otherwise
	 * returns alternativeImagePathList. That list is returned even when writing the files failed,
	 * and in cloud mode it gets an extra marker entry.
	 */
	private LinkedList<String> export3DCase(boolean use_defaults
												,String path_in, String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted
												,boolean skip_volume,int binning_in, boolean bDDXCloud, boolean includeJaws, 
												boolean includeViewer, int platformTypeForViewer, String viewerLanguage, 
												boolean skipViewerLauncher, boolean include4DPOICoords)
	{
		alternativeImagePathList = new LinkedList<String>();
		Export3DDlg exportDlg = new Export3DDlg(m_App, m_ActionController, m_ButtonExport
                                                                                  ,m_ImageController.getPixelSizeMM(), 
                                                                                  bDDXCloud, this.isRenderingEnabled());

        boolean isSurgeryModule = false;
        
        // the current card of the main layout tells whether the export comes from the surgery module
        if (m_MainCardLayout.getCurrentCard().equals("SU")){isSurgeryModule=true;}

		// The dialog is skipped only when defaults are requested and both path and name are given;
		// for example, use_defaults true with name_in null still shows the dialog.
		boolean showdialog = (!use_defaults || path_in == null || name_in == null);

		if (showdialog)
		{
			// In cloud mode the dialog opens prefilled with the caller's folder, name and
			// multiframe choice (type 0 multiframe, type 1 otherwise).
			if (bDDXCloud)
			{
				exportDlg.setFolder(path_in);
				exportDlg.setFileName(name_in);
				exportDlg.setExportType(multiframe_in ? 0 : 1);
			}
			
			if (isSurgeryModule)
			{
				RxLogWriter.writeLogMsg("3DExport initiated from Surgery module");
				exportDlg.setSurgeryMode();
			}
			
			
			UITools.centerOnComponent(this, exportDlg);
			exportDlg.setVisible(true);

			// Any return value other than 0 cancels the export before any folder is created or
			// anything is written.
			if (exportDlg.getReturnValue() != 0)
					return null;
		}
		else
		{
			// Without a dialog, the dialog object still serves as the settings holder, because
			// later steps read the folder, file name, export type, viewer platform and language
			// back from it.
			exportDlg.setFolder(path_in);
			exportDlg.setFileName(name_in);
			exportDlg.setExportType(multiframe_in ? 0 : 1);
			
			// ddx cloud viewer stuff
			exportDlg.setViewerPlatform(platformTypeForViewer);
			exportDlg.setExportLanguage(viewerLanguage);
			exportDlg.setLauncherAutostart(skipViewerLauncher);
		}
              
		// Silent exports use binning_in, 12-bit depth, no annotations, cropping or anonymizing,
		// and split include_pro by pro_format: include_pro true with pro_format false gives the
		// OBJ variant only.
		int  factor = showdialog ? exportDlg.getRescaleFactor() : binning_in;
		int bitdepth = showdialog ? exportDlg.getBitDepth() : 12;	

		boolean includeAnnotations = showdialog ? exportDlg.getIncludeAnnotations() : false;
		boolean burnNervesAndImplants = showdialog ? exportDlg.getBurnNervesAndImlants(): false;
		boolean includeNervesAndImplants = showdialog ? exportDlg.getIncludeImplantsAndNerves(): false;
		
		boolean exportcropped = showdialog ? exportDlg.getExportCropped(): false;
		boolean anonymize = showdialog ? exportDlg.getAnonymize() : false;
		boolean includeproface = showdialog ? exportDlg.getExportProface() : (include_pro&&pro_format);
		boolean includeprofaceObj = showdialog ?  exportDlg.getExportProfaceObj(): 	(include_pro&&!pro_format);
		boolean includeFitted = showdialog ?    exportDlg.getExportIoScan()  : include_fitted;
		boolean includeSegmentedTeeth = showdialog ? exportDlg.getExportSegmentedTooth(): include_fitted;
		boolean includeSegmentedJaws = showdialog ? exportDlg.getExportSegmentedJaws(): includeJaws;
		boolean burnOutSegmentedTooth = showdialog ? exportDlg.getBurnOffSegmentedTooth(): false; 
			
		ExportCase exportCase = new ExportCase(m_ImagingProxy);
		exportCase.setPathList(alternativeImagePathList);
		exportCase.setIncludeAnnotations(includeAnnotations);
		// Implants and nerves are exported only if feature 103 or 104 is licensed; segmented teeth
		// need feature 156 and segmented jaws need segmentation to be enabled.
		exportCase.setIncludeImplantsAndNerves(includeNervesAndImplants &&
			(m_App.isFeatureLicensed(103) ||
			 m_App.isFeatureLicensed(104)) );
		exportCase.setIncludeIOScans(includeFitted);
		exportCase.setIncludeSegmetedTooth(includeSegmentedTeeth && m_App.isFeatureLicensed(156), false);
		exportCase.setIncludeSegmentedJaws(includeSegmentedJaws && isSegmentationEnabled());
		exportCase.setIncludeJawTrackingPOICoordinates(include4DPOICoords);
		
		//Prepare the export case
		m_AutoStart = exportDlg.getLauncherAutostart();
		int exportType = exportDlg.getExportType();
		exportDlg.getViewSelection();
		boolean exportOriginal = showdialog ? exportDlg.getExportOriginal()  : true; 
		boolean compressImage = showdialog ? exportDlg.getExportCompressed()	  : false;
		boolean createNewImage = showdialog ? exportDlg.getExportAsNewImage(): false; 
		// Multiframe DICOM is written for export type 0 and always when a new image is created,
		// because the re-import step only turns .dcm files into database images.
		boolean enhancedCT = (exportType == 0) ||  createNewImage;
 		
 		boolean createISOImage = showdialog ? exportDlg.getExportToISOImage(): false;
 		// Silent exports and new-image exports take the viewer choice from includeViewer instead
 		// of the dialog checkbox.
 		boolean exportWithViewer = (!showdialog || createNewImage) ? includeViewer : exportDlg.getExportWithViewer(); 
 		int viewerType = exportDlg.getViewerPlatform();
 		boolean writeToCD = showdialog ? exportDlg.getExportToCD():false;
 		// -1 is the burning speed passed on when no dialog was shown.
 		int burningSpeed = showdialog ? exportDlg.getBurningSpeed(): -1;	
 		String exportLanguage = exportDlg.getExportLanguage();
		// check where data has to be exported to
 		// If CD/DVD has to de burned, we export to a predefined temporary folder
		if (!writeToCD && !createISOImage && !createNewImage)
		{
			// use the path from the Export3D dialog
			m_ExportFolder = exportDlg.getFolder();
			// The separator is appended so that later concatenations such as m_ExportFolder +
			// image folder form valid paths.
			if (!m_ExportFolder.endsWith(File.separator))
				m_ExportFolder += File.separator;
			
			// create the folder
			File fExportFolder = new File(m_ExportFolder);
			fExportFolder.mkdirs();
		}
		else	// export to temp folder
		{
			// CD, ISO and new-image exports use a fixed temp subfolder, and it is emptied first so
			// that only this export's files are burned, packed or re-imported.
			m_ExportFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator; 
			File fExportFolder = new File(m_ExportFolder);
			if (fExportFolder.exists())
				FileTools.deleteAllFiles(fExportFolder);
			fExportFolder.mkdirs();
		}
    	
		boolean success = false;
    	
    	m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.L_EXPORT, 
							                         ResImg3D.MSG_WRITING_DATA, 0, 100);
    	// Zero delays make the progress dialog appear at once instead of after the default
    	// decision time.
    	m_ProgressMonitor.setMillisToDecideToPopup(0);
    	m_ProgressMonitor.setMillisToPopup(0);
    	m_ProgressMonitor.setProgress(1); 
    	
        RawImage original = null;
        boolean newalloc  = false; 
        CImage cimage     = null;
        try
        {
            if (exportOriginal)
            {
            	// At factor 1 the controller's own image is used directly; any other factor yields
            	// a downsampled copy, so newalloc marks it as already private.
            	if (factor == 1)
            	  {
            		cimage = m_ImageController.getCImage();
            	  }
            	else 
            	{
            		System.out.println("Img3DModule:onExportImage:getting downsampled:"+factor);
            		cimage = m_ImageController.getDownSampledCImage(factor);
            		newalloc = true;
            	}
            }
            else
            {
            	// A non-original export is rescaled using the orientation of the explorer UI when
            	// the current UI key is "E", otherwise the panoramic one.
            	cimage = m_ImageController.getScaledCImage(factor, 2, getCurrentUI().getUIKey().equals(
						 "E") ? m_ExplorerOrientations[0] : m_PanoramicOrientations[0]);
            	newalloc = true;	
            }
            m_ProgressMonitor.setProgress(10); 
         }
         catch(Throwable e)
         {
         	e.printStackTrace(System.out);
			//error
			String msg  = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.writeLogMsg( msg ,e);
        	msg += "\n";
        	msg += e;
			JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			return null;     	
         }
        
		System.runFinalization();

		if (cimage != null)
		{
			original = cimage.getRawImage();
			// When cimage still holds the displayed volume's raw data, a copy replaces it so that
			// burning and cropping never alter the on-screen volume; the finally block at the end
			// puts original back.
			if (original != null && !newalloc )
			{
				RawImage tmpRawImage = new RawImage(original);
				cimage.setRawImage(tmpRawImage);
				newalloc = true;
			}

			// Overlays are burned for 12-bit output or when nerves, implants or segmented teeth
			// are requested; otherwise only the maximum value is set to 32767.
			if(bitdepth == 12   || burnNervesAndImplants || burnOutSegmentedTooth )
			{
				burnOverlayModels( cimage,  bitdepth,  burnNervesAndImplants,  burnOutSegmentedTooth ,  exportOriginal,   factor,  newalloc  );
			}
			else
			{
				// nothing to burn in: only reset the maximum value
				cimage.getRawImage().setMaxValue(32767);
			}

            if (exportcropped)
            {
				Point3d cropOrigin = m_ActionController.getCropOrigin();
				Point3d crop       = m_ActionController.getCrop();
			    // The crop box from ActionController is applied together with factor, so a
			    // downsampled volume is cropped in its own voxel scale.
			    ImageTools.cropRawImage(cimage.getRawImage(), cropOrigin, crop, factor);
            }            
            
			CStudy cstudy = null;
			setCursor( WAIT_CURSOR);
			// path of the exported image
			String imagePath = null;
			String imageFolder  =
				m_ExportFolder + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + 
				exportDlg.getFileName() + FileTools.getFileSeparator();
			String imageStem = null;
			try
			{
				// define if we have to recreate the image and the metadata
				boolean exportCImageData = 
					!exportcropped 
					&& exportOriginal
					&& factor == 1;

				// exporting the current image as it is: store the current view and pending changes first
				if (exportCImageData)
				{
					// Only an unmodified full-resolution original exports the image's own data, so
					// the current view and pending actions are stored first and a dirty image is
					// saved before export.
					m_ImageController.storeCurrentView();
					m_ActionController.onExport(false);

					if(  cimage.isDirty())
					{
						m_ImageController.updateImage(this, cimage);
					}
				}

				CDecodedImage cdi = new CDecodedImage(cimage);
				// The window center is the voxel cube level minus 1000; for example, a level of
				// 1400 gives a center of 400, and the width is taken unchanged.
				cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + java.lang.Integer.parseInt("-1000");
				cdi.m_WindowWidth  = m_ImageController.getVoxelCubeWindow();
				cdi.setMaxValue(cimage.getRawImage().getMaxValue());
				exportCase.setCDecodedImage(cdi);

				// we're in surgery - export mesh matrix
				if(isSurgeryModule)
				{
					// In surgery mode the surgery case and mesh matrix are exported only when the
					// image carries attribute 1802.
					ImageAttrib surgeryAttr = cimage.getAttrib(1802);
					if(surgeryAttr!=null){
						exportCase.setEnableSurgeryCaseExport(true);
						exportCase.setIncludeMeshOrientationAsMatrix(true);
					}
				}

				imageStem = exportDlg.getFileName();


				if (exportWithViewer)
				{
                    // with the viewer, the image goes to its own sub folder of the export folder
                    File fImageFolder = new File(imageFolder);
                    fImageFolder.mkdirs();
				}
				else
				{
					// Without a viewer, an empty file name falls back to the stem "foo", so the
					// written files still get a name.
					if (imageStem.length() == 0)
						imageStem = "foo";

					imageFolder = m_ExportFolder;        					
				}


				// When "Writing as DICOM Multiframe" is selected
				if (enhancedCT)
				{
					// Example: stem "Case" becomes path imageFolder + "Case.dcm"; stem "Case.DCM"
					// keeps its path unchanged and the stem is cut to "Case", because the
					// comparison ignores case.
					if (!imageStem.toLowerCase().endsWith(".dcm"))
						imagePath = imageFolder + imageStem + ".dcm";
					else
					{
						imagePath = imageFolder + imageStem;
						imageStem = imageStem.substring(0, imageStem.length() - 4);
					}
				}
				else  // When "Writing as PRO files" is selected
					imagePath = imageFolder + imageStem + "_";


				if (exportWithViewer)
				{
					m_ProgressMonitor.setNote(ResImg3D.MSG_CDR_PREPARE_VOLUME);
				}
				
				exportCase.setPathName(imagePath);
				double pixelSize   = m_ImageController.getPixelSizeMM();
				// The cube voxel size is the largest dimension; a 400×400×300 volume gives 400.
				int cubeVoxelSize = Math.max(m_ImageController.getSizeX(),Math.max(m_ImageController.getSizeY(), m_ImageController.getSizeZ()));
				exportCase.setProfacePixelSizeMM(pixelSize);
				exportCase.setProfaceCubeVoxelSize(cubeVoxelSize);
				exportCase.setCpatient(m_CPatient);
				
				int nCompressMode      = 0;
				// Compression selects mode 195; 0 means uncompressed.
				if(compressImage)
					nCompressMode = 195;

				// cstudy is still null here, and exportCImageData tells the writer whether the
				// image's own metadata is exported or must be recreated.
				exportVolumeAndMetadata(skip_volume 	, anonymize, false,  includeproface, 	includeprofaceObj,
										exportCase   	, nCompressMode,enhancedCT, cstudy,		imageFolder,
										imageStem	 	, exportCImageData, bDDXCloud, true);
				success = true;
			}

			catch(Throwable e)
			{
				e.printStackTrace(System.out);
				//error
				String msg  = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + imagePath + "\n" + e;
				RxLogWriter.writeLogMsg(msg,true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				setCursor(DEFAULT_CURSOR);	
			}

			try
			{

				// Delivery is exclusive and checked in order: CD burn, then ISO image, then plain
				// viewer export, then re-import as a new image.
				if (writeToCD)
				{
					// Burning reports progress from 25 to 100 and deletes the temp files
					// afterwards.
					ExportTools.exportWithViewerAndBurn(this, m_ExportFolder, m_App, m_ProgressMonitor, 25, 100, 
							exportWithViewer, viewerType, 
							m_AutoStart, exportLanguage, burningSpeed);
					deleteExportTempFiles();
				}
				else if (createISOImage)
				{
					// The ISO file is placed in the dialog folder and named after the stem, with
					// ".iso" appended unless already present in any case.
					String isoImageFilename = exportDlg.getFolder() + File.separator + imageStem;
					String isoFolder = exportDlg.getFolder() + File.separator;
					File fExportFolder = new File(isoFolder);
					fExportFolder.mkdirs();
					if (!isoImageFilename.toLowerCase().endsWith(".iso"))
						isoImageFilename += ".iso";
					ExportTools.exportWithViewerToISO(this, isoImageFilename, m_ExportFolder, m_App, m_ProgressMonitor, 25, 100, 
							exportWithViewer , 
							viewerType, 
							m_AutoStart, exportLanguage);
					deleteExportTempFiles();
				}
				else if (exportWithViewer)
				{
					// A plain viewer export keeps its files in the chosen folder; progress runs
					// from 99 to 100 only.
					ExportTools.exportWithViewer(this, m_ExportFolder, m_App, m_ProgressMonitor, 99, 100,
							                     viewerType, 
							                     m_AutoStart, exportLanguage);
				}
				else if (createNewImage)
				{
					try
					{
						// Every .pro file in the temp folder is imported as a ProFace image. Every
						// .dcm file is loaded, tagged with patient and user, inserted into the
						// database, filled from the DICOM file, given the comment and a new
						// instance UID, and shown through updateImage.
						File expFolder = new File(m_ExportFolder);
						if (expFolder.exists())
						{
							File[] files = expFolder.listFiles();
							CImage importedCImage = null;
							for (File f : files)
							{
								if (f.getName().toLowerCase().endsWith(".pro"))
									onImportProFaceImage(f, false);
								else if (f.getName().toLowerCase().endsWith(".dcm"))
								{
									DcmImage dicom = new DcmImage();
									dicom.loadFile(f);
									importedCImage = dicom.getCDImage().getCImage();

									// get meta data
									importedCImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
									importedCImage.getImageInfo().setUpdatedBy(m_CUser.getPersonID());
									String comment = importedCImage.getStringAttrib(2); 
									// set comment
									if (comment != null)
									{
										// A non-null comment from the file is prefixed with the
										// export file name, and it later overwrites attribute 2
										// through replaceAttribute.
										comment = exportDlg.getFileName() + " " + comment;
									}
									// set worklist info
									if (m_WorklistEntry != null)
									{
										// Worklist data is attached when the module has a worklist
										// entry; otherwise workstation data is attached instead.
										PMDcmTools.addWorklistInfo(importedCImage, m_WorklistEntry);
									}
									else
									{
										PMDcmTools.addWorkstationInfo(importedCImage);
									}

									// add image to Romexis DB
									importedCImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, importedCImage,
											importedCImage.getArrImage(), 0, false, false);
									// import image data from original DICOM file
									IDicomImportMediator dicomImporter = new DicomImportMediator();
									TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, importedCImage, f.getAbsolutePath(), false, m_CPatient, m_CUser, false);
									// overwrite comment field
									ImageAttrib commentAttrib = new ImageAttrib();
									commentAttrib.setAttribType(2);
									commentAttrib.setStringValue(comment);
									importedCImage.replaceAttribute(commentAttrib);
									
									// generate instance UID
									DicomTools.generateImageInstanceUID(importedCImage);
									
									// update the image in the viewer
									m_ImageController.updateImage(this, importedCImage);
								}
							}	 
							
							// Only the last DICOM image imported in the loop is offered for
							// viewing or added to the list, and temp files are deleted only when a
							// DICOM image was imported.
							if (importedCImage != null) // a image have been imported
							{
								if (m_ProgressMonitor != null)
									closeProgressMonitor();
								
								// ask the user if he wants to display the new image or not
								int opt = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_IMAGE_ADDED_TO_VOLUMES_LIST + ". " + ResImg3D.MSG_OPEN_IMAGE_FOR_VIEWING + "?", ResImg3D.L_EXPORT, JOptionPane.YES_NO_OPTION);
								// Yes clears the current image first, then reloads the new one
								// from the database and displays it.
								if (opt == JOptionPane.YES_OPTION)
								{
									// load the new image
									setCImage(null, false);
									CImage img = readImageFromDB(importedCImage.getImageInfo(), false);
									setCImage(img, true);
								}
								else // add the imported image to the volume select list
								{
									// create image info to be added to the list of images
									ImageInfo imageInfo = new ImageInfo(importedCImage.getImageInfo());

									// updating the select volume list
									if (m_CTImages == null)
										m_CTImages = new LinkedList<ImageInfo>();
									// The new volume is put at the front of the select list, and
									// resetCurrentImage false keeps the volume being viewed.
									m_CTImages.addFirst(imageInfo);
									boolean resetCurrentImage = false;
									setImageList(m_CTImages, false, resetCurrentImage);
								}
								
								deleteExportTempFiles();
							}
						} 
					}
					catch (Exception e)
					{
						e.printStackTrace(System.out);
					} 
				} 
			} 
			catch (Throwable e)
			{
				e.printStackTrace(System.out);
			}
			finally
			{
				// Restores the raw image on every outcome, so the displayed volume gets back its
				// original data after the copy made for export.
				cimage.setRawImage(original);
			}
		} // if we manage to create a image

		if(m_ProgressMonitor != null)
			closeProgressMonitor();

		if (success)
		{
			try
			{
				// Dialog settings are saved per client workstation, and only after the volume and
				// metadata were written without error.
				exportDlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			}
			catch(Throwable e)
			{
				e.printStackTrace(System.out);

				String msg  = e.getMessage();
				RxLogWriter.writeLogMsg(msg,true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
		}
		if (bDDXCloud)
		{
			// In cloud mode a fixed marker entry is appended, so the returned list is never empty
			// for cloud callers.
			String dummy = "DDXExport_dummy";
			alternativeImagePathList.add(dummy);
		}
		return alternativeImagePathList;
	}

	/*
	 * Exports a 3D image case to disk: the volume as DICOM, enabled ProFace overlays as .pro and/or
	 * .obj surface files, the image's values, and an info file that lists what was written.
	 * exportVolumeAndMetadata drives the whole run. It calls exportDcmImageToFile for the volume and
	 * the ProFace helpers for surfaces, collecting every written surface path into the export case's
	 * path list. The imaging proxy and the two controllers are shared by all helpers. For cloud cases,
	 * surface-overlay export coordinates must be prepared before exportCImageValues and cleared after
	 * it.
	 */
	/**
	 * Holds the imaging proxy, workstation and controllers that the export methods below consult for
	 * overlays, surface models and DICOM settings.
	 */

/**
 * Exports the volume as DICOM together with ProFace surfaces and metadata of the export case.
 */
	public void exportVolumeAndMetadata(boolean skip_volume, boolean anonymize,
			boolean anonymizeNameOnly, boolean includeproface, boolean includeprofaceObj, ExportCase exportCase, int nCompressMode, boolean enhancedCT,
			CStudy cstudy, String imageFolder, String imageStem, boolean exportCImageData, boolean bDDXCloud, boolean convertProToObj) throws Exception
	{
		exportCase.setImagingServices3D(this); 
		LinkedList<String> exportedNames = new LinkedList<String>();
		// The volume is skipped only when incremental update is on and a cloud case exists that
		// updates an existing case in its chain; a null cloud case keeps the volume.
		if(exportCase.isIncrementialUpdateEnabled())
		{
			boolean isUpdateToExistingCase = (exportCase.getCloudCase() != null && (exportCase.getCloudCase().isUpdateToExistingCaseInChain()));
			if(isUpdateToExistingCase && exportCase.isIncrementialUpdateEnabled())//i.e. the volume is already uploaded and does not need to be again
			{
				skip_volume = true;
			}
		}
		if (!skip_volume) {
			// Images of type 12 never get DICOM output, so exportedNames stays empty and the info
			// file falls back to the case path name.
			if(!(exportCase.getCImage().getImageType() == 12) ){
				/**
				 * Generate dicom on the fly. Only for volume data
				 */
				CDecodedImage volumeImage = exportCase.getCDecodedImage();
				exportedNames = exportDcmImageToFile(anonymize,
						anonymizeNameOnly, exportCase, nCompressMode, enhancedCT,
						cstudy, exportCase.getPathName(), volumeImage);
			}
		}

		// Paths of .pro and .obj files appended below go into this list, which is later handed to
		// the info file.
		LinkedList<String> alternativeImagePathList = exportCase.getPathList(); 
		if (includeproface) {
			// A missing CImage yields id 0, which skips the overlay fetch entirely.
			int cImageID = exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
			try {
				if (m_ImagingProxy != null && cImageID > 0) {

					LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(cImageID); 
					if (overlays != null) {
						// Counts only grid-based ProFaces that are attempted, so with stem "scan"
						// and folder "/out/" the names run "/out/scan_1.pro", "/out/scan_2.pro";
						// the folder is concatenated directly and needs its trailing separator.
						int i = 1;
						for (Overlay o : overlays) {
							RxLogWriter.writeLogMsg("Overlay: "
									+ o.getPfImageID() + " type: " + o.getType());

							if (o.getType() == 1
									&& o.getEnabled() == 1) {
								// Prefers the model held by the surface controller and falls back
								// to one built from the ProFace image.
								SurfaceModel sm = getSurfaceModelFromController(o);
								if(sm == null){
									sm = getSurfaceModelFromProfaceImage(o);
								}
								if (sm != null && sm.isGridBasedProface()) {
									String proFilename = imageStem + "_" + Integer.toString(i) + ".pro";
									String profaceFilePath = imageFolder + proFilename;
									RxLogWriter.writeLogMsg("Exporting ProFaces.");

									// Only a non-null result records the path and its annotations;
									// annotations are keyed by the bare file name, not the full
									// path.
									CImage profaceCImage = TransferTools.exportProFace(m_ImagingProxy, profaceFilePath, o, exportCase);
									if (profaceCImage != null) {
										alternativeImagePathList.add(profaceFilePath);
										LinkedList<CAnnotation> annotations = profaceCImage.getActiveCAnnotations();
										Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = TransferTools.exportAnnotationsAndChildAnnos(null, annotations);
										exportCase.addCloudSMsAnnotation(proFilename, annoHash);
									}
									i++;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// One failing overlay aborts the remaining .pro exports, but the rest of the
				// export still runs.
				RxLogWriter.writeStackTrace(e);
			}
		}
		if(includeprofaceObj){
			 // Fetches the overlays again on its own, independent of whether .pro export ran.
			 exportProFaceObj(exportCase, imageFolder, imageStem, alternativeImagePathList, convertProToObj);

		}
		String infofileImgPath = exportCase.getPathName();
		// Without enhanced CT, the info file points at the lexicographically first DICOM file
		// written, e.g. of "img_002.dcm" and "img_001.dcm" it picks "img_001.dcm".
		if (!enhancedCT && exportedNames != null && exportedNames.size() > 0) {
			java.util.Collections.sort(exportedNames);
			infofileImgPath = exportedNames.getFirst();
		}
		if(exportCImageData)
		{
			if(exportCase.isCloudCase() && exportCase.getCImage().getImageType() != 12 ){
				// Export coordinates come from the ActionController when it has surface overlay
				// models, otherwise they are computed directly from the image's CSurfaceOverlays.
				if(m_ActionController != null && m_ActionController.getSurfaceOverlayModels() != null && !m_ActionController.getSurfaceOverlayModels().isEmpty() ){
					m_ActionController.onExport(false);
				} else {
					prepareExportCoordinatesForSurfaceOverlays(exportCase.getCImage(), false );
				}
			}
			TransferTools.exportCImageValues(exportCase);
			// Cleanup failures are only printed, so a successful value export is never undone by
			// them.
			try {
				if(m_ActionController != null){
					m_ActionController.onExportDone();
				}
				else{
					clearExportCoordinatesFromSurfaceOverlays(exportCase.getCImage());
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// The info file is not written when bDDXCloud is true.
		if(!bDDXCloud){ 
			writeImageInfoFile(infofileImgPath, exportCase.getCDecodedImage(),
				anonymize, anonymizeNameOnly, enhancedCT,
				alternativeImagePathList, exportCase.getDescription());
		}
	}

	// Writes enabled ProFace overlays as .obj files into the given folder
	private void exportProFaceObj(ExportCase exportCase, String path,
								  String infoFileWithoutSuffix, LinkedList<String> alternativeImagePathList,
								  boolean convertProToObj) {
		int cImageID =  exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
		LinkedList<Overlay> overlays = null;
		if (m_ImagingProxy != null && cImageID > 0) {
			try {
				// A fetch failure leaves overlays null, so no .obj is written.
				overlays = m_ImagingProxy.getOverlays(cImageID);
			} catch (RemoteException | SQLException e) {
				RxLogWriter.writeStackTrace(e);
			}
			if (overlays != null) {
				// A mutable counter is needed inside the lambda; unlike the .pro numbering, it
				// advances for every enabled type-1 overlay even when no file results.
				AtomicInteger i = new AtomicInteger(1);
				overlays.stream().filter(o -> (o.getType() == 1 && o.getEnabled() == 1 )).forEach( o -> {
					String nameObj = infoFileWithoutSuffix + "_" + i.getAndIncrement();
					RxLogWriter.writeLogMsg("Exporting ProFaces as .obj.");
					SurfaceModel sm = getSurfaceModelFromController(o);
					if(sm == null){
						sm = getSurfaceModelFromProfaceImage(o);
					}
					// Non-grid models are always written; grid-based ones are written only when
					// convertProToObj asks for conversion.
					if (sm != null && (!sm.isGridBasedProface() || convertProToObj)){
						// Places the ProFace surface in the CBCT volume's coordinate space before
						// writing.
						Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, exportCase.getCImage());
						ObjFileWriter objConverter = new ObjFileWriter();
						String[] filenames = objConverter.writeSurfaceModelAsOBJ(sm, tfx, path, nameObj, false);
						if(filenames != null) {
							alternativeImagePathList.add(path + nameObj + "." + "obj");
							if(exportCase.isCloudCase()){
								// For cloud cases, the local cloud attributes of the surface's
								// owning image are updated after a successful write.
								TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, sm.getOwnerCImage(), exportCase.getCloudCase());
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Returns null when no ProFace image can be obtained for the overlay; the returned model is
	 * linked back to the overlay.
	 */
	private SurfaceModel getSurfaceModelFromProfaceImage(Overlay o){
		CImage profaceImage = TransferTools.getProFaceCImage(m_ImagingProxy, o); 
		if(profaceImage != null){
			SurfaceModel sm = new SurfaceModel(profaceImage);
			sm.setOverlay(o);
			return sm;
		}
		return null;
	}

	/**
	 * Matches by overlay id; if several models match, findAny may return any of them.
	 */
	private SurfaceModel getSurfaceModelFromController(Overlay overlay){
		if(m_SurfaceController != null && m_SurfaceController.hasSurfaceModels()){
			return m_SurfaceController.getSurfaceModels()
					.stream()
					.filter(sm -> (sm.getOverlay() != null && sm.getOverlay().getOverlayID() == overlay.getOverlayID()))
					.findAny()
					.orElse(null);
		}
		return null;
	}


	@Override
	public LinkedList<String> exportDcmImageToFile(boolean anonymize,
			boolean anonymizeNameOnly, ExportCase exportCase,
			int nCompressMode, boolean enhancedCT, CStudy cstudy, String pathName, CDecodedImage volumeImage) throws Exception{
		// Fixed options for this export: processed image, no VOI LUT and no forced SOP classes or
		// modalities.
		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
		// AE title is looked up by this workstation's device id.
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		LinkedList<String>exportedNames = DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(), volumeImage, useProcessedImage, enhancedCT, cstudy, pathName, null, false, false, anonymize, 1, anonymizeNameOnly, sendVOI_LUT, forcedSOPClasses, forcedModalities , null, nCompressMode, null);
		return exportedNames;
	}

	/**
	 * For each qualifying overlay, builds a positioned model in the volume's dimensions and stores
	 * its export coordinates; uniteTeeth is passed straight through.
	 */
	private void prepareExportCoordinatesForSurfaceOverlays(CImage cimage, boolean uniteTeeth) {
		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		SurfaceOverlayModel surfModel = null;

		if(cimage.getRawImage() != null){

			int sizeX = cimage.getRawImage().getWidth();
			int sizeY = cimage.getRawImage().getHeight();
			int sizeZ = cimage.getRawImage().getNumFrames();
			if(csurfs != null) // if csurfs is null no surface model exists for this image
				for (CSurfaceOverlay csurf : csurfs)
				{
					// Only overlays with status 1 that are dental models, segmented teeth,
					// surgical guides or imported crowns are processed.
					if(csurf.getSurfaceOverlay().getStatus() != 1 ||!(csurf.isDentalModel() || csurf.isSegmentedTooth() || csurf.isSurgiGuide() || csurf.isImportedCrown() ))
						continue;
					if (csurf.getVerticesF() == null) {// only if not already loaded
						try {
							// If loading fails, the error is logged and the overlay is processed
							// with whatever data it already had.
							csurf = m_ImagingProxy.loadBinaryData(csurf);
						} catch (Exception e) {
							RxLogWriter.writeStackTrace(e);
						}
					}
					Integer itemid = new Integer(csurf.getSurfaceOverlay().getSurfaceOverlayID());
					surfModel = new SurfaceOverlayModel(csurf, cimage.getPixelSize_mm());
					surfModel.setDataDimensions(sizeX, sizeY, sizeZ);

					double pixelSize = cimage.getPixelSize_mm();

					// sizeZ-1 is the last frame index, e.g. 400 frames give 399.
					MeshObject meshobj = new MeshObject(pixelSize, sizeZ-1, surfModel.getMovementMatrix());
					surfModel.convertVerticesToFittingPosition(sizeZ-1, pixelSize, meshobj, true, true);
					Shape3D shape = surfModel.createShape3D();
					surfModel.setInitValues(shape, meshobj);
					surfModel.set3DShape(shape);
					surfModel.updateExportCoordinates(uniteTeeth);
				}
		}
		else{
			// Without raw image data the dimensions are unknown, so no export coordinates are
			// prepared.
			RxLogWriter.writeLogMsg("CLOUD expection: raw image data was null, cannot determ model dimensions");
		}

	}

	/**
	 * Nulls the export coordinates of every surface overlay on the image, including those that
	 * were never prepared.
	 */
	private void clearExportCoordinatesFromSurfaceOverlays(CImage cimage) {

		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		for (CSurfaceOverlay csurf : csurfs)
		{
			csurf.setExportCoords(null);
		}
	}

	/*
	 * Exports the currently shown 3D surface scan to files, and to a cloud sender when bDDXCloud is
	 * set. exportSurfaceImage first checks that a shape is selected and can be exported. It then fills
	 * an ExportSurfaceScanDlg either from the caller's defaults or from the user, and works out a
	 * folder and filename. All writing runs on a background thread that reports to a ProgressMonitor.
	 * That thread writes the scan and then either hands image data to the DDX sender dialog or writes
	 * a text info file beside the export. Two writeImageInfoFile variants turn a path into a ".txt"
	 * info-file path and delegate to ImgExporter.writeInfoFile.
	 */
	/**
	 * Main Module class for 3D Imaging.
	 */
    
        /**
         * Returns false when validation fails or the dialog is cancelled, and true otherwise; true
         * means the worker was started (or that m_SurfaceScanUI was null), not that files were
         * written, since all writing happens asynchronously.
         */
        public boolean exportSurfaceImage(boolean bDDXCloud, boolean use_defaults, String path_in, 
			String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted, boolean skip_volume, int binning_in) {

    
        // The cloud path needs a concrete shape, so a selection is forced before the dialog is
        // built.
        if (bDDXCloud)
        {
            int iSelectedPatID = m_SurfaceScanUI.getCImageIDForSelected();
            if (iSelectedPatID < 0)
            {
                // A negative CImage ID means nothing is selected, so setSelected is asked to pick
                // one.
                m_SurfaceScanUI.setSelected();      // select image, if none is selected
            }
            // If even after setSelected there is no selected or single shape, the user is warned
            // and the export stops.
            ControllableShape3D shapes = m_SurfaceScanUI.getSelectedOrOnlyShape();
            if (shapes == null)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(),
                        ResImg3D.MSG_SELECT_IMAGE,
                        ResImg3D.MSG_WARNING,
                        JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        
        // The dialog is built in both modes; with defaults it is never shown and serves only as a
        // holder of export settings.
        final ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg(this, m_ButtonExport,bDDXCloud);
        
		
		// These checks are skipped when use_defaults is true, and the exportability check is also
		// skipped for cloud exports.
		if (m_SurfaceScanUI != null && !use_defaults) {
			if (!m_SurfaceScanUI.isShapeSelected()) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(),
						ResImg3D.MSG_SELECT_IMAGE,
						ResImg3D.MSG_WARNING,
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			if (!m_SurfaceScanUI.isShapeExportable() && !bDDXCloud) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(),
						ResImg3D.MSG_IMAGE_CANT_BE_EXPORTED,
						ResImg3D.MSG_WARNING,
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		
		// The PRO type is offered only for grid-based PROFACE surfaces; any exception here is
		// logged and does not stop the export.
		try{
            SurfaceModel.SurfaceType sType = m_SurfaceScanUI.getSurfaceType();
            if(sType == SurfaceModel.SurfaceType.PROFACE && m_SurfaceScanUI.getSurfaceModel().isGridBasedProface()){
                    exportSurfaceScanDlg.enableProType(true);
            }
            else{
                    exportSurfaceScanDlg.enableProType(false);
            }
		}
		catch(Exception e){
			RxLogWriter.writeStackTrace(e);
		}

		// Defaults apply only when both path_in and name_in are non-null; otherwise the dialog is
		// shown even if use_defaults is true. Type 2 is the value that later maps to STL naming
		// and the "stl" info format.
		if(use_defaults && path_in != null && name_in != null){
			exportSurfaceScanDlg.setFolder(path_in);
			exportSurfaceScanDlg.setFilename(name_in);
			exportSurfaceScanDlg.setExportType(2);
			exportSurfaceScanDlg.setExportWithActiveOffset(true);
			exportSurfaceScanDlg.setExportWithViewer(false);
		}
		else{
			exportSurfaceScanDlg.setVisible(true);
			// dialog cancelled
			if (exportSurfaceScanDlg.getReturnValue() != JOptionPane.OK_OPTION) {
				return false;
			}
		}

        // The dialog's choices are copied into finals before the thread starts, so the anonymous
        // Thread can capture them and later dialog changes cannot affect the running export.
        final int exportType = exportSurfaceScanDlg.getExportType();
        final boolean useActiveOverlayOffset = exportSurfaceScanDlg.getExportWithActiveOffset();
        final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();
        final boolean viewerAutoStart = exportSurfaceScanDlg.getViewerAutoStart();
        final String viewerLanguage = exportSurfaceScanDlg.getViewerLanguageAbbreviation();
        final int viewerPlatform = exportSurfaceScanDlg.getViewerPlatform();
        final boolean useCloud = bDDXCloud;
        final boolean includeModifications = exportSurfaceScanDlg.getIncludeModifications();
        
        
        String filename_tmp = null;
        String folder_tmp = null;
        ImageInfo iInfo = null;
        CImage cimage = null;
        // Cloud naming uses the DDX export folder and the first attribute of type 3 as the
        // filename; with attribute types [1, 3, 3] the first type-3 value wins.
        if (bDDXCloud)
        {
            int iSelectedPatID = m_SurfaceScanUI.getCImageIDForSelected();
            ImageInfo ii = new ImageInfo();
            ii.setImageID(iSelectedPatID);
            try {
                boolean getPixels    = false;
                boolean getThumbnail = false;
                // Metadata only; if the call fails, cimage and iInfo stay null and the name falls
                // back to a timestamp.
                cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                iInfo = cimage.getImageInfo();
                
            }
            catch (Exception e) {
                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan. Surface not selected?", e);
            }
            
            folder_tmp = m_DDXServices.getExportFolderName();
            String fileName = "";
            if (cimage != null)
            {
                LinkedList<ImageAttrib> attribs = cimage.getAttributes();
                int nAttribLen = attribs.size();
                for (int j = 0; j < nAttribLen; j++)
                {
                    ImageAttrib imgAtt = attribs.get(j);
                    if (imgAtt.getAttribType() == 3)
                    {
                        fileName = imgAtt.getStringValue();
                        break;
                    }
                }
                // A type-3 attribute with an empty value also falls back to "image" followed by
                // the date and time.
                if (fileName.isEmpty())
                {
                    fileName = "image"+ RxTimeTools.getDateTime();
                }
                
            }
            else
            {
                fileName = "image"+ RxTimeTools.getDateTime();
            }
            filename_tmp = fileName;

        }
        else
        {
            // Outside the cloud path, the folder and filename are taken exactly as the dialog
            // holds them.
            folder_tmp = exportSurfaceScanDlg.getFolder();
            filename_tmp = exportSurfaceScanDlg.getFilename();
        }
        final String folder = folder_tmp;
        final String filename = filename_tmp;
        
        
		// When m_SurfaceScanUI is null nothing is exported, yet the method still returns true.
		if (m_SurfaceScanUI != null) {
			// Zero popup delays make the monitor appear at once, and progress 1 of 100 shows that
			// the export has started.
			m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_EXPORT,
					ResImg3D.MSG_WRITING_DATA, 0, 100);
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			// Final copies let the worker thread read the cloud image data.
			final ImageInfo iInfoForDDX = iInfo;
			final CImage cimageForDDX = cimage;
                        

			
			// The thread name carries a timestamp so that concurrent or repeated exports can be
			// told apart.
			export_progressthread = new Thread("ExportSurfaceScanThread "
					+ RxTimeTools.getDateTimeString()) {
				
    			@Override
    			public void run() {
                    
                    // create DICOM attribute lists for STL/PLY storage export
                    AttributeList[] lists = null;
                    // Types 100 and 101 encode the controller's current scan as STL or PLY bytes
                    // and wrap them in DICOM attribute lists; lists stays null for other types or
                    // when there is no current scan.
                    if(exportType == SurfaceScanUI.TYPE_DICOM_STL || exportType == SurfaceScanUI.TYPE_DICOM_PLY){
                        CImage currentImage = m_SurfaceController.getCurrentScan();
                        byte[] encapsulatedSTLData = null;
                        String mime = null;
                        
                        if(currentImage != null && exportType == SurfaceScanUI.TYPE_DICOM_STL){
                            mime = "model/stl";
                            encapsulatedSTLData = PMEncapsulatedSTLIOD.createSTLBytes(currentImage);
                        }
                        else if(currentImage != null && exportType == SurfaceScanUI.TYPE_DICOM_PLY){
                            mime = "model/ply";
                            encapsulatedSTLData = PMEncapsulatedSTLIOD.createPLYBytes(currentImage);
                        }
                        
                        if(encapsulatedSTLData != null){
                            // UIDs are refreshed through the proxy before the attribute lists are
                            // built from the image.
                            PMEncapsulatedSTLIOD.updateNecessaryUIDs(m_ImagingProxy, currentImage);
                            lists = PMEncapsulatedSTLIOD.getAttributeLists(m_CPatient, 
                                    null, null, null, currentImage, false, null, mime, encapsulatedSTLData);
                        }
                    }
				
					try {
                        // A viewer export writes the scan into
                        // folder/VIEWER_EXPORT_IMAGE_FOLDER/filename/; for example folder "out"
                        // and filename "scan" give "out/<viewer folder>/scan/". The viewer bundle
                        // then goes into folder.
                        if (exportWithViewer){
                            String imagePath = folder
                            + FileTools.getFileSeparator()
                            + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER
                            + FileTools.getFileSeparator()
                            + filename
                            + FileTools.getFileSeparator();

                            m_SurfaceScanUI.exportSurfaceScan(
                                imagePath,
                                filename,
                                exportType,
                                useActiveOverlayOffset,
                                useCloud,
                                includeModifications,
                                lists);

                            ExportTools.exportWithViewer(Img3DModule.this, folder,
                                m_App, m_ProgressMonitor, 2,
                                100, viewerPlatform,
                                viewerAutoStart,
                                viewerLanguage);
                        } else if (use_defaults){
                            // The defaults path exports every visible scan and keeps the returned
                            // paths; it does not pass includeModifications or the DICOM lists.
                            alternativeImagePathList = m_SurfaceScanUI.exportAllVisibleSurfaceScans(
                                folder,
                                filename,
                                exportType,
                                useActiveOverlayOffset,
                                useCloud);

                        } else {
                            // A plain export writes the selected scan straight into the chosen
                            // folder.
                            m_SurfaceScanUI.exportSurfaceScan(folder,
                                filename, exportType,
                                useActiveOverlayOffset,
                                useCloud,
                                includeModifications,
                                lists);

                        }

                        // A cloud export builds the full file name from the type: 2 gives
                        // folder/filename.STL with image type 8, while 1 and 0 give OBJ and PRO
                        // and leave the type at -1.
                        if(useCloud){
                            String fileName = folder + FileTools.getFileSeparator() + filename + ".";
                            int imType = -1;
                            if(exportType == SurfaceScanUI.TYPE_STL){
                                fileName += "STL";
                                imType = 8;
                            }
                            else if(exportType == SurfaceScanUI.TYPE_OBJ){
                                fileName += "OBJ";
                            }
                            else if(exportType == SurfaceScanUI.TYPE_PRO){
                                fileName += "PRO";
                            }
                            m_DDXServices.setExportFileName(fileName);
                            int numImages   = 1;
                            ImageInfo[] imageInfos  = new ImageInfo[numImages];
                            // The sender dialog takes parallel arrays, here of length one for the
                            // single exported scan.
                            LinkedList<ImageAttrib> [] imageAttribs = new LinkedList[numImages];
                            
                            if (cimageForDDX != null)
                            {
                                imageInfos[0] = iInfoForDDX;
                                LinkedList<ImageAttrib> attribs = cimageForDDX.getAttributes();
                                imageAttribs[0] = attribs;
                            }
                            else
                            {   // In this case we have to fill data manually, since actual CImage is missing
                                // Built only when the CImage lookup failed earlier, using the
                                // image type chosen above.
                                ImageInfo ii = new ImageInfo();
                                ii.setImageType(imType);
                                imageInfos[0] = ii;
                                ImageAttrib att = new ImageAttrib();
                                att.setStringValue("surface not selected");
                                LinkedList<ImageAttrib> attribs = new LinkedList<>();
                                attribs.add(att);
                                imageAttribs[0] = attribs;

                            }
                            
                            // This is a single one-second wait; an interruption during it is
                            // swallowed.
                            if (m_ddxSenderDlg == null)
                            {   // try to wait a while for the dialog to init
                                try
                                {
                                    Thread.sleep(1000);
                                }
                                catch(Exception e){}
                            }
                            if (m_ddxSenderDlg != null)
                            {
                                m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
                                // createDDXInfo receives the original iInfoForDDX, which is null
                                // when the fallback ImageInfo was used.
                                createDDXInfo(iInfoForDDX, imageAttribs);
                            }
                            else
                            {
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Sender dialog does not exists yet. Cannot update file data");
                            }
                        }
                        else
                        {
                            // The info file goes beside the exported scan, so the viewer subfolder
                            // is repeated here.
                            String imagePath = folder;
                            if (exportWithViewer){
                                imagePath = imagePath 
                                
                                + FileTools.getFileSeparator()
                                + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER
                                + FileTools.getFileSeparator()
                                + filename
                                + FileTools.getFileSeparator();
                            }
                            
                            
                            // The CImage is fetched again at thread time, using whatever is
                            // selected now, to supply the patient image data for the info file.
                            int iSelectedPatID =  m_SurfaceScanUI.getCImageIDForSelected();
                            ImageInfo ii = new ImageInfo();
                            ii.setImageID(iSelectedPatID);
                            CImage cimage = null;
                            try {
                                boolean getPixels    = false;
                                boolean getThumbnail = false;
                                cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);

                            }
                            catch (Exception e) {
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
                            }
                            
                            // The last extension is dropped only when the dot is not the first
                            // character: "scan.v2" gives "scan.txt", while ".hidden" gives
                            // ".hidden.txt".
                            String infoPath = imagePath + FileTools.getFileSeparator() + filename + ".txt";
                            int suffixIndex = filename.lastIndexOf(".");
                            if(suffixIndex > 0) {
                                infoPath = imagePath + FileTools.getFileSeparator() + filename.substring(0, suffixIndex) +  ".txt";
                            }
                            ImageInfo infoToWrite = cimage.getImageInfo();
                            // Types 0 to 3 map to pro, obj, stl and ply; any other type, including
                            // 100 and 101, keeps the format already stored in the ImageInfo.
                            switch(exportType){
                                case SurfaceScanUI.TYPE_PRO:  infoToWrite.setImageFormat("pro"); break;
                                case SurfaceScanUI.TYPE_OBJ:  infoToWrite.setImageFormat("obj"); break;
                                case SurfaceScanUI.TYPE_STL:  infoToWrite.setImageFormat("stl"); break;
                                case SurfaceScanUI.TYPE_PLY:  infoToWrite.setImageFormat("ply"); break;
                                default: break;
                            }
                            // A failure to write the info file is logged and printed, but the
                            // export itself still counts as finished.
                            try{
                                ExportTools.writeImageInfoFile(cimage, 
                                                               m_CPatient, 
                                                               m_CUser.getCPerson(), 
                                                               infoPath, 
                                                               infoToWrite, 
                                                               false);
                            }
                            catch(Exception e){
                                e.printStackTrace(System.out);
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to write image info file for surface scan - " + infoPath, e);
                            }
                        }

					} catch (Throwable e1) {
						// Any Throwable from the export is reported in a dialog; a null message or
						// the literal text "null" is shown as "N/A".
						e1.printStackTrace(System.out);
						String decoratedErrorMsg = e1.getMessage();
						if (decoratedErrorMsg == null || decoratedErrorMsg.equalsIgnoreCase("null")) {
							decoratedErrorMsg = "N/A";
						}
						String msg = ResImg3D.MSG_ERROR_DURING_EXPORT + " " + decoratedErrorMsg;
						RxLogWriter.writeLogMsg(msg, true);
						JOptionPane.showMessageDialog(Img3DModule.this,
								msg, ResImg.L_EXPORT,
								JOptionPane.ERROR_MESSAGE);
					} finally {
						// Always closes the monitor and saves the dialog settings for this
						// workstation, whatever the outcome; a failure while saving settings is
						// only logged.
						m_ProgressMonitor.close();

						try {
							exportSurfaceScanDlg.updateSettings(
									m_BaseProxy, m_ClientWorkstation.getDeviceID());
						} catch (Throwable e1) {
							e1.printStackTrace(System.out);
							String msg = e1.getMessage();
							RxLogWriter.writeLogMsg(msg, true);
						}

					}
				}
			};

			export_progressthread.start();
		}
		return true;
        }
    
	/**
	 * Appends ".txt" to the given base path and passes a null operator when user is null; it
	 * always passes false for the anonymize flag.
	 */
	@Override
	public void writeImageInfoFile(CDecodedImage cdimage,String format,
                                       CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly, 
                                       String caseDescription, CUser user) {
            CPerson operator    = user == null ? null : user.getCPerson();
            String infofilePath = infoFileWithoutSuffix + ".txt";
            RxLogWriter.writeLogMsg("Cloud: Writing info file " + infofilePath);
            ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath, false, anonymizeNameOnly, caseDescription);
        }
    
    
        /**
         * Strips the last extension from imgPath, so "img.dcm" gives "img.txt", writes the info
         * file as format "dcm", and uses the current user's CPerson as provider.
         */
        private void writeImageInfoFile(String imgPath,
                                    CDecodedImage cdi, boolean anonymize, boolean anonymizeNameOnly, 
                                    boolean enhancedCT, LinkedList<String> alternativeImagePathList, String description) {        
            String infoPath = imgPath + ".txt";
            int suffixIndex = imgPath.lastIndexOf(".");
            if(suffixIndex > 0){
                infoPath = imgPath.substring(0, suffixIndex) + ".txt";
            }
            
            CPerson provider = m_CUser.getCPerson();
            ImgExporter.writeInfoFile(cdi, "dcm", m_CPatient, provider, infoPath, anonymize, anonymizeNameOnly, enhancedCT, alternativeImagePathList, description);

	}

	/*
	 * Prepares a 3D volume for export by clamping its voxel values and burning nerve, implant,
	 * abutment and segmented-tooth overlays into the voxels as label values at the top of the value
	 * range. It also offers a file chooser for import, temp-folder cleanup and ProModel dialogs.
	 * burnOverlayModels picks an orientation, clamps voxels into a new RawImage, draws nerves as
	 * spheres along their splines, and passes implants and teeth to burnOverlayModel, which rasterises
	 * each slice into a shared ARGB image. m_ImageController, m_ActionController and the orientation
	 * arrays must be set before burning, and m_ImportFolder carries the last import folder between
	 * chooser calls.
	 */
	/** ImagePanel for 3D.
	*
	*/

  /**
   * Replaces the raw image of cimage with a clamped copy and, on request, labels overlay voxels
   * with values above the clamp limit. factor is the ratio between overlay coordinates and voxel
   * indices of cimage. Any Throwable is logged and shown in an error dialog; if it occurs after
   * setRawImage, cimage keeps the partly burned volume.
   */
  public void burnOverlayModels(CImage cimage,
                                final int bitdepth,
                                final boolean burnNervesAndImplants,
                                final boolean burnTooth,
                                final boolean exportOriginal,
                                final int factor,
                                final boolean newalloc)
  {
    try
    {
      // With no burning and a bit depth other than 12, the voxels are left untouched and only the
      // maximum is declared as 0x7FFF.
      if (bitdepth != 12 && !burnNervesAndImplants && !burnTooth)
        cimage.getRawImage().setMaxValue(0x7FFF);     // just set max value to true
      else
      {
        RawImage original = cimage.getRawImage();
        short[][] newdata = null;
        // When newalloc is true, the clamped values are written back into the original's own
        // arrays; otherwise fresh arrays of the same frame count and slice size are filled.
        if (newalloc)
          newdata = original.getData16();
        else
          newdata = new short[original.getNumFrames()][original.getWidth()*original.getHeight()];
        RawImage temp = new RawImage(original.getWidth(), original.getHeight(), original.getNumFrames(), newdata, null);
        short[][] odata = original.getData16();
        int max = 0x7FFF;
        if (bitdepth == 12) max = 0xFFF;

        // Nerves and overlays are projected in this orientation: a reset view for exportOriginal,
        // a reset view set to the explorer's Z axis for UI "E", and the first panoramic
        // orientation otherwise.
        CubeOrientation orientation;
        if (exportOriginal)
        {
          orientation = this.m_ImageController.getNewCubeOrientation(0, false);
          orientation.resetView(true);
        } else
          if (this.getCurrentUI().getUIKey().equals("E"))
          {
            orientation = this.m_ImageController.getNewCubeOrientation(0, false);
            orientation.resetView(true);
            CubeOrientation.Orientation orient = this.m_ExplorerOrientations[0].getOrientation(CubeOrientation.DIR_Z);
            orientation.setOrientation(orient.m_BaseX, orient.m_BaseY, orient.m_BaseZ, orient.getCenter(), true);
          }
          else
            orientation = this.m_PanoramicOrientations[0];


        // One value per nerve, implant and surface overlay is reserved below the limit. Example:
        // bitdepth 12 gives 4095; two nerves and three implants give max 4090, so tissue is
        // clamped to 4090 and labels start at 4091.
        HashMap<Integer,SplineModel> nerves = this.m_ImageController.getNerves();
        if (burnNervesAndImplants && nerves != null && !nerves.isEmpty())
          max -= nerves.size();

        HashMap<Integer,ImplantModel> implants = this.m_ImageController.getImplants();
        if (burnNervesAndImplants && implants != null && !implants.isEmpty())
          max -= implants.size();

        HashMap<Integer,SurfaceOverlayModel> stls = this.m_ImageController.getSurfaceOverlays();
        if (burnTooth && stls != null && !stls.isEmpty())
          max -= stls.size();

        // Every voxel is clamped to max, so no tissue value can equal a later label.
        for (int i=0; i<newdata.length; i++)
          for (int j=0; j < newdata[i].length; j++)
          {
            int v = odata[i][j];
            if (v > max)
              v = max;
            newdata[i][j] = (short)v;
          }
        if (bitdepth == 12)
          temp.setMaxValue(0xFFF);     // just set max value to true
        else
          temp.setMaxValue(0x7FFF);    // just set max value to true
        cimage.setRawImage(temp);

        double factord = factor;
        if (burnNervesAndImplants || burnTooth)
        {
          // cval advances once per burned model, so each nerve, implant and abutment gets its own
          // label. Abutments use values beyond the count reserved above.
          int cval = max + 1;

          int xOrig = original.getWidth();
          int yOrig = original.getHeight();
          int zOrig = original.getNumFrames();
          if (nerves != null && burnNervesAndImplants)
          {
            for (int key : nerves.keySet())
            {
              SplineModel nerve = nerves.get(key);
              // The nerve radius is converted from millimetres to voxels. Example: diameter 2.4 mm
              // with 0.2 mm pixels gives hdiam 6 and ir 6.
              double hdiam = nerve.getDiameter_mm()/2d/cimage.getPixelSize_mm();
              int ir = (int)(hdiam+0.5);

              // With exportOriginal the spline is taken without an orientation; otherwise it is
              // taken in the chosen orientation.
              Point3d[] coords = nerve.getSplineAsPoints(exportOriginal ? null : orientation);
              for (Point3d p: coords)
              {
                // Spline points are divided by factor and rounded. Example: x = 101 with factor 2
                // gives 51. Points outside the volume are skipped rather than clipped.
                final int x = (int)(p.x/factord+0.5);
                final int y = (int)(p.y/factord+0.5);
                final int z = (int)(p.z/factord+0.5);
                if (x < 0 || x >= xOrig || y < 0 || y >= yOrig || z < 0 || z >= zOrig)
                  continue;
                newdata[z][y*xOrig+x] = (short)cval;
                // For radii above one voxel, the box from centre-ir up to centre+ir-1 is scanned,
                // and voxels within hdiam of the centre are labelled, forming a ball around each
                // spline point.
                if (ir > 1)
                {
                  for (int nz=z-ir; nz < z+ir; nz++)
                    for (int ny=y-ir; ny < y+ir; ny++)
                      for (int nx=x-ir; nx < x+ir; nx++)
                      {
                        double d = Math.sqrt((nz-z)*(nz-z)+(ny-y)*(ny-y)+(nx-x)*(nx-x));
                        if (d <= hdiam)
                          if (nx >= 0 && nx < xOrig && ny >= 0 && ny < yOrig && nz >= 0 && nz < zOrig)
                            newdata[nz][ny*xOrig+nx] = (short)cval;
                      }
                }
              }
              cval++;
            }
          }

          // One ARGB image of slice size is shared by all implant and tooth burns;
          // burnOverlayModel clears it before drawing each slice.
          BufferedImage implant_draw = new BufferedImage(xOrig,yOrig, BufferedImage.TYPE_INT_ARGB);

          if (implants != null && burnNervesAndImplants)
          {
            for (int key : implants.keySet())
            {
              ImplantModel implant = implants.get(key);
              burnOverlayModel(implant, orientation, xOrig, yOrig, zOrig,
                               factor, cval, newdata, implant_draw);
              cval++;
              if (implant.hasAbutment())
              {
                burnOverlayModel(implant.getAbutmentModel(), orientation, xOrig, yOrig, zOrig,
                                 factor, cval, newdata, implant_draw);
                cval++;
              }
            }
          }

          if (stls != null && burnTooth)
          {
            for (int key : stls.keySet())
            {
              SurfaceOverlayModel stl = stls.get(key);
              if (stl.isSegmentedTooth())
              {
                // Segmented teeth are written with the fixed value 8, not with cval, although cval
                // still advances.
                burnOverlayModel(stl, orientation,
                                 xOrig, yOrig, zOrig,
                                 factor, 8, newdata, implant_draw);
                cval++;
              }
            }
          }


        }
      }


    }
    catch (Throwable e)
    {
      String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
      RxLogWriter.writeLogMsg(msg, e);
      msg += "\n";
      msg += e;
      JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
    }

  }

  /**
   * Burns one overlay into newdata slice by slice. For output slice z it projects the overlay at
   * z*factor, draws the projection scaled by 1/factor into implant_draw, and labels the voxels
   * under non-black pixels with cval.
   */
  private void burnOverlayModel(final OverlayModel overlay, final CubeOrientation orient,
                                final int xOrig, final int yOrig, final int zOrig,
                                final int factor, final int cval, final short[][] newdata,
                                final BufferedImage implant_draw)
  {
    // The overlay gets the current implant plan and the controller's data size before any
    // projection is asked for.
    overlay.setImplantPlanModel(this.m_ActionController.getImplantPlanModel());
    overlay.setDataDimensions(this.m_ImageController.getSizeX(),
                           this.m_ImageController.getSizeY(),
                           this.m_ImageController.getSizeZ());
    Graphics2D g2=null;
    // 15: segmented tooth (filled), 1: implant outline
    final int type = overlay.isSegmentedTooth() ? 15 : 1;
    for (int z=0; z < zOrig; z++)
    {
      Implant2D imp2;
      // A realistic projection is used when one is available, and the cylinder projection is used
      // otherwise. Slices where the overlay yields nothing are skipped.
      if (overlay.isRealistic())
      {
        imp2 = overlay.get2DPlaneRealisticProjection(orient, "CA", z*factor, null, type);
        if (!imp2.hasRealisticShape())
          imp2 = overlay.get2DPlaneCylinderProjection("CA", orient, z*factor, type);
      }
      else
        imp2 = overlay.get2DPlaneCylinderProjection("CA", orient, z*factor, type);
      if (imp2 == null)
        continue;
      // The shared image is filled black before each draw, so pixels drawn for an earlier slice or
      // model never leak into this one.
      g2 = implant_draw.createGraphics();
      g2.setColor(Color.BLACK);
      g2.fillRect(0, 0, xOrig, yOrig);
      g2.dispose();
      imp2.drawOnImage(implant_draw, true, false, 1.0/factor, 0,0, false);
      // The cast holds because implant_draw is created as TYPE_INT_ARGB, so its pixels can be
      // compared directly with the packed RGB value of black.
      int[] datab = ((DataBufferInt)implant_draw.getRaster().getDataBuffer()).getData();
      final int black = Color.BLACK.getRGB();
      for (int by = 0; by < yOrig; by++)
        for (int bx = 0; bx < xOrig; bx++)
        {
          if (datab[by*xOrig+bx] != black)
          {
            if (type == 15)
              newdata[z][by*xOrig+bx] = (short)cval;
            else
            {
              // For outlines, a drawn pixel is labelled only if its 3x3 neighbourhood holds at
              // least one black pixel. Interior pixels are skipped, so the outline alone is
              // burned.
              int count = 0;
              // must be at least one black in neighbourhood
              for (int bby=by-1; bby <= by+1; bby++)
              {
                for (int bbx=bx-1; bbx <= bx+1; bbx++)
                  if (bby >=0 && bby < yOrig && bbx >= 0 && bbx < xOrig && datab[bby*xOrig+bbx] == black)
                  {
                    count++;
                  }
              }
              if (count >= 1)
                newdata[z][by*xOrig+bx] = (short)cval;
            }
          }
        }
    }
  }

  /**
   * Removes the "viewer" folder under the temp directory and then its "jre" subfolder. Failures
   * are only logged.
   */
  private void deleteExportTempFiles()
  {
    try
    {
      String viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;

      File fViewerFolder = new File(viewerFolder);
      if (fViewerFolder.exists())
      {
        FileTools.deleteAllFiles(fViewerFolder);
      }

      File fJre = new File(viewerFolder + "jre/");
      if (fJre.exists())
      {
        FileTools.deleteAllFiles(fJre);
      }
    }
    catch (Exception e)
    {
      RxLogWriter.writeLogMsg("Img3DModule: deleteExportTempFiles: ", e);
    }
  }

  /**
   * Returns the chosen files, a one-element array in single-selection mode, or null when the
   * dialog is not approved.
   */
  private File[] chooseDicomFiles(boolean multiSelectionEnabled)
  {
    Frame parentFrame = m_App.getMainFrame();
    // show a file chooser for source directory
    UITools.setSystemLookAndFeel();
    JFileChooser chooser = null;
    if (m_ImportFolder != null)
      chooser = new JFileChooser(m_ImportFolder); // start in the last import folder
    else
      chooser = new JFileChooser();

    chooser.setMultiSelectionEnabled(multiSelectionEnabled);

    boolean isDicom = true;
    int returnVal = chooser.showOpenDialog(parentFrame);
    UITools.setRomexisLookAndFeel();

    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      // remember the folder for the next import
      m_ImportFolder = chooser.getCurrentDirectory();

      if (multiSelectionEnabled)
      {
        File[] selFiles = chooser.getSelectedFiles();
        return selFiles;
      }
      else
      {
        // get only a single selected file
        File file = chooser.getSelectedFile();
        return new File[]{file};
      }
    }
    else
    {
      return null; // user canceled the file chooser
    }

  }

  /**
   * Opens a ProModel dialog bound to this module and the image controller.
   */
  public void onSendProModel()
  {
    ProModel pm = new ProModel(this, m_ImageController);
    pm.setVisible(true);
  }

  /**
   * Opens an order form for parentCimage, bound to this module and the image controller.
   */
  public void onCreateProModelOrder(CImage parentCimage)
  {
    ProModelOrderForm pm = new ProModelOrderForm(this, m_ImageController, parentCimage);
    pm.setVisible(true);
  }

	/*
	 * Imports image files into the 3D imaging panel and adds the results to the file module's image
	 * list. A single-frame import runs as two chained SwingWorker stages. The first reads and checks
	 * each file off the event thread. On the event thread it then lets the user scroll through the
	 * frames in a preview dialog. Only after acceptance does the second stage merge the frames into
	 * one multi-frame image, store it with insertImage, apply XML metadata and open it. Both stages
	 * share one ProgressMonitor and the decoded frame list, and they report problems through dialogs
	 * shown with invokeAndWait.
	 */

	//import dicom single frame images to multi frame image
	protected void onImportDicomImageSF(final File[] files)
	{
		// A null array returns at once with no state change. Otherwise the current image is
		// cleared before any work starts. The method returns as soon as the first worker is
		// launched, so every result arrives later through done() on the event thread.
		if( files == null )
			return;

		RxLogWriter.writeLogMsg("onImportDicomImageSF - CALLED IMPORT SINGLE FRAME IMAGES");

		//first reset current image
		setCImage(null, false);

		RxLogWriter.writeLogMsg("onImportDicomImageSF - CURRENT IMAGE RESETED");

		// The range is 0 to 100. Reading advances to 90, the merge note sets 90 and the database
		// insert sets 91.
		final ProgressMonitor progressMonitor = new ProgressMonitor(this, ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
		// Zero delays let the monitor decide and pop up on its first progress update rather than
		// after the default waits.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);
		progressMonitor.setProgress(1);

		//1. read and validate each file
		class SingleFrameImageImporter extends SwingWorker<Boolean, String>
		{
			//will be stored decoded images
			final LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

			/**
			 * Forwards the worker's progress property to the monitor. SwingWorker fires these
			 * property changes on the event thread, so the monitor is updated there.
			 */
			SingleFrameImageImporter()
			{
				addPropertyChangeListener(event -> {
					if( event.getPropertyName() == "progress" )
						progressMonitor.setProgress(((Integer) event.getNewValue()).intValue());
				});
			}

			@Override
			protected Boolean doInBackground() throws Exception
			{
				RxLogWriter.writeLogMsg("onImportDicomImageSF - START IMPORT SINGLE FRAME IMAGES IN BACKGROUND");

				int numRejected = 0;
				// Progress is spread over 90 points by file count. For example, with 3 files the
				// loop reports 0, 30 and 60 before each file. Every file counts, including skipped
				// and rejected ones.
				final double step = 90.0 / (double) files.length;
				double proc = 0;

				for( int n = 0; n < files.length; n++ )
				{
					setProgress((int) proc);
					publish(ResImg3D.L_FRAME + " " + (n + 1) + "/" + files.length );
					proc += step;

					final String fileName = files[ n ].getName();
					// Raster files and XML files take this branch. Names that match neither this
					// branch nor the DICOM branch below are ignored without being counted as
					// rejected.
					if( fileName.toLowerCase().endsWith(".tiff")
							|| fileName.toLowerCase().endsWith(".tif")
							|| fileName.toLowerCase().endsWith(".jpg")
							|| fileName.toLowerCase().endsWith(".png")
							|| fileName.toLowerCase().endsWith(".xml")
					)
					{
						//xml files are only used after the frames are merged
						if( fileName.toLowerCase().endsWith(".xml") )
							continue;

						final byte[] arrImage;
						try
						{
							// An unreadable raster file ends the whole import with false and no
							// dialog. done() then only logs the failure.
							arrImage = FileTools.readAsBytes(files[ n ]);
						}
						catch( final Throwable ex )
						{
							RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED", ex);
							RxLogWriter.writeStackTrace(ex);
							return false;
						}

						// Non-DICOM frames get fixed info values, because they carry no header to
						// supply them.
						final ImageInfo imageInfo = new ImageInfo();
						imageInfo.setImageFormat("dcm");

						imageInfo.setImageSource(3);
						imageInfo.setPixelSize(160);

						final CDecodedImage cdimage = new CDecodedImage(imageInfo, arrImage);

						try
						{
							// A decode failure is only printed, and the frame is still added to
							// the list. resetImageArr runs only after a successful setImage.
							final BufferedImage m_OrigImage = ImageTools.loadFromByteArr(arrImage, imageInfo.getImageFormat());
							cdimage.setImage(m_OrigImage, false);
							cdimage.getCImage().resetImageArr();
						}
						catch( final Throwable ex )
						{
							ex.printStackTrace(System.out);
						}

						// Reuses the frame's attribute list when it has one. Each frame gets
						// attribute type 15 appended with the value 0.16.
						LinkedList<ImageAttrib> attrs = cdimage.getCImage().getAttributes();
						if( attrs == null )
							attrs = new LinkedList<ImageAttrib>();

						final ImageAttrib at1 = new ImageAttrib();
						at1.setAttribType(15);
						at1.setDoubleValue(0.16d);
						attrs.add(at1);

						cdimage.getCImage().setAttributes(attrs);

						cdimages.add(cdimage);
					}
					else
					{
						// Files ending in .dcm, or with no dot anywhere in the name, are read as
						// DICOM.
						if( fileName.toLowerCase().endsWith(".dcm") || fileName.toLowerCase().indexOf(".") < 0 )
						{
							final DcmImage dcmImage = new DcmImage();

							final File file = files[n];
							boolean failed = false;

							try
							{
								dcmImage.loadFile(file);
							}
							catch( final Throwable e )
							{
								failed = true;

								RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED LOADING FILE");
								RxLogWriter.writeStackTrace(e);

								// The lambda below can only capture effectively final locals, so
								// this mutable holder carries the user's answer back to the worker
								// thread.
								final class BooleanWrapper
								{
									boolean value = false;
								}

								final BooleanWrapper exit = new BooleanWrapper();

								// invokeAndWait blocks the worker until the user answers. Any
								// answer other than 0 (Yes) ends the import with false. Yes skips
								// this file, and it is counted as rejected.
								SwingUtilities.invokeAndWait( () -> {
									int ret = JOptionPane.showConfirmDialog(
											m_App.getMainFrame(),
											ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE + "\n" + file.getAbsolutePath() + "\n" + e + "\n" + ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE + "\n",
											ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

									if( ret != 0 )
										exit.value = true;
								} );

								if( exit.value )
									return false;
							}

							if( failed == false )
							{
								final CDecodedImage cdimage = dcmImage.getCDImage();

								// A frame is accepted only when string attribute 6 is MR, CT or SC
								// and the bit depth is 16. For example, an 8-bit CT frame is
								// counted as rejected.
								final String modality = cdimage.getCImage().getStringAttrib(6);
								final int depth = cdimage.getBitsPerPixel();

								if (
										(modality.equals("MR") || modality.equals("CT") || modality.equals("SC"))
												&&
												(depth == 16)
										)
								{
									cdimages.add(dcmImage.getCDImage());
								}
								else
								{
									numRejected++;
								}
							}
							else
							{
								numRejected++;
							}
						}
					}
				}

				if( numRejected > 0 )
				{
					// If every file was rejected, the import stops after a warning. A partial
					// rejection only warns, and the remaining frames go on.
					if( numRejected == files.length )
					{
						RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED LOADING ANY IMAGE");

						SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES,
								ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE) );

						return false;
					}

					RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED LOADING " + numRejected + " IMAGES");

					SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED,
							ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE ) );
				}

				//sort images and keep a single series
				final String seriesInstanceUID = cdimages.isEmpty() ? null : cdimages.getFirst().getCImage().getStringAttrib(16);

				// The series check runs only when the first frame has attribute 16 set.
				if( seriesInstanceUID != null )
				{
					final int sizeBefore = cdimages.size();
					// sortAndTrimBySeries works on the list in place. A change in size means
					// frames were removed, and the warning then names the UID it returned.
					final String seriesUID = sortAndTrimBySeries(cdimages);
					final int sizeAfter = cdimages.size();

					if( sizeBefore != sizeAfter )
					{
						RxLogWriter.writeLogMsg("onImportDicomImageSF - WARNINGS SHOWN");

						SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1 + seriesUID + ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,
								ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE) );
					}
				}

				final int numFrames = cdimages.size();
				// A merge needs at least two frames. For example, one valid DICOM file plus one
				// rejected file fails here.
				if( numFrames < 2 )
				{
					RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED, NOT IMAGES ENOUGH");

					SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES,
							ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE) );
					return false;
				}

				return true;
			}

			@Override
			protected void process(final List<String> chunks)
			{
				// publish calls may be coalesced, so only the newest frame label is shown.
				progressMonitor.setNote(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done()
			{
				boolean result = false;
				try
				{
					// get() rethrows any exception from doInBackground as ExecutionException. That
					// path closes the monitor too.
					result = get();
				}
				catch( final InterruptedException | ExecutionException e )
				{
					RxLogWriter.writeLogMsg("onImportDicomImageSF - UNEXPECTED FAILURE", e);
					RxLogWriter.writeStackTrace(e);
					JOptionPane.showMessageDialog(Img3DModule.this, "Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
					progressMonitor.close();
					return;
				}

				progressMonitor.close();

				if( result == false )
				{
					RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
					return;
				}

				RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");

				//2. ask user to check images
				final CDecodedImage firstImage = cdimages.getFirst();

				// The preview copies width*height samples from every frame, so each frame is
				// expected to match the first frame's size.
				final int width = firstImage.getWidth();
				final int height = firstImage.getHeight();
				final int numFrames = cdimages.size();

				RxLogWriter.writeLogMsg("onImportDicomImageSF - SHOW SINGLE FRAME IMAGES");

				//check import
				final class SFImport extends RxDialog
				{
					public SFImport( final String title )
					{
						super(Img3DModule.this.m_App.getMainFrame(), title, true, true);

						final Dimension d = new Dimension(width, height);

						final Container co = getContentPane();
						co.setLayout(new BoxLayout(co, BoxLayout.Y_AXIS));

						// The slider covers frame indexes 0 to numFrames-1 and starts at
						// numFrames/2-1. For example, 10 frames start at index 4, and 2 frames
						// start at 0.
						final JSlider frameSlider = new JSlider(JSlider.HORIZONTAL, 0, numFrames - 1, numFrames / 2 - 1);
						final JPanel framePanel = new JPanel()
						{
							@Override
							public void paint( final Graphics g )
							{
								super.paint(g);

								final int cframe = frameSlider.getValue();
								// Guards the list access in case the slider value falls outside
								// the frame list.
								if( cframe < 0 || cframe >= cdimages.size() )
									return ;

								final CDecodedImage cd = cdimages.get(cframe);
								// A fresh 16-bit grayscale buffer is built on each repaint, so
								// nothing is cached between frames.
								final BufferedImage frameImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
								final short[] data = ((DataBufferUShort) frameImage.getRaster().getDataBuffer()).getData();
								final BufferedImage image = cd.getImage();
								final short[] buf = ImageTools.getArray16(image);

								int size = width*height;
								for( int i = 0; i < size; i++ )
								{
									// Samples are read as unsigned and scaled by 16 for display,
									// then clamped at 0xFFFF. For example, 3000 becomes 48000, and
									// 5000 would be 80000 but is capped at 65535.
									int v = (int) buf[i] & 0xFFFF; //unsigned
									v *= 16;
									if( v > 0xFFFF )
										v = 0xFFFF;
									data[i] = (short) v;
								}
								g.drawImage(frameImage, 0, 0, null);

								g.setColor(Color.WHITE);
								// The overlay shows the current index against the last index, such
								// as 4/9.
								g.drawString(cframe + "/" + (numFrames-1), 20, 20);
							}
						};
						// Any slider movement repaints the preview with the newly selected frame.
						frameSlider.getModel().addChangeListener(new ChangeListener()
						{
							@Override
							public void stateChanged(ChangeEvent e) { framePanel.repaint(); }
						});

						co.add(framePanel);
						co.add(frameSlider);

						// The panel is pinned to the first frame's size so BoxLayout neither
						// stretches nor shrinks it.
						framePanel.setSize(d);
						framePanel.setPreferredSize(d);
						framePanel.setMaximumSize(d);
						framePanel.setMinimumSize(d);

						addOkCancelPanel();
						pack();
					}

					@Override protected int getHelpCode() { return 0; }
					@Override public void onOK()        { dispose(); }
				}

				//ask user to check results
				final SFImport importDialog = new SFImport(ResImg.L_IMPORT_DICOM_SF);
				importDialog.setLocationRelativeTo(Img3DModule.this);
				importDialog.setVisible(true);
				// Cancel clears the decoded frames, so nothing is merged or stored.
				if( importDialog.getReturnValue() == JOptionPane.CANCEL_OPTION )
				{
					cdimages.clear();
					return;
				}

				final class SingleFrameImageImportFinisher extends SwingWorker<Boolean, String>
				{
					/**
					 * Set in doInBackground and read in done(), which runs only after the
					 * background work has finished.
					 */
					private CImage m_cimage = null;

					@Override
					protected Boolean doInBackground() throws Exception
					{
						RxLogWriter.writeLogMsg("onImportDicomImageSF - CREATE MULTI FRAME IMAGE");

						//merge single frames to multi frame image
						final ProgressMonitor monitor = progressMonitor;
						// Monitor updates are posted to the event thread because Swing components
						// are touched only there.
						SwingUtilities.invokeLater(() -> {
							monitor.setNote(ResImg3D.MSG_MERGING_FRAMES);
							monitor.setProgress(90);
						} );

						String xmlFile;
						try
						{
							// If the merge fails, the caller's file entries and the frame list are
							// both cleared before the error dialog is shown.
							m_cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, m_CPatient);
							xmlFile = null;
						}
						catch( final Throwable e )
						{
							for( int i = 0; i < files.length; i++ )
								files[i] = null;
							cdimages.clear();

							SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER + "\n" + e,
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE) );
							return false;
						}

						// The last file whose name ends in lowercase "xml" is chosen as the
						// metadata source. Every entry of the caller's array is then set to null.
						for( int i = 0; i < files.length; i++ )
						{
							if( files[i].getName().endsWith("xml") )
								xmlFile = files[i].getAbsolutePath();

							files[i] = null;
						}
						cdimages.clear();

						SwingUtilities.invokeLater(() -> {
							monitor.setProgress(91);
							monitor.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
						} );

						RxLogWriter.writeLogMsg("onImportDicomImageSF - START INSERTING SINGLE FRAME IMAGES TO DB");

						//save image to server db
						try
						{
							//backup raw image data buffer
							final RawImage rawImage  = m_cimage.getRawImage();

							// insertImage's result replaces the contents of m_cimage. The raw
							// buffer read beforehand is put back afterwards so the pixel data
							// stays attached to it.
							final CImage savedImage = insertImage(m_cimage);

							//take over saved contents and restore raw image data buffer
							m_cimage.updateContents(savedImage);
							m_cimage.setRawImage(rawImage);

							// A separate XML file takes priority. Otherwise, non-empty content
							// data on the image is applied as metadata, and then every surface
							// overlay has attribute 10 set to 0 and is upserted. A failed overlay
							// upsert is only printed and does not stop the others.
							if( xmlFile != null )
							{
								final IDicomImportMediator dicomImporter = new DicomImportMediator();
								TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, m_cimage, xmlFile, false, null, m_CUser, false);
							}
							//update values from xml file as metadata
							else if( m_cimage.getContentData() != null && m_cimage.getContentData().length > 0 )
							{
								DicomAttributeConstructUtil.updateImageFromXMLData(m_ImagingProxy, m_cimage.getContentData(), m_cimage, m_CPatient);

								//reset attribute 10 of each surface overlay and save the overlay
								m_cimage.getCSurfaceOverlays().forEach( so -> {
									SurfOverlayAttr at = so.getSurfaceOverlayAttrib(10);
									if( at != null )
										at.setIntValue(0);

									try
									{
										so = m_ImagingProxy.upsertCSurfaceOverlay(so, true);
									}
									catch( final Exception e )
									{
										e.printStackTrace(System.out);
									}
								});
							}
						}
						catch( final Throwable e )
						{
							// Any failure while storing the image or applying metadata shows a
							// database error and ends with false.
							e.printStackTrace(System.out);

							SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE) );
							return false;
						}

						return true;
					}

					@Override
					protected void process(final List<String> chunks)
					{
						progressMonitor.setNote(chunks.get(chunks.size() - 1));
					}

					@Override
					protected void done()
					{
						// The monitor shared with the first stage is closed here, before the
						// result is examined.
						progressMonitor.close();

						Boolean result = null;
						try
						{
							result = get();
						}
						catch( final InterruptedException | ExecutionException e )
						{
							RxLogWriter.writeLogMsg("onImportDicomImageSF - UNEXPECTED FAILURE", e);
							RxLogWriter.writeStackTrace(e);
							JOptionPane.showMessageDialog(Img3DModule.this, "Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
							return;
						}

						if( result == false )
						{
							RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
							return;
						}

						RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");

						//we need this first in files module cases list
						CImage imageThumbnail = null;
						try
						{
							// The thumbnail is fetched so the file module list receives the stored
							// version. If the fetch fails, only the list update is skipped, and
							// the image still opens in the panel.
							imageThumbnail = m_ImagingProxy.getCImage(m_cimage.getImageInfo(), false, true);
						}
						catch( final Exception e )
						{
							RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED GET IMAGE THUMBNAIL");
						}
						if( imageThumbnail != null )
							updateFileModuleCaseList(imageThumbnail);

						RxLogWriter.writeLogMsg("onImportDicomImageSF - FILES MODULE IMAGE LIST UPDATED SUCCESSFULLY");

						//set image to this plugin
						setCImage(m_cimage, true);

						RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORTED IMAGE OPENED SUCCESSFULLY");
					}
				}

				// Started from the first worker's done(), so the second stage always launches from
				// the event thread after the preview was accepted.
				new SingleFrameImageImportFinisher().execute();
			}
		}

		// Launches the reading stage. onImportDicomImageSF returns right after this call.
		new SingleFrameImageImporter().execute();
	}

	private void updateFileModuleCaseList( final CDecodedImage cdimage )
	{
		// Does nothing when no imaging services are set.
		if( m_ImagingServices != null )
		{
			m_AddingImages = true;
			m_ImagingServices.addImage(cdimage);
			m_AddingImages = false;
		}
	}

	private void updateFileModuleCaseList( final CImage cimage )
	{
		if( m_ImagingServices != null )
		{
			m_AddingImages = true;
			// Wraps the stored image in a decoded image before handing it to the file module.
			m_ImagingServices.addImage(new CDecodedImage(cimage));
			m_AddingImages = false;
		}
	}

	public CImage onImportProFaceImage(final File file, boolean launchAfterImport)
	{
		// Returns null for a null file or a failed import. In that case nothing is opened and the
		// list is unchanged.
		if (file == null)
			return null;

		// Import ProFace specific image data
		final CImage savedProFaceCImage = importProFaceImage(file, m_CPatient);
		if (savedProFaceCImage == null)
			return null;
		
		// Finish the model import and optionally show it
		onModelImportFinished(savedProFaceCImage, launchAfterImport);
		// Add the imported image to list of database images
		updateFileModuleCaseList(savedProFaceCImage);
		
		return savedProFaceCImage;
	}

	/**
	 * Returns the image built from the file's bytes, or null if building it throws. A read failure
	 * leaves the byte array null, and that null is still passed on to createCImageFromProfaceData.
	 */
	@Override
	public CImage importProFaceImage(final File proFile, CPatient cpatient)
	{
		// Read the raw byte data of the ProFace image
		byte[] profaceData = null;
		try
		{
			profaceData = FileTools.readAsBytes(proFile);
		}
		catch (Exception e)
		{
			// if reading fails, profaceData stays null
			System.out.println("Img3DModule:onImportProFaceImage() - Reading ProFace image failed.");
		}
		
		CImage savedProFaceCImage = null;
		try
		{
			// random base name for the files created from the data
			String fileNameBase = UUID.randomUUID().toString();
			// A random UUID gives each import a distinct base name for the files created from the
			// data.
			savedProFaceCImage = createCImageFromProfaceData(profaceData, cpatient, m_CUser, fileNameBase);
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}
		
		return savedProFaceCImage;
	}

	/*
	 * Imports and stores 3D imaging data for the current patient and hands finished models to the
	 * viewer. The file-chooser handler sorts the picked files by extension and routes them to the
	 * DICOM, ProFace, STL, PLY and OBJ import methods, which save through the imaging proxy and
	 * ImportTools. insertImage is the storage path for volumes. For image type 5 it either writes the
	 * DICOM file straight into a writable image folder after registering the metadata, or sends the
	 * binary to the server, optionally compressed on the client first. All these calls share the
	 * proxy, workstation, user and permission fields, and the import paths dereference them, so they
	 * must be set before any import runs.
	 */
	
	/**
	 * Turns ProFace bytes into a stored image. It builds a CImage with RxVersionConverter, stamps
	 * the user on the image and its overlays, then inserts it and saves the raw bytes as a "pro"
	 * file. If the built image has no active overlay, it is returned as built, without any insert
	 * or file save.
	 */
	private CImage createCImageFromProfaceData(byte[] profaceData, CPatient patient, CUser cuser, String fileNameBase) throws Exception {
		CImage savedProFaceCImage = RxVersionConverter.createCImageFrom(profaceData, 8);
		
		if (cuser != null) {
			savedProFaceCImage.getImageInfo().setUpdatedBy(cuser.getPersonID());
			
			for (CSurfaceOverlay cso : savedProFaceCImage.getCSurfaceOverlays())
				cso.getSurfaceOverlay().setUpdatedBy(cuser.getPersonID());
		}
		
		if (savedProFaceCImage.getActiveCSurfaceOverlays() == null || savedProFaceCImage.getActiveCSurfaceOverlays().isEmpty())
			return savedProFaceCImage;
		
		// Only this first active overlay receives the saved file path.
		CSurfaceOverlay profaceCSO = savedProFaceCImage.getActiveCSurfaceOverlays().get(0);
		
		// The overlays and thumbnail are detached before the insert so the image row goes in
		// without them; they are stored separately afterwards against the new image ID.
		LinkedList<CSurfaceOverlay> csos = savedProFaceCImage.getCSurfaceOverlays(); // backup and restore
		savedProFaceCImage.setCSurfaceOverlays(null);
		
		byte[] thumbBytes = savedProFaceCImage.getArrImage(); // backup and restore
		savedProFaceCImage.setArrImage(null);
		
		savedProFaceCImage = ImageTools.insertImage(m_ImagingProxy, patient, null, savedProFaceCImage, null, m_ClientWorkstation.getDeviceID(), false, true); // insert image
        // The returned path is recorded on the first active overlay as its original file.
        String filePath = m_ImagingProxy.saveBinaryFile(savedProFaceCImage, fileNameBase, profaceData, "pro"); // save imported file
        profaceCSO.getSurfaceOverlay().setOriginalFile(filePath);
        
		// Each overlay is re-pointed to the image ID assigned by the insert and upserted, and the
		// upserted copy is re-attached, so the returned image carries the stored overlays.
		for (CSurfaceOverlay cso : csos) {
			cso.setImageID(savedProFaceCImage.getImageID());
			cso = m_ImagingProxy.upsertCSurfaceOverlay(cso, true);
			
			savedProFaceCImage.addSurfaceOverlay(cso);
		}

		// The detached thumbnail is pushed as the stored thumbnail only if it decodes into a
		// BufferedImage, but its bytes are put back on the image either way.
		if (thumbBytes != null) {
			BufferedImage thumbImage = ImageTools.loadFromByteArr(thumbBytes, null);

			if (thumbImage != null)
				updateProFaceThumbnail(savedProFaceCImage, thumbImage);
			
			savedProFaceCImage.setArrImage(thumbBytes);
		}

		return savedProFaceCImage;
	}
	
	/**
	 * Returns the result of ImageTools.updateThumbnail; when that is false, an error dialog is
	 * shown before returning.
	 */
	public boolean updateProFaceThumbnail(CImage cimage, BufferedImage image) {
		if (!ImageTools.updateThumbnail(m_ImagingProxy, cimage, image)) {
			JOptionPane.showMessageDialog(this, ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}

	@Override
	public CImage insertImage(CImage cimage) throws Exception {
		return insertImage(cimage, m_CPatient);
	}

	@Override
	public int getClientWsId() {
		// Gives 0 when no workstation is set, while the insert paths read the device ID directly
		// and need it to be non-null.
		return (m_ClientWorkstation != null ? m_ClientWorkstation.getDeviceID() : 0);
	}

	/**
	 * Stores cimage for cpatient and returns the saved image from the insert. Type 5 images go
	 * through the local-write or binary-send branches below; every other type is inserted with its
	 * arrImage bytes as they are.
	 */
	public CImage insertImage(CImage cimage, CPatient cpatient) throws Exception {
		CImage savedImage = null;

		if (cimage.getImageInfo().getImageType() == 5) {
			
			// Clamping runs only when setting 185 is 0; its default of 1 leaves the samples
			// untouched.
			int bitdepth = RxSettings.getGN(185, 1);
			if (bitdepth == 0) {
				System.out.println("Img3DModule:insertImage:12-bit check on");
				// clamp values to 12 bits
				RawImage ri = cimage.getRawImage();
				if (ri != null) {
					short[][] data = ri.getData16();
					int i, j, d;
					if (data != null) {
						for (i = data.length ; --i >= 0 ;) {
							for (j = data[i].length ; --j >= 0 ;) {
								// Masking with 0xFFFF reads the signed short as unsigned, so a
								// stored -1 becomes 65535 and is clamped to 4095, and 5000
								// likewise becomes 4095. The array is changed in place, so the
								// caller's RawImage is altered too.
								d = data[i][j] & 0xFFFF;
								if (d > 4095) {
									data[i][j] = 4095;
								}
							}
						}
					}
				}
			}
			
			//check if the image path is filled and that path directory is writable
			//if OK, then don't send the binary to server
			
			String path = null;
			// Any failure to get the path is swallowed and leaves path null, which falls through
			// to the binary send.
			try {
			  path = m_ImagingProxy.getImagePath(cimage.getImageInfo());
			} catch (Exception ex) {}
			
			boolean serverWrite = true;
			savedImage = null;
			
			if (path != null) {
				
				File p = new File(path);
				
				// The local write happens only when the folder already exists and is writable;
				// otherwise serverWrite stays true.
				if (p.exists() && p.canWrite()) {
				
					serverWrite = false;
					
					//insert image info and attribs without sending binary, we get image_id and filename as return value
					RawImage orig = cimage.getRawImage();
					// A zero-size placeholder replaces the raw volume during the insert so that
					// only image info and attributes are sent; the real data is put back right
					// after.
					RawImage dummy = new RawImage(0, 0, 0, (short[][])null, null);
					cimage.setRawImage(dummy);
					
					boolean bUseDelayedWrite = RxSettings.getGN(1401,0)==1;
					savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimage, cimage.getArrImage(),
							 m_ClientWorkstation.getDeviceID(), false, path, m_DicomServices);
					
					cimage.setRawImage(orig);
				
					// String attribute 1 of the saved image names the file the DICOM must be
					// written to. An empty name aborts with an exception after the image row
					// already exists.
					String fileName = savedImage.getStringAttrib(1);
					if (fileName == null || fileName.trim().length() < 1)
					  throw new Exception("Could Not Get FileName Attr From Server");
				
					//write DICOM file locally
					
					CDecodedImage cdimage = new CDecodedImage(cimage);

					String clientAeTitle = "ROMEXIS";
					boolean sendLUT;
					
					boolean sendAnnotations = false;
					sendLUT = false;
					
					String[] forcedSOPClasses = null;
					String[] forcedModalities = null;
					
					System.out.println("Img3DModule:insertImage:writing image to local file:" + fileName);
					
					// configurable compression
					int losslessCompress = RxSettings.getGN(195, 0);
					int lsCompress = RxSettings.getGN(196, 0);
					
					int nCompressMode = 0;
					if(losslessCompress > 0 || lsCompress > 0)
					{
						if(losslessCompress > 0)
						{	
					  		nCompressMode = 195;
					  		System.out.println("Compress DICOM image as using LOSSLESS mode");
						}
						else if(lsCompress > 0)
						{
						  nCompressMode = 196;
					  	  System.out.println("Compress all saved DICOM image as using LS mode");
					  }
					}
					
					DcmImage.saveImage(clientAeTitle, cpatient, cdimage, false, true, null, 
							fileName, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities, nCompressMode);
					
					// Called once the local file is written, with the new image ID.
					m_ImagingProxy.refreshNotFoundSyncFiles(savedImage.getImageID());
					
					// A JPG thumbnail is written only for compressed saves; uncompressed saves
					// skip it.
					if(nCompressMode > 0)
					{	
						String fileNameThumb = m_ImagingProxy.getThumbnailPath(savedImage.getImageInfo(), "jpg");
						RawImage rawImage = cdimage.getCImage().getRawImage();
						
						BufferedImage bImage = null;
						
						if (rawImage != null) {
							
							// The middle frame is chosen: 5 frames gives (5+1)/2 = 3, and 4 frames
							// gives (4+1)/2 = 2.
							int nFrame = (rawImage.getNumFrames()+1) / 2;
							
							bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
							bImage = ImageTools.scale16to8(bImage);
						}
						
						boolean setReadOnly = false;
						final float THUMBNAIL_QUALITY = 0.90f;
						IpFile.writeImage(bImage, fileNameThumb, 1, THUMBNAIL_QUALITY, setReadOnly, 96);
						ImageAttrib attrib = cimage.getAttrib(101);
						// Attribute 101, pointing at the thumbnail, is created only when cimage
						// does not already carry one; an existing one is left as it is.
						if (attrib == null) {
							attrib = new ImageAttrib();
							attrib.setAttribType(101);
							attrib.setStringValue(fileNameThumb);
							attrib.setImageID(savedImage.getImageInfo().getImageID());
							m_ImagingProxy.updateImageAttrib(null, attrib);
						}
					}
				}
			}
		  
			// Binary send: the volume bytes travel to the server with the insert call.
			if (serverWrite) { 
				// use binary send method
				RawImage ri = cimage.getRawImage();
				 
				byte[] arrImage = cimage.getArrImage();
				
				int useDICOMCompression = RxSettings.getGN(195, 0);
				// Client-side compression runs only when setting 195 is positive and setting 1400
				// is 0; the default of 1 leaves it off.
				boolean bCompressOnClient = RxSettings.getGN(1400, 1)==0;
				boolean bCompressTaskOK = false;
				
				boolean bUseDelayedWrite = RxSettings.getGN(1401,0)==1;
				if(useDICOMCompression > 0 && bCompressOnClient) {
					
					RawImage rawImage = cimage.getRawImage();
					
					BufferedImage bImage = null;
					
					if (rawImage != null) {
						
						int nFrame = (rawImage.getNumFrames()+1) / 2;
						
						bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
						bImage = ImageTools.scale16to8(bImage);
					}
					
					// The middle frame, scaled to 8 bits and encoded as TIFF, replaces arrImage.
					// With no raw image nothing changes and the task flag stays false.
					if(bImage != null) {
						bCompressTaskOK = true;
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ImageIO.write(bImage, "tif", baos);
						baos.flush();
						byte[] imageInByte = baos.toByteArray();
						baos.close();
						cimage.setArrImage(imageInByte);
						
						// Unless setting 1401 is 1, the volume is also written as a compressed
						// DICOM to the temp folder, read back as the bytes to send, and the temp
						// file is deleted. The raw image is then cleared so that only those bytes
						// go with the insert.
						if(!bUseDelayedWrite) {
							String dicomFileName =  System.getProperty("java.io.tmpdir") + "converted.dcm";
							
							String clientAeTitle = "DUMMY";
							CDecodedImage temp = new CDecodedImage(cimage);
							int nCompressionMode = 195;
							DcmImage.saveImage(clientAeTitle, m_CPatient, temp, false, true, null, dicomFileName, null, false, false, 1, false, null, null, nCompressionMode);
							arrImage = FileTools.readAsBytes(dicomFileName);
							
							File fileToDelete = new File(dicomFileName);
							if(fileToDelete.exists())
								fileToDelete.delete();
							
							if(arrImage  != null) {
								cimage.setRawImage(null);
							}
							else
								bCompressTaskOK = false;
						}
					}
				}
				savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimage, arrImage,
						m_ClientWorkstation.getDeviceID(), false, m_DicomServices);
				
				// The raw volume saved in ri is restored on cimage after the insert, since the
				// compressed branch may have cleared it.
				if(useDICOMCompression > 0 && bCompressOnClient && ri != null && bCompressTaskOK)
					cimage.setRawImage(ri);
			}
		}
		else {
			savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimage, cimage.getArrImage(),
					m_ClientWorkstation.getDeviceID(), false, false);
		}

		return savedImage;
	}

	/**
	 * Handles the import action: it checks permission and the viewer's busy state, lets the user
	 * pick files, then dispatches by extension. A single file goes to its importer and, for
	 * surface formats, switches the view to the surface sub-module; any file that isn't .pro,
	 * .stl, .ply or .obj is treated as DICOM.
	 */
	private void onImport3DFiles() {
		if (!m_PermissionService.authorizedForImport()) {
			return;
		}
		
		if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		File lastf = m_ImportFolder;
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("DCM");
		filter.addExtension("PRO");
		filter.addExtension("STL");
		filter.addExtension("PLY");
		filter.addExtension("OBJ");
		filter.addExtension("PLY");
		filter.addExtension("DICOM");
		filter.setDescription("DICOM, ProFace, Surface Models");

		File[] selectedFiles = UITools.openFileChooser(this, filter, lastf, null, null, true, true, false, false, true);

		if(selectedFiles != null && selectedFiles.length > 0) {
			if(selectedFiles.length  <= 1)
			{
				System.out.println("FILE:" + selectedFiles[0].getName());
				if (selectedFiles[0].getName().toLowerCase().endsWith(".pro")) {
					onImportProFaceImage(selectedFiles[0], true);
					setSubModule(ResImg3D.L_SURFACE);
				}
				else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl")) {
					onImportSTLFile(selectedFiles[0], null, null, true);
					setSubModule(ResImg3D.L_SURFACE);
				} else if (selectedFiles[0].getName().toLowerCase().endsWith(".ply")) {
					importPLYFile(selectedFiles[0], null, true);
					setSubModule(ResImg3D.L_SURFACE);
				} else if (selectedFiles[0].getName().toLowerCase().endsWith(".obj")) {
					onImportOBJFile(selectedFiles[0], null, null, true, m_App.getCurrentPatient());
					setSubModule(ResImg3D.L_SURFACE);
				}
				else {
					onImportDicomImageMF(selectedFiles[0], true);
				}
			}
			else if (selectedFiles.length > 1) {
				// The first pass counts DICOMs, where files with no dot in their name count as
				// DICOM too, and also counts the entries that get a slot in the import order.
				boolean selectionContainDICOM  = false;
				int numOfDcms = 0, importOrderCnt = 0;
				
				//First: check if the selection contains DICOMs
				for(int i = 0; i < selectedFiles.length; i++) {
					if(selectedFiles[i].getName().toLowerCase().endsWith(".dcm")){
						selectionContainDICOM = true;
						importOrderCnt++;
						numOfDcms++;
					}
					else if(selectedFiles[i].getName().toLowerCase().indexOf(".") < 0){ // files without extension count as DICOM
						selectionContainDICOM = true;
						importOrderCnt++;
						numOfDcms++;
					}
					else if (selectedFiles[i].getName().toLowerCase().endsWith(".pro")) {
						importOrderCnt++;
					}
					else if (selectedFiles[i].getName().toLowerCase().endsWith(".stl")) {
						importOrderCnt++;
					} else if (selectedFiles[i].getName().toLowerCase().endsWith(".ply")) {
						importOrderCnt++;
					} else if (selectedFiles[i].getName().toLowerCase().endsWith(".obj")) {
						importOrderCnt++;
					}
				}
				
				// With exactly one DICOM, files are imported in the fixed order ProFace, STL, PLY,
				// OBJ, then .dcm, so the DICOM comes last. For example, a.dcm, b.pro, c.obj gives
				// the order [1, 2, 0].
				if(selectionContainDICOM && numOfDcms == 1) {
					int importOrder[] = new int[importOrderCnt];
					int index = 0;
					
					//Second: create import order
					for(int i=0; i < selectedFiles.length; i++) {
						if (selectedFiles[i].getName().toLowerCase().endsWith(".pro")) {
							importOrder[index] = i;
							index++;
						}
					}
					
					for(int i=0; i < selectedFiles.length; i++) {
						if (selectedFiles[i].getName().toLowerCase().endsWith(".stl")) {
							importOrder[index] = i;
							index++;
						}
					}

					for(int i=0; i < selectedFiles.length; i++) {
						if (selectedFiles[i].getName().toLowerCase().endsWith(".ply")) {
							importOrder[index] = i;
							index++;
						}
					}

					for(int i=0; i < selectedFiles.length; i++) {
						if (selectedFiles[i].getName().toLowerCase().endsWith(".obj")) {
							importOrder[index] = i;
							index++;
						}
					}

					for(int i=0; i < selectedFiles.length; i++) {
						if(selectedFiles[i].getName().toLowerCase().endsWith(".dcm") || selectedFiles[i].getName().indexOf(".") < 0){
							importOrder[index] = i;
							index++;
						}
					}
					
					//Third: start import for selected items with order
					Vector<CImage> addedImages = new Vector<CImage>();
					int stlNumber = 0;
					String filename = null;
					
					m_ImportedProfaceOverlays = new ArrayList<>();
					
					// The loop imports every ordered entry. ProFace results and OBJ models, the
					// latter marked through ImportTools as mapped to the CBCT, are collected in
					// m_ImportedProfaceOverlays.
					for(int i = 0; i < importOrder.length; i++) {
						filename = selectedFiles[importOrder[i]].getName();
						if (filename.toLowerCase().endsWith(".pro")) {
							
							CImage profaceOverlay = onImportProFaceImage(selectedFiles[importOrder[i]], false);
							if(profaceOverlay != null && m_ImportedProfaceOverlays != null) {
								m_ImportedProfaceOverlays.add(profaceOverlay);
							}
						} else if (filename.toLowerCase().endsWith(".dcm") || filename.indexOf(".") < 0) {
							onImportDicomImageMF(selectedFiles[importOrder[i]], true);
						}
						else if (filename.toLowerCase().endsWith(".stl")) {
							onImportSTLFile(selectedFiles[importOrder[i]], null, null, false);
						}
						else if (filename.toLowerCase().endsWith(".ply")) {
							importPLYFile(selectedFiles[importOrder[i]], null, false);
						}
						else if (filename.toLowerCase().endsWith(".obj")){
							CImage objImage = onImportOBJFile(selectedFiles[importOrder[i]], null, null, false, m_App.getCurrentPatient());
							if(objImage != null && m_ImportedProfaceOverlays != null) {
								ImportTools.markProfaceModelMappedToCBCT(objImage, m_ImagingProxy);
								m_ImportedProfaceOverlays.add(objImage);
							}
						}
					}
				}
				else if(!selectionContainDICOM || numOfDcms <= 1){
					for (File f : selectedFiles) {
						System.out.println("FILE:" + f.getName());
						if (f.getName().toLowerCase().endsWith(".pro")) {
							onImportProFaceImage(f, true);
						}
						else if (f.getName().toLowerCase().endsWith(".stl")) {
							onImportSTLFile(f, null, null, true);
							return;
						}
						else if(f.getName().toLowerCase().endsWith(".dcm")) {
							onImportDicomImageMF(f, true);
						}
					}
				}
				else {
					File[] dcmSFSet = parseDicomSFSet(selectedFiles);
					onImportDicomImageSF(dcmSFSet);
				}
			}
		}
	}
	
	
	
	/**
	 * Copies the selection and, when the last file's name contains an underscore, appends a
	 * companion XML from the same folder if it exists. For example, "scan_012.dcm" gives the
	 * prefix "scan" and looks for "scan_view.xml". An empty selection returns an empty array.
	 */
	private File[] parseDicomSFSet(File[] selectedFiles) {
		String name = null, prefix = null;
        File file = null;
        Vector<File> setVec = new Vector<File>(); 
        
        for(int i = 0; i < selectedFiles.length; i++) { 
        	file = selectedFiles[i];
            setVec.add(file); 
        }

        if (file != null) { 
        	name = file.getName(); 

        	if (name.contains("_")) { 
        		prefix = name.substring(0, name.lastIndexOf("_"));
        		File xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + prefix + "_view.xml");
        		if (xmlFile.exists() && !setVec.isEmpty()) 
        			setVec.add(xmlFile); 
        		} 
        	} 
        
        File[] dcmSFSet = new File[setVec.size()]; 
        int i = 0; 
        
        for(File f : setVec) { 
        	dcmSFSet[i] = f; 
        	i++; 
        } 
        
        return dcmSFSet; 
    }		
	
	@Override
	public void importSTLToViewer(final File stlFile, final CImage parentCImage, int stlNumber) {
		byte[] STLData = null;
		try {
			STLData = FileTools.readAsBytes(stlFile);
		} catch (Exception e) {
			System.out.println("Img3DModule:onImportProFaceImage() - Reading STL image failed.");
		}

		int userID = m_CUser.getPersonID();
		try {
			int stlType = 1400 + (20 * stlNumber);
			m_ImagingProxy.saveImageSpecificBinaryFile(userID, parentCImage, stlType, STLData);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public CImage onImportOBJFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport, CPatient patient) {
		CImage savedObjModel = ImportTools.import3dModel(m_App, patient, file, 4,
				getParamsFrom(params), getAttribsFrom(params), Optional.of(3));
		
		if (savedObjModel == null) {
			System.out.println("ERROR: Exception while importing OBJ file:");
			JOptionPane.showMessageDialog(this, ResImg3D.L_NONSUPPORTED_OBJ_FILE, ResImg3D.L_NONSUPPORTED_OBJ_FILE_TITLE, JOptionPane.INFORMATION_MESSAGE);
		} else {
			onModelImportFinished(savedObjModel, launchAfterImport);
		}
		return savedObjModel;
	}
	
	
	
	@Override
	public void onImportSTLFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport) {
		
		if (! m_featureQueryHelper.isSurfaceScanEnabled()) {
			JOptionPane.showMessageDialog(this, ResImg3D.L_NO_SURFACE_MODULE);
			return;
		}

		try {
			
			if(file == null && stlBytes == null){
				return;
			}
			CImage savedStlCImage;
			
			if(stlBytes != null)
				savedStlCImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(), stlBytes, 4,
						getParamsFrom(params), getAttribsFrom(params), Optional.of(3));
			else
				savedStlCImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(), file, 4,
						getParamsFrom(params), getAttribsFrom(params), Optional.of(3));

			if (savedStlCImage != null) {
				onModelImportFinished(savedStlCImage, launchAfterImport);
			} else {
				System.out.println("ERROR: Exception while importing STL file:");
				JOptionPane.showMessageDialog(this, "Non supported STL file", "Non supported STL file", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}


	/**
	 * Null-safe accessors, so callers can pass a null params image and ImportTools then receives
	 * null lists.
	 */
	private LinkedList<ImageParam> getParamsFrom(CImage image) {
		return image == null ? null : image.getImageParams();
	}
	
	private LinkedList<ImageAttrib> getAttribsFrom(CImage image) {
		return image == null ? null : image.getAttributes();
	}

	/**
	 * Follows the same flow as the STL import from a file, for the current patient, but without
	 * the feature check.
	 */
	public void importPLYFile(File file, CImage params, boolean addToViewAfterInit) {
		CImage savedPlyModelImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(),
				file,
				4,
				getParamsFrom(params), getAttribsFrom(params), Optional.of(3));
		
		if (savedPlyModelImage != null) {
			onModelImportFinished(savedPlyModelImage, addToViewAfterInit);
		} else {
			System.out.println("ERROR: Exception while importing PLY file:");
			JOptionPane.showMessageDialog(this, "Non supported PLY file", "Non supported PLY file", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/*
	 * Imports, reads and displays volume and surface images for the current patient inside a Swing
	 * panel. A DICOM import goes through onImportDicomImageMF, which collects parameters in a dialog,
	 * stores the image through the imaging proxy and passes it to onModelImportFinished to show it or
	 * list it. Opening goes through readImageFromDB for the main image or readSubImageFromDB for the
	 * controller's second slot, while startImageProgress polls server progress on a background thread
	 * into the shared m_ProgressMonitor. Archived images ask the user first and are restored by
	 * retrieveImage on a worker thread. readImageFromDB indexes m_CTImages with the selected index of
	 * m_ComboImageList, so both must stay in the same order.
	 */

  /**
   * Shows the imported model in the view or adds it to the image list,
   * then updates the file module case list.
   * 
   * @param importedModel
   * @param bAddToViewAfterInit
   */
  public void onModelImportFinished(CImage importedModel, boolean bAddToViewAfterInit)
  {
    // check if the model should be shown within this reference image
    if (bAddToViewAfterInit)
    {
      // Closing the current image first means the import replaces it instead of being opened
      // alongside it.
      setCImage(null, false);
      setCImage(importedModel, true);

    }
    else if (importedModel != null)
    { 
      // The list gets a new ImageInfo built from the model's info, added at the front so the
      // newest import is listed first.
      ImageInfo imageInfo = new ImageInfo(importedModel.getImageInfo());
      if (m_CTImages == null)
      {
        m_CTImages = new LinkedList<ImageInfo>();
      }
      m_CTImages.addFirst(imageInfo);

      boolean resetCurrentImage = false;
      // Passing false for the reset keeps the currently displayed image while the list is rebuilt.
      setImageList(m_CTImages, true, resetCurrentImage);
    }
    
    // tell the file module static list that we have a new import
    try
    {
    	// convert CImage to CDecodedImage
    	CDecodedImage cdimage = new CDecodedImage(importedModel);
    	// updates file module case static list
    	updateFileModuleCaseList(cdimage);
    }
    catch (Exception err)
    {
    	// A null model skips both branches above; any failure building the decoded image or
    	// updating the case list is only logged, so the import still ends normally.
    	RxLogWriter.writeStackTrace(err);
    }
  }

  @Override
  public void onDigitalCast()
  {
    // The digital cast request is ignored until a voxel cube view exists.
    if (m_VoxelCubeUI != null) {
        m_VoxelCubeUI.onDigitalCast();
    }
  }


  /**
   * This will import the DICOM image into database. 
   * Then displays image(s) in select list and displays selected image.
   * @param file
   * @param launchAfterImport
   * @return success or failure
   */
  private boolean onImportDicomImageMF(File file, boolean launchAfterImport)
  {
    // A null file ends the import at once with false and leaves the current image open.
    if (file == null) return false;

    // The open image is closed and pending finalizers are run so memory held by the previous
    // volume can be reclaimed before the new one is decoded.
    setCImage(null, false); // close the Image and free the memory
    Runtime r = Runtime.getRuntime();
    r.runFinalization();

    ImageParamDlg importDlg = new ImageParamDlg(m_App.getMainFrame(), ResImg.L_IMPORT_DICOM, file, true, m_ImagingProxy, m_CPatient, m_CUser,
        m_ClientWorkstation.getDeviceID(), false, false, -1, null, -1.0, m_WorklistEntry,
        false, null, -1, false, 0, m_DicomServices);
    importDlg.setVisible(true);
    // Any dialog return value other than 0 cancels the import with false, before any progress is
    // shown.
    if (importDlg.getReturnValue() != 0) return false;
    // display progress
    DcmImage.setProgressMonitor(new ProgressMonitor(this, ResImg.L_IMPORT_DICOM, ResImg3D.MSG_READING_DATA, 0, 100));
    // The popup delays are set to 0 on the event thread so the shared DcmImage monitor appears
    // immediately instead of after its usual decision delay; an import on the event thread (the
    // DDX import's) sets them now, as later would be after the close below and open it again.
    Runnable showProgress = new Runnable()
    {
      @Override
      public void run()
      {
        DcmImage.getProgressMonitor().setMillisToDecideToPopup(0);
        DcmImage.getProgressMonitor().setMillisToPopup(0);
        DcmImage.getProgressMonitor().setProgress(5);
      }
    };
    if (SwingUtilities.isEventDispatchThread())
      showProgress.run();
    else
      SwingUtilities.invokeLater(showProgress);

    // The image is taken before resetImage is called on the dialog; a null image ends the import
    // with false.
    CDecodedImage cdimage = importDlg.getImage();
    importDlg.resetImage();
    if (cdimage == null) return false;

    boolean addToList = true;
    CImage cimage = cdimage.getCImage();
    // Values are written to the database through the import mediator only when the dialog did not
    // import an XML file; otherwise the dialog's image is used as it is.
    if (!importDlg.hasXMLFileBeenImported())
    {
      IDicomImportMediator dicomImporter = new DicomImportMediator();
      // save imported values to database
      cimage = TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, cimage, file.getAbsolutePath(), false, m_CPatient, m_CUser, false);
    }

    // Images of type 8 take the model path: a patient ID of 0 is replaced with the current
    // patient's, progress is closed, and the model is saved and given a thumbnail before its UIDs
    // are handled.
    if (cimage.getImageType() == 8)
    {
      if (cimage.getImageInfo().getPatientID() == 0) cimage.getImageInfo().setPatientID(m_CPatient.getPersonID());
      DcmImage.getProgressMonitor().close();
      // Save Image (Surface data + image)
      cimage = ImportTools.import3dModel(m_App, m_CPatient, cimage, 4, null, null);
      // generate and add thumbnail
      ImportTools.generateAndUpdateThumbnailForSurfaceScan(cimage, m_ImagingProxy);

      ArrayList<ImageAttrib> newImageAttributes = new ArrayList<ImageAttrib>();
      // if the DICOM object is PMEncapsulatedSTL, there are surface attributes to update
      if (PMEncapsulatedSTLIOD.populateNecessaryUIDs(cimage, newImageAttributes))
      {
        try {
        for (ImageAttrib attr : newImageAttributes)
        {
          // save the generated Image and Surface UIDs
          ImageAttrib savedAttrib = m_ImagingProxy.updateImageAttrib(null, attr);
          // update the new attribs to cimage as well
          cimage.replaceAttribute(savedAttrib);
        }
        } catch (Exception e)
        {
          RxLogWriter.writeLogMsg("onImportDicomImageMF: error while updating image attribs", e);
        }
      }

      // addToList is passed as bAddToViewAfterInit, so the imported model replaces the open image
      // rather than only being listed.
      onModelImportFinished(cimage, addToList);
    }
    else
    {
      // Other types without raw pixels are handed to the imaging module for display; those with
      // pixels are shown here like models.
      if (cimage.getRawImage() == null)
      {
        if (m_ImagingServices != null) ((XRayModule) m_ImagingServices).setSelectedWithImage(cdimage);
      }
      else
      {
        try {
          RawImage ri = cimage.getRawImage();
          cimage.updateContents(insertImage(cimage));
          cimage.setRawImage(ri);
        } catch (Exception e) {
          RxLogWriter.writeLogMsg("onImportDicomImageMF: volume not stored", e);
          DcmImage.getProgressMonitor().close();
          return false;
        }
        onModelImportFinished(cimage, addToList);
      }
    }
    // Imports that went through onModelImportFinished update the case list a second time here.
    updateFileModuleCaseList(cdimage);
    // For type 8 the monitor was already closed earlier, so these calls act on an already closed
    // monitor.
    DcmImage.getProgressMonitor().setProgress(99);
    DcmImage.getProgressMonitor().close();
    return true;
  }
  
  public CImage readImageDataForStitching(ImageInfo info)
  {
	  // Reads the given image without displaying it; returns null when the proxy or list is
	  // missing, and otherwise whatever readImageFromDB holds on failure.
	  return readImageFromDB(info, false);
  }

  /**
   * Decodes the stored image data into a raw image when setting 1400 is off
   * and the image has no raw data yet.
   * @param im image to decode
   */
  private void decompressImageIfNeeded(CImage im) throws Exception{

	  // Decoding happens only when setting 1400, read with default 1, is 0 and the image has no
	  // raw data: the stored bytes are decoded and the resulting raw image is attached to im.
	  // Otherwise im is left unchanged, and decoding errors propagate to the caller's catch block.
	  if (RxSettings.getGN(1400, 1) == 0 && !im.isRawImage()){
		  
		  DcmImage DicomImage = new DcmImage();
		  DicomImage.loadImage(im.getArrImage());
		  CDecodedImage CDImage = DicomImage.getCDImage();	 

	      RawImage ri = CDImage.getCImage().getRawImage();
	      
	      im.setRawImage(ri);	      
	  }
  }
  
  /**
   * Reads sub image data from database and opens it as the second image of the image controller
   * @param imageId
   * @return true when the image was opened
   */
  public boolean readSubImageFromDB(int imageId)
  {
    boolean success = false;
    CImage im = null;
    // Without a proxy or image list nothing is read and the result is false.
    if (m_ImagingProxy != null && m_CTImages != null)
    {
      ImageInfo info=null;
      // Linear search by image ID; the first match is used.
      for(ImageInfo i:m_CTImages)
      {
        if(i.getImageID() == imageId)
        {
          info=i;
          break;
        }
      }
    
      if(info==null)
      {
        // An ID that is no longer in the patient's list is dropped from the superimpose group and
        // the result stays false.
        m_ImageController.removeImageFromCurrentSuperimposeGroup(imageId);
      }
      else
      {
        // The monitor is shared with readImageFromDB and the polling thread, so it is created only
        // when none exists.
        if (m_ProgressMonitor == null) {
          m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
        }

        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);

        ImageInfo imageInfo = info;
        try
        {
          m_CurrentImage = (String)m_ComboImageList.getSelectedItem();

          startImageProgress(imageInfo);

          // The second argument is what readImageFromDB names getPixels, so here the pixel data is
          // requested in the first fetch.
          im = m_ImagingProxy.getCImage(imageInfo, true, false);
          if (im != null)
          {
            ImageAttrib ia = im.getAttrib(1);
            if (ia != null && ia.getStringValue() != null)
            {
              new File(ia.getStringValue());
              // Only type 5 images with a string in attribute 1 are opened; any other image leaves
              // success false.
              if (im.getImageType() == 5)
              {
                System.out.println("Img3DModule:readImageFromDB:reading local file:" + ia.getStringValue());
                decompressImageIfNeeded(im);
                RawImage ri = im.getRawImage();
                if (ri != null)
                {
                  System.out.println("Img3DModule:readImageFromDB:frames in buffer:" + ri.getData16().length + ":framel:" + ri.getData16()[0].length
                      + ":header frames:" + ri.getNumFrames() + ":header framel:" + (ri.getWidth() * ri.getHeight()));
                  m_ProgressMonitor.setProgress(90);
                  // Slot 1 holds the sub image. Slot 0 must already hold an image, because its
                  // pixel size is read next; otherwise the exception ends up in the catch below.
                  m_ImageController.setCImage(im,1);

                  // The scale is the ratio of pixel sizes, e.g. a 0.2 mm sub image over a 0.4 mm
                  // main image gives 0.5 and slot 1 is scaled by 0.5; equal sizes give 1 and
                  // scaling is skipped.
                  double scale = im.getPixelSize_mm()/m_ImageController.getCImage(0).getPixelSize_mm();
                  if(scale!=1)
                  {
                    m_ImageController.scaleData(scale,1);
                  }
                  m_ImageController.openImage(1);
                  m_ProgressMonitor.close();
                  success=true;
                }
              }
            }
          }
        }
        catch (Throwable e)
        {
          // Any Throwable is printed to the console and shown in an error dialog; the method then
          // returns false.
          System.out.println("Img3DModule:readImageFromDB:" + e);
          for (StackTraceElement ste : e.getStackTrace())
          {
            System.out.println(ste);

            // close progress bar dialog
            if (m_ProgressMonitor != null) {
              m_ProgressMonitor.close();
            }
          }
          JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    
    // Closing here covers every exit path, including the early ones.
    if (m_ProgressMonitor != null) {
      m_ProgressMonitor.close();
    }
    
    return success;
  }


  /** The image of the combo entry at index: m_CTImages without subtypes 150 and 152, which get no entry. */
  private ImageInfo getComboImage(int index) {
    for (ImageInfo ii : m_CTImages)
      if (ii.getImageSubType() != 150 && ii.getImageSubType() != 152 && index-- == 0)
        return ii;
    return null;
  }

  /**
   * Reads image data from database within a CImage Object
   * @param info image to read, or null for the image selected in the list
   * @param set true when open image in viewer
   * @return image data or null when open failed
   */
  public CImage readImageFromDB(ImageInfo info, boolean set)
  {
    CImage im = null;

    // An existing monitor is reused as it is, without resetting its popup delays or progress.
    if (m_ProgressMonitor == null)
    {
      // display progress
      m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
      m_ProgressMonitor.setMillisToDecideToPopup(0);
      m_ProgressMonitor.setMillisToPopup(0);
      m_ProgressMonitor.setProgress(1);
    }
    
    
    if (m_ImagingProxy == null || m_CTImages == null)
    {
      if (m_ProgressMonitor != null)
      {
        m_ProgressMonitor.close();
      }
      return null;
    }

    int index = m_ComboImageList.getSelectedIndex();
    // An explicit info takes precedence; only without one is a selection in the combo box
    // required.
    if (index < 0 && info==null)
    {
      if (m_ProgressMonitor != null)
      {
        m_ProgressMonitor.close();
      }
      return null;
    }

    ImageInfo imageInfo = (info!=null)? info:getComboImage(index);

    try
    {
      m_CurrentImage = (String)m_ComboImageList.getSelectedItem();
      
      // This first fetch passes getPixels false, enough to check archive state, type and
      // attributes; pixels are fetched later only if the type-specific paths below do not return.
      im = m_ImagingProxy.getCImage(imageInfo, false, false);
      
      if (im != null)
      {
        // For an archived image the archive ID from attribute 131 is shown, or "unknown" when
        // absent. Both answers return the archived image at once, and a restore continues on its
        // own thread.
        if (im.isArchived())
        {
          m_CurrentImage = null;
          // close progress bar dialog
          if (m_ProgressMonitor != null)
          {
            m_ProgressMonitor.close();
          }
          String strArchiveID = "unknown";
          ImageAttrib attId = im.getAttrib(131);
          if (attId != null) strArchiveID = Integer.toString(attId.getIntValue());
          int option = JOptionPane.showConfirmDialog(this, ResImg.L_IMAGE_ARHIVED_INTO + " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA, JOptionPane.YES_NO_OPTION);
          if (option == JOptionPane.YES_OPTION)
          {
            //  start in separate Thread to return immediately to open viewer
            m_RetreavingImage = true;
            m_ReadingImage = false;
            
            final CImage cimage = im;

            // retrieves the archived image, run on the event dispatch thread
            class RetriverImage implements Runnable
            {
              private CImage m_cimage;
              private CImage m_cimageRetrieved = null;

              RetriverImage(CImage archivedImage)
              {
                m_cimage = archivedImage;
              }

              @Override
              public void run()
              {
                try
                {
                  m_cimageRetrieved = retrieveImage(m_cimage);
                }
                catch (Exception e)
                {
                  RxLogWriter.writeLogMsg("Img3DModule: RetriverImage: ", e);
                }
              }

              public CImage getImage()
              {
                return m_cimageRetrieved;
              }
            }
            
            // The worker waits on invokeAndWait for the restore, then clears the flag. A null or
            // still archived result becomes an exception whose message is shown in an error dialog
            // over the main frame.
            final Thread  retrieveThread = new Thread("ImageRetrieveThread " + RxTimeTools.getDateTimeString())
            {
              @Override
              public void run()
              {
                try
                {
                  RetriverImage rr = new RetriverImage(cimage);
                  SwingUtilities.invokeAndWait(rr);
                  CImage retrievedImage = rr.getImage();
                  // retrieving has finished
                  m_RetreavingImage = false;
                  
                  if (retrievedImage == null || retrievedImage.isArchived()) throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED);
                  
                  // show the image after it has been restored
                  onViewImage();
                  // the current image will not be retreaved anymore when viewing again.
                  m_CurrentImage = (String)m_ComboImageList.getSelectedItem();
                }
                catch (Exception e)
                {
                  m_RetreavingImage = false;
                  RxLogWriter.writeLogMsg("Img3DModule: retrieveThread: ", e);
                  RxLogWriter.writeAllStackTraces();
                  String msg = e.getMessage();
                  JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
                }
              }
            };
            retrieveThread.start();
          }
          else
          {
            // Declining clears both flags and restores the default cursor without touching the
            // image.
            m_RetreavingImage = false;
            m_ReadingImage = false;
            this.setCursor(DEFAULT_CURSOR);
          }
          return im;
        }

        // A type 5 image whose attribute 1 names a readable local file is decoded from that file
        // instead of from the server.
        if (im.getImageType() == 5)
        {
          ImageAttrib ia = im.getAttrib(1);
          if (ia != null && ia.getStringValue() != null)
          {
            File pf = new File(ia.getStringValue());
            if (pf.exists() && pf.canRead())
            {
              System.out.println("Img3DModule:readImageFromDB:reading local file:" + ia.getStringValue());

              m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
              DcmImage DicomImage = new DcmImage();
              
              // DcmImage keeps its progress monitor in a static, so ours is installed for loadFile
              // and then closed and cleared, which keeps later decodes from reporting into it.
              DcmImage.setProgressMonitor(m_ProgressMonitor);
              DicomImage.loadFile(pf);
              CDecodedImage CDImage = DicomImage.getCDImage();

              RawImage ri = CDImage.getCImage().getRawImage();
              if( DcmImage.getProgressMonitor()!= null)
              {
                DcmImage.getProgressMonitor().close();
                DcmImage.setProgressMonitor(null);
              }

              // With raw data present, the image gets its raw data, overlay binaries and jaw
              // tracking records and returns here. With none, m_CurrentImage is cleared and the
              // full fetch below is tried; a missing file goes straight to that fetch.
              if (ri != null)
              {
                System.out.println("Img3DModule:readImageFromDB:frames in buffer:" + ri.getData16().length + ":framel:" + ri.getData16()[0].length
                    + ":header frames:" + ri.getNumFrames() + ":header framel:" + (ri.getWidth() * ri.getHeight()));
                m_ProgressMonitor.setProgress(90);
                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);

                im.setRawImage(ri);

                LinkedList<CSurfaceOverlay> csurfs = im.getActiveCSurfaceOverlays();
                for(CSurfaceOverlay cso:csurfs)
                {
                  SurfaceOverlayLoader.loadCSurfaceOverlayBinaryData(cso,true);
                }
                // read jawtracking record
                ImageTools.readJawTrackingRecords(im);

                // When set is true, the image is displayed and the volume imaging buttons are
                // enabled.
                if (set)
                {
                  boolean addToList = false;
                  setCImage(im, false);
                  enableImagingButtons(im != null , false);
                }

                m_ProgressMonitor.close();
                
                return im;
              }
              m_CurrentImage = null;
            }
          }
        }
        else if (im.getImageType() == 8)
        {
          // For type 8 the first active overlay's binary data is moved from the proxy's copy into
          // cso; the image returns here only when data is present, and otherwise falls through to
          // the full fetch.
          LinkedList<CSurfaceOverlay> csurfs = im.getActiveCSurfaceOverlays();
          if (csurfs != null && !csurfs.isEmpty())
          {
            CSurfaceOverlay cso = csurfs.getFirst();
            boolean dataLoaded = m_IsViewer;
            if (!dataLoaded)
            {
              CSurfaceOverlay tmpCso = m_ImagingProxy.loadBinaryData(cso);
              if(tmpCso!=null)
              {
                cso.attachBinaryData(tmpCso.detachBinaryData());
                dataLoaded = true;
              } 
            }

            if (set)
            {
              boolean addToList = false;
              setCImage(im, false);
              // Surface images enable the surface buttons instead of the volume ones, and the next
              // buttons follow whether m_SurfaceController has a current scan.
              enableImagingButtons(false, im != null);
              enableProFaceButtons(m_SurfaceController.getCurrentScan() != null);

            }

            m_saveSTL = im;
            if (dataLoaded)
            {
              return im;
            }
          }
        }
      } else
      {
        System.out.println("Img3DModule:readImageFromDB:no cimages");
      }

      // Reached when no earlier path returned: progress polling starts and the image is fetched
      // again, with pixels unless subtype is 112.
      startImageProgress(imageInfo);

      boolean getPixels = true;
      boolean getThumbnail = false;
      if(imageInfo.getImageSubType()==112)
      {
        getPixels=false;
      }
      
      
      im = m_ImagingProxy.getCImage(imageInfo, getPixels, getThumbnail);
      
      // A null result from getCImage throws here and is handled by the catch below.
      decompressImageIfNeeded(im);
      
      if (m_ProgressMonitor != null)
      {
          m_ProgressMonitor.setProgress(95);
          m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
      }

      if (set)
      {
        boolean addToList = false;
        setCImage(im, false);
        enableImagingButtons(im != null, false);
      }
    }
    catch (Throwable e)
    {
      System.out.println("Img3DModule:readImageFromDB:" + e);
      for (StackTraceElement ste : e.getStackTrace())
      {
        System.out.println(ste);
      }
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      m_CurrentImage = null;
    }

    // close progress bar dialog
    if (m_ProgressMonitor != null)
    {
      m_ProgressMonitor.close();
    }
    return im;

  }
  
  /**
   * Every 100 ms, reads the server's progress stage for the image and moves the shared monitor:
   * stages 0, 10, 20, 30, 40 and 50 map to 5, 10, 15, 40, 50 and 60, so stage 30 shows 40. Stage
   * 60 shows 70 and ends polling; any other value, including -1 after a failed call, ends it too.
   * While the monitor is null the thread only keeps sleeping.
   */
  private void startImageProgress(final ImageInfo imageInfo)
  {
    // initialize the image progress updating thread, which sleeps 100 ms between checks
      Thread progressthread = new Thread("ImageProgressUpdaterThread " + RxTimeTools.getDateTimeString())
      {
        @Override
        public void run()
        {
          while (true)
          {
            if (m_ProgressMonitor != null)
            {
              int server_progress = -1;

                try
                {
                    server_progress = m_ImagingProxy.getCImageProgress(imageInfo.getImageID());

                } catch (RemoteException re)
                {
                } catch (Exception e)
                {
                }
              switch (server_progress)
              {
                case 0:
                    m_ProgressMonitor.setProgress(5);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
                  break;
                case 10:
                    m_ProgressMonitor.setProgress(10);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
                  break;
                case 20:
                    m_ProgressMonitor.setProgress(15);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                  break;
                case 30:
                    m_ProgressMonitor.setProgress(40);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
                  break;
                case 40:
                    m_ProgressMonitor.setProgress(50);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
                  break;
                case 50:
                    m_ProgressMonitor.setProgress(60);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
                  break;
                case 60:
                    m_ProgressMonitor.setProgress(70);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
                  return;
                default:
                  return;
              }
            }
            try
            {
              Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }
          }
        }
      };
      progressthread.start();
  }

  /**
   * Asks for the archive folder and retrieves the archived image from it.
   */
  final CImage retrieveImage(CImage cimage) throws Exception
  {
    File archiveDir = null;
    CImage retrievedImage = null;

    // A null image gives null without asking for a folder.
    if (cimage == null) return null;

    ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy, m_App);
    // The archive ID is read from attribute 131; its absence is raised as an exception, which
    // RetriverImage only logs.
    ImageAttrib attID = cimage.getAttrib(131);
    if (attID == null)
    {
      throw new Exception("Could not find Archive ID. Cannot retrieve image.");
    }

    int archiveId = attID.getIntValue();

    ImageAttrib attDefPath = cimage.getAttrib(132);
    // Attribute 132 supplies the folder the chooser starts in; "." is used when it is missing.
    String strDefPath = ".";
    if (attDefPath != null) strDefPath = attDefPath.getStringValue();

    archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);

    // Cancelling the chooser is reported as an exception, so the retrieve thread shows this
    // message.
    if (archiveDir == null) throw new Exception("Select folder to retrieve image.");

    boolean returnData = false;
    // returnData false is passed to the retriever, and afterwards the patient is reloaded through
    // it so the patient's images reflect the restore.
    retrievedImage = retriever.retrieveImage(m_CPatient, cimage, archiveDir, returnData);
    retriever.loadPatientWithImages(m_CPatient, true);

    return retrievedImage;
  }

	/*
	 * Swing panel that works as the 3D imaging module. It reads DICOM volume files into raw images,
	 * imports reconstruction files and saves them as new images of the current patient, reacts to
	 * volume images loaded by the host application, routes 3D file imports by extension, and tells
	 * registered listeners about module changes. Patient, user, workstation and the imaging proxy are
	 * held in fields that the import and save paths read, so they must be set before those paths run.
	 * Progress monitors and sub-module visibility are handled on the Swing event thread, and a call
	 * made from any other thread is re-posted there. The CadCam import dialog opens on a thread of its
	 * own.
	 */
	/**
	 * Serves as a Swing panel and, at the same time, as the imaging, image-load, 3D service, cloud and
	 * lifecycle interfaces, so one object answers all of these roles.
	 */

    /**
     * Compares decoded images by their series instance UID
     * Orders decoded images by string attribute 16 of their CImage; if either value is null, or
     * either object is not a CDecodedImage, the pair counts as equal.
     */
    protected class CDecodedImageSeriesComparator implements Comparator {
        // true:ascending, false:descending
        protected boolean m_bSortAsc;

        public CDecodedImageSeriesComparator(boolean bSortAsc) {
            this.m_bSortAsc = bSortAsc;
        }

        /**
         * Compare objects by series
         */
        @Override
        public int compare(Object o1, Object o2) {
            // Anything other than two CDecodedImage values compares as equal.
            if (o1 instanceof CDecodedImage && o2 instanceof CDecodedImage) {
                CDecodedImage cdimage1 = (CDecodedImage) o1;
                CDecodedImage cdimage2 = (CDecodedImage) o2;

                String seriesUID_1 = cdimage1.getCImage().getStringAttrib(16);

                String seriesUID_2 = cdimage2.getCImage().getStringAttrib(16);

                // If either UID is null the result stays 0, so an image without a series UID
                // counts as equal to every other image.
                int result = 0;
                if (seriesUID_1 != null && seriesUID_2 != null) {
                    result = seriesUID_1.compareTo(seriesUID_2);
                }
                // Descending order negates the result. For UIDs "A" and "B", compareTo gives a
                // negative value, which becomes positive here, so "B" sorts first.
                if (!m_bSortAsc) {
                    result = -(result);
                }
                return result;
            }
            return 0;
        }
    }

    /**
     * Returns a volume only when the file has more than one frame and 16 bits allocated. In every
     * other case the result is null, and the same is true after any error, which is also shown in
     * a dialog. Unless m_isMPRClient is set, m_ProgressMonitor must be non-null, because it is
     * updated and handed to DcmImage during the read.
     */
    protected RawImage readDicomFile(File file) {
        RawImage rawImage = null;
        try {
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(10);
                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                DcmImage.setProgressMonitor(m_ProgressMonitor);
            }
            FileInputStream fis = new FileInputStream(file);
            DicomInputStream dicomStream = new DicomInputStream(fis);
            AttributeList list = new AttributeList();
            list.read(dicomStream);
            dicomStream.close();
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(90);
            }
            // A missing Columns, Rows or BitsAllocated tag reads as 0, and a missing
            // NumberOfFrames reads as 1. Files without these tags therefore fail the volume check
            // below and give null.
            int width = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
            int height = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
            int depth = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);
            int numFrames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
            if (numFrames > 1 && depth == 16) {
                Attribute attribute = list.get(TagFromName.PixelData);
                // pixel data is read per frame when available, otherwise as one array
                if (attribute instanceof PixelDataAttribute) {
                    short[][] data = ((PixelDataAttribute) attribute).getPixelValues();
                    rawImage = new RawImage(width, height, numFrames, data, null);
                    // The -1 default means only an explicit intercept of zero triggers the shift
                    // below; when the tag is missing, samples are left as they are.
                    double rescale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -1);
                    if (rescale == 0) {
                        System.out.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                        // we have to adjust volume data values by +1000
                        for (int ii = 0; ii < data.length; ii++) {
                            for (int jj = 0; jj < data[ii].length; jj++) {
                                data[ii][jj] += 1000;
                            }
                        }
                    }
                } else {
                    // Here the frames arrive as one flat array, so the same shift runs over every
                    // sample of every frame.
                    short[] data = attribute.getShortValues();
                    rawImage = new RawImage(width, height, numFrames, data, null);
                    double rescale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -1);
                    if (rescale == 0) {
                        System.out.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                        // we have to adjust volume data values by +1000
                        for (int ii = 0; ii < data.length; ii++) {
                            data[ii] += 1000;
                        }
                    }
                }
                // The value range is fixed at 0 to 4095 for every multi-frame 16-bit volume; it is
                // not measured from the data.
                rawImage.setMinValue(0);
                rawImage.setMaxValue(4095);
            }
            // The monitor stored in DcmImage is closed and cleared only when the read succeeds; on
            // the error path it stays set.
            if (DcmImage.getProgressMonitor() != null) {
                DcmImage.getProgressMonitor().close();
                DcmImage.setProgressMonitor(null);
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_READ_DICOM + "\n" + e.getMessage(), "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return rawImage;
    }

    /**
     * Lets the user pick a reconstruction file, saves it to the database and shows it
     */
    @Override
    public void importRawImage() {
        // Only .rec files are offered, and the all-files filter is turned off.
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("rec");
        filter.setDescription(ResImg3D.L_RECONSTRUCTION_IMAGES);
        Frame parentFrame = m_App.getMainFrame();
        // The chooser is built under the system look and feel. The application look and feel is
        // restored as soon as the dialog closes, before any work is done on the chosen file.
        UITools.setSystemLookAndFeel();
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(true);
        int returnVal = chooser.showOpenDialog(parentFrame);
        UITools.setRomexisLookAndFeel();
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String path = file.getAbsolutePath();
            // The wait cursor covers the database save and the display, both of which run on the
            // calling thread.
            setCursor(WAIT_CURSOR);
            CImage cimage = saveImageToDB(path);
            boolean addToList = true;
            setCImage(cimage, addToList);
            setCursor(DEFAULT_CURSOR);
        }
    }

    /**
     * Reads a raw image file and inserts it as a new image of the current patient
     * @return the saved image, or null if reading or saving failed
     */
    private CImage saveImageToDB(String fileName) {
        // m_CPatient and m_ClientWorkstation must be non-null here. m_CUser may be null, in which
        // case the updater is left unset.
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser != null) {
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
        }
        imageInfo.setImageType(5);
        imageInfo.setImageSubType(1);
        imageInfo.setBitDepth(16);
        imageInfo.setImageFormat("dcm");
        imageInfo.setImageSource(1);
        LinkedList<ImageParam> imageParams = new LinkedList<>();
        ImageParam param = new ImageParam();
        param.setParamNumber(106);
        param.setDoubleValue(100.0);
        imageParams.add(param);
        RawImage rawImage = null;
        try {
            // The file is read before the insert so its pixel size can be copied into the image
            // info. A read failure shows a dialog and returns null before anything is sent.
            rawImage = RawImage.readRawImage(fileName, true);
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_READ_FAILED + " " + fileName + "\n" + e, "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        imageInfo.setPixelSize(rawImage.getRawPixelSize());
        CImage cimage = new CImage(imageInfo, null);
        cimage.setRawImage(rawImage);
        cimage.setImageParams(imageParams);
        try {
            CStudy cstudy = null;
            boolean returnData = false;
            // Inserted with no study and without asking for data back; the returned record is
            // merged into cimage by updateContents.
            CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, cimage, cimage.getArrImage(),
                    m_ClientWorkstation.getDeviceID(), returnData, false);
            cimage.updateContents(savedImage);
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // The raw image is attached again after updateContents, so the returned image holds the
        // data read from the file whatever updateContents replaced.
        cimage.setRawImage(rawImage);
        return cimage;
    }

    /**
     * Receives the volume images loaded elsewhere and updates the image list when needed
     */
    @Override
    public void imagesLoaded(ImgContext imgContext) {
        // Loads reported while images are being added are dropped entirely.
        if (m_AddingImages) {
            return;
        }
        ArrayList<CDecodedImage> ctimages = imgContext.getImages(99);
        // A null or empty load is ignored.
        if (ctimages != null && !ctimages.isEmpty()) {
            // When a list is already held, incoming images are only checked for membership by
            // image ID, and one unknown ID is enough to rebuild the list. Example: held IDs {4, 7}
            // and incoming {4, 9}; 9 is not found, so updateImageList(false) runs.
            if (m_CTImages != null && !m_CTImages.isEmpty()) {
                boolean newCT = false;
                for (CDecodedImage cdimage : ctimages) {
                    boolean found = false;
                    for (ImageInfo imageInfo : m_CTImages) {
                        if (imageInfo.getImageID() == cdimage.getImageID()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        newCT = true;
                        break;
                    }
                }
                if (newCT) {
                    System.out.println("Img3DModule:imagesLoaded:got image that is not in the list, updating image list...");
                    boolean resetCurrentImage = false;
                    updateImageList(resetCurrentImage);
                    return;
                }
                System.out.println("Img3DModule:imagesLoaded:image list matches with existing, do nothing...");
                return;
            }
            System.out.println("Img3DModule:imagesLoaded:got volumes images from 2d module:" + ctimages.size());
            // With no list held, the patient of the first incoming image decides the path. Images
            // of the open patient are taken at once; images of any other patient only set
            // m_NeedToLoadImages.
            m_LastSeenPatient = ctimages.get(0).getImageInfo().getPatientID();
            if (m_CPatient != null && m_CPatient.getPersonID() == m_LastSeenPatient) {
                m_NeedToLoadImages = false;
                updateImageList(ctimages);
            } else {
                m_NeedToLoadImages = true;
            }
        }
    }

    /**
     * Sorts the images by series and keeps only the images of one series
     * @return Instance UID of selected series
     */
    private String sortAndTrimBySeries(LinkedList<CDecodedImage> cdimages) {
        // Sorting in descending order puts the greatest series UID first, and that is the series
        // kept. The list must not be empty, because getFirst would throw.
        boolean bSortAsc = false;
        Collections.sort(cdimages, new CDecodedImageSeriesComparator(bSortAsc));
        String seriesInstanceUID = cdimages.getFirst().getCImage().getStringAttrib(16);
        // take the first image that has a series UID
        if (seriesInstanceUID == null) {
            for (CDecodedImage cdimage : cdimages) {
                seriesInstanceUID = cdimage.getCImage().getStringAttrib(16);
                if (seriesInstanceUID != null) {
                    break;
                }
            }
        }
        // Removes one image per pass and then restarts the scan, because removing from a
        // LinkedList while iterating it throws ConcurrentModificationException. Example: UIDs [B,
        // B, A] keep B and remove A, giving [B, B].
        boolean done = false;
        while (!done) {
            CDecodedImage cdimageToBeRemoved = null;
            for (CDecodedImage cdimage : cdimages) {
                String suid = cdimage.getCImage().getStringAttrib(16);
                // If no image has a UID, every image fails this test, so the list ends up empty
                // and null is returned.
                if (seriesInstanceUID == null || !seriesInstanceUID.equals(suid)) {
                    cdimageToBeRemoved = cdimage;
                    break;
                }
            }
            if (cdimageToBeRemoved != null) {
                cdimages.remove(cdimageToBeRemoved);
            } else {
                done = true;
            }
        }
        return seriesInstanceUID;
    }

    /**
     * Returns the pointer to the application frame
     */
    public Frame getAppFrame() {
        return m_App.getMainFrame();
    }

    /**
     * Add a ModeChangeListener
     */
    public void addModuleChangeListener(ModuleChangeListener mcl) {
        // Duplicates are found by calling equals on every entry of the pair array. Registering the
        // same listener twice therefore leaves a single entry.
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(mcl)) {
                System.out.println(
                        "ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(ModuleChangeListener.class, mcl);
    }

    /**
     * Remove a ModeChangeListener
     */
    public void removeModuleChangeListener(ActionModeChangeListener mcl) {
        m_EventListeners.remove(ActionModeChangeListener.class, mcl);
    }

    /**
     * Notify all of our listeners about the change in module mode
     */
    protected void fireModuleChangeEvent(int id, boolean on) {
        // An exception thrown by any listener is printed, and the remaining listeners are not
        // notified.
        try {
            ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id, on);
            // Guaranteed to return a non-null array
            Object[] listeners = m_EventListeners.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                // Only entries registered under ModuleChangeListener.class are notified. The array
                // alternates class and listener, which is why the index steps by two.
                if (listeners[i] == ModuleChangeListener.class) {
                    ((ModuleChangeListener) listeners[i + 1]).moduleChangePerformed(changeEvent);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Notify all of our listeners about the change in module mode, the listener
     * of the current module last
     */
    protected void fireModuleChangeEvent(int id, String currentModuleKey) {
        // Delegates to the three-argument form.
        fireModuleChangeEvent(id, currentModuleKey, "");
    }

    /**
     * Notify all of our listeners about the change in module mode, the listener
     * of the current module last
     */
    protected void fireModuleChangeEvent(int id, String currentModuleKey, String previousModuleKey) {
        // As in the boolean form, an exception from any listener is printed and ends the remaining
        // notifications.
        try {
            ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id, currentModuleKey, previousModuleKey);

            // Guaranteed to return a non-null array
            Object[] listeners = m_EventListeners.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            int fireLast = -1;
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ModuleChangeListener.class) {
                    ModuleChangeListener listener = (ModuleChangeListener) listeners[i + 1];
                    listener.getUIKey();
                    // The listener whose UI key equals currentModuleKey is held back and notified
                    // after all the others. Example: with listeners registered as X, Y, Z and
                    // current key Y, Z is notified first, then X, and finally Y.
                    if (listener.getUIKey().equals(currentModuleKey)) {
                        fireLast = i + 1;
                    } else {
                        listener.moduleChangePerformed(changeEvent);
                    }
                }
            }
            // Make sure the current module is the last one to get notified.
            if (fireLast >= 0 && listeners.length > fireLast) {
                ((ModuleChangeListener) listeners[fireLast]).moduleChangePerformed(changeEvent);
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns the space left for the module. With a parent, this is the parent's size minus the
     * toolbar and buffer heights and the tool panel width. Example: a 1000x800 parent, a toolbar
     * 40 high, a buffer 20 high and a tool panel 200 wide give 800x740. The panels read here must
     * be non-null.
     */
    public Dimension getMaxSize() {
        if (this.getParent() != null) {
            // Component.getSize returns a new Dimension, so subtracting from it leaves the
            // parent's size unchanged.
            Dimension p = this.getParent().getSize();
            System.out.println("Img3DModule:getMaxSize:" + p + ":" + this.getSize());
            p.height -= m_ToolBarPanel.getHeight();
            p.height -= buffer_panel_sur.getHeight();
            p.width -= m_ToolPanel.getWidth();
            System.out.println("Img3DModule:getMaxSize:" + p + ":" + this.getSize());
            return p;

        }

        // Without a parent, the main frame must be a RootPaneContainer. Its content pane height is
        // reduced by 38 and by the buffer panel height, and the width is kept as it is.
        Dimension appsize = ((RootPaneContainer) m_App.getMainFrame()).getContentPane().getSize();
        Dimension modulesize = new Dimension(appsize);
        modulesize.height -= 38;
        modulesize.height -= buffer_panel_sur.getHeight();
        return modulesize;

    }

    /**
     * Returns RayTracingPanel if current renderer panel is RendererPanelRT, otherwise returns null
     */
    public RayTracingPanel getRayTracingPanel() {
        // A null renderer also fails this test, so the method returns null.
        if (m_RendererPanel instanceof RendererPanelRT) {
            RendererPanelRT render = m_RendererPanel;
            return render.getRayTracingPanel();
        }
        return null;
    }

    /**
     * Called by other modules in the application to retrieve an existing STL export
     * associated with the given image
     */
    @Override
    public String exportSTLfromDBService(CImage cimage, String path, String filenameBase) {
        // Delegates to TransferTools with this panel and the imaging proxy.
        return TransferTools.exportStlFromDb(this, m_ImagingProxy, cimage, path, filenameBase);
    }

    @Override
    public Device getClientWorkstation() {
        return m_ClientWorkstation;
    }

    /**
     * If the method returns non-null, further operation will be prevented.
     * Stop jaw tracking if still in progress; jaw segmentation in progress cancels the operation
     * @return Reason why operation should be cancelled, or null to proceed
     */
    @Override
    public String isBusyOnBackground() {
        // Active segmentation blocks the caller with a message. Active tracking is stopped and
        // does not block, so the method still returns null in that case.
        if (null != m_JawTrackingController) {
            if (m_JawTrackingController.isSegmenting()) {
                System.out.println("isBusyOnBackground(): jaw segmentation is on");
                return "Jaw segmentation still in progress. Please wait few moments and try again.";
            }
            if (m_JawTrackingController.isTracking()) {
                m_JawTrackingController.stopTracking();
            }
        }
        return null;
    }

    /**
     * Reception of data from CadCam station
     * cadcamZIPfile - full path to the file with data
     */
    @Override
    public void importCadCamDlg(CUser cUser, CPatient cPatient, Frame frame, String cadcamZIPfile) {
        // The device ID and AE title are looked up on the calling thread before the dialog thread
        // starts; getClientWorkstation must not return null.
        int devID = getClientWorkstation().getDeviceID();
        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(devID);
        // the import dialog is shown from its own thread
        final String dirFile = cadcamZIPfile;
        final Frame fframe = frame;
        final CUser ccuser = cUser;
        final CPatient ccpatient = cPatient;
        // The method returns as soon as the thread has started; it does not wait for the dialog.
        Thread importThread = new Thread() {
            @Override
            public void run() {
                CadCamImportDlg importDlg = new CadCamImportDlg(fframe, null, ccuser, ccpatient, null, m_App,
                        m_ImagingProxy, null, m_BaseProxy, clientAeTitle, devID);
                importDlg.setCadCamDirFile(dirFile);
                importDlg.setVisible(true);
            }
        };
        importThread.start();
    }

    /**
     * Import 3D File
     * fileName from File
     */
    @Override
    public void import3DService(String fileName) {
        // Returns without any message when the user is not authorized to import.
        if (!m_PermissionService.authorizedForImport()) {
            return;
        }
        File selectedFile = new File(fileName);
        // Extensions are compared case-insensitively, so "Scan.STL" takes the STL path. Any file
        // that is not .pro, .stl or .ply, including one with no extension, goes to the DICOM
        // import.
        if (selectedFile.getName().toLowerCase().endsWith(".pro")) {
            System.out.println("(import3DService) Importing PRO file:" + fileName);
            onImportProFaceImage(selectedFile, true);
            System.out.println("(import3DService) OK");
        } else if (selectedFile.getName().toLowerCase().endsWith(".stl")) {
            System.out.println("(import3DService) Importing STL file:" + fileName);
            onImportSTLFile(selectedFile, null, null, true);
            System.out.println("(import3DService) OK");
        } else if (selectedFile.getName().toLowerCase().endsWith(".ply")) {
            System.out.println("(import3DService) Importing PLY file:" + fileName);
            // Import single ply model
            importPLYFile(selectedFile, null, true);
            System.out.println("(import3DService) OK");
        } else {
            System.out.println("(import3DService) Importing DCM file:" + fileName);
            System.err.println("Img3DModule:import3DService() -> (4) onImportDicomImageMF()");
            onImportDicomImageMF(selectedFile, true);

            System.out.println("(import3DService) OK");
        }
    }

    private void closeProgressMonitor() {
        // Off the event thread, the call re-posts itself with invokeLater and returns at once. The
        // monitor is then closed later, not before the caller continues.
        if (!SwingUtilities.isEventDispatchThread()) {
            System.out.println("Closing progress monitor was requested outside EDT, passing method call to EDT...");
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Img3DModule.this.closeProgressMonitor();
                }
            });
            return;
        }
        System.out.println("Closing progress monitor on EDT...");
        if (m_ProgressMonitor != null) {
            // Exceptions thrown by close are printed and swallowed.
            try {
                m_ProgressMonitor.close();
            } catch (Exception e) {
                //just in case
                System.out.println(e.toString());
            }
            System.out.println("...closed");
        } else {
            System.out.println("...progress monitor was null");
        }
    }

    /**
     * Returns the jaw tracking model
     */
    public JawTrackingController getJawTrackingModel() {
        return m_JawTrackingController;
    }

    @Override
    public void showCadcamExportDeniedMsg() {
        JOptionPane.showMessageDialog(this, ResImg3D.MSG_NO_PLANCAD_STL_EXPORT, ResImg3D.MSG_WARNING,
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * @return the surgeryUI
     */
    public SurgeryUI getSurgeryUI() {
        return m_SurgeryUI;
    }

    @Override
    public SimpleIntegerProperty selectedSubModuleProperty() {
        return m_selectedSubmoduleProperty;
    }

    private void showCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), true);
    }

    private void hideCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), false);
    }

    private void showSubModuleOnSwingEDT(final AbstractUI subModule, final boolean show) {
        // A null sub-module does nothing; this is the case before any current UI has been set.
        if (subModule == null) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            // Off the event thread, the same call is re-posted with invokeLater and the method
            // returns at once.
            SwingUtilities.invokeLater(() -> {
                showSubModuleOnSwingEDT(subModule, show);
            });
        } else {
            if (show) {
                subModule.showSubmodule();
            } else {
                // When hiding, any open popup is closed before the sub-module is hidden.
                closePopup();
                subModule.hideSubmodule();
            }
        }
    }

    public AbstractUI getCurrentUI() {
        return m_currentUIProperty.get();
    }

    private void setCurrentUI(AbstractUI ui) {
        // Null is rejected, so the current UI property reads null only before the first successful
        // set.
        if (ui == null) {
            throw new NullPointerException("Attempt to set current UI to null");
        }
        m_currentUIProperty.set(ui);
    }

    /**
     * Stores a 3D model with its texture as a new image of the current patient
     */
    @Override
    public CImage storeProfaceImage(byte[] plyBytes, byte[] textureBytes) {
        // Delegates the save to ImportTools for the current patient and returns its result
        // unchanged.
        CImage savedProFaceImage = ImportTools.import3dModel(m_App, m_CPatient, plyBytes, textureBytes,
                8, null, null, Optional.of(Integer.valueOf(7)));
        return savedProFaceImage;
    }

	/*
	 * Hosts the 3D imaging module as a Swing panel whose active sub-module UI is held in an observable
	 * property, with the selected sub-module index kept in step by the change listener. Keyboard or
	 * menu commands are mapped onto the module's toolbar buttons, and leave-module work comes from the
	 * current sub-module when it provides any. addProfaceOverlay builds a default overlay for a saved
	 * image and stores it through the imaging proxy. Nested helpers keep the current sub-module sized
	 * on resize, mirror card switches onto a second layout, and sort decoded images by a series
	 * attribute or by Z coordinate.
	 */
  @Override
  public void addProfaceOverlay(CImage savedProFaceCImage, int cbctId) throws Exception {
    
    int imageIdOfProFaceImage = savedProFaceCImage.getImageID();
    // Without a logged-in user the overlay is attributed to person id 0.
    int userId = m_CUser != null ? m_CUser.getPersonID() : 0;
    
    SurfaceModel pfi = new SurfaceModel(savedProFaceCImage);

    Matrix4d offset = pfi.getOverlayOffset();
    // rotZ overwrites the whole matrix with a rotation of pi radians about Z, so the Euler angles
    // read next describe that half-turn rather than the stored offset.
    offset.rotZ(Math.PI);
    Vector3d eulerAngles = new Vector3d();
    if (offset != null) {
      RxMatrixUtils.getEulerAngles(offset, eulerAngles);
    }

    Overlay overlay = CBCTCaptureDlg.createDefaultProfaceOverlay(cbctId, imageIdOfProFaceImage, userId, offset, eulerAngles);
    m_ImagingProxy.insertOverlay(overlay);
  }
  
  @Override
  public Task<Void> getOnLeaveModuleTask() {
    // Only a SurfaceScanUI supplies a leave task; any other sub-module, or none, yields null,
    // which callers treat as nothing to run.
    if(m_currentUIProperty.get() instanceof SurfaceScanUI) {
      return ((SurfaceScanUI)m_currentUIProperty.get()).getOnLeaveModuleTask();
    }
    return null;
  }
  
  /**
   * Runs the given sub-module's leave task, if it has one, on a SubModuleChangeWorker tied to the
   * application frame; null sub-modules and ones without a task are ignored.
   */
  private void runOnLeaveModuleTasks(AbstractUI subModule) {
    if (subModule != null) {
      if (subModule instanceof IModuleLifeCycle) {
        Task<Void> task = ((IModuleLifeCycle) subModule).getOnLeaveModuleTask();
        if (task != null) {
          SubModuleChangeWorker worker = new SubModuleChangeWorker(getAppFrame(), getAppFrame(), task, null);
          worker.start();
        }
      }
    }
  }
  
  
  /**
   * Each command clicks its button only when the button exists and is enabled, so a shortcut
   * behaves exactly like pressing the button and cannot act while the button is disabled.
   */
  public void registerCommands() {
    RxCommandExecutor.register(RxCommandKey.Module3D.IMPORT, new RxSwingCommand(() -> {
      if (m_ButtonImport != null && m_ButtonImport.isEnabled())
        m_ButtonImport.doClick();
    }));
    RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_3D, new RxSwingCommand(() -> {
      if (m_ButtonCaptureCBCT != null && m_ButtonCaptureCBCT.isEnabled())
        m_ButtonCaptureCBCT.doClick();
    }));
    RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_IMPRESSION, new RxSwingCommand(() -> {
      if (m_ButtonCaptureImpression != null && m_ButtonCaptureImpression.isEnabled())
        m_ButtonCaptureImpression.doClick();
    }));
    RxCommandExecutor.register(RxCommandKey.Module3D.ARTEFACT_REMOVAL, new RxSwingCommand(() -> {
      if (m_ButtonEliminateArtifacts != null && m_ButtonEliminateArtifacts.isEnabled())
        m_ButtonEliminateArtifacts.doClick();
    }));
    RxCommandExecutor.register(RxCommandKey.Module3D.STICH_3D, new RxSwingCommand(() -> {
      if (m_ButtonStitch != null && m_ButtonStitch.isEnabled())
        m_ButtonStitch.doClick();
    }));
  }
  
  
  /**
   * Listener for the current UI property; the old UI is passed to showSubModuleOnSwingEDT with
   * false only on a real change, and the index update reads getCurrentUI(), so the property must
   * hold a non-null UI when this fires.
   */
  private void onCurrentUIChanged(ObservableValue<? extends AbstractUI> observable, AbstractUI oldUI, AbstractUI newUI) {
    if(oldUI != newUI) {
      showSubModuleOnSwingEDT(oldUI, false);
    }
    m_selectedSubmoduleProperty.set(getIndex(getCurrentUI().getUIKey()));
  }

  /**
   * Orders decoded images by Z coordinate, printing both coordinates and attributes 15 to 17 to
   * standard output on every comparison.
   */
  protected class CDecodedImageZComparator implements Comparator {
    protected boolean m_bSortAsc;

    public CDecodedImageZComparator(boolean bSortAsc) {
      m_bSortAsc = bSortAsc;
    }

    @Override
    public int compare(Object o1, Object o2) {
      if ((o1 instanceof CDecodedImage) && (o2 instanceof CDecodedImage)) {
        CDecodedImage cdimage1 = (CDecodedImage) o1;
        CDecodedImage cdimage2 = (CDecodedImage) o2;
        
        java.lang.System.out.println("Z1 " + cdimage1.getZCoord() + " Z2 " + cdimage2.getZCoord() + "  Thickness " + cdimage1.getCImage().getDoubleAttrib(15));
        
        CImage cimage1 = cdimage1.getCImage();
        CImage cimage2 = cdimage2.getCImage();

        java.lang.System.out.println("I1 "+ cimage1.getStringAttrib(16) + " " + cimage1.getStringAttrib(17) + "I2 " +  cimage2.getStringAttrib(16)+ " " +  cimage2.getStringAttrib(17));
        double z1 = cdimage1.getZCoord();
        double z2 = cdimage2.getZCoord();
        int result = 0;
        // Explicit comparisons are used instead of casting the difference to int, which would turn
        // z1 1.2 and z2 1.7 (difference -0.5) into 0 and wrongly call them equal; a NaN coordinate
        // fails both tests and compares as equal.
        if (z1 < z2) {
          result = -1;
        } else if (z1 > z2) {
          result = 1;
        }
        if (!m_bSortAsc) {
          result = -result;
        }
        return result;
      }
      return 0;
    }
  }  

}
