/*
 * Runs a smile-design workspace around one image frame. It builds the side panels, the toolbar and
 * the sliders, and keeps a Project whose current Shell holds a face photo, an optional intra-oral
 * photo, a teeth holder and a smile area. Those controls are drawn over the image by paint
 * listeners registered on a shared ImageControlHandler. Button events arrive in one action, where
 * the event id picks a handler; each handler reads or changes the current shell, swaps the active
 * controller, updates button states and repaints. Slider, teeth and smile-area edits are recorded
 * as undo commands whose executors call back into this class. initModule must run before createUI,
 * because the panel code uses the application, proxies and permission service that initModule
 * stores.
 */
package renvitec.smiledesign;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.FadeBoxPanelResizeListener;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImageFrameListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.UndoManager;
import belsatec.uikit.PanelFactory;
import renvitec.module.SmileDesignModule;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.smiledesign.ui.TeethSelectionListDialog;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import romexis_laf.LAFConstants;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;
import ralradex.types.RxSettings;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.res.app.ResApp;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import renvitec.smiledesign.controllers.AlignController;
import renvitec.smiledesign.controllers.RotateAndScaleController;
import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.ui.ColorSelectionStripe;
import sellemex.types.CImage;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import belsatec.ui.MultiImageFrame;
import renvitec.smiledesign.controllers.FacialAnalysCalc;
import renvitec.smiledesign.controllers.FacialAnalysisController;
import renvitec.smiledesign.controls.SmileArea;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.smiledesign.SmileDesignFacialAnalysisGridShape;
import sellemex.tools.ImageTools;
import sellemex.types.CImageOp;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IntraNavigatorState;
import renvitec.module.PrintModule;
import renvitec.module.XRayModule;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImgPrintEditor;
import romexis_lib_dr.iclient.IDentalRecordServices;
import sellemex.typesg.ImageInfo;
import java.awt.geom.Point2D;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.TeethLibraryUI;
import java.awt.Cursor;
import java.io.File;
import java.util.prefs.Preferences;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;
import javax.swing.filechooser.FileFilter;
import belsatec.cloud.CloudPackageInputHandler;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.RxFileFilter;
import renvitec.smiledesign.ui.IntraObjectBrowserGroup;
import sellemex.tools.IpFile;
import sellemex.types.CCloudCase;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import belsatec.imodule.IRxModule;
import belsatec.tools.ImagePaintTools;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.SmileDesignAnimatedPanel;
import vallanix.res.ResResource;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import romexis_lib_resource.iclient.IPatientModule;
import java.util.Iterator;
import belsatec.types.ImgLoader;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.CAnnotation;
import java.awt.Color;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import renvitec.smiledesign.controls.Tooth;
import vallanix.res.ResourceLabels;
import ralradex.tools.RxTimeTools;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.ToothMeasurements;
import java.awt.Desktop;
import romexis_client_dr.enums.AttributeType;
import renvitec.ui.AttachmentPanel;
import renvitec.ui.ObjectBrowserPanel;
import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;
import java.awt.EventQueue;
import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.ui.UndoManagerDropDownListUI;
import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.smiledesign.ui.SmileDesignStl;
import renvitec.ui.HidingToolPanel;

/**
 * Smile design UI: holds the transparency sliders and the adjustment values, and drives the
 * facial-analysis alignment, the teeth holder and the smile area for the current project's shell.
 *
 * Connects image overview and image load events to teeth holder editing. It holds at most one
 * teeth holder controller, one teeth paint listener and one controller paint listener at a time.
 *
 * Smile design workspace UI. It keeps the open project, the paint listeners drawn over the image
 * control, and the controller that is active for editing. Each overlay has at most one paint
 * listener registered; the smile area draws at z-order 30 and the intra-oral overlay at 15.
 *
 * Smile design workspace for one patient: owns the open Project, keeps the slider values in step
 * with the teeth holder and smile area, and starts the export and presentation windows. It
 * registers itself as an image load listener in initModule.
 *
 * Smile design view: keeps the selected shell's images, teeth holder and smile area controls,
 * paint listeners and undo state in step with the image frame.
 *
 * Editing UI for a smile design project. It keeps at most one active smile area with its paint
 * listener and controller, and records smile area create and delete steps for undo.
 *
 * Smile-design front end of the image frame: it holds the project and its shell, the object
 * browser, the teeth library dialog, undo and STL export.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	/**
	 * Becomes the same frame as m_Owner in initModule. It is the dialog parent when no image frame
	 * exists, and the frame handed to the full-size image loader.
	 */
	Frame m_MainFrame;
	protected Frame m_Owner;
	private final JPanel m_Panel; // top MainUI frame
	protected CUser m_CUser;		
	protected CPatient m_Patient; // SmileDesign CPatient object
	protected MainImageFrame m_ImageFrame;
	/**
	 * Built in createMainPanel. Its inner panel sits to the right of the image frame. When the
	 * main panel is hidden, an open dialog is confirmed with onOK and then hidden.
	 */
	protected ImageAdjustment m_ImageAdjustmentDlg;

	protected IRxApplication m_App;


	protected IImagingProxy m_ImagingProxy;
	protected IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;

	/**
	 * Horizontal holder made by createFadePanel. createFadeBoxPanel later adds the fade box panel
	 * to it, so it must exist first.
	 */
	private JPanel m_FadePanel;
	/**
	 * Holds three boxes: the image list with the import task, the export tasks, and the volume
	 * panel. Its linked image view follows setImageOpen in black mode.
	 */
	private FadeBoxPanel m_FadeBoxPanel;
	/**
	 * A ResizePanelListener that holds the upper toolbar, the image frame and the adjustment
	 * panel. It is the third box of the fade box panel, the only one allowed to maximize.
	 */
	private JPanel m_VolumePanel;
    private JPanel m_ImportTaskPanel;		
	SmileDesignImageList m_ProjectImageBrowser;
	/**
	 * The change listener acts only while isImageOpen is true. Undo replay sets the value with its
	 * listeners removed, so replay records no new step.
	 */
	JSlider m_TransparencySlider;  // Teeth
	JSlider m_SimTransparencySlider;  // SmileArea
	JSlider m_SimTempSlider;  // SmileArea
	JSlider m_TransparencyIntraSlider;  // Intra
    /* project */
	public Project m_Project;
	/**
	 * The shell's teeth holder as last picked up by createContolPainters or a teeth handler.
	 * onDelete compares m_Control with it to decide what to delete.
	 */
	private	IControl m_TeethControl;
	private	IControl m_SmileAreaControl;
    /* intraoral image controls */
	private	IControl m_IntraControl;
	/**
	 * The control and controller being edited now. finishCurrentControl unregisters the controller
	 * and clears both, except that a smile area leaving edit mode stays in m_Control.
	 */
	private	IControl m_Control;
	private	IController m_Controller;	
    /* image view */
	private ImageControlHandler m_ImageControlHandler = null;
	/**
	 * Painter for whichever controller is active, made by onEnableController. Only one is tracked;
	 * the previous one is unregistered before a new one is registered.
	 */
	private	IImageControlPaintListener m_ControllerPaintListener;
	/**
	 * Painter for the teeth holder at ZORDER_TEETHOLDER. showTeeth, createContolPainters and the
	 * teeth handlers replace it, unregistering the old one first so the teeth are never drawn
	 * twice.
	 */
	private ImagePaint m_TeethContolPaintListener;
	/**
	 * Painter for the smile area. showSmile and onSmileArea register it at ZORDER_SMILEAREA;
	 * finishCurrentControl, createContolPainters and undo replay register it at
	 * ZORDER_SMILEAREA_PAINT.
	 */
	private ImagePaint m_SmileAreaPaintListener;
	/**
	 * Painter for the intra-oral overlay. onShowIntraOral sets it only while the overlay is shown
	 * on a face photo.
	 */
	private ImagePaint m_IntraContolPaintListener;

	private SmileDesignCadCamExport m_CadCamExport;
	private final String LAST_USED_FOLDER = "Romexis.SmileDesign.LastUsedFolder";
	/**
	 * Ordering values passed to the handler's paint registry. Overlay painters use 15 to 40 and
	 * controller painters 50 to 101, so every controller gets a higher value than the control it
	 * edits.
	 */
	private static final int ZORDER_INTRAORAL = 15;
	private static final int ZORDER_SMILEAREA_PAINT = 20;
	private static final int ZORDER_TEETHOLDER = 40;
	private static final int ZORDER_SMILEAREA = 30;
	private static final int ZORDER_ROTATESCALE = 50;
	private static final int ZORDER_ALIGN = 60;
	private static final int ZORDER_TEETHOLDER_CONTROLLER = 100;
	private static final int ZORDER_SMILEAREA_CONTROLLER = 101;
	/**
	 * FDI stays in effect until createMainPanel reads the country setting.
	 *
	 * This is "FDI" unless changed. Only the value "ADA" switches report labels.
	 */
	private String m_ToothNumberStandard = new String("FDI");
	/**
	 * Created in the constructor and given the application by initModule, setPatient and setUser.
	 * It loads controls from annotations, saves the project into annotations, saves imported
	 * images and lists the intra images linked to a face photo.
	 */
	SmileDesignDB m_DB;
	/**
	 * Painter that onEnableController returned for the teeth controller. showTeeth(false)
	 * unregisters it, so the editing handles disappear together with the teeth.
	 */
	private IImageControlPaintListener m_TeethContollerPaintListener;
	/**
	 * Controller of the smile area while it is edited. finishCurrentControl compares m_Controller
	 * with it to decide whether the area keeps a painter after editing ends.
	 */
	private ControlWithPointsController m_SmileAreaController;
	/**
	 * Controller of the teeth holder. Several paths create a temporary controller while this is
	 * null, use it for a coordinate change, and release it again.
	 */
	private TeethHolderController m_TeethHolderController;
	private IImagingServices m_ImagingService;
	private IPermissionService m_PermissionService;
	/**
	 * Last shape id used by the teeth code. Ids 113 to 117 pick a default teeth list, 118 takes
	 * library teeth, and 112 builds no new shape. loadControlsFromAnnotations resets it to 112.
	 */
	private int m_TeethShapeStyle = 113; // global teeth shape style
	/**
	 * Teeth UUID of the last shape that was applied. onTeethHolderUpdate treats a holder whose
	 * teeth UUID differs from this value as needing a new shape.
	 */
	private String m_TeethShapeID = ResImg.L_STANDARD;
	private final int m_SortMode = 1;
	/**
	 * Cached by setImageOpen and returned by isImageOpen. The slider listeners and most buttons do
	 * nothing while it is false.
	 */
	private boolean m_ImageOpen = false;
	private JPopupMenu m_TeethLibraryPopup;
	/**
	 * Built by createTeethLibraryDialog. showTeethLibraryDialog rebuilds it when the dialog parent
	 * frame has changed, and closeTeethLibrary disposes it.
	 */
	private TeethSelectionListDialog m_TeethLibraryList;
	private int m_WhiteningSliderValue = 100; // global whitening value
	private int m_HighlightsSliderValue = 100; // global highlights value
	private int m_BrightnessSliderValue = 30; // global brightness value
	private int m_UpperLIpShadowSliderValue = 0; // global upper lip shadow value
	private int m_BackTeethShadowSliderValue = 0; // global back teeth shadow value
	/**
	 * Renders made by createSmileImages. Every call clears all five first, so callers read them
	 * right after the create call that filled them. setPatient and releaseAllCurrentControls clear
	 * them as well.
	 */
	private BufferedImage m_ExportImage;
	private BufferedImage m_AfterImage;
	private BufferedImage m_SmileAreaImage;
	private BufferedImage m_AnnotationsImage;
	private BufferedImage m_BeforeImage;
	/**
	 * Public switch for extra console output in the undo handlers and in teeth placement.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * Paint listener that draws one control over the image with antialiasing, bilinear
	 * interpolation and quality rendering hints, and passes zoom changes on to it. The shell and
	 * image control are read only by toString. zorder is read by toString and where a caller hands
	 * it back to the registry.
	 */
	final class ImagePaint implements IImageControlPaintListener
	{
		Shell      m_Shell; 
		IControl   m_Control;
		ImageControl m_ImageControl;
		int zorder = 0;
    	
    	public ImagePaint(Shell shell, ImageControl imageControl, IControl control)
    	{
    		m_Shell = shell;
    		m_ImageControl = imageControl;
    		m_Control = control;
		}
    	
		@Override
		public String toString() 
		{
			String s1 = super.toString() != null ? super.toString(): "";
			String s2 = m_Shell!=null ? String.format("%d", m_Shell.getId()):"null";
			String s3 = m_Control!=null ? m_Control.getClass().getSimpleName():"null";
			String s4 = m_ImageControl!=null ? m_ImageControl.getClass().getSimpleName():"null";
			String str = String.format("%s: Shell: %s, CTRL:%s, IMG_CRL:%s zorder: %d\n", s1, s2, s3, s4, zorder);
			return str; 
		}

    	@Override
    	public void imageContolPaint(ImageControlPaintData g)
    	{
				// A painter built with a null control draws nothing and sets no hints.
				if(m_Control!=null)
				{
					
					g.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);	
					g.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					
		            // Draws into the clip rectangle, at the scale the handler supplies for this
		            // paint pass.
		            m_Control.draw(g.g, g.rect, g.scale);		            
				}	   		
  		}
    	
		@Override
		public void imageContolScale(double scale)
		{
			// Passes the new view scale to the control; nothing happens when there is no control.
			if(m_Control!=null)
			{		
				m_Control.setViewScale(scale);
			}
		}		
	}
	
	/**
	 * Builds only the outer panel and the database helper; createUI builds the rest after
	 * initModule. When the panel is hidden, the frame returns to its default mode, an open
	 * adjustment dialog is confirmed and hidden, the teeth library dialog is hidden, and
	 * closeAllDialogs ends clone-brush mode and hides the undo list.
	 */
	public SmileDesignUI(SmileDesignModule parent)
	{
		m_Panel = new JPanel();
		m_Panel.setBorder(BorderFactory.createEmptyBorder());
		m_Panel.setOpaque(false);
		m_Panel.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				System.out.println("SmileDesign::hidden");
				if(m_ImageFrame != null)
					m_ImageFrame.setDefaultMode();
				
				if(m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.isVisible())
				{
					m_ImageAdjustmentDlg.onOK();
					m_ImageAdjustmentDlg.setVisible(false);
				}
				
				if(m_TeethLibraryList != null && m_TeethLibraryList.isVisible())
					m_TeethLibraryList.setVisible(false);
				
				closeAllDialogs();
			}
		});
		m_DB = new SmileDesignDB();
	}
	
	public MainImageFrame getMainImageFrame()
	{
		return m_ImageFrame;
	}
	
	public JPanel getMainPanel()
	{
		return m_Panel;
	}


    /**
     * Panel that also receives the fade box panel's maximize and restore callbacks and forwards
     * them to the current image view. The prepare calls run prepareToResize before the change; the
     * set calls run afterResize(true) and repaint after it. Every callback does nothing before the
     * image frame exists.
     */
    private class ResizePanelListener extends JPanel implements FadeBoxPanelResizeListener {

        @Override
        public void prepareToMaximize() {
        	if(m_ImageFrame == null)
           		return;
        	
        	ImageControl ctrl = getImageControl();
        	if(ctrl != null) {
        		ImageView v = ctrl.getImageView();
        		if(v != null)
        			v.prepareToResize();
        	}
        }

        @Override
        public void setToMaximize() {
        	if(m_ImageFrame == null)
        		return;
        	
            ImageControl ctrl = getImageControl();
            if(ctrl != null) {
            	ImageView v = ctrl.getImageView();
        		if(v != null)
        			v.afterResize(true);
        		
        		if(ctrl != null)
        			ctrl.repaintFrame();
            }
        }

        @Override
        public void prepareToRestore() {
        	if(m_ImageFrame == null)
        		return;
        	
            ImageControl ctrl = getImageControl();
            if(ctrl != null) {
                ImageView imageView = ctrl.getImageView();
                if(imageView != null)
                    imageView.prepareToResize();
            }
        }

        @Override
        public void setToRestored() {
        	
        	if(m_ImageFrame == null)
        		return;
        	
            ImageControl ctrl = getImageControl();
            if(ctrl != null) {
                ImageView imageView = ctrl.getImageView();
                if(imageView != null) {
                    imageView.afterResize(true);
                    ctrl.repaintFrame();
                }
            }
        }
    }
    
	/**
	 * Builds the workspace into panel. In order: the fade panel with the image list, export tasks
	 * and volume panel; the image frame and its listener; the four sliders and the smile-design
	 * buttons; the adjustment panel beside the frame; then the tooth numbering standard, the
	 * object browser and the commands. m_App and the proxies must already be set, and each call
	 * creates a new image frame and new sliders.
	 */
	public void createMainPanel(JPanel panel) 
	{		        	
		m_VolumePanel = new ResizePanelListener();
		m_VolumePanel.setLayout(new BoxLayout(m_VolumePanel, BoxLayout.Y_AXIS));
		m_VolumePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_VolumePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		panel.setOpaque(false);				
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// m_FadePanel has to exist before createFadeBoxPanel adds the fade box panel to it below.
		createFadePanel();
		
		// import tasks
		m_ImportTaskPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ImportTaskPanel.setOpaque(false);		
		createImportTasksPanel(m_ImportTaskPanel);	
		
		// output tasks
		JPanel exportTasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		exportTasks.setOpaque(false);
		// Glue comes first in this vertical box, so the task buttons added after it sit at the
		// bottom.
		exportTasks.add(Box.createVerticalGlue());
		
		// A null scroll pane is passed; the task panels are wrapped in sp1 only afterwards.
		createExportTasksPanel(null, exportTasks);
		
		JScrollPane sp1 = new JScrollPane(exportTasks);			
		sp1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp1.setOpaque(false);
		sp1.getViewport().setOpaque(false);
		sp1.setBorder(BorderFactory.createEmptyBorder());		
		sp1.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp1.setAlignmentY(Component.TOP_ALIGNMENT);		
		sp1.setWheelScrollingEnabled(true);	
		sp1.getVerticalScrollBar().setBlockIncrement(1);
		sp1.getVerticalScrollBar().setOpaque(true);		
		sp1.getHorizontalScrollBar().setOpaque(true);		
		
		// Caps the export list at its minimum size, so the box layout does not stretch the task
		// buttons.
		Dimension d1 = new Dimension(exportTasks.getMinimumSize());
		exportTasks.setMaximumSize(d1);
		
		exportTasks.invalidate();
		sp1.invalidate();
		sp1.validate();
				
		// The scroll pane goes into a second vertical box with glue after it, which keeps the list
		// at the top of the export box.
		JPanel exportTasks2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		exportTasks2.add(sp1);
		exportTasks2.add(Box.createVerticalGlue());
		
		m_ProjectImageBrowser = new SmileDesignImageList(m_App, m_ImportTaskPanel);

		createFadeBoxPanel(m_FadePanel, m_ProjectImageBrowser.getPanel(), exportTasks2);
		
		panel.add(m_FadePanel);
	
		// m_App must already be set by initModule, because m_App.getMainFrame() is called here.
		// This object is passed in two of the constructor's arguments.
		m_ImageFrame = new MainImageFrame(m_App.getMainFrame(), m_ImagingProxy, m_BaseProxy, this, m_App, this);
		
		
		
		m_ImageFrame.setImageLayout();
	
		m_ImageFrame.addImageFrameListener(new IImageFrameListener() {

			@Override
			public void studyChanged(CStudy study) {
				
			}

			@Override
			public void imageListChanged(LinkedList<CDecodedImage> imageList) {
				// Runs whenever the frame's list of open images changes. The undo history is
				// dropped, and if the current shell's face photo is no longer among the open
				// images, the dialogs close and the shell is closed through onCloseShell. Any
				// exception is printed and swallowed.
				try
				{
					UndoManager mgr = getUndoManager();
					// The history is disposed only once the manager's UI exists.
					if(mgr!=null && mgr.getUI()!=null)
					{
						mgr.DisposeAll();
					}
					
					if(m_Project != null)
					{
						if(m_Project.getShellCount() > 0)
						{
							Shell shell = m_Project.getShell();
							LayerImage limg = (LayerImage) shell.getFaceImage();
							
							if(limg!=null)
							{
								CDecodedImage cd = limg.getDecodedImage();
								
								// the smile design image is no longer among the open images
								if(!imageList.contains(cd))
								{
									System.out.println("SD image was closed");
									closeAllDialogs();
									onCloseShell();
								}
							}
						}
					}
				}
				catch(Exception e) 
				{
					System.out.println(e);
				}
				
			}
			
		});
		
		
		m_TransparencySlider= new JSlider();
		m_TransparencySlider.setOpaque(false);
		
		m_TransparencySlider.setToolTipText(ResImg.L_TEETH_TRANSPARENCY);
		// Starts halfway along the range; with JSlider's default range of 0 to 100 that is 50.
		m_TransparencySlider.setValue((m_TransparencySlider.getMaximum()-m_TransparencySlider.getMinimum())/2);
    	// setValue calls also fire this listener. Checking isImageOpen keeps values set before an
    	// image is open away from the teeth holder and the undo list.
    	m_TransparencySlider.addChangeListener(new ChangeListener()
    	{
			 @Override
			 public void stateChanged(ChangeEvent e)
			 {
				 if(isImageOpen())
					 onTransparencySliderChange(e);
			 }
		});
    	
    	
    	m_SimTransparencySlider= new JSlider();
		m_SimTransparencySlider.setOpaque(false);
		m_SimTransparencySlider.setToolTipText(ResImg.L_SIMULATION_TRANSPARENCY);
		// Simulation transparency starts at 0, unlike the other sliders, which start at the
		// middle.
		m_SimTransparencySlider.setValue(0);
    	m_SimTransparencySlider.addChangeListener(new ChangeListener()
    	{
			 @Override
			 public void stateChanged(ChangeEvent e)
			 {
				 if(isImageOpen())
					 onSimTransparencySliderChange(e);
			 }
		});
    	
    	m_SimTempSlider= new JSlider();
    	m_SimTempSlider.setOpaque(false);
		m_SimTempSlider.setToolTipText(ResImg.L_SIMULATION_COLOR);
		// Centred using the teeth slider's range, which equals this slider's default range of 0 to
		// 100.
		m_SimTempSlider.setValue((m_TransparencySlider.getMaximum()-m_TransparencySlider.getMinimum())/2);
    	m_SimTempSlider.addChangeListener(new ChangeListener()
    	{
			 @Override
			 public void stateChanged(ChangeEvent e)
			 {
				 if(isImageOpen())
					 onSimTempSliderChange(e);
			 }
		});
    	
    	m_TransparencyIntraSlider= new JSlider();
		m_TransparencyIntraSlider.setOpaque(false);
		m_TransparencyIntraSlider.setToolTipText(ResImg.L_INTRAORAL_TRANSPARENCY);
		m_TransparencyIntraSlider.setValue((m_TransparencyIntraSlider.getMaximum()-m_TransparencyIntraSlider.getMinimum())/2);
    	m_TransparencyIntraSlider.addChangeListener(new ChangeListener()
    	{
			 @Override
			 public void stateChanged(ChangeEvent e)
			 {
				 if(isImageOpen())
					 onTransparencySliderIntraChange(e);
			 }
		});
    	m_TransparencySlider.setBackground(LAFConstants.BACKGROUND);
		m_SimTransparencySlider.setBackground(LAFConstants.BACKGROUND);
    	m_SimTempSlider.setBackground(LAFConstants.BACKGROUND);
    	m_TransparencyIntraSlider.setBackground(LAFConstants.BACKGROUND);
    	
    	// The frame builds the smile-design buttons around these four sliders. Every button
    	// reports through the single action from createButtonAction.
    	m_ImageFrame.createSmileDesignButtons(createButtonAction(), m_TransparencySlider, m_TransparencyIntraSlider, m_SimTransparencySlider, m_SimTempSlider);
	
    	m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(), m_Panel, m_App, m_ImageFrame, true); 
    	JPanel controlpanel;

		if(FadeBoxPanel.m_BlackMode)
			controlpanel = new JPanel();
		else {
			controlpanel = new GradientJPanel(LAFConstants.GREY1, false, false, 0, 0, 8, LAFConstants.GREY2);		
	    	controlpanel.setBackground(LAFConstants.GREY1);
		}
		
		controlpanel.setLayout(new BoxLayout(controlpanel, BoxLayout.X_AXIS));		
		JPanel controlpaneli = m_ImageAdjustmentDlg.getInnerPanel();		
		controlpaneli.setBorder(BorderFactory.createEmptyBorder());
		controlpanel.setAlignmentX(controlpaneli.getAlignmentX());
		controlpanel.setAlignmentY(controlpaneli.getAlignmentY());
		controlpanel.setOpaque(false);
		
		
		JPanel framePanel = m_ImageFrame.getMainPanel();		
		framePanel.setOpaque(false);
						
		JPanel innerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		innerPanel.setOpaque(false);
		innerPanel.setBorder(BorderFactory.createEmptyBorder());		
		
		JPanel innerYPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		innerYPanel.setOpaque(false);
		
		JPanel uppertoolbar = createUpperToolBar(); 
		innerYPanel.add(uppertoolbar);
		innerYPanel.add(Box.createVerticalStrut(8));
		innerYPanel.add(framePanel);
		
		innerPanel.add(innerYPanel);
		innerPanel.add(Box.createHorizontalStrut(6));

		JScrollPane sp = PanelFactory.wrapInAScrollPane(controlpaneli, true);
		
      	
		sp.setWheelScrollingEnabled(true);
		sp.getVerticalScrollBar().setUnitIncrement(16);
		sp.getVerticalScrollBar().setBlockIncrement(100);
      	
		controlpanel.add(sp);
      	
		// The minimum width is the adjustment panel width plus 4 pixels, 2 on each side.
		controlpanel.setMinimumSize(new Dimension(m_ImageAdjustmentDlg.m_PanelWidth+2*2, 0));		
		innerPanel.add(controlpanel);

		JPanel imageAdjustmentDlgParent = innerPanel;
		int imageAdjustmentDlgParentIndex = 0;
		
		// Finds controlpanel's index in innerPanel so the frame can put the adjustment panel back
		// at the same place. It was added after innerYPanel and a strut, so the index found is 2.
		for(int i = 0; i < imageAdjustmentDlgParent.getComponentCount(); i++)
			if(imageAdjustmentDlgParent.getComponent(i) == controlpanel) {
				imageAdjustmentDlgParentIndex = i;
				break;
			}
			
		m_ImageFrame.setAdjustmentControl(m_ImageAdjustmentDlg, controlpanel, imageAdjustmentDlgParent, imageAdjustmentDlgParentIndex);
		m_ImageFrame.frameMoved();
		m_VolumePanel.add(innerPanel);
		 
		disableSmileDesignButtons();
				
		
		// Global setting 61 is read as a country code. "US" in any letter case selects ADA
		// numbering for the report; any other value, including an empty one, selects FDI.
		String country = RxSettings.getGS(61, "");
		if(country != null && country.equalsIgnoreCase("US")) {
			// if country is US, use ADA as the tooth number standard
			
			m_ToothNumberStandard = new String("ADA");
		}
		else {
			// if country is not US, use FDI as the tooth number standard
			m_ToothNumberStandard = new String("FDI");
		}
		
		// Both calls need the image frame created above: the object browser is placed in its tool
		// panels, and several commands come from it.
		addObjectBrowser();
		registerCommands();
		
		
	}
	/**
	 * Field initializers run before the constructor body, so these lists exist before
	 * createMainPanel runs.
	 */
    // Import
	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
    // Output
	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
	SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup; 
	/**
	 * Ids that enableSmileDesignButtons enables once an image is open. Ids outside this list, such
	 * as 119 and 201 to 208, keep whatever state the frame gave them.
	 */
	static final int[] SMILEDESIGN_BUTTONS = {
		100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114,
		115, 116, 117, 118, 202
	};
    SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
	IntraObjectBrowserGroup m_ObjectBrowserIOGroup;
	float m_FadePercent = 1.0f;
	/**
	 * Offset from the last accepted image fitting; the same values are written to the intra image.
	 */
	protected Point2D m_IntraOffset;
	private SmileDesignPresentation m_Presentation;
	private ProgressMonitor m_ProgressMonitor;
;
    private String m_LabReportClinic = new String("");
    private String m_LabReportComments = new String("");
/**
 * Set by enableUndoManager or by the undo buttons. The create*Undo methods record nothing while it
 * is null, so steps made before the first image selection cannot be undone.
 */
private UndoManager m_UndoManager;
    ObjectBrowserPanel m_ObjectBrowserPanel;
    ObjectBrowserPanel m_ObjectBrowserIO;
      /**
       * Id passed to the image frame when the object browser panel is created.
       */
      private final String OB_SILHUETTE = "SD_SILHUETTE";
    /**
     * The visibility last requested through showTeethLibraryDialog, stored even when no dialog
     * existed to show.
     */
    boolean m_TeethLibraryListVisible = false;
	

	
	/**
	 * Builds three toolbar groups: import; output (print, report, CAD/CAM, cloud); and image
	 * export. setPatient enables or disables every button in these lists. getCommandCreateSDReport
	 * and getCommandOpenSDImportDlg find buttons by names equal to the last string passed here, so
	 * those strings must stay in step.
	 */
	private JPanel createUpperToolBar(){
		Action action=null;
		AbstractButton button = null;
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportButton();
			}
		};
		button = UITools.createButton(action, ResImg.loadIcon("icon_import.png", false), ResImg.loadIcon("icon_import_s.png", false),
				ResImg.TIP_IMPORT, false, ResImg.L_IMPORT, "ResImg.L_IMPORT");
		m_ImportButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrint(0);
			}
		};		
		button = UITools.createButton(action, ResImg.loadIcon("icon_print.png", false), ResImg.loadIcon("icon_print_s.png", false),
				ResImg.TIP_PRINT_EDITOR, false, "Print", "Print");
		m_OutputButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSaveReport();
			}
		};
		button = UITools.createButton(action, ResImg.loadIcon("i_report_1.png", false), ResImg.loadIcon("i_report_s.png", false),
				ResImg.L_SMILEDESIGN_CREATE_REPORT, false, ResImg.L_CREATE_REPORT, "ResImg.L_CREATE_REPORT");		
		m_OutputButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportCADCAM();
			}
		};
		button = UITools.createButton(action, ResImg.loadIcon("i_cadcam_export.png", false), 
				ResImg.loadIcon("i_cadcam_export_s.png", false),
				ResImg.L_CADCAM_EXPORT+" ", false, ResImg.L_CADCAM_EXPORT, "ResImg.L_CADCAM_EXPORT");		
		m_OutputButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportCloud();
			}
		};
		button = UITools.createButton(action, ResImg.loadIcon("i_cloud_export.png", false), 
				ResImg.loadIcon("i_cloud_export_s.png", false),
				ResImg.TIP_EXPORT_CLOUD, false, ResImg.L_CLOUD_EXPORT, "ResImg.L_CLOUD_EXPORT");		
		m_OutputButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};
		
		button = UITools.createButton(action, ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32_s.png", false),
				ResImg.TIP_EXPORT, false, ResImg.L_EXPORT, "ResImg.L_EXPORT");
		m_ExportButtons.add(button);
		
		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setOpaque(false);
		
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, ResApp.T_SMILEDESIGN);
		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_ImportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
																		RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S1, false, false));
		buttons.add(Box.createHorizontalGlue());
		buttons.add(RomexisToolBar.createToolBarPanel("Output", m_OutputButtons, 0, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
																  RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S2, false, false));
		buttons.add(Box.createHorizontalStrut(48));
		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, m_ExportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
																RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S3, false, false));		

		buttons.setOpaque(false);
		buttons.setBackground(LAFConstants.GREY1);
		Border empty = BorderFactory.createEmptyBorder(0,0,0,0);
        Border rounded = RoundedBorder.createRoundedBorder(8, 1.0F, LAFConstants.GREY2, LAFConstants.GREY1, LAFConstants.GREY1);
        buttons.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
		return buttons;
	}
	
	/**
	 * With the overlay shown, the value goes to the overlay and, when an intra image exists, an
	 * undo step is recorded from that image's old transparency before the value is stored on it.
	 * With the rotate-and-scale controller active instead, only the controller receives the value.
	 */
	protected void onTransparencySliderIntraChange(ChangeEvent e) {
		Shell shell = m_Project.getShell();
		if (m_IntraControl != null){
			((IntraImageOverlay)m_IntraControl).setTransparency(m_TransparencyIntraSlider.getValue());
			LayerImage intra = (LayerImage) shell.getIntraImage();
			if (intra != null){
				createUndoCommandSliders((JSlider)e.getSource(), m_TransparencyIntraSlider.getValue(), intra.getTransparency());
				intra.setTransparency(m_TransparencyIntraSlider.getValue());
				shell.setModified();
			}
		}
		else if (m_Controller instanceof RotateAndScaleController){
			((RotateAndScaleController)m_Controller).setTransparency(m_TransparencyIntraSlider.getValue());
			shell.setModified();
		}
	}

	/**
	 * Applies a value without recording undo; the undo executors and restoreSimulationSettings use
	 * it. Nothing changes while no overlay is shown.
	 */
	protected void setTransparencyIntraValue(int value){
		Shell shell = m_Project.getShell();
		if (m_IntraControl != null){
			((IntraImageOverlay)m_IntraControl).setTransparency(value);
			LayerImage intra = (LayerImage) shell.getIntraImage();
			if (intra != null){
				intra.setTransparency(value);
				shell.setModified();
			}
		}
	}

	/**
	 * One action serves every smile-design button: the event id names the button and the modifiers
	 * carry extra flags. Nothing happens without an open image or a current shell. Mode buttons
	 * first finish the active control. A button switched off for ids 101, 102, 113 to 117 or 200
	 * only refreshes teeth and smile visibility through checkForMask. After handling, the image
	 * control repaints.
	 */
	private AbstractAction createButtonAction() {
		AbstractAction toolsActions = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {
				int id = ae.getID();
				int state = 0;
				
				if (!isImageOpen()) {
					System.out.println("no image open");
					return;
				}
				state = 0;
				if (ae.getSource() instanceof AbstractButton) {
					AbstractButton abtn1 = (AbstractButton) ae.getSource();
					// For a button source, the selection after the click is the state: 1 if it
					// became selected, 0 if it was cleared. Any other source gives 0.
					state = abtn1.isSelected() ? 1 : 0;
				} 

				if (m_Project != null && m_Project.getShell() != null) {
					// Modifier flag 110 on ids 104 to 107 or 111 only repaints and leaves the
					// current control active.
					if (ae.getModifiers() == 110
							&& (id == 106 || id == 104 || id == 107 || id == 105 || id == 111)) {
						System.out.println(" deselect skipped for view button id:" + id);
						getImageControl().repaint();
						return;
					}
					else if (id!=110 && id!=108 && ae.getModifiers() != 200 && 
							id != 201 && id!=111 && id!=118) {
						finishCurrentControl(); // on mode button change finish possible previous ui-control
						getImageControl().repaint();
					}
					
					// Example: clearing the toggle for id 102 gives state 0, so onSmileArea(0) is
					// never called and only checkForMask runs. Id 112 is not in this list, so it
					// reaches onTeethHolder even with state 0.
					if (state == 0
							&& (102 == id || 101 == id || 113 == id
									|| 114 == id || 115 == id || 116 == id || 117 == id || 200 == id)) {
						checkForMask();
						getImageControl().repaint();
						return;
					}
					switch (id) {
					case 100:
						onAlignImageFacialAnalysis(state);
						break;
					case 101:
					// Ids 101 and 112 to 117 share onTeethHolder. The id is passed on as the shape
					// type; 113 to 117 select a default teeth list there.
					case 112:
					case 113:
					case 114:
					case 115:
					case 116:
					case 117:
						onTeethHolder(state, id, new String());
						break;
					case 102:
						onSmileArea(state);
						break;
					case 103:
						onImportIntraImageNew(state);
						break;
					case 104:
						onShowHideTeeth(state);
						break;
					case 106:
						onShowIntraOral(state);
						break;
					case 107:
						onSmileAreaLine(state);
						break;
					case 108:
						onDelete(state);
						break;
					case 111:
						onPrint(state);
						break;
					case 118:
						// For id 118 the modifiers are passed as the state; onPickColorChange
						// shows teeth and smile area only when that value is 2.
						onPickColorChange(ae.getModifiers(), ae);
						break;
					case 119:
						onBeforeAfter();
						break;
					case 201:
						onToothShadeChange(ae);
						break;
					case 202:
						if (ae.getSource() instanceof AbstractButton) {
							onCloneBrush(state, (AbstractButton) ae.getSource());
						}
						break;
					case 204: // UNDO button
						if (ae.getSource() instanceof AbstractButton) {
							onUndoButton(state, (AbstractButton) ae.getSource());
						}
						break;
					case 205: // REDO button
						if (ae.getSource() instanceof AbstractButton) {
							onRedoButton(state, (AbstractButton) ae.getSource());
						}
						break;
					case 206: // UNDO navigation button
						if (ae.getSource() instanceof AbstractButton) {
							onUndoListButton(state, (JToggleButton) ae.getSource());
						}
						break;
					case 207:
						if (ae.getSource() instanceof AbstractButton) {
							onAlignImageFacialAnalysisAutoAlign(state, (AbstractButton) ae.getSource());
						}
						break;
					case 208:
						if (ae.getSource() instanceof AbstractButton) {
							onMeasurementsActive(state, (AbstractButton) ae.getSource());
						}
						break;						
					}
					getImageControl().repaint();
				} else
					System.out.println("No Project or shell");
			}
		};
		return toolsActions;
	}

	/**
	 * Sets the teeth holder's outline style: 2 while the measurements button is on, 1 otherwise.
	 * Nothing happens without a teeth holder.
	 */
	protected void onMeasurementsActive(int state, AbstractButton source) {
		
		System.out.println("onMeasurementsActive: state: "+state+", src: "+source);
		
		if (state==1){
			TeethHolder th = getTeethHolder();
			if (th!=null){
				th.setOutlineStyle(2);
			}			
		}
		else{
			TeethHolder th = getTeethHolder();
			if (th!=null){
				th.setOutlineStyle(1);
			}				
		}
	}

	/**
	 * Acts only on clicks from a colour item of the shade stripe. The colour and title go to the
	 * teeth holder, and with a selected image the teeth and smile painters are registered again so
	 * the new shade is drawn.
	 */
	protected void onToothShadeChange(ActionEvent ae) {
		if (ae.getSource() instanceof ColorSelectionStripe.ColorItem){
			ColorSelectionStripe.ColorItem item = (ColorSelectionStripe.ColorItem)ae.getSource();
			Shell shell = m_Project.getShell();
			shell.setModified();
			TeethHolder th = shell.getTeethHolder(); 
			if (th != null) {
				th.setTeethShade(item.color,item.title);
			}
			LayerImage li = (LayerImage)shell.getSelectedImage();
			if (li!=null){
				showTeeth(true);
				showSmile(true);
			}
			m_ImageFrame.repaintFrame();
		}
	}

	/**
	 * Any state other than 2 hides the teeth and the smile area; 2 shows them again. Tooth edit
	 * mode is switched off either way.
	 */
	protected void onPickColorChange(int state, ActionEvent ae) {
		if (m_Project == null || m_Project.getShell()==null) {
			return;
		}
		if (isImageOpen()==false){
			return;
		}
		System.out.println("SmileDesignUI::onPickColorChange(): ae: id:"+ae.getID()+" ongoing ");
		showTeeth(state == 2);
		showSmile(state == 2);
		if (m_TeethHolderController != null) {
			m_TeethHolderController.setToothEditModeOff(); 
		}
	}

	/**
	 * Switching the brush on hides teeth and smile area and ends tooth editing before the image
	 * control enters clone-brush mode. Switching it off leaves that mode and shows both again.
	 */
	protected void onCloneBrush(int state, AbstractButton source_button) {
		if (state == 1) {
			showTeeth(false);
			showSmile(false);
			if (m_TeethHolderController != null) {
				m_TeethHolderController.setToothEditModeOff();
			}
			ImageControl ctrl = getImageControl();
			// If the image control invokes this close action, it switches the brush off by the
			// same path and clears the button, so the button matches the mode.
			ActionListener close_action = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					onCloneBrush(0, source_button);
					source_button.setSelected(false);
				}
			};
			if (ctrl != null) {
				ctrl.onCloneBrushMode(true, close_action);
			}

		} else {
			ImageControl ctrl = getImageControl();
			if (ctrl != null) {
				ctrl.onCloneBrushMode(false, null);
			}
			showTeeth(true);
			showSmile(true);
		}
	}

	public void onShowHideTeeth(int state) {
		System.out.println("onShowHide(): "+state);
		if (state == 0) {
			showTeeth(false);
		} else {
			showTeeth(true);
		}
	}
	
	/**
	 * Returns the frame's first image control. If the frame has none, the current shell's selected
	 * image is reopened in it after closeAll; if that still gives nothing, a new control is
	 * created. The control and its view are flagged for smile design. Returns null before the
	 * frame exists, when its control list is null, or when no control can be made.
	 */
	public ImageControl getImageControl() {
		if (m_ImageFrame == null) return null;
		
		ImageControl ctrl = null;
		int indx = 0;
		LinkedList<ImageControl> controlList = m_ImageFrame.getImageControls();
		if (controlList==null) {
			return null;
		}
		int control_count = controlList.size();
		if (indx < control_count) {
			ctrl = m_ImageFrame.getImageContol(indx);
		} else {
			CDecodedImage cdimage = null;
			if (m_Project != null && m_Project.getShell()!=null && m_Project.getShell().getSelectedImage() != null) {
				LayerImage lm = (LayerImage) m_Project.getShell().getSelectedImage();
				if (lm != null) {
					cdimage = lm.getDecodedImage();
				}
			}
			if (cdimage != null) {
				m_ImageFrame.closeAll();
				m_ImageFrame.addImageToFrame(cdimage);
				if (m_ImageFrame.getImageControls() != null && m_ImageFrame.getImageControls().size() > 0)
					ctrl = m_ImageFrame.getImageContol(0);
			} 
		}

		if (ctrl==null){
			System.out.println("SmileDesign::getImageControl() - is null");
			ctrl = m_ImageFrame.createImageControl(0,0);
		}
		
		if (ctrl != null) {
			ctrl.SMILEDESIGN = true;
			
			ImageView view = ctrl.getImageView();
			if (view != null) {
				view.SMILEDESIGN = true;
			}
			// The handler is attached only at the moment it is created here, so clearing the field
			// is what makes the next call attach a new one.
			if (m_ImageControlHandler == null) {
				m_ImageControlHandler = new ImageControlHandler();
				ctrl.setImageControlHandler(m_ImageControlHandler);
			}
		}

		return ctrl;
	}

	/**
	 * State 1 starts an AlignController on the face photo, seeded with the photo's rotation and a
	 * caliber from its calibration. When the controller reports event id 1, the control finishes
	 * and the facial-analysis path applies the result with state 0. State 0 refreshes the display
	 * image, annotations, zoom and overview, and clears button 100.
	 */
	protected void onAlignImage(int state) {

		if (m_Project == null || m_Project.getShell()==null) {
			return;
		}
		System.out.println("onAlignImage :"+state);
		Shell shell = m_Project.getShell();
		ImageControl imageControl = getImageControl();
 
		LayerImage faceImage = (LayerImage) shell.getFaceImage(); 
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}
		
		// state 0: alignment finished, apply the result

		if (state == 0) {

			shell.setModified();
			faceImage.updateDisplayImage();

			SmileDesignAnnotation.updateFaceAnnotations(faceImage);

			setButtonState(100, false);
			if (faceImage.getDecodedImage().getImageCrop() != null) {
				imageControl.zoomToFit();
			}
			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}
		}

		// state 1: start alignment with a new align controller
		
		if (state == 1) {

			if (shell.getSelectedImage().getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}
			
			CImage cimg=faceImage.getDecodedImage().getCImage();

			double calibScale = cimg.getCalibScale();

			// A calibration below 0.00001 counts as missing and is replaced by the image's default
			// pixel size in mm.
			if (calibScale < 0.00001) {
				calibScale = (float) cimg.getDefaultPixelSize_mm();
				System.out.println("image not calibrated, using default calibration: "+calibScale);
			} else {
				System.out.println("got cimage calib: "+calibScale);
			}

			System.out.println("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() +" calib: "+calibScale);
					
			// Without calibration, the caliber comes from the width: the centre third is taken as
			// 300 units. Example: a 3000-pixel-wide image gives a third of 1000, imageScale 3.33
			// and a caliber of 1 / 33.3 = 0.03. The third is rounded down by integer division
			// first.
			if (cimg.isCalibrated()==false) {
				double centerpart = imageControl.getImageView().getImageWidth() / 3;
				double imageScale = centerpart / 300 ;
				double calval = 1.0 / (10 * imageScale) ;
				System.out.println("Prescale to imageScale:"+imageScale +" setCaliber: "+calval);
				calibScale = calval;
			}
		
			
			m_Controller = new AlignController(imageControl, shell);
			
			Rectangle s = imageControl.getImageView().getScreenImageSize();
			int w2 = imageControl.getImageView().getImageWidth();
			int h2 = imageControl.getImageView().getImageHeight();
			Point offset = imageControl.getImageView().getOffset();
			
			System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n", s.x, s.y, s.width, s.height, 
					offset.x, offset.y, w2, h2);

			((AlignController)m_Controller).setAngle(faceImage.getRotationAngle());
			((AlignController)m_Controller).setRotationPoint(faceImage.getRotationPointX(), faceImage.getRotationPointY());
	 
			((AlignController)m_Controller).setImageControl(imageControl);
			((AlignController)m_Controller).setCaliber(calibScale);
			
			((AlignController)m_Controller).setViewScale(imageControl.getZoomFactor());
			((AlignController)m_Controller).preScale();
			
			((AlignController)m_Controller).addListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getID()==1) {
						// invokeLater lets the controller's own event handling return before
						// finishCurrentControl unregisters it.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								finishCurrentControl(); 
								onAlignImageFacialAnalysis(0);
							}
						});
					}
				}
			});
			onEnableController(imageControl, m_Controller, ZORDER_ALIGN);
		}

		imageControl.repaint();
	}

	/**
	 * Starts or ends the facial-analysis controller on the face photo. State 1 hides the teeth,
	 * computes the caliber the same way as onAlignImage, hands over feature data already stored on
	 * the photo, and enables the controller at ZORDER_ALIGN. State 0 marks the shell modified,
	 * refreshes the display image, annotations and overview, clears button 100, zooms to fit a
	 * cropped photo, and drops the smile area and teeth caches.
	 */
	protected void onAlignImageFacialAnalysis(int state) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;

		System.out.println("onAlignImage :" + state);

		Shell shell = m_Project.getShell();

		ImageControl imageControl = getImageControl();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}
		if (state == 0) {
			shell.setModified();
			faceImage.updateDisplayImage();
			SmileDesignAnnotation.updateFaceAnnotations(faceImage);
			setButtonState(100, false);

			if (faceImage.getDecodedImage().getImageCrop() != null)
				imageControl.zoomToFit();

			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}

            clearControlCache();
		}
		if (state == 1) {
			// Nothing starts while the selected image is an intra photo (type 1).
			if (shell.getSelectedImage().getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}
			showTeeth(false);

			CImage cimg = faceImage.getDecodedImage().getCImage();
			double calibScale = cimg.getCalibScale();
			if (calibScale < 0.00001) {
				calibScale = (float)cimg.getDefaultPixelSize_mm();
				System.out.println("image not calibrated, using default calibration: " + calibScale);
			} else
				System.out.println("got cimage calib: " + calibScale);
			System.out.println("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calibScale);

			if (!cimg.isCalibrated()) {
				//prescale image to a reasonable size to keep number easy to handle
				double centerpart = (double)(imageControl.getImageView().getImageWidth() / 3);
				//centerpart width equals 300 pixels
				double imageScale = centerpart / 300.0;
				double calval = 1.0 / (10.0 * imageScale);
				System.out.println("Prescale to imageScale:"+ imageScale + " setCaliber: " + calval);
				calibScale = calval;
			}

			FacialAnalysisController alignController = new FacialAnalysisController(imageControl, shell);
			m_Controller = alignController;
			Rectangle s = imageControl.getImageView().getScreenImageSize();
			int w2 = imageControl.getImageView().getImageWidth();
			int h2 = imageControl.getImageView().getImageHeight();
			Point offset = imageControl.getImageView().getOffset();
			System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n",s.x,s.y,s.width,s.height, offset.x,offset.y, w2,h2);
			((FacialAnalysisController) m_Controller).setImageControl(imageControl);
			((FacialAnalysisController) m_Controller).setCaliber(calibScale);
			((FacialAnalysisController) m_Controller).setViewScale(imageControl.getZoomFactor());
			((FacialAnalysisController) m_Controller).preScale();
			SmileDesignFacialAnalysisFeatureData m_FacialAnalysisFeature = faceImage.getSmileDesignFacialAnalysisFeatureData();
			if(m_FacialAnalysisFeature != null) {
				((FacialAnalysisController) m_Controller).setFacialAnalysisDataStorage(m_FacialAnalysisFeature);
			}
			((FacialAnalysisController) m_Controller).addListener(new ActionListener() {
				// Event id 1 from the controller finishes it, deferred to the event queue.
				public void actionPerformed(ActionEvent e) {
					if (e.getID() == 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								finishCurrentControl();
							}
						});
					}
				}
			});
			((FacialAnalysisController) m_Controller).addUnregisterListener(new ActionListener() {
				// Runs after the controller has been removed. It refreshes the frame image and the
				// browser, applies state 0, stores the controller's feature data on the face photo
				// and, one event later, builds a teeth holder from it. If the image was closed in
				// the meantime, everything is skipped; any exception is printed.
				public void actionPerformed(ActionEvent e) {
					if (e.getID() == 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {

								try {
									// skip when the image has been closed meanwhile
									if (!isImageOpen())
										return;


									if (m_ImageFrame != null && faceImage != null && faceImage.getDecodedImage() != null)
										m_ImageFrame.updateImage(faceImage.getDecodedImage(), false);
									if (m_ProjectImageBrowser != null)
										m_ProjectImageBrowser.updateSelectedImage();
									onAlignImageFacialAnalysis(0);


									if (alignController != null && alignController instanceof FacialAnalysisController) {
										SmileDesignFacialAnalysisFeatureData feature = alignController.getFacialAnalysisFeatures();
										if (feature != null) {
											faceImage.setSmileDesignFacialAnalysisFeatureData(feature);
											SwingUtilities.invokeLater(new Runnable() {
												public void run() {
													onCreateTeethHolderWithFacialAnalysis();
												}
											});
										}
									}
								} catch (Exception e) {
									System.out.println(e);
								}
							}
						});
					}

				}
			});
			onEnableController(imageControl, m_Controller, ZORDER_ALIGN);
		}

		imageControl.repaint();

	}


	/** Puts back the level (14) and crop (15) operations and the crop state the face search took off, and the rotation angle. */
	private static void restoreAlignment(CDecodedImage cd, CImageOp level, CImageOp crop, boolean cropEnabled, int rotationAngle) {
		// A null saved op means there was none, so nothing is put back for it.
		if (level != null)
			cd.getCImage().replaceImageOp(level);
		if (crop != null)
			cd.getCImage().replaceImageOp(crop);
		cd.setImageCropEnabled(cropEnabled);
		cd.rotateAndRegen(rotationAngle);
	}

	/**
	 * Automatic alignment. Landmarks are detected on the photo with ops 14 and 15 removed; op 14
	 * is replaced by a rotate-and-scale about the eye midpoint and op 15 by a crop; both changes
	 * are recorded as one undo step, and the teeth holder and smile area are rebuilt from the
	 * detected features. State 0 only applies the result, like the other alignment methods. After
	 * detection starts, every failure restores the saved ops, crop flag and rotation and shows a
	 * message.
	 */
	protected void onAlignImageFacialAnalysisAutoAlign(int state, AbstractButton source) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;

		System.out.println("onAlignImage :" + state);

		// The toggle is cleared at once, so every press starts a fresh detection.
		if (source instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) source;
			//we go directly to FacialAnalysis controller and make the button not-selected
			//next press will go to FacialAnalysis controller again.
			btn.setSelected(false);
		}

		Shell shell = m_Project.getShell();

		ImageControl imageControl = getImageControl();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}
		if (state == 0) {
			shell.setModified();
			faceImage.updateDisplayImage();
			SmileDesignAnnotation.updateFaceAnnotations(faceImage);
			setButtonState(100, false);

			if (faceImage.getDecodedImage().getImageCrop() != null)
				imageControl.zoomToFit();

			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}

            clearControlCache();
		}

		if (state == 1) {
			if (shell.getSelectedImage().getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}
			CDecodedImage cdImage = faceImage.getDecodedImage();
			CImage cimg = cdImage.getCImage();
			double calibScale = cimg.getCalibScale();
			if (calibScale < 0.00001) {
				calibScale = (float)cimg.getDefaultPixelSize_mm();
				System.out.println("image not calibrated, using default calibration: " + calibScale);
			} else
				System.out.println("got cimage calib: " + calibScale);
			System.out.println("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calibScale);

			if (!cimg.isCalibrated()) {
				//prescale image to a reasonable size to keep number easy to handle
				double centerpart = (double)(imageControl.getImageView().getImageWidth() / 3);
				//centerpart width equals 300 pixels
				double imageScale = centerpart / 300.0;
				double calval = 1.0 / (10.0 * imageScale);
				System.out.println("Prescale to imageScale:"+ imageScale + " setCaliber: " + calval);
				calibScale = calval;
			}

			//we reset back to original, undo all crop op's... (kept to be put back on a refusal)
			CImageOp levelBefore = cimg.getCImageOpByCode(14), cropBefore = cimg.getCImageOpByCode(15);
			// The saved ops and crop flag let a failed detection restore the photo and give the
			// undo step its old state.
			boolean cropEnabledBefore = cdImage.imageCropEnabled();
			cimg.removeImageOp(15);
			cimg.removeImageOp(14);
			cdImage.setImageCropEnabled(false);
			cdImage.regenerateImage();

			// The photo's stored rotation angle, put back if detection fails.
			int rotationAngle = cdImage.getImageInfo().getRotationAngle();
			BufferedImage img = cdImage.getOrigImage();


			Dliblandmark landmark = null;
			try {
				landmark = new Dliblandmark();
			} catch (Throwable e) {
				// Every early exit after detection starts restores the saved level, crop and rotation angle first.
				// Catching Throwable also covers Errors, not just Exceptions.
				restoreAlignment(cdImage, levelBefore, cropBefore, cropEnabledBefore, rotationAngle);
				JOptionPane.showMessageDialog(imageControl, "Can't create Smile Design AI");
				e.printStackTrace();
				return;
			}
			try {
				boolean bFound = landmark.findLand(img,false);
				if (!bFound) {
					// If no face is found, the photo is rotated by 90, 180 and 270 in turn and its
					// processed image tried again. The first hit stops the loop and keeps that
					// rotation.
					for (int i = 90; i < 360; i+=90) {
						cdImage.rotateAndRegen(i);
						img = cdImage.getProcessedImage();
						System.out.println("trying rotate to angle: "+i);
						bFound = landmark.findLand(img, false);
						if (bFound) {
							System.out.println("found on rotated imagem rot angle: " + cdImage.getImageInfo().getRotationAngle());
							break;
						}
					}
					if (!bFound) {
						// None of the rotations found a face, so the level, crop and rotation angle
						// saved before detection are restored before returning. The image is left
						// as it was.
						restoreAlignment(cdImage, levelBefore, cropBefore, cropEnabledBefore, rotationAngle);
						JOptionPane.showMessageDialog(imageControl, "Face analysis is not reliable, can't create Smile Design AI");
						return;
					}
				}
			} catch (Throwable e) {
				restoreAlignment(cdImage, levelBefore, cropBefore, cropEnabledBefore, rotationAngle);
				JOptionPane.showMessageDialog(imageControl, "Can't load Smile Design AI libraries");
				e.printStackTrace();
				return;
			}

			// The grid takes the unrotated right and left eye positions, while the feature data
			// below gets the rotated ones.
			SmileDesignFacialAnalysisGridShape m_Grid = new SmileDesignFacialAnalysisGridShape(
					landmark.getRightEyePosition().getX(), landmark.getRightEyePosition().getY(),
					landmark.getLeftEyePosition().getX(), landmark.getLeftEyePosition().getY());

			final SmileDesignFacialAnalysisFeatureData featureData = new SmileDesignFacialAnalysisFeatureData();

			final Rectangle cropRectFace = landmark.getCropRectangle();

			featureData.setEyePosition(landmark.getLeftEyePositionRotated(), landmark.getRightEyePositionRotated());
			featureData.setNosePointPosition(landmark.getNosePositionRotated());

			CImageOp opRotateAndScale1 = levelBefore;
			// The new rotate-and-scale op keeps the old op's parameter 16 as its scale, or 1.0
			// when there was no op; only angle and centre come from the detection.
			double oldScale = opRotateAndScale1 != null ? opRotateAndScale1.getParam(16) : 1.0;

			CImageOp opRotateAndScale2 = new CImageOp(14);
			opRotateAndScale2.setRotateAndScale(landmark.getAngle(), landmark.getMiddleEyePosition().getX(), landmark.getMiddleEyePosition().getY(), oldScale);


			//we send the original before rotate and crop image width and height
			Rectangle cropRect = ImageTools.rotateAndScaleAutoCrop(img.getWidth(), img.getHeight(), landmark.getAngle(), landmark.getMiddleEyePosition().getX(), landmark.getMiddleEyePosition().getY(), 1.0);
			cropRect.x = cropRect.x < cropRectFace.x ? cropRectFace.x : cropRect.x;
			cropRect.y = cropRect.y < cropRectFace.y ? cropRectFace.y : cropRect.y;
			cropRect.width = cropRect.width > cropRectFace.width ? cropRectFace.width : cropRect.width;
			cropRect.height = cropRect.height > cropRectFace.height ? cropRectFace.height : cropRect.height;

			CImageOp opCrop1 = cropBefore;
			opCrop1 = opCrop1 != null ? opCrop1.cloneImageOp() : opCrop1;

			CImageOp opCrop2 = new CImageOp(15);
			opCrop2.setCrop(cropRect.x, cropRect.y, cropRect.width, cropRect.height, 2);

			// Every op passed to the undo step is a clone, so later changes to the live ops do not
			// alter what undo and redo restore.
			opRotateAndScale1 =  (opRotateAndScale1 != null ? opRotateAndScale1.cloneImageOp(): opRotateAndScale1 );
			opRotateAndScale2 = opRotateAndScale2 != null ? opRotateAndScale2.cloneImageOp(): opRotateAndScale2;
			opCrop1 =  (opCrop1 != null ? opCrop1.cloneImageOp(): opCrop1 );
			opCrop2 = opCrop2 != null ? opCrop2.cloneImageOp(): opCrop2;

			createUndoCommandAlignCrop(faceImage, opRotateAndScale1, opRotateAndScale2, opCrop1, opCrop2, imageControl);

			cdImage.getCImage().replaceImageOp(opRotateAndScale2);
			cdImage.getCImage().replaceImageOp(opCrop2);
			cdImage.setImageCropEnabled(true);

			// The old smile area, teeth holder and their controllers are discarded; new ones are
			// built below from the new feature data.
			shell.removeSmileArea();
			shell.removeTeethHolder();

			if (m_TeethHolderController != null)
			{
				m_TeethHolderController.unregister();
				m_TeethHolderController = null;
			}
			if (m_TeethControl != null)
			{
				m_TeethControl.cleanup();
				m_TeethControl = null;
			}

			if (m_SmileAreaController != null)
			{
				m_SmileAreaController.unregister();
				m_SmileAreaController = null;
			}
			if (m_SmileAreaControl != null)
			{
				m_SmileAreaControl.cleanup();
				m_SmileAreaControl = null;
			}

			cdImage.regenerateImage();
			MultiImageFrame.updateThumbnail(cdImage, m_ImagingProxy, m_Panel);

			// createGrid2 completes the feature data for an image of the original size.
			// FacialAnalysCalc then derives the coordinates stored on the face photo, replacing
			// the grid's version.
			m_Grid.setFacialAnalysisFeatures(featureData);
            m_Grid.setImageSize(img.getWidth(), img.getHeight());
			m_Grid.createGrid2();
			SmileDesignFacialAnalysisFeatureData m_FacialAnalysisFeature = m_Grid.getFacialAnalysisFeatures();

			faceImage.setSmileDesignFacialAnalysisFeatureData(m_FacialAnalysisFeature);
			//calculation of coordinates
            FacialAnalysCalc calc = new FacialAnalysCalc(null, m_FacialAnalysisFeature, img.getWidth(), img.getHeight());
            m_FacialAnalysisFeature = calc.getData();
            faceImage.setSmileDesignFacialAnalysisFeatureData(m_FacialAnalysisFeature);

			// Order matters: the teeth holder is created first, and a new smile area then takes
			// its position and size from it in onSmileArea. Each is finished right away so neither
			// stays in edit mode.
			onCreateTeethHolderWithFacialAnalysis();

			finishCurrentControl();

			// The slider listener passes simulation transparency 100 to the new teeth holder and
			// records it for undo.
			setSimTransparencySliderValue(100);
			checkForMask();

			onSmileArea(1);
			finishCurrentControl();

			checkForMask();

			// Rescaling and zoom-to-fit are deferred until the current event has finished.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateViewControl();
					getImageControl().zoomToFit();
				}
			});

		}
		updateViewControl();
	}

    /**
     * Drops the smile area's cache buffers and the teeth holder's transparency buffer, repainting
     * after each, so both are drawn again against the changed image.
     */
    private void clearControlCache() {
        if (m_Project == null)
            return;
        if (m_Project.getShell() == null)
            return;
        Shell shell = m_Project.getShell();
        if (shell == null) return;

        SmileArea sa = shell.getSmileArea();
        if (sa != null) {
            sa.clearCacheBufferes();
            repaintView();
        }
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
            th.clearTransparencyBuffer();
            repaintView();
        }
    }

    /**
     * Goes through the slider, so its change listener runs and, with an image open, applies the
     * value and records an undo step.
     */
    public void setTransparencySliderValue(int val) {
		m_TransparencySlider.setValue(val);
	}

	public void setSimTransparencySliderValue(int val) {
		m_SimTransparencySlider.setValue(val);
	}

	public void setSimTempSliderValue(int val) {
		m_SimTempSlider.setValue(val);
	}

	public void setTransparencyIntraSliderValue(int val) {
		m_TransparencyIntraSlider.setValue(val);
	}

	/**
	 * The value is stored even when the shell has no smile area; only an existing area is updated
	 * and repainted. No undo step is recorded.
	 */
	public void setWhiteningSliderValue(int val) {
		m_WhiteningSliderValue = val;

		Shell shell = m_Project.getShell();
		if (shell == null) return;

		SmileArea sa = shell.getSmileArea();
		if (sa != null) {
			sa.setWhiteningValue(m_WhiteningSliderValue);
			repaintView();
		}
	}

	public void setHighlightsSliderValue(int val) {
		m_HighlightsSliderValue = val;

		Shell shell = m_Project.getShell();
		if (shell == null) return;

		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			th.setHighlightsValue(m_HighlightsSliderValue);
			repaintView();
		}
	}

	public void setBrightnessSliderValue(int val) {
		m_BrightnessSliderValue = val;

		Shell shell = m_Project.getShell();
		if (shell == null) return;

		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			th.setBrightnessValue(m_BrightnessSliderValue);
			repaintView();
		}
	}

	public int getTransparencySliderValue() {
		return m_TransparencySlider.getValue();
	}

	public int getSimTransparencySliderValue() {
		return m_SimTransparencySlider.getValue();
	}

	public int getSimTempSliderValue() {
		return m_SimTempSlider.getValue();
	}

	public int getTransparencyIntraSliderValue() {
		return m_TransparencyIntraSlider.getValue();
	}

	public int getWhiteningSliderValue() {
		return m_WhiteningSliderValue;
	}

	public int getHighlightsSliderValue() {
		return m_HighlightsSliderValue;
	}

	public int getBrightnessSliderValue() {
		return m_BrightnessSliderValue;
	}

	public int getUpperLipShadowSliderValue() {
		return m_UpperLIpShadowSliderValue;
	}

	public int getBackTeethShadowSliderValue() {
		return m_BackTeethShadowSliderValue;
	}
	/**
	 * Records an undo step from the holder's current value to the slider's new value, then applies
	 * it. With no teeth holder the slider moves but nothing is stored.
	 */
	protected void onTransparencySliderChange(ChangeEvent e) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		JSlider slider = (JSlider) e.getSource();
        Shell shell = m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
        	shell.setModified();
			createUndoCommandSliders(slider, slider.getValue(), th.getTransparency());
			th.setTransparency(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Applies a value without recording undo; undo replay and restoreSimulationSettings use it.
	 */
	protected void setTransparencyValue(int value) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
        Shell shell = m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
        	shell.setModified();
			th.setTransparency(value);
			getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Same pattern as onTransparencySliderChange, for the holder's simulation transparency.
	 */
	protected void onSimTransparencySliderChange(ChangeEvent e) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		JSlider slider = (JSlider) e.getSource();
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
        if (th != null) {
			createUndoCommandSliders(slider, slider.getValue(), th.getSimTransparency());
			shell.setModified();
			th.setSimTransparency(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}
	/**
	 * Undo replay path for simulation transparency; records nothing.
	 */
	protected void setSimTransparencyValue(int value) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
        	shell.setModified();
			th.setSimTransparency(value);
			getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Same pattern, for the holder's simulation temperature.
	 */
	protected void onSimTempSliderChange(ChangeEvent e) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		JSlider slider = (JSlider) e.getSource();
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			createUndoCommandSliders(slider, slider.getValue(), th.getSimTemp());
			shell.setModified();
			th.setSimTemp(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}
	/**
	 * Undo replay path for simulation temperature; records nothing.
	 */
	protected void setSimTempValue(int value) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			shell.setModified();
			th.setSimTemp(value);
			getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Returns the first control of the current shell that reports itself selected, or null if none
	 * does. A project with a current shell is required.
	 */
	public IControl getActiveContol() {
        ArrayList<IControl> list = m_Project.getShell().getControls();

        for (IControl ctr : list) {
            if (ctr.isSelected()) {
                return ctr;
            }
        }
        return null;
    }
	
	/**
	 * Detaches every painter and controller this class tracks, unregisters anything left on the
	 * handler and drops the handler, cleans up the image control, and clears all tracked fields
	 * and cached renders.
	 */
	protected void releaseAllCurrentControls(){
		System.out.println("releaseAllCurrentControls()");
		
		releaseControls(m_TeethHolderController, m_TeethControl, m_TeethContolPaintListener);
		releaseControls(m_SmileAreaController, m_SmileAreaControl, m_SmileAreaPaintListener);
		releaseControls(null, m_IntraControl, m_IntraContolPaintListener);
		releaseControls(m_Controller, m_Control, m_ControllerPaintListener);

		if (m_ImageControlHandler != null){
			m_ImageControlHandler.unregisterAll();
			m_ImageControlHandler = null;
		}
		
		// The handler field is already null here, so getImageControl attaches a new, empty handler
		// to the control.
		ImageControl imageControl = getImageControl();
		imageControl.cleanUp(false);
		
		m_TeethHolderController = null;
		m_TeethControl = null;
		m_TeethContolPaintListener = null;
		
		m_SmileAreaController = null;
		m_SmileAreaControl = null;
		m_SmileAreaPaintListener = null;
		
		m_IntraControl = null;
		m_IntraContolPaintListener = null;
		
		m_Controller = null;
		m_Control = null;
		m_ControllerPaintListener = null;
		
		m_ExportImage = null;
		m_AfterImage = null;
		m_SmileAreaImage = null;
		m_AnnotationsImage = null;
		m_BeforeImage = null;
	}

	protected synchronized void releaseControls(IController controller, IControl control, IImageControlPaintListener painListener){
		//in release controller are unregistered only MouseListener & MousMotionListener , control remains
		if (m_ImageControlHandler != null){
			m_ImageControlHandler.unregisterPaintListener( painListener );
			m_ImageControlHandler.unregisterExternalMouseListener( (MouseListener)controller );
			m_ImageControlHandler.unregisterExternalMouseListener( (MouseMotionListener)controller );
		}
		if (controller != null)
			controller.unregister();
	}
	
	/**
	 * Ends the current editing mode. If the smile area is being edited, it leaves edit mode and
	 * its painter is registered again at ZORDER_SMILEAREA_PAINT so it keeps drawing, and m_Control
	 * keeps referring to it. Otherwise m_Control is cleared too. In both cases the controller's
	 * painter and mouse listeners are removed and the controller is unregistered.
	 */
	protected void finishCurrentControl(){
		
		if (m_Controller != null && m_Controller == m_SmileAreaController && m_SmileAreaControl != null){
			
			((SmileArea)m_SmileAreaControl).setEditModeOn(false);

			if (m_SmileAreaPaintListener != null){
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
			
			m_SmileAreaPaintListener = new ImagePaint(m_Project.getShell(),  getImageControl(), (SmileArea)m_SmileAreaControl);
			m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener,  ZORDER_SMILEAREA_PAINT);

			onDisableController(m_Controller, m_ControllerPaintListener);

			if (m_Controller != null)
				m_Controller.unregister();

			m_Controller = null;
		}
		else {

			onDisableController(m_Controller, m_ControllerPaintListener);
			
			if (m_Controller != null)
				m_Controller.unregister();

			m_Controller = null;
			m_Control = null;
		}
	}
	
	/**
	 * Renders before and after images and passes them, as two copies of the current image, to a
	 * print editor that is opened in the print module. Requires print permission, a current shell
	 * and an open image.
	 */
	protected void onPrint(int state){
		if (!m_PermissionService.authorizedForPrinting()){
			return;		
		}
		
		if (m_Project == null || m_Project.getShell() == null) 
			return;
		
		if(!this.isImageOpen())
			return;
		
		IDentalRecordServices m_DentalRecordServices = (IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class);
		XRayModule m_XRayModule = (XRayModule)m_ImagingService;
		final IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
	    final ImageView imageView = getImageControl().getImageView();
	    
	    if (  imageView  != null && imageView.getViewImage() != null ){
	    	
			CDecodedImage current = getImageControl().getImageView().getViewImage();
			
			//saved with crop, and make sure export without crop
			boolean bCropEnabled = current.imageCropEnabled();
			
			createSmileImagesForExport();

			
			//after image
			CDecodedImage after = new CDecodedImage(new CImage(current.getCImage()));

			// Each copy gets its own ImageInfo built from the current one, so setting ids -1
			// (after) and -2 (before) changes only the copies' info.
			after.setDisplayImage(m_AfterImage);
			after.setProcessedImage(m_AfterImage);
            after.getCImage().setImageInfo(new ImageInfo(current.getCImage().getImageInfo()));
            after.getCImage().getImageInfo().setImageID(-1);
            
			//before image
			CDecodedImage before = new CDecodedImage(new CImage(current.getCImage()));
            before.getCImage().setImageInfo(new ImageInfo(current.getCImage().getImageInfo()));
            before.setDisplayImage(m_BeforeImage);
			before.setProcessedImage(m_BeforeImage);
            before.getCImage().getImageInfo().setImageID(-2);

            images = new LinkedList<CDecodedImage>();
            images.add(after);
            images.add(before);
			
			final ImgPrintEditor setupDlg = new ImgPrintEditor(
						getDialogParent(), 
						m_ImageFrame.getMainPanel(), 
						m_App.getClientWorkstation(), 
						m_BaseProxy,
						m_ImagingProxy,
						m_DentalRecordServices,
						false,
						m_App,
						m_IntraNavigatorState, 
						m_XRayModule.getImageContext(),
						m_ImageFrame,
						m_XRayModule,
						m_Patient,
						m_CUser,
						images,
						m_ImageFrame.getSTLSplitter(),
						true
						);
			
			// The print module is selected first; the editor is handed to it in a later event.
			m_App.setSelectedModule("Print", true);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((PrintModule)m_App.getModuleTable().get("Print")).setPrintEditor(setupDlg, "SmileDesign");
				}
			});	    	
			
			current.setImageCropEnabled(bCropEnabled);
	    }
	}
	
	public BufferedImage getAfterImage(){
		return m_AfterImage;
	}
	
	public void createSmileImagesForPresentation(){
		createSmileImages(false, false, false); //no export, annotations or smile area image
	}
	
	public void createSmileImagesForReport(){
		createSmileImages(true, false, true); //export and smile area images
	}
	
	public void createSmileImagesForExport(){
		createSmileImages(true, false, false); //export image only
	}
	
	
	/**
	 * Renders the current view image with crop off. The before image is the plain regenerated
	 * display image. The after image is a copy of the processed image with copies of the smile
	 * area and teeth holder drawn on it, and the optional export, annotations and smile-area
	 * images are built from the after image. The view image's processed and display images are put
	 * back afterwards, and with crop on every result except the smile-area image is cropped again.
	 */
	public synchronized void createSmileImages(boolean bExport, boolean bAnnotations, boolean bSmileArea) {
			
		m_BeforeImage = null;
		m_AfterImage = null;
		m_ExportImage = null;
		m_AnnotationsImage = null;
		m_SmileAreaImage = null;

		if (m_Project == null || m_Project.getShell() == null) 
			return;
		
	    ImageView imageView = getImageControl().getImageView();
	    CDecodedImage current = null;
	    
	    if (  imageView != null ){
	    	current = imageView.getViewImage();
		} 
		else  {
			JOptionPane.showMessageDialog(m_MainFrame, "Smile Design image creation failed");
			return;
		}
		
		//save with crop, and make sure export without crop
		boolean isCropEnabled = current.imageCropEnabled();
		Rectangle cropRect = current.getImageCrop();
		current.setImageCropEnabled(false);
		
		
		Rectangle r;
		int gapX, gapY;
		Graphics2D g2;
		
		// dispCopy keeps the display image, and processedCopy a separate copy of the processed
		// image when the two differ. regenerateImage below can then rebuild without crop, and both
		// are restored afterwards.
		BufferedImage dispCopy = current.getDisplayImage(false);
		BufferedImage processedCopy = dispCopy; 
		if (dispCopy != current.getProcessedImage())
		{
			processedCopy = ImageTools.createCopy(current.getProcessedImage());
		}
		
		current.regenerateImage();
		BufferedImage beforeImage = current.getDisplayImage(false);
		
		//create temp image view
		ImageView v = new ImageView(current);
		// A temporary view on the same image at the live view's zoom, so the copied controls are
		// drawn without touching the visible view.
		v.setZoomFactor(imageView.getZoomFactor());

		m_BeforeImage = beforeImage;

		current.setProcessedImage(processedCopy);
		current.setDisplayImage(dispCopy);

		
		m_AfterImage = ImageTools.createCopy(processedCopy);	
		g2 = m_AfterImage.createGraphics();
		SetRenderingHints.setRenderingHints(g2);

		v.setScaledImage(ImageTools.createCopy(imageView.getScreenImage()));

		paintSmileDesign(g2, v, imageView, isCropEnabled ? cropRect : null);
		g2.dispose();

		if (bExport){
			m_ExportImage = ImageTools.createCopy(m_AfterImage);
			
			g2 = m_ExportImage.createGraphics();
			SetRenderingHints.setRenderingHints(g2);
		
			// Export rendering uses zoom 1.0 and follows the frame's annotation and measurement
			// switches; the annotations image below shows both whatever the switches say.
			v.setZoomFactor(1.0);
			v.setIsPrinting(false);
			v.setShowAnnotationsMode(m_ImageFrame.isShowAnnotations());
			v.setShowMeasurementsMode(m_ImageFrame.isShowMesurements());
			v.paintAnnotations(g2, false);
			g2.dispose();
		}

		if (bAnnotations){
			m_AnnotationsImage = ImageTools.createCopy(m_AfterImage);
			
			g2 = m_AnnotationsImage.createGraphics();
			SetRenderingHints.setRenderingHints(g2);
		
			v.setZoomFactor(1.0);
			v.setIsPrinting(false);
			v.setShowAnnotationsMode(true);
			v.setShowMeasurementsMode(true);
			v.paintAnnotations(g2, false);
			g2.dispose();
		}
		
		if (bSmileArea){
			m_SmileAreaImage = ImageTools.createCopy(m_AfterImage);
			
			TeethHolder th = m_Project.getShell().getTeethHolder();
			
			if (th != null ){
				// The teeth holder's bounds grow by half their width and height on each side and
				// are kept one pixel inside the image. Example: a 200 by 100 box at (500, 400)
				// becomes 400 by 200 at (400, 350). With crop on, the box is first moved by the
				// crop origin.
				r = th.getBoundBox();
				if (isCropEnabled && cropRect != null)
					r.translate(cropRect.x, cropRect.y);
				gapX = (int)(r.getWidth() / 2);
				gapY = (int)(r.getHeight() / 2);
				r.x -= gapX;
				r.y -= gapY;
				r.width += gapX * 2;
				r.height += gapY * 2;
				
				if (r.x < 1)
					r.x = 1;
				if (r.y < 1)
					r.y = 1;
				if (r.y + r.height  > m_SmileAreaImage.getHeight() )
					r.height = m_SmileAreaImage.getHeight() - r.y - 1;
				if (r.x + r.width  > m_SmileAreaImage.getWidth() )
					r.width = m_SmileAreaImage.getWidth() - r.x - 1;
					
				System.out.println("getSmileImage: crop: pos:("+ r.x + "," + r.y + "), size:("+ r.width + "," + r.height + ") ");
				m_SmileAreaImage = ImageTools.cropImage(m_SmileAreaImage, r.x, r.y, r.x + r.width, r.y + r.height, true);
			}
			else 
			{
				// Without a teeth holder, the smile area's bounds grow the same way. With neither
				// control, the smile-area image stays the whole uncropped after image.
				SmileArea sa = m_Project.getShell().getSmileArea();
				if (sa != null ) {
					
					Rectangle2D r2d = sa.getBounds2D();
					gapX = (int)(r2d.getWidth() / 2);
					gapY = (int)(r2d.getHeight() / 2);
					double x = r2d.getX() - gapX + (isCropEnabled && cropRect != null ? cropRect.x : 0);
					double y = r2d.getY() - gapY + (isCropEnabled && cropRect != null ? cropRect.y : 0);
					double w = r2d.getWidth() + gapX * 2;
					double h = r2d.getHeight() + gapY * 2;
					
					x = x < 1 ? 1 : x;
					y = y < 1 ? 1 : y;
			
					if (x + w > m_SmileAreaImage.getWidth() )
						w = m_SmileAreaImage.getWidth() - x - 1 ;
					if (y + h > m_SmileAreaImage.getHeight() )
						h = m_SmileAreaImage.getHeight() - y - 1;
					
					System.out.println("getSmileImage: crop: pos:("+ x + "," + y + "), size:("+ w + "," + h + ") ");
					m_SmileAreaImage = ImageTools.cropImage(m_SmileAreaImage, (int)x, (int)y, (int)x + (int)w, (int)y + (int)h, true);
				}
			}
		}
		
		//reset crop after done with current image
		if (isCropEnabled) {
			current.setImageCropEnabled(true);
			m_BeforeImage = current.getImageCroppedImage(m_BeforeImage,  false);
			m_AfterImage = current.getImageCroppedImage(m_AfterImage,  false);
			if (bExport)
				m_ExportImage = current.getImageCroppedImage(m_ExportImage,  false);
			if (bAnnotations)
				m_AnnotationsImage = current.getImageCroppedImage(m_AnnotationsImage,  false);
		}
	}
	

	/**
	 * Draws copies of the smile area and teeth holder, so the live controls keep their caches and
	 * settings. A visible smile area is copied, linked to the temporary view and drawn at the live
	 * zoom. A visible holder copy is linked to that area (or to the shell's own when it was not
	 * copied) and drawn without annotations at the live image scale.
	 */
	private void paintSmileDesign(Graphics2D g2, ImageView v, ImageView imageView, Rectangle cropRect){
		// the controls lie on the cropped image, the one drawn on is uncropped
		if (cropRect != null)
			g2.translate(cropRect.x, cropRect.y);
		SmileArea smilearea = m_Project.getShell().getSmileArea();
		
		if ( smilearea != null && smilearea.isVisible() ) {
			smilearea = smilearea.copy();
			smilearea.setImage(v);
			smilearea.clearCacheBufferes();
			smilearea.setVisible(true);
			smilearea.updatePoints();
			
			smilearea.draw(g2, null ,imageView.getZoomFactor());
		}
			
		TeethHolder th = m_Project.getShell().getTeethHolder();
		
		if ( th != null && th.isVisible()) {
			th = th.copy();
			th.updatePoints();
			th.calcBoxPoints();
			
			th.m_forcemac = false;
			th.clearCache();
			th.setSmileArea(smilearea);
			th.m_forcemac = false;
			th.setAnnotations(false);
			th.setModified();
			th.draw(g2, null , imageView.getImageScale());
		}
		
	}
	
	protected void disableSmileDesignButtons() {
	}

	protected void enableSmileDesignButtons() {
		for (int id : SMILEDESIGN_BUTTONS) {
			AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
			if (btn != null) {
				btn.setEnabled(true);
			}
		}
	}

	/**
	 * Sets only the selection. On Swing buttons that fires no action event, so no handler runs.
	 */
	protected void setButtonState(int id, boolean state){
		if (m_ImageFrame == null)
			return;
		
		AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
		if (btn != null) {
			btn.setSelected(state);
		}			
	}
	
	protected boolean getButtonState(int id){
		AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
		if (btn != null) {
			return btn.isSelected();
		}
		return false;
	}

	/**
	 * Exports one image: the export render from createSmileImagesForExport, on a new decoded image
	 * sharing the current image's CImage, through ImgExporter. Requires export permission, a
	 * project, an open image and a view image.
	 */
	protected void onExportImage(){
		if (!m_PermissionService.authorizedForExport()){
			return;
		}
		if (m_Project == null || m_Project.getShell() == null) 
			return;
		
		if(!isImageOpen())
			return;
		
		LinkedList<CDecodedImage> images = null;
		ImageControl ctrl = getImageControl();
		
	    if (ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null){
	    	System.out.println("no images loaded");
	    	return;
	    }
	    
	    final ImageView imageView = getImageControl().getImageView();
		
		if (  imageView != null && imageView.getViewImage() != null ) {
				CDecodedImage current = getImageControl().getImageView().getViewImage();
				boolean bCropEnabled = current.imageCropEnabled();
				createSmileImagesForExport();
				
				// temp shares the current image's CImage, so the exported render carries that
				// image's record.
				CDecodedImage temp = new CDecodedImage(current.getCImage());
				temp.setDisplayImage(m_ExportImage);
				temp.setProcessedImage(m_ExportImage);
				
				images = new LinkedList<CDecodedImage>();
				images.add(temp);
				
				ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CUser, m_Patient, m_App, false, null, images, null, true, false, false);
				
				current.setImageCropEnabled(bCropEnabled);
		}
		
	}

	
	protected void onExportImageOld(){
		if (m_Project == null || m_Project.getShell() == null) 
			return;
		
		if(!isImageOpen())
			return;
		
		LinkedList<CDecodedImage> images = null;
		ImageControl ctrl = getImageControl();
		
	    if (ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null){
	    	System.out.println("no images loaded");
	    	return;
	    }	
		
	    ImageView imageView = getImageControl().getImageView();
		
		if (  imageView != null && imageView.getViewImage() != null ) {
				boolean showAnnotations = m_ImageFrame.isShowAnnotations();
				boolean showMeasurements = m_ImageFrame.isShowMesurements();
				System.out.println("onExportImage(): showAnnotations:"+ showAnnotations + " showMeasurements:" + showMeasurements);
				
				//rendering of current image , crop is not allowed
				CDecodedImage current = getImageControl().getImageView().getViewImage();
				final boolean CROPPED = current.imageCropEnabled() && (current.getImageCrop() != null);				//save with crop, and make sure export without crop
				current.setImageCropEnabled(false);
				current.regenerateImage();
				 
				//export image contains crop
				final CDecodedImage temp = new CDecodedImage(current.getCImage());
				
				final BufferedImage disp = current.getDisplayImage(false);
				final Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
				final BufferedImage burned =  new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_RGB);
				final Graphics2D g2 = burned.createGraphics();
				g2.drawImage(disp, 0, 0, null);
				g2.setClip(0, 0, disp.getWidth(), disp.getHeight());
				
				IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0);
				m_ImageControlHandler.imageContolPaint(paintData);
				g2.dispose();
				
				//reset crop after done with current image
				current.setImageCropEnabled(CROPPED);
				temp.setImageCropEnabled(CROPPED);
				temp.setImageCrop(current.getImageCrop(), 0);
		
				//override export image
				temp.setImage(burned);
				temp.setDisplayImage(burned);
				temp.setProcessedImage(burned);
	
				images = new LinkedList<CDecodedImage>();
				images.add(temp);
				
				ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_CUser, m_Patient, m_App, false, null, images, null, true, showAnnotations, showMeasurements);
				
				CloneBrushListener.replayAnnotations(current);  //redraw current rendered image
		}
		
	}
	
	/**
	 * Deletes whatever is active: the smile area, the teeth holder, or the intra overlay, which is
	 * only hidden. Then the shell is marked modified, the delete button and the other smile-design
	 * buttons are reset, and visibility is refreshed.
	 */
	protected void onDelete(int state){
		
		System.out.println("Delete active control");

		if (m_Project == null || m_Project.getShell() == null) 
			return;
		
		if (m_Control == m_SmileAreaControl){
			deleteSmileArea();
			m_Control   = null;
		}	
		else if (m_Control == m_TeethControl){
			deleteTeeth();
			m_Control = null;
		}
		else if (m_Control == m_IntraControl){
			onShowIntraOral(0);
			m_Control = null;
		}
		
		// The controller is checked on its own, so an active smile area or teeth controller is
		// deleted even after m_Control was cleared.
		if (m_Controller instanceof ControlWithPointsController){
			deleteSmileArea();
			m_Controller   = null;
		}	
		else if (m_Controller instanceof TeethHolderController ){
			deleteTeeth();
			m_Controller = null;
		}
		
		m_Project.getShell().setModified();
		
		setButtonState(108, false);
		resetSmileDesignButtonState();
		
		checkForMask();
		updateUI();

	}
	
	/**
	 * After the frame resets its buttons, the intra overlay, the teeth and the smile line are
	 * shown again.
	 */
	protected void resetSmileDesignButtonState() {
		m_ImageFrame.resetSmileDesignButtonState();
		
		onShowIntraOral(1);
		onShowHideTeeth(1);
		onSmileAreaLine(1);
	}
	
	/**
	 * Records the undo step while the shell still holds the area, then removes it, tears down its
	 * controller and painter, unlinks it from the teeth holder and tells the object browser.
	 */
	public void deleteSmileArea(){
		if (m_Project == null || m_Project.getShell() == null) 
			return;
			
		Shell shell = m_Project.getShell();
		SmileArea sa = shell.getSmileArea();
		
		// Must come before the removal: the undo code compares the shell's area with this one to
		// decide that there is no undo value.
		if (sa != null)
			createUndoCommandDeleteSmileArea(sa);
		
		shell.removeSmileArea();

		// onDisableController removes this painter, since it is not the teeth painter.
		onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);

		finishCurrentControl();

		// If the area was being edited, finishCurrentControl has just registered a fresh smile
		// painter; it is unregistered here so the removed area is no longer drawn.
		if (m_SmileAreaPaintListener != null)
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
		
		m_SmileAreaPaintListener = null;
		m_Control = null;
		m_SmileAreaControl = null;
		m_SmileAreaController = null;
		
		TeethHolder th = shell.getTeethHolder();
		if (th != null)
			th.setSmileArea(null);
		
		if (m_ObjectBrowserSmileGroup != null)
			m_ObjectBrowserSmileGroup.deleteSmileArea();
	}

    /**
     * Removes the teeth holder from the shell and detaches its controller and paint listener.
     */
    public void deleteTeeth() {


        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }

        Shell shell = m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();

        // Recorded before removal, while the shell still holds the holder that the undo code
        // copies.
        createUndoCommandDeleteTeeth(th);

        shell.removeTeethHolder();

        onDisableController(m_TeethHolderController, m_TeethContolPaintListener);

        finishCurrentControl();


        // onDisableController leaves the teeth painter registered, so it is removed here
        // explicitly.
        if (m_TeethContolPaintListener != null) {
            m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
        }

        m_TeethContolPaintListener = null;
        m_Control = null;
        m_TeethControl = null;
        m_TeethHolderController = null;


        if (m_ObjectBrowserSilhuetteGroup != null) {
        }

    }

    /**
     * Hooks a controller into the shared handler: its mouse and motion listeners, the control's
     * image view, and a new painter at the given order that draws the controller and passes zoom
     * changes to it. The controller must implement both mouse interfaces, since it is cast to
     * each. The handler must exist, so getImageControl has to have run. Returns the painter so the
     * caller can remove it later.
     */
    protected IImageControlPaintListener onEnableController(ImageControl imageControl, IController controller, int zorder) {

        final IController controllertmp = controller;


        m_ImageControlHandler.registerExternalMouseListener((MouseListener) controller);
        m_ImageControlHandler.registerExternalMouseListener((MouseMotionListener) controller);

        m_ImageControlHandler.setImageView(imageControl.getImageView());

        // Only one controller painter is tracked; the previous one is unregistered before a new
        // one is registered.
        if (m_ControllerPaintListener != null) {
            m_ImageControlHandler.unregisterPaintListener(m_ControllerPaintListener);
            m_ControllerPaintListener = null;
        }

        m_ControllerPaintListener = null;
        m_ControllerPaintListener = new IImageControlPaintListener() {
            @Override
            public void imageContolPaint(ImageControlPaintData g) {
                if (controllertmp == null) {return;}
                g.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                controllertmp.draw(g.g, g.rect, g.scale);
            }

            @Override
            public void imageContolScale(double scale) {
                if (controllertmp == null) {return;}
                controllertmp.setViewScale(scale);
            }
        };

        m_ImageControlHandler.registerPaintListener(m_ControllerPaintListener, zorder);


        return m_ControllerPaintListener;
    }

    /**
     * Removes a controller's mouse listeners and its painter, except that the teeth painter, or a
     * TeethHolder used as a painter, stays registered so the teeth keep drawing after editing
     * ends.
     */
    protected void onDisableController(IController controller, IImageControlPaintListener paintListener) {
        if (m_ImageControlHandler != null) {

            if (!(paintListener instanceof  TeethHolder) &&
                    paintListener != m_TeethContolPaintListener) {
                m_ImageControlHandler.unregisterPaintListener(paintListener);
            }

            m_ImageControlHandler.unregisterExternalMouseListener((MouseListener) controller);
            m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener) controller);
        }
    }

    /**
     * Entry point for the teeth buttons and library selections. Teeth are shown first. With state
     * 1 a missing holder is created (face photos only) and an existing one updated to the
     * requested shape; state 0 only logs. Afterwards visibility and buttons are refreshed, button
     * 101 follows the state, and state 1 switches tooth edit mode on.
     */
    protected void onTeethHolder(int state, int shapeType, String uuid) {

        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }

        final Shell shell = m_Project.getShell();

        boolean bScale = false;

        final ImageControl imageControl = getImageControl();

        LayerImage li = (LayerImage) shell.getSelectedImage();

        if (li == null) {
            return;
        }

        showTeeth(true);

        getImageControl().repaint();

        if (state == 1) {

            if (shell.getTeethHolder() == null) {
                // Stale references are dropped so that onTeethHolderCreate builds a fresh
                // controller.
                m_TeethControl = null;
                m_TeethHolderController = null;

                if (li.getType() == 0) {
                    onTeethHolderCreate(shapeType, uuid, false);
                }

            } else {
                onTeethHolderUpdate(shapeType, uuid);

            }
        } else {

            TeethHolder th = shell.getTeethHolder();
            if (th != null) {
                System.out.println("TeethHolder edit done: m_TeethShapeID: " + m_TeethShapeID + "  shapeType: " + shapeType + " current th.uuid: " + th.getUUID() + " modified? : " + th.isModified());
            }

        }

        checkForMask();


        setButtonState(104, true);

        setButtonState(101, state == 1);

        shell.setModified();
        updateObjectBrowser();

        if (state == 1 && m_TeethHolderController != null) {
            m_TeethHolderController.setToothEditModeOn();
        }


    }

    /**
     * Sets the holder's caliber through a temporary controller, from the image calibration when
     * present or else from the width rule (3000 pixels wide gives 0.03), and calls preScale. The
     * holder has no controller afterwards. The library path calls this before library teeth are
     * applied.
     */
    protected void prescaleTeeth(TeethHolder th){
        System.out.println("prescaleTeeth()<");
        final Shell shell = m_Project.getShell();
        final ImageControl imageControl = getImageControl();
        LayerImage li = (LayerImage) shell.getSelectedImage();
        TeethHolderController controller = new TeethHolderController(imageControl, th);
        controller.setViewScale(imageControl.getZoomFactor());


        CImage cimage = li.getDecodedImage().getCImage();
        // Apply prescale
        boolean imageCalibrated = false;
        double cimageCalib = cimage.getCalibScale();

        if (!cimage.isCalibrated()) {
            cimageCalib = (float) li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
            System.out.println("image not calibrated, using default calibration: " + cimageCalib);
        } else {
            imageCalibrated = true;
            System.out.println("got cimage calib: " + cimageCalib);
        }

        if (imageCalibrated) {
            System.out.println("Prescale to calib:" + cimageCalib);
            controller.setCaliber(cimageCalib);
            controller.preScale();
        } else {

            double centerpart = imageControl.getImageView().getImageWidth() / 3;
            double imageScale = centerpart / 300.0;
            double calval = (1.0 / (10.0 * imageScale));

            System.out.println("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);

            controller.setCaliber(calval);
            controller.preScale();

        }
        th.setContoller(null);
        System.out.println("prescaleTeeth()>");
    }



    /**
     * TeethHolder created event
     *
     * @param shapeType        The teethHolder type
     * @param uuid             The teethHolder UUID
     * @param bSetDefaultAngle Whether the default angle is applied after scaling
     */
    protected void onTeethHolderCreate(final int shapeType, final String uuid, final boolean bSetDefaultAngle) {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }

        System.out.println("\nonTeethCreate() >");

        final Shell shell = m_Project.getShell();
        final ImageControl imageControl = getImageControl();

        LayerImage li = (LayerImage) shell.getSelectedImage();

        if (li == null) {
            return;
        }

        //Set the before state of the image to enable full undo of teeth-operations
        TeethHolder teethHolderBefore = null;
        // Filled from the shell so the snapshot below holds the holder as it was before this call,
        // for the undo step at the end.
        if(m_TeethControl == null){
            m_TeethControl = shell.getTeethHolder();
        }

        if(m_TeethControl != null){
            teethHolderBefore = ((TeethHolder)m_TeethControl).copy();
        }

        LayerImage faceImage = (LayerImage) shell.getFaceImage();
        SmileDesignFacialAnalysisFeatureData featureData =
                faceImage.getSmileDesignFacialAnalysisFeatureData();

        TeethHolder th;

        TeethHolder currentTeethHolder = shell.getTeethHolder();
        TeethHolderController currentTeethHolderController = m_TeethHolderController;

        // A holder is built here only when the shell has none. Otherwise the existing holder, with
        // its controller if any, goes straight to the scaling and placement below.
        if (shell.getTeethHolder() == null) {

            th = new TeethHolder(null);

            System.out.println("Create new TeetHolder()" + (li.getType() == 0 ? " face image " : "io-image") + " uuid: " + th.getUUID().toString());

            th.setType(0);
            th.setViewScale(imageControl.getZoomFactor());

            m_TeethShapeStyle = shapeType;

            // Shape ids 113 to 117 map to default lists 0, 3, 2, 1 and 4. 118 starts from list 0,
            // prescales and then takes the library's teeth. Any other id builds the default list.
            switch (shapeType) {
                case 113: {
                    th.createDefaultList(0);
                    break;
                }
                case 114: {
                    th.createDefaultList(3);
                    break;
                }
                case 115: {
                    th.createDefaultList(2);
                    break;
                }
                case 116: {
                    th.createDefaultList(1);
                    break;
                }
                case 117: {
                    th.createDefaultList(4);
                    break;
                }
                case 118: {
                    th.createDefaultList(0);
                    prescaleTeeth(th);
                    createTeethFromLibrary( th);
                    TeethLibraryUI lib = TeethLibraryUI.getInstance();
                    lib.setSelectedItem(th.getTeethUUID().toString());

                    break;
                }
                default: {
                    th.createDefaultList();
                    th.createDefaultList(0);
                    TeethLibraryUI lib = TeethLibraryUI.getInstance();
                    lib.setSelectedItem(th.getTeethUUID().toString());
                    break;
                }
            }

            th.setTeethShapeStyle(m_TeethShapeStyle);

            // For library teeth, the library style set by createTeethFromLibrary is kept.
            if(shapeType != 118) {
                th.setTeethShapeLibraryStyle(m_TeethShapeStyle);
            }

            m_TeethShapeID = th.getTeethUUID().toString();

            TeethHolderController controller1 = new TeethHolderController(imageControl, th);
            m_TeethHolderController = controller1;

            m_TeethHolderController.setViewScale(imageControl.getZoomFactor());

            th.setContoller(controller1);

            currentTeethHolder = th;
            currentTeethHolderController = controller1;

            //Set  Position of the new TeetHolder/teeth
            if (isValidFacialAnalysisFeature(featureData)) {
                // Placement order: the facial-analysis teeth centre first, else the smile area's
                // location, else a point taken from the intra image, else the centre of the
                // visible view.
                th.setLocation(featureData.getTeethCenter());

            } else if (shell.getSmileArea() != null) {
                th.setLocation(shell.getSmileArea().getLocation());

            } else if (shell.getIntraImage() != null) {

                if (((LayerImage)shell.getSelectedImage()).getType() == 0) {
                    System.out.println("Is a face image, using intra image location on face");
                    LayerImage intraImage = (LayerImage) shell.getIntraImage();
                    double x, y;
                    // Example: offset (1000, 500), scale 1.2 and an intra image 1000 pixels high
                    // place the holder at (1000, 800).
                    double scale = intraImage.getIntraImageScale();

                    x = intraImage.getIntraImageOffsetX();
                    y = intraImage.getIntraImageOffsetY();

                    // Move down by a quarter of the scaled intra image height
                    y = y + scale * intraImage.getHeight() / 4.0;
                    th.setLocation(new Point2D.Double(x, y));

                } else if (((LayerImage)shell.getSelectedImage()).getType() == 1) {

                    System.out.println("Is IO image, using the center of intra image ");

                    LayerImage intraImage = (LayerImage) shell.getIntraImage();
                    double x, y;

                    // On an intra photo the holder starts at the image centre and is marked type
                    // 1, which adjustTeethHolderImageMode reads as intra coordinates.
                    x = (intraImage.getWidth() / 2);
                    y = (intraImage.getHeight() / 2);
                    th.setLocation(new Point2D.Double(x, y));
                    th.setType(1);

                }
            } else {

                System.out.println("Using center of the view");
                int aw2 = imageControl.getImageView().getImageWidth();
                int ah2 = imageControl.getImageView().getImageHeight();

                System.out.println("aw2 :" + aw2 + "," + ah2);
                Rectangle controlBounds = imageControl.getBounds();
                imageControl.getImageView().getScreenImageSize();
                Point offset = imageControl.getImageView().getOffset();

                double scale = imageControl.getZoomFactor();
                // Converts the control's centre to image pixels. Example: offset (-200, -100), an
                // 800 by 600 control and zoom 0.5 give (1200, 800); adding 0.5 rounds before the
                // int cast truncates.
                int x = (int) (((-offset.x + (controlBounds.getWidth() / 2.0)) / scale) + 0.5);
                int y = (int) (((-offset.y + (controlBounds.getHeight() / 2.0)) / scale) + 0.5);

                System.out.println(" setLocation: " + x + "," + y);
                th.setLocation(new Point2D.Double(x, y));
            }

            shell.addControls(th);

            m_Control = th;

            // A new holder starts from the default slider values, which are then copied into it
            // and into the object browser. This replaces values a previous holder had left in the
            // sliders.
            setDefaultSliderValuesTeethHolder();
            setSliderValuesToTeethHolder(th);
            setSliderValuesToObjectBrowser();

            // The face photo's size is used even when the selected image is an intra photo.
            th.setImageSize(faceImage.getWidth(), faceImage.getHeight());


            m_Controller = controller1;

            // The painter is replaced rather than added, so the holder is never drawn twice.
            if (m_TeethContolPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
            }

            m_TeethContolPaintListener = null;
            m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
            m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, ZORDER_TEETHOLDER);
            m_TeethContolPaintListener.zorder = ZORDER_TEETHOLDER;

            controller1.calcRotatePoint();

            m_TeethContollerPaintListener = onEnableController(imageControl, m_Controller, ZORDER_TEETHOLDER_CONTROLLER);

            imageControl.repaint();

            controller1.enableUndoManager();

        }

            // This part runs for new and existing holders alike: a missing controller is created,
            // then the holder is selected, shown, scaled and placed.
            if(m_TeethHolderController == null){

                TeethHolderController controller1 = new TeethHolderController( imageControl,currentTeethHolder);
                m_TeethHolderController = controller1;
                m_TeethHolderController.setViewScale(imageControl.getZoomFactor());
                currentTeethHolder.setContoller(controller1);
            }

            if(currentTeethHolderController == null){
                currentTeethHolderController = m_TeethHolderController;
            }

            currentTeethHolder.setSelected(true);
            currentTeethHolder.setVisible(true);
            //  Apply prescale

            CImage cimage = li.getDecodedImage().getCImage();

            boolean imageCalibrated = false;
            double cimageCalib = cimage.getCalibScale();

            if (!cimage.isCalibrated()) {
                cimageCalib = (float) li.getDecodedImage().getCImage().getDefaultPixelSize_mm();;
                System.out.println("image not calibrated, using default calibration: " + cimageCalib);
            } else {
                imageCalibrated = true;
                System.out.println("got cimage calib: " + cimageCalib);
            }

            // With facial analysis, the holder is scaled so that tooth 6 takes the analysed tooth
            // width, then placed at the analysed holder position turned about the eye midpoint by
            // the vertical angle. Example: an analysed width of 9 against a current tooth 6 width
            // of 6 gives scale 1.5.
            if (isValidFacialAnalysisFeature(featureData)) {
                System.out.println("Using m_FacialAnalysisFeature");
                TeethHolderController thc = currentTeethHolderController;


                double eyewidth = featureData.getEyeWidth();


                TeethHolder th1 = currentTeethHolder;
                double oldTHLength = th1.LeftPoint.distance(th1.RightPoint);

                double thc_scale = (eyewidth * 0.5) / oldTHLength;

                double tw = th1.getTooth(6).getToothWidth();

                double thc_scale2 = featureData.getToothWidth() / tw;

                System.out.println("EyeWidth: " + eyewidth + " oldTHLength: " + oldTHLength + " thc_scale: " + thc_scale + " thc_scale2: " + thc_scale2 + " th.getTooth(6).Width: " + tw + " feat.ToothWidth: " + featureData.getToothWidth());

                th1.preScaleToScale(thc_scale2);
                thc.calcRotatePoint();

                Point2D thPos1 = featureData.getTeethCenter();
                Point2D thl = featureData.getTeethHolderPosition();
                Point2D p2 = featureData.getEyeMiddlePointPosition();
                double angle = featureData.getVerticalAngle();

                if (DEBUG) {
                    System.out.println("\n DEG:  teethHolder.angleTotal :" + Math.toDegrees(th1.getAngleTotal()) +
                            " image.m_RotationAngle: " + Math.toDegrees(((LayerImage) m_Project.getSelectedImage()).getRotationAngle()));
                }

                double dist = thl.distance(p2);

                // Rotate the teeth holder position around the midpoint
                // between the eyes.
                double s = Math.sin(angle);
                double c = Math.cos(angle);

                // Example: position (520, 700), eye midpoint (500, 400) and an angle of pi/2 give
                // offset (20, 300), which turns to (-300, 20) and moves back to (200, 420).
                thl.setLocation(thl.getX() - p2.getX(), thl.getY() - p2.getY());

                // Rotate point
                double xnew = thl.getX() * c - thl.getY() * s;
                double ynew = thl.getX() * s + thl.getY() * c;

                xnew += p2.getX();
                ynew += p2.getY();

                Point2D thPos = new Point2D.Double(xnew, ynew);

                th1.setLocation(thPos);


                th1.setAnnotations(false);
                thc.clearModified();

            } else if (imageCalibrated) {
                // Without features, a calibrated image prescales through the holder itself and an
                // uncalibrated one through the controller with the width rule.
                System.out.println("Prescale to calib:" + cimageCalib);
                currentTeethHolder.setCaliber(cimageCalib);
                currentTeethHolder.preScale();
            } else {

                double centerpart = imageControl.getImageView().getImageWidth() / 3;
                double imageScale = centerpart / 300.0;
                double calval = (1.0 / (10.0 * imageScale));

                System.out.println("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);

                currentTeethHolderController.setCaliber(calval);
                currentTeethHolderController.preScale();


            }

            // updateScale runs on every path. bSetDefaultAngle is true only from
            // onCreateTeethHolderWithFacialAnalysis when the shell had no holder.
            currentTeethHolderController.updateScale();

            if (bSetDefaultAngle) {
                currentTeethHolderController.setDefaultAngle();
            }

            // The flags are cleared so the fresh holder does not count as user-edited;
            // onTeethHolderUpdate reads that flag before asking to replace a shape.
            currentTeethHolder.clearModified();
            currentTeethHolder.setUserModified(false);

            // clear modified states
            currentTeethHolder.clearModified();

            System.out.println("THC created with scale: " + currentTeethHolder.getScale());
            System.out.println("THC after teeth create: thc.getScale(): " + currentTeethHolderController.getScale() + "  th.getInitScale(): " + currentTeethHolder.getInitScale() + " th.getScale: " + currentTeethHolder.getScale() + "\n + ");

            String uuid1 = currentTeethHolder.getUUID().toString();

            String uuid2 = "";

            if (shell.getTeethHolder() != null) {
                uuid2 = shell.getTeethHolder().getUUID().toString();
            }

            System.out.println("uuid1: " + uuid1 + ", shell uuid2: " + uuid2 + ", m_TeethControl: " + (m_TeethControl != null ? ((TeethHolder) m_TeethControl).getUUID().toString() : "null"));

            // The holder goes into the shell through replaceTeethHolder, and the undo step pairs
            // it with the snapshot taken at the start, or none.
            m_TeethControl = currentTeethHolder;
            shell.replaceTeethHolder(currentTeethHolder);

            //Set the before state of the image to enable full undo of teeth-operations
            createUndoCommandCreateTeeth((TeethHolder)m_TeethControl,teethHolderBefore);

            System.out.println("onTeethCreate() <\n");

            showTeeth(true);

            getImageControl().repaint();
            updateObjectBrowser();

    }

    /**
     * Any non-null feature data counts as valid; no field is checked.
     */
    private boolean isValidFacialAnalysisFeature(SmileDesignFacialAnalysisFeatureData feat) {
        if (feat == null) {
            return false;
        }

        return true;
    }


	/**
	 * Re-applies a shape to the existing holder. A new shape is needed when the style changes, a
	 * non-empty uuid differs from the holder's teeth uuid, or the holder's teeth uuid differs from
	 * m_TeethShapeID; a modified holder needs the user's confirmation first. The old controller
	 * and painter are torn down, the teeth list rebuilt, and a new controller and painter
	 * registered. Only a shape change records an undo step, against a copy taken beforehand.
	 */
	protected void onTeethHolderUpdate(int shapeType, String uuid ) {
		Shell shell = m_Project.getShell();
		boolean bScale = false;
		ImageControl imageControl = getImageControl();
		double imageScale = imageControl.getImageView().getImageWidth()/900.0;

		LayerImage li = (LayerImage)shell.getSelectedImage();
		if ( li == null )
			return;
		
		// type 1: intra image
		if ( li.getType() == 1) {
			showTeeth(true);
			System.out.println("Not supported for intra image" );
			return;
		}
		
		boolean imageCalibrated = false;
		CImage cimage =  li.getDecodedImage().getCImage();
		double cimageCalib = cimage.getCalibScale();

		if ( !cimage.isCalibrated() ) {
			cimageCalib = (float)li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: " +cimageCalib );
		} else
		{
			imageCalibrated = true;
			System.out.println("got cimage calib: " + cimageCalib);
		}
		
		TeethHolder th = shell.getTeethHolder();
		if ( th == null )
			return;
		TeethHolder thOriginal = th.copy();
		String thTeethUUID = th.getTeethUUID().toString();
		// Example: holder teeth uuid A and requested uuid B make bNewUUID true. The empty uuid the
		// buttons send never counts as new.
		boolean bNewUUID = !thTeethUUID.equals(uuid) && !uuid.isEmpty();
		boolean bNewShapeId = !m_TeethShapeID.equals(thTeethUUID);
		boolean bNewTeethShape = ( m_TeethShapeStyle != shapeType ) || bNewUUID || bNewShapeId;
		
		System.out.println("OnTeethHolderUpdate: m_TeethShapeID: " + m_TeethShapeID + "  shapeType: " + shapeType + " m_TeethShapeStyle: " + m_TeethShapeStyle 
				+ "\n current th.uuid: " +th.getUUID() + " current th.teethUuid: " + th.getTeethUUID() + " modified? : " +th.isModified() + " bNewTeethShape?:" +bNewTeethShape);

		// shape type 112: no teeth shape
		if (  shapeType != 112 && bNewTeethShape &&  th.isModified()  ) {
			System.out.println(" TeethHolder teeth replace old: " + m_TeethShapeStyle + " new : " + shapeType );
			// Shape 112 never gets here, since it builds no new list.
			int ret = JOptionPane.showConfirmDialog(getDialogParent(), ResImg.L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE,ResImg.L_REPLACE + "?", JOptionPane.YES_NO_OPTION);
			// On No, the frame's shape choice goes back to the current style, the teeth stay as
			// they are, and the teeth button is cleared.
			if ( ret != JOptionPane.YES_OPTION) {
				m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
				setButtonState(104, true);				
				setButtonState(101, false);
				checkForMask();
				return;
			}
			System.out.println(" TeethHolder REPLACE teeth replace old: " + m_TeethShapeStyle + " new : " + shapeType );
		}

		// clear and replace controller
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);

		finishCurrentControl();
		
		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		
		m_TeethHolderController = null;
		
		// Only a calibrated image updates the caliber; an uncalibrated holder keeps its own.
		if ( imageCalibrated ) {
			th.setCaliber(cimageCalib);
		}
		
		System.out.println("Use existing  TeetHolder()" + ( ((li.getType() == 0) ? " face image " : "io-image") ));

		if ( bNewTeethShape ) {
			TeethLibraryUI.getInstance();
			bScale = true;
			m_TeethShapeStyle = shapeType;
			m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
			switch( shapeType ) {
			case 113 :	
				th.createDefaultList(0); 
				System.out.println("TH replace with TEETH_SHAPE_STANDARD" );
				break;
			case 116: 
				th.createDefaultList(1); 
				System.out.println("TH replace with TEETH_SHAPE_TRIANGULAR" );
				break;
			case 115:		
				th.createDefaultList(2); 
				System.out.println("TH replace with TEETH_SHAPE_OVAL" );
				break;
			case 114:
				th.createDefaultList(3); 
				System.out.println("TH replace with TEETH_SHAPE_RECTANGULAR" );
				break;
			case 117:		
				th.createDefaultList(4); 
				System.out.println("TH replace with TEETH_SHAPE_SQUARE" );
				break;			
			// Case 118 builds the library teeth and then falls through to 112's break.
			case 118:
				// teeth from the library
				th.createDefaultList(0);
				createTeethFromLibrary(th);
			case 112:
				break;
			}
			// For 112 nothing was rebuilt, so bNewTeethShape is reset and no undo step is recorded
			// below.
			if ( shapeType != 112 ) {
				m_TeethShapeID = th.getTeethUUID().toString();
				System.out.println("new teeth shape, clear modified. set m_TeethShapeID to " + m_TeethShapeID);
				th.clearModified();
			} else 
				bNewTeethShape = false;
		}  else
		{
			System.out.println("teeth shape already active, no change");
		}
		th.setTeethShapeStyle(m_TeethShapeStyle);
		if ( shapeType != 118 )
			th.setTeethShapeLibraryStyle(m_TeethShapeStyle);

		TeethHolderController controller = new TeethHolderController(imageControl, th);
		th.setContoller(controller);

		m_Control = th;
		m_Controller = controller;
		m_TeethHolderController = controller;

		th.setImageSize(li.getWidth(), li.getHeight());
		m_Controller.setViewScale(imageControl.getZoomFactor());


		// handle paint

		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}

		m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
		m_TeethContolPaintListener.zorder = ZORDER_TEETHOLDER;
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, m_TeethContolPaintListener.zorder);
		m_TeethContollerPaintListener = onEnableController(imageControl, m_Controller, ZORDER_TEETHOLDER_CONTROLLER);

		// The undo step pairs m_TeethControl with the copy taken before the change.
		if ( bNewTeethShape && m_TeethControl != null ) {
			createUndoCommandCreateTeeth((TeethHolder)m_TeethControl, thOriginal);
		}

	}
	
	

	/**
	 * Applies the library selection. A selected default set (any type other than -1) becomes the
	 * default list with its library style. Otherwise the selected library holder's teeth points
	 * are copied in and the style is set to selType + 1000, which is 999. With no selected item,
	 * or one without teeth, nothing changes.
	 */
	private void createTeethFromLibrary(TeethHolder th) {
		System.out.println("createTeethFromLibrary() for th: " +th.getUUID() + " teethUUID: " + th.getTeethUUID());
		TeethLibraryUI lib = TeethLibraryUI.getInstance(); 
		int selType = lib.getSelectedTeethType();
		// -1: no default set selected, use the selected library item
		if ( selType != -1 ) {
			System.out.println("createTeethFromLibrary() - creating defaultset type: " +selType );
			th.createDefaultList(selType);
			th.setTeethShapeLibraryStyle(th.teethShapeIdFromLibrary(selType));
		} else {
			System.out.println("createTeethFromLibrary() - setting teethPoints");
			TeethHolder sel = lib.getSelectedItem();
			if (sel == null || sel.getTeeth().isEmpty()) {
				System.out.println("createTeethFromLibrary() - no teeth found in library");
				return;
			}
			th.setTeethPoints(sel);			
			th.setTeethShapeLibraryStyle(selType+1000);
		}
		System.out.println("createTeethFromLibrary() done: " +th.getUUID()  );
	}
	

	/**
	 * Moves a holder from face-photo to intra-photo coordinates using the overlay's offset, scale
	 * and angle: the offset is removed, the result divided by the scale and rotated, and the intra
	 * image's centre added. The holder is scaled by 1 / scale and rotated, its caliber multiplied
	 * by the intra scale, marked type 1 and unlinked from the smile area. Example: location (1100,
	 * 600), offset (1000, 500), scale 2, angle 0 and an 800 by 600 intra image give (450, 350).
	 * The modified flag ends as it began.
	 */
	private void adjustTeethHolderToIntraImage(TeethHolder th, TeethHolderController controller) {
		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = m_Project.getShell();
		System.out.println("adjustTeethHolderToIntraImage()"); 
		boolean modified = th.isModified();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		LayerImage intraImage = (LayerImage)shell.getIntraImage();
		if ( faceImage == null || intraImage == null )
			return;
		BufferedImage m_Image = intraImage.getOriginalImage();
		double m_OffsetX = intraImage.getIntraImageOffsetX();
		double m_OffsetY = intraImage.getIntraImageOffsetY();
		double m_Scale = intraImage.getIntraImageScale();
		double m_Angle = intraImage.getIntraImageAngle();
		Point2D loc1 = th.getLocation();
		double cosa = Math.cos(m_Angle);
		double sina = Math.sin(m_Angle);
		double ox = (loc1.getX() - m_OffsetX) / m_Scale;
		double oy = (loc1.getY() - m_OffsetY) / m_Scale;
		double x = (ox * cosa - oy * sina + m_Image.getWidth() / 2);
		double y = (ox * sina + oy * cosa + m_Image.getHeight() / 2);
		Point2D loc3 = new Point2D.Double(x, y);
		controller.scale( 1./ m_Scale);
		th.rotate( m_Angle);
		th.setLocation(loc3);
		controller.calcRotatePoint();
		int faceWidth = faceImage.getWidth();
		int faceHeight = faceImage.getHeight();
		int intraWidth = intraImage.getWidth();
		int intraHeight = intraImage.getHeight();
		double scale1 = faceImage.getScale();
		double scale2 = intraImage.getIntraImageScale();
		String strDump = String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)",
				faceWidth, faceHeight, scale1, intraWidth, intraHeight, scale2, intraImage.getRotationPointX(), intraImage.getRotationPointY());
		System.out.println(strDump);
		intraImage.debugIntraDumpInfo();
		double angle = -intraImage.getIntraImageAngle();

		System.out.println("before adjustment: ");		
		th.dumpControlPoints2();

		System.out.println("unrotating to angle: " + Math.toDegrees(angle) + " rad: " + angle );
		th.setCaliber(th.getCaliber() * scale2);
		th.clearCache();
		th.setType(1);
		th.setSmileArea(null);
		th.dumpControlPoints2();
		if ( modified ) 
			th.setModified();
		else
			th.clearModified();
	}
	
	/**
	 * Inverse of adjustTeethHolderToIntraImage: the centre is removed, the result scaled, rotated
	 * by minus the angle and moved by the overlay offset. The holder is scaled by the intra scale,
	 * its caliber divided by it, type set to 0 and the smile area linked again. Example: (450,
	 * 350) with the same overlay (offset (1000, 500), scale 2, 800 by 600) maps back to (1100,
	 * 600).
	 */
	private void adjustTeethHolderToFaceImage(TeethHolder th, TeethHolderController controller) {

		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = m_Project.getShell();
		System.out.println("adjustTeethHolderToFaceImage()"); 
		boolean modified = th.isModified();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		LayerImage intraImage = (LayerImage)shell.getIntraImage();
		if ( faceImage == null || intraImage == null )
			return;
		double m_OffsetX = intraImage.getIntraImageOffsetX();
		double m_OffsetY = intraImage.getIntraImageOffsetY();
		int faceWidth = faceImage.getWidth();
		int faceHeight = faceImage.getHeight();
		int intraWidth = intraImage.getWidth();
		int intraHeight = intraImage.getHeight();

		double scale1 = faceImage.getScale();
		double scale2 = intraImage.getIntraImageScale();

		BufferedImage m_Image = intraImage.getOriginalImage();
		m_OffsetX = intraImage.getIntraImageOffsetX();
		m_OffsetY = intraImage.getIntraImageOffsetY();
		double m_Scale = intraImage.getIntraImageScale();
		double m_Angle = intraImage.getIntraImageAngle();

		Point2D loc1 = th.getLocation();
		double cosa = Math.cos(-m_Angle);
		double sina = Math.sin(-m_Angle);
		double ox = (loc1.getX() - m_Image.getWidth() / 2 ) * m_Scale;
		double oy = (loc1.getY() - m_Image.getHeight() / 2 ) * m_Scale; 
		double x = (ox * cosa - oy * sina + m_OffsetX);
		double y = (ox * sina + oy * cosa + m_OffsetY);
		Point2D loc3 = new Point2D.Double(x, y);
		controller.scale(m_Scale);
		th.rotate(-m_Angle);
		th.setLocation(loc3);
		controller.calcRotatePoint();
		String strDump = String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)",
				faceWidth, faceHeight, scale1, intraWidth, intraHeight, scale2, intraImage.getRotationPointX(), intraImage.getRotationPointY());
		System.out.println(strDump);
		intraImage.debugIntraDumpInfo();

		th.clearCache();
		th.setCaliber(th.getCaliber() / scale2);
		th.setType(0);
		th.setSmileArea(shell.getSmileArea());
		
		if ( modified ) 
			th.setModified();
		else
			th.clearModified();				
	}

	/**
	 * Brings the holder into the coordinates of the selected image. Unless button 101 is selected,
	 * the teeth controller's painter and listeners are then removed and the controller
	 * unregistered, so no editing stays active.
	 */
	private void adjustTeethHolderImageMode() {

		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = m_Project.getShell();
		if ( shell == null )
			return;
		TeethHolder th = shell.getTeethHolder();
		LayerImage li = (LayerImage)shell.getSelectedImage();
		TeethHolderController controller = m_TeethHolderController;
		adjustTeethHolderImageMode(li, controller, th );

		if ( !getButtonState(101) ) {
			onDisableController(controller,m_TeethContollerPaintListener );
			if ( controller != null )
				controller.unregister();
		}

	}

	
	private void adjustTeethHolderImageMode(LayerImage li, TeethHolderController controller, TeethHolder th) {

		ImageControl imageControl = getImageControl();
		if ( th == null )
			return;
		// Converts only when the holder's type and the image's type differ. A controller made here
		// just for the conversion is removed again and the holder deselected.
		boolean createTeethController = controller == null;
		if ( createTeethController ) {
			controller = new TeethHolderController(imageControl, th);
			controller.setViewScale(imageControl.getZoomFactor());
			th.setContoller(controller);
		}
		if ( li == null || controller == null )
			return;

		// type 0: face image, type 1: intra image
		if ( li.getType() == 1 ) {

			if ( th.getType() == 0  )
				adjustTeethHolderToIntraImage(th, controller);

		} else {
			if ( th.getType() == 1 )
				adjustTeethHolderToFaceImage(th, controller);
		}
		if ( createTeethController ) {
			controller.unregister();
			th.setSelected(false);
			th.setContoller(null);
			controller = null;
		}
	}	

	/**
	 * Brings the holder back to face coordinates using the shell's face photo. onClosePatient and
	 * onDeactivateImage call it before saving or deleting, so the holder is then in face
	 * coordinates.
	 */
	private void adjustTeethHolderImageModeToFaceImage() {

		if ( m_Project == null || m_Project.getShell() == null )
			return;
		ImageControl imageControl = getImageControl();
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		TeethHolderController controller = m_TeethHolderController;
		if ( th == null || imageControl == null || imageControl.getImageView() == null)
			return;

		boolean modified = th.isModified();

		boolean createTeethController = false;
		if ( controller == null  ) {
			controller = new TeethHolderController(imageControl, th);
			controller.setViewScale(imageControl.getZoomFactor());
			th.setContoller(controller);
			createTeethController = true;
		}
		LayerImage li = (LayerImage)shell.getFaceImage();
		if ( li == null || controller == null )
			return;

		if ( li.getType() == 1 ) {

			if ( th.getType() == 0  )
				adjustTeethHolderToIntraImage(th, controller);

		} else {
			if ( th.getType() == 1 )
				adjustTeethHolderToFaceImage(th, controller);
		}

		if ( modified ) 
			th.setModified();
		else
			th.clearModified();				

		if ( createTeethController ) {
			controller.unregister();
			th.setSelected(false);
			th.setContoller(null);
			controller = null;
		}
		getImageControl().repaint();
	}

	/**
	 * Links the teeth holder to the current smile area, or to none, and re-registers the teeth
	 * painter. Button 107 is set to whether a smile area exists and 104 to whether a holder does.
	 */
	private void checkForMask() {
		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = m_Project.getShell();

		SmileArea smile = shell.getSmileArea();
		TeethHolder th = shell.getTeethHolder();
		if ( th != null )
			th.setSmileArea(smile);
		
		showTeeth(true);
		setButtonState(107, smile != null);
		setButtonState(104, th != null);
	}

	/**
	 * shows or closes the m_TeethHolder.
	 * get teethHolder from Shell, 
	 * creates a new ImagePaint on show
	 * @param on
	 */
	public void showTeeth(boolean on) {
		
		if ( m_Project == null || m_Project.getShell() == null )
			return;

		// Tooth edit mode ends on both paths.
		if ( m_TeethHolderController != null )
			m_TeethHolderController.setToothEditModeOff();
		
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		
		if (on) {
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}

			if ( th != null ) {
				th.clearCache();
				m_TeethContolPaintListener = new ImagePaint(shell, getImageControl(), th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, ZORDER_TEETHOLDER);
				th.setShowOutlines(false);
				th.setOutlineStyle(1);
			}
		} else {

			if ( m_TeethHolderController != null )
				m_TeethHolderController.setToothEditModeOff();

			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			if (m_TeethContollerPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContollerPaintListener);
				m_TeethContollerPaintListener = null;
			}
		}

		// Button 105 follows visibility; showing clears button 102 and hiding clears button 101.
		setButtonState(105, on);

		if ( !on )
			setButtonState(101, false);
		if ( on )
			setButtonState(102, false);
		if (m_ObjectBrowserSilhuetteGroup != null) {
			m_ObjectBrowserSilhuetteGroup.setEyeButtonSelected(on);
		}
		getImageControl().repaint();
	}

	/**
	 * shows or closes the SmileArea.
	 * get SmileArea from Shell, 
	 * creates a new ImagePaint on show
	 * @param on
	 */
	public void showSmile(boolean on) {
		
		if ( m_Project == null || m_Project.getShell() == null )
			return;

		if ( on ) {
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}

			Shell shell = m_Project.getShell();
			LayerImage li = (LayerImage) shell.getSelectedImage();
			// The smile area is drawn only on a face photo (type 0); on an intra photo, showing
			// registers nothing.
			if ( li != null && li.getType() == 0 ) {
				SmileArea sa = shell.getSmileArea();
				if ( sa != null ) {
					sa.clearCacheBufferes();
					sa.setVisible(true);
					m_SmileAreaPaintListener = new ImagePaint(shell, getImageControl(), sa);
					m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, ZORDER_SMILEAREA);
				}
			}
		} else {
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
		}

		if ( on ) 
			setButtonState(101, false);
		setButtonState(107, on);
		getImageControl().repaint();
		if (m_ObjectBrowserSmileGroup != null) {
			m_ObjectBrowserSmileGroup.setEyeButtonSelected(on);
		}
	}
	
	/*
	 * sets image open status as boolean
	 */
	private void setImageOpen() {
		// An image counts as open when the current shell's selected image has a decoded CImage and
		// the image control's view has a CImage. In black mode the fade box panel is linked to the
		// view while open and unlinked otherwise. The result is cached for isImageOpen and the
		// object browser refreshed.
		boolean open = m_Project != null && m_Project.getShell() != null;
		LayerImage li = null;
		ImageControl imageControl = null;

		if ( open ) {
			Shell shell = m_Project.getShell();
			if ( shell == null ) open = false;
			if ( open ) {
				li = (LayerImage)shell.getSelectedImage();
				if ( li == null || li.getDecodedImage() == null || li.getDecodedImage().getCImage() == null )
					open = false;
			}
		}
		if ( open ) {
			imageControl = getImageControl();
			if (imageControl == null || imageControl.getImageView() == null || imageControl.getImageView().getCImage() == null)
				open = false;
		}
		if (FadeBoxPanel.m_BlackMode) {
			if ( open ) {
				System.out.println("setImageOpen: yes " + open);
				imageControl = getImageControl();
				if ( imageControl != null ) {
					m_FadeBoxPanel.setLinkedImageView(imageControl.getImageView(), 2);
				}
			} else {
				m_FadeBoxPanel.setLinkedImageView(null, 0);
			}
		}
		System.out.println("setImageOpen: " + open);
		m_ImageOpen = open;
		updateObjectBrowser();
	}

	protected boolean isImageOpen() {
		return m_ImageOpen;
	}

	/**
	 * State 1 creates a smile area if the shell has none, registers its painter and a
	 * ControlWithPointsController, records a create step and enters edit mode. State 0 only leaves
	 * edit mode. Both paths link the area to the current view and to the teeth holder.
	 */
	protected void onSmileArea(int state) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		ImageControl imageControl = this.getImageControl();
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		LayerImage li = (LayerImage) shell.getSelectedImage();
		SmileArea smile = shell.getSmileArea();
		boolean bScale = false;
		boolean bCreatedNew = false;

		if (li == null)
			return;

		double cimageCalib;
		boolean imageCalibrated = false;
		CImage cimage = li.getDecodedImage().getCImage();
		cimageCalib = cimage.getCalibScale();
		if (cimage.isCalibrated() == false) {
			// we use default calibration if image is not calibrated
			cimageCalib = (float) li.getDecodedImage().getCImage()
					.getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: " + cimageCalib);
		} else {
			// image has calibration
			imageCalibrated = true;
			System.out.println("got cimage calib: " + cimageCalib);
		}

		if (state == 1) {
			// intra images (type 1) are not supported
			if (li.getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}

			// The teeth painter is removed while the smile area is set up for editing.
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}

			// create new SmileArea if not already created
			if (smile == null) {
				System.out.println("Create new SmileArea()");
				SmileArea smile2 = new SmileArea(null);
				boolean bPosFound = false;
				bCreatedNew = true;

				// A new area is placed by the first source available: the teeth holder (centred on
				// it, 1.2 times its width), the intra overlay, or the centre of the visible view.
				// Only the last leaves the area to be prescaled. Example: a 500-wide holder and a
				// 300-wide default area give scale 600 / 300 = 2.
				if ((th != null) && (bPosFound == false)) {
					// Use TeethHolder as model for SmileArea
					Point2D thCenter = th.getTeethCenterLocation();
					System.out.println(" setLocation to TeethHolder location: "
							+ thCenter.getX() + "," + thCenter.getY());
					smile2.setLocation(thCenter);

					// scale smileArea to TeethHolder dimensions
					double thw = th.getWidth() * 1.2;
					Rectangle2D smileRect = smile2.getBounds2D();
					double sw = smileRect.getWidth();
					double sh = smileRect.getHeight();
					double thScale = thw / sw;
					smile2.setLocation(thCenter.getX(), thCenter.getY());
					System.out.println(" setScale th.Width :" + thw
							+ ", smile.width: " + sw + " , thScale: " + thScale);
					smile2.scale(thScale);
					smile2.setInitialScale(thScale);
					bScale = false;
					bPosFound = true;
				}

				if (bPosFound == false) {
					// if Intra image is present we can locate the Smile Area by default
					System.out.println("using intra image location on face");
					LayerImage intraImage = (LayerImage) shell.getIntraImage();
					if (intraImage != null) {
						double scale = intraImage.getIntraImageScale();
						double dx = intraImage.getIntraImageOffsetX();
						double dy = intraImage.getIntraImageOffsetY();
						double dx4, dy4; // location
						dx4 = dx;
						dy4 = dy + (scale * intraImage.getHeight() / 4.0);

						// scale smileArea to Intra image dimensions
						Rectangle2D smileRect = smile2.getBounds2D();
						double sw = smileRect.getWidth();
						double sh = smileRect.getHeight();
						// Example: overlay scale 1.2, intra width 800 and a 300-wide area give
						// scale 960 / 300 = 3.2, placed a quarter of the scaled overlay height
						// below its offset.
						double thScale = scale * intraImage.getWidth() / sw;

						smile2.setLocation(new Point2D.Double(dx4, dy4));
						smile2.scale(thScale);
						smile2.setInitialScale(thScale);
						bScale = false;
						bPosFound = true;
					}
				}

				if ((bPosFound == false)) {
					// Locate at center of displayed image
					Rectangle controlBounds = imageControl.getBounds();
					Point offset = imageControl.getImageView().getOffset();
					double scale = imageControl.getZoomFactor();
					int x2 = (int) ((((controlBounds.getWidth() / 2.0) + (-offset.x)) / scale) + 0.5);
					int y2 = (int) ((((controlBounds.getHeight() / 2.0) + (-offset.y)) / scale) + 0.5);
					System.out.println(" setLocation to center of image: " + x2
							+ "," + y2);

					smile2.setLocation(new Point2D.Double(x2, y2));
					bScale = true;
					bPosFound = true;
				}

				m_Project.getShell().addControls(smile2);
				smile = smile2;
				// A new area starts with whitening 0, which is then pushed to it.
				setDefaultSliderValuesSmileArea();
				setSliderValuesToSmileArea(smile);
			}

			// register SmileArea
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}

			m_SmileAreaPaintListener = new ImagePaint(shell, imageControl,
					smile);
			m_ImageControlHandler.registerPaintListener(
					m_SmileAreaPaintListener, ZORDER_SMILEAREA);
			setSliderValuesToObjectBrowser();

			// set initial image to control
			ImageControl ctrl = getImageControl();
			if (ctrl != null && smile != null) {
				smile.setImage(ctrl.getImageView());
			}

			// initialize controller
			ControlWithPointsController controller = new ControlWithPointsController(imageControl, smile);
			smile.setContoller(controller);

			// With calibration the controller gets the image caliber; without, twice the
			// width-rule value, so a 3000-pixel-wide image gives 0.06. preScale runs only for the
			// view-centre placement. In both branches the controller takes its scale from the area
			// and gets dot scale 2.
			if (imageCalibrated) {
				// use image calibration information to prescale SmileArea
				System.out.println("Prescale to calib:" + cimageCalib);
				controller.setCaliber(cimageCalib);

				if (bScale) {
					smile.preScale();
				}
				controller.setScale(smile.getScale());
				controller.setDotScale(2.0);
			} else {
				// prescale by generic guess
				double centerpart = imageControl.getImageView()
						.getImageWidth() / 3;
				double imageScale = 1.0;
				imageScale *= (centerpart / 300.0);
	
				double calval = 1.0/(10.0*imageScale);
				System.out.println("Prescale to imageScale:" + imageScale
						+ " setCaliber: " + calval);

				controller.setCaliber(calval*2.0);
				if (bScale) {
					smile.preScale();
				}
				controller.setScale(smile.getScale());
				controller.setDotScale(2.0);
			}

			m_Control = smile;
			m_Controller = controller;
			m_SmileAreaController = controller;

			// register controller events
			this.onEnableController(imageControl, m_Controller, ZORDER_SMILEAREA_CONTROLLER);
			imageControl.getImagePanel().repaint();
			shell.setModified();
			// Recorded after the area is in the shell. The shell's area is the one passed, so the
			// command has no undo value and undo removes the area.
			this.createUndoCommandCreateSmileArea(smile);
			smile.setVisible(true);
			smile.setEditModeOn(true);

		} else {
			if (smile != null)
				smile.setEditModeOn(false);
		}
		// Runs for both states, so the area follows the current view even after editing ends.
		ImageControl ctrl = getImageControl();
		if (ctrl != null) {
			if (smile != null)
				smile.setImage(ctrl.getImageView());
			if (th != null)
				th.setSmileArea(smile);
		}

		this.setButtonState(104, true);
		this.m_SmileAreaControl = m_Control;
		updateObjectBrowser();
	}

	/* adds Teethline to the ImageControl. Information comes from the SmileArea object */
	public void onSmileAreaLine(int state) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		ImageControl imageControl = getImageControl();
		Shell shell = m_Project.getShell();

		// Showing makes the area visible and links it to the teeth holder. Hiding unlinks it, so
		// the holder draws without it, and clears the frame's teeth holder button when no teeth
		// controller exists.
		if (state == 1) {
			System.out.println("onSmileAreaLine on");
			SmileArea smile = shell.getSmileArea();
			if (smile != null)
				smile.setVisible(true);
			TeethHolder th = shell.getTeethHolder();
			if (th != null)
				th.setSmileArea(smile);
		} else {
			System.out.println("onSmileAreaLine off");
			SmileArea smile = shell.getSmileArea();
			if (smile != null)
				smile.setVisible(false);
			TeethHolder th = shell.getTeethHolder();
			if (th != null)
				th.setSmileArea(null); // no smile line paint
			// check if need to reset the teethHolderButton
			if (m_TeethHolderController == null)
				m_ImageFrame.setTeethHolderButtonState(false);
		}
		imageControl.getImagePanel().repaint();
		setButtonState(107, (state == 1 ? true : false));
		this.setButtonState(104, true);
		updateObjectBrowser();
	}

	public void onShowIntraOral(int state) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;

		Shell shell = m_Project.getShell();
		ImageControl imageControl = getImageControl();
		LayerImage li = (LayerImage) shell.getIntraImage();
		LayerImage currentImage = (LayerImage) shell.getSelectedImage();
		LayerImage faceImage = (LayerImage) shell.getFaceImage();

		if (li == null) {
			return;
		}

		li.setVisible(state == 1);
		System.out.println("onShowIntraOral - intra is visible: " + li.isVisible());

		// overlay is shown only on a face photo (type 0)
		if (state == 1 && currentImage != null
				&& currentImage.getType() == 0) {
			// An existing overlay is reused with its current transparency. A new one is built from
			// the intra image's original pixels and its stored position, and takes the slider's
			// value.
			if (m_IntraControl == null) {
				m_IntraControl = new IntraImageOverlay(imageControl, li.getOriginalImage());
				((IntraImageOverlay) m_IntraControl).restoreIntraPosition(li, faceImage);
				m_IntraControl.setTransparency(m_TransparencyIntraSlider.getValue());
			}
			// register intraoral image
			if (m_IntraContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraContolPaintListener = null;
			}

			if (m_IntraContolPaintListener == null) {
				m_IntraContolPaintListener = new ImagePaint(shell, imageControl, m_IntraControl);
				m_ImageControlHandler.registerPaintListener(m_IntraContolPaintListener, ZORDER_INTRAORAL);
				System.out.println("onShowIntraOral - registerPaintListener ZORDER_INTRAORAL");
			}

			setButtonState(106, true);
			setButtonState(104, true);

		} else {
			// The overlay is dropped only when a painter existed; a later show rebuilds it from
			// the stored position.
			if (m_IntraContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraControl = null;
				m_IntraContolPaintListener = null;
				System.out
						.println("onShowIntraOral - unregisterPaintListener ZORDER_INTRAORAL");
			}
			setButtonState(106, false);
			setButtonState(104, true);
			setButtonState(101, false);
		}
		getImageControl().repaint();
		updateObjectBrowser();

		if (m_ObjectBrowserIOGroup != null) {
			m_ObjectBrowserIOGroup.setEyeButtonSelected(state == 1);
		}
	}

	private void createFadePanel() {
		m_FadePanel = new JPanel();
		m_FadePanel.setLayout(new BoxLayout(m_FadePanel, BoxLayout.X_AXIS));
		m_FadePanel.setOpaque(false);
	}

	/**
	 * Builds one PseudoButtonPanel per title; a panel's index is the id the action receives. All
	 * share the first panel's minimum height and a width of 9999, so they stretch across the box.
	 * task_hints and task_icons must be at least as long as task_titles.
	 */
	public void createTaskPanel(JPanel panel, String[] task_titles,
			String[] task_hints, Icon[] task_icons, AbstractAction action) {
		// Input tasks
		JPanel[] input_panels;
		PseudoButtonPanel[] input_pbps;
		input_panels = new JPanel[task_titles.length];
		input_pbps = new PseudoButtonPanel[task_titles.length];
		int c = 0;
		for (JPanel pan : input_panels) {
			input_pbps[c] = new PseudoButtonPanel(null, c, action,
					task_icons[c], task_titles[c], task_hints[c]);
			c++;
		}

		if ((input_pbps != null) && (input_pbps.length > 0)) {
			Dimension dim = input_pbps[0].getMinimumSize();
			dim.width = 9999;
			for (JPanel pan : input_pbps) {
				pan.setMaximumSize(dim);
			}
			for (JPanel pbp : input_pbps) {
				panel.add(pbp);
			}
		}
	}
	
	
	/**
	 * Like createTaskPanel, but each panel is linked to the scroll pane and its width padding
	 * strut is removed from its contents.
	 */
	public void createExportTaskPanel(JScrollPane scrollPane, JPanel panel, String[] task_titles,
			String[] task_hints, Icon[] task_icons, AbstractAction action) {
		// Input tasks
		JPanel[] input_panels;
		PseudoButtonPanel[] input_pbps;
		input_panels = new JPanel[task_titles.length];
		input_pbps = new PseudoButtonPanel[task_titles.length];
		int c = 0;
		for (JPanel pan : input_panels) {
			input_pbps[c] = new PseudoButtonPanel(scrollPane, c, action,
					task_icons[c], task_titles[c], task_hints[c]);
			c++;
		}

		if ((input_pbps != null) && (input_pbps.length > 0)) {
			for (JPanel pan : input_pbps) {
				PseudoButtonPanel pp = (PseudoButtonPanel)pan;
				if (pp.m_WidthPaddingStrut != null)
					pp.getContents().remove(pp.m_WidthPaddingStrut);
			}
			for (JPanel pbp : input_pbps) {
				panel.add(pbp);
			}
		}
		panel.revalidate();
	}
	
	
	/**
	 * A single task, id 0, opens the import dialog. The second hint and icon are not read.
	 */
	public void createImportTasksPanel(JPanel panel) {
		// Input tasks
		String[] input_task_titles = new String[] { ResImg.L_IMPORT };
		String[] input_task_hints = new String[] { null, null };

		Icon[] input_task_icons = new Icon[] {
				ResImg.loadIcon("icon_import.png", false),
				ResImg.loadIcon("icon_import.png", false) };

		/*
		 * this is where we decide what to do with mouse clicks, etc
		 */
		AbstractAction launchActions = new AbstractAction() {
			private static final long serialVersionUID = 1;

			public void actionPerformed(ActionEvent ae) {
				switch (ae.getID()) {
				case 0:
					onImportButton();
					break;
				default:
					break;
				}
			}
		};

		createTaskPanel(panel, input_task_titles, input_task_hints,
				input_task_icons, launchActions);
	}

	/**
	 * Select image or project file to import
	 */
	public String selectFileRx(String currentDir) {
		// Shows a chooser for images and project zips under the system look and feel, restores the
		// application's look afterwards, and returns the first selected path, or null. currentDir
		// sets the start folder.
		File[] selectedFiles;
		File lastf = (currentDir != null) ? new File(currentDir) : null;

		// We change LookAndFeel to get JFileChooser dialog to look better
		UITools.setSystemLookAndFeel();

		RxFileFilter filter;

		// Add filters for the file types we accept
		filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("jpeg");
		filter.addExtension("tif");
		filter.addExtension("tiff");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.addExtension("zip");
		filter.setDescription("JPG, TIF, PNG & BMP Images, SmileDesignProject");

		selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, lastf, null, null,
				false,
				true,
				false,
				false,
				false,
				true
				);

		File file = null;
		
		// change back to romexis laf
		UITools.setRomexisLookAndFeel();

		// return selected filename 
		if (selectedFiles != null && selectedFiles.length>0) {
			file = selectedFiles[0];
			file.getAbsolutePath();
			return selectedFiles[0].getAbsolutePath();
		}
		return null;
	}

	/**
	 * Select export file
	 */
	public String selectExportFile(String currentDir) {
		// We change LookAndFeel to get JFileChooser dialog to look better
		UITools.setSystemLookAndFeel();
		// Returns the chosen path, or an empty string when the dialog is cancelled. The last
		// folder is kept in the user preferences under this class's node.
		String folder = "";
		// Read path from preferences
		Preferences prefs = null;
		prefs = Preferences.userRoot().node(this.getClass().getName());

		// Set pathname into chooser and match with file type
		JFileChooser chooser = new JFileChooser(prefs.get("Romexis.SmileDesign.LastUsedFolder", new File(".").getAbsolutePath()));
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogTitle("SmileDesign image export to file");

		chooser.setApproveButtonText("OK");
		chooser.addChoosableFileFilter(new FileFilter() {
			String description = "Image Files (*.PNG, *;JPG)";
			String extension = "png, jpeg, jpg, bmp";

			@Override
			public String getDescription() {
				return description;
			}

			@Override
			public boolean accept(java.io.File f) {
				if (f == null) {
					return false;
				}
				if (f.isDirectory()) {
					return true;
				}
				String name = f.getName().toLowerCase();
				// The extension string splits on commas with optional spaces into png, jpeg, jpg
				// and bmp.
				for (String ext : extension.split(",\\s*")) {
					if (name.endsWith("." + ext)) {
						return true;
					}
				}
				return false;
			}
		});
		// Show dialog; this method does not return until the dialog is closed
		int returnVal = chooser.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			folder = file.getAbsolutePath();
		}
		// change back to romexis lookAndFeel
		UITools.setRomexisLookAndFeel();

		// Always save path
		prefs.put("Romexis.SmileDesign.LastUsedFolder", folder);

		return folder;
	}

	/*
	 * Handles the Import button action from the GUI. If image is not applied to
	 * a project a new project is created.
	 */
	public void onImportButton() {
		// Ends any active control, checks import permission, and sends a .zip file (any letter
		// case) to the case-file import and every other file to face-photo import.
		this.finishCurrentControl();
		if (!m_PermissionService.authorizedForImport())
			return;
		// select files to import
		String fname = selectFileRx(null);
		if (fname == null) {
			return;
		}
		// check for filetype
		String ext = "";
		int i = fname.lastIndexOf('.');
		if (i >= 0) {
			ext = fname.substring(i + 1);
		}
		if (fname == null || ext == null)
			return;
		
		if (ext.toLowerCase().compareTo("zip") == 0)
			onImportCasefile(fname);
		else
			onImportFacePhoto(fname);
	}

	/**
	 * Saves the current project first, then imports the zip as a cloud case for the current
	 * patient with a wait cursor. Failures are printed, and the finally block restores the cursor.
	 */
	private void onImportCasefile(String filename) {
		saveProjectToDatabase();
		File importzip = new File(filename);
		System.out
				.println("SmileDesign::onImportCasefile - waiting for images");
		CloudPackageInputHandler cloudInputHandler = new CloudPackageInputHandler(
				getDialogParent(), m_App, m_App.getResourceProxy(), m_App
						.getImagingProxy(), null);
		CCloudCase cCase = null;
		try {
			m_ImageFrame.getMainPanel().setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			cCase = cloudInputHandler.importCloudCaseZip(importzip, m_Patient,
					true);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return;
		} finally {
			m_ImageFrame.getMainPanel().setCursor(
					Cursor.getDefaultCursor());
		}

		return;
	}

	/**
	 * Reads the file; a failed read leaves no image and imports nothing. The image becomes a
	 * face-photo layer and is saved. On success it goes into a new shell of the current project
	 * (created if needed), is added to the 2D module, and the shells are re-sorted. The shell is
	 * then selected; if saving failed it is null and onSelectImage returns at once.
	 */
	private void onImportFacePhoto(String fname) {
		// here we read the selected file from disk
		BufferedImage img = null;
		if (fname != null && new File(fname).exists()) {
			try {
				m_ImageFrame.getMainPanel().setCursor(
						Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				long startTime = System.currentTimeMillis();
				String ext = "";
				int i = fname.lastIndexOf('.');
				if (i >= 0) {
					ext = fname.substring(i + 1);
				}

				img = IpFile.readAsBufferedImage(fname, ext);
				if (img != null) {
					System.out.println(" READING IMAGE (" + img.getWidth()
							+ "," + img.getHeight() + ")");
				}
				long estimatedTime = System.currentTimeMillis() - startTime;
				System.out.format("image loaded in %ds\n",
						(int) ((estimatedTime) / 1000.0));

				img = ImageTools.createCopy(img);
				m_ImageFrame.getMainPanel().setCursor(
						Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} catch (Exception e) {
				m_ImageFrame.getMainPanel().setCursor(
						Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}

		if (img != null) {
			Shell shell = null;

			// first check if we need to create new Project for this image
			if (m_Project == null) {
				m_Project = new Project(this);
				m_ProjectImageBrowser.setProject(m_Project);
			}

			// layerimage from buffered image, type 0 is a face photo
			LayerImage li = new LayerImage(img);
			li.setType(0);
			li.updateDisplayImage();
			System.out.println("created layerimage: " + li.getId());
			CDecodedImage cdImage = li.getDecodedImage();
			CImage cimg = cdImage.getCImage();
			
			// set image as SmileDesign photo
			cimg.setSmileDesignSmilePhotoImage();
			
			// save image to DB
			CImage saved = m_DB.saveImage(cimg);
			// The thumbnail is refreshed whether or not saving succeeded.
			MultiImageFrame.updateThumbnail(cdImage, m_ImagingProxy, m_Panel);
			if (saved != null) {
				System.out.println("onImportFacePhoto - createShell");
				// add image to a new shell in the current project
				shell = (Shell) m_Project.createShell();

				shell.addImage(li, true);
				System.out.println("onImportFacePhoto - new shell id: "
						+ shell.getId());
				
				m_Project.setShell(shell);

				update2DModule(cdImage); // update 2D module image set for
				// imported images

				sortAllByDateDesc();
				updateImageBrowserUI();
				shell.setModified();
			} else
				System.out
						.println("onImportFacePhoto - image save to DB failed");
			
			ImageControl ctrl = getImageControl();
			onSelectImage(shell);
			ctrl.zoomToFit();
		}

	}

	/**
	 * Adds the image to the imaging service's image set; nothing happens without the service.
	 */
	private void update2DModule(CDecodedImage cdImage) {
		XRayModule m_XRayModule;
		// update 2D module image set for imported images
		m_XRayModule = (XRayModule) (m_App
				.getServiceProvider(IImagingServices.class));
		if (m_XRayModule != null) {
			m_XRayModule.addImage(cdImage);
		} else {
			return;
		}

	}

    /**
     * Snapshot of teeth, simulation, intra and whitening values. storeSimulationSettings fills it
     * and restoreSimulationSettings applies it.
     */
    private class SimulationSettings {
        public int transparency;
        public int[] teethcolors;
        public int simtransparency;
        public int simtemperature;
        public int intratransparency;
        public int whitening;
        public int highlights;
        public int brightness;
        public String toString() {
            String summary = String.format("th-transp:%d, io-transp:%d, sim-transp:%d, sim-temp:%d", transparency,
                    intratransparency, simtransparency, simtemperature);
            return summary;
        }

    }

    /**
     * Each value is taken from the object that holds it (smile area, teeth holder, intra image),
     * falling back to the slider or field when that object is missing. teethcolors is set only
     * from a holder.
     */
    private void storeSimulationSettings(SimulationSettings s) {

        Shell shell = m_Project.getShell();
        if (shell != null) {
            SmileArea sa = shell.getSmileArea();
            if (sa != null) {
                s.whitening = sa.getWhiteningValue();
                System.out.println("storeSimulationSettings using SA values");
            } else {
                s.whitening = m_WhiteningSliderValue;
                System.out.println("storeSimulationSettings  SA is null, using slider values");
            }
            TeethHolder th = shell.getTeethHolder();
            if (th != null) {
                s.transparency = th.getTransparency();
                s.simtemperature = th.getSimTemp();
                s.simtransparency = th.getSimTransparency();
                s.teethcolors = th.getToothShades();
                s.highlights = th.getHighlightsValue();
                s.brightness = th.getBrightnessValue();
                System.out.println("storeSimulationSettings using TeethHoler values");
            } else {
                s.transparency = m_TransparencySlider.getValue();
                s.simtemperature = m_SimTempSlider.getValue();
                s.simtransparency = m_SimTransparencySlider.getValue();
                s.highlights = m_HighlightsSliderValue;
                s.brightness = m_BrightnessSliderValue;
                System.out.println("storeSimulationSettings  TeethHoler is null, using slider values");
            }

            LayerImage intra = (LayerImage) shell.getIntraImage();
            if (intra != null) {
                s.intratransparency = intra.getTransparency();
            } else {
                s.intratransparency = m_TransparencyIntraSlider.getValue();
            }
            System.out.println("storeSimulationSettings : " + s);
        }
    }

    private void restoreSimulationSettings(SimulationSettings s) {
        if (s != null) {
            System.out.println("restoreSimulationSettings : " + s);
            Shell shell = m_Project.getShell();
            if (shell != null) {
                TeethHolder th = shell.getTeethHolder();
                restoreSimulationSettings(s, th);
            }
        }
    }

    /**
     * The holder receives the values directly, and the intra image only when the stored
     * transparency is positive. The set*Value calls and slider moves then apply them again, and
     * with an image open the slider listeners record undo steps for values that change.
     */
    private void restoreSimulationSettings(SimulationSettings s, TeethHolder th) {
        if (s != null) {
            System.out.println("restoreSimulationSettings : " + s);
            Shell shell = m_Project.getShell();
            if (shell != null) {
                if (th != null) {
                    th.setTransparency(s.transparency);
                    th.setSimTransparency(s.simtransparency);
                    th.setSimTemp(s.simtemperature);
                    th.setHighlightsValue(s.highlights);
                    th.setBrightnessValue(s.brightness);
                }

                LayerImage intra = (LayerImage) shell.getIntraImage();
                if (intra != null && s.intratransparency > 0) {
                    intra.setTransparency(s.intratransparency);
                }
                this.setTransparencyIntraValue(s.intratransparency);
                this.setTransparencyValue(s.transparency);
                this.setSimTransparencyValue(s.simtransparency);
                m_TransparencySlider.setValue(s.transparency);
                m_TransparencyIntraSlider.setValue(s.intratransparency);
                m_SimTempSlider.setValue(s.simtemperature);
                m_SimTransparencySlider.setValue(s.simtransparency);
                m_WhiteningSliderValue = s.whitening;
                m_HighlightsSliderValue = s.highlights;
                m_BrightnessSliderValue = s.brightness;
            }
        }
    }

    /*
     * Imports a new intra-oral image, or lets the user adjust the fitting of
     * the existing one. This is called also when Intra Image is first imported.
     */
    private void onImportIntraImageNew(int state) {

        // stop the smile area painting and any active control
        if (this.m_SmileAreaPaintListener != null) {
            this.m_ImageControlHandler.unregisterPaintListener(this.m_SmileAreaPaintListener);
            this.m_SmileAreaPaintListener = null;

        }
        if (this.m_Controller != null) {
            this.finishCurrentControl();
        }
        // The view position is saved before the dialogs, so it can be restored when the image is
        // shown again.
        saveImageViewPosition();

        // State 0 only clears button 103. State 1 on a face photo reads a missing intra image from
        // a file, saves it with the face photo's id as parent (attribute 1114) and adds it to the
        // shell. The fitting dialog then matches two points on each image. Accepting stores the
        // points, offset, angle, rotation point and scale on the intra image; cancelling a new
        // import deletes it again. The overlay is shown at the end.
        if (state == 0) {
            setButtonState(103, false);
            System.out.println("onImportIntraImage: done");
            return;
        }

        Shell shell = null;
        if (m_Project == null) {
            m_Project = new Project(this);
            shell = (Shell) m_Project.createShell();
            m_ProjectImageBrowser.setProject(m_Project);
        }

        shell = m_Project.getShell();

        if (shell.getSelectedImage() != null && shell.getSelectedImage().getType() == 1) {
            System.out.println("not supported for intra image");
            return;
        }

        LayerImage faceImage = (LayerImage) shell.getFaceImage();
        if (faceImage == null) {
            setButtonState(103, false);
            return;
        }

        LayerImage intraImage = (LayerImage) shell.getIntraImage();

        String fname = null;

        if (intraImage != null) {
            System.out.println("onImportImage - intra image aleady exits");
        } else {
            System.out.println("onImportImage - load intra image");
            fname = selectFileRx(null);
        }
        // True only when the shell had no intra image. Then a file must have been read, or the
        // method returns below.
        boolean createNewImage = intraImage == null;
        BufferedImage img = null;
        if (fname == null && intraImage == null) {
            setButtonState(103, false);
            return;
        }
        if (fname != null) {
            try {
                m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                String extension = "jpg";
                int dotIndex = fname.lastIndexOf('.');
                // The extension defaults to jpg when there is no dot after the last path
                // separator. Example: pics.v2/mouth gives jpg, and mouth.png gives png.
                int separatorIndex = Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\'));
                if (dotIndex > separatorIndex) {
                    extension = fname.substring(dotIndex + 1);
                }
                long startTime = System.currentTimeMillis();
                img = IpFile.readAsBufferedImage(fname, extension);
                img = ImageTools.createCopy(img);
                long estimatedTime = System.currentTimeMillis() - startTime;
                System.out.format("image loaded in %ds\n", (int) (estimatedTime / 1000.0));
                m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } catch (Exception e) {
                e.printStackTrace();
                m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

        }
        Shell currentShell = shell;

        // The face photo's id is stored on the intra image as its parent, both as the intra-photo
        // mark and as attribute 1114, which setSelectedWithImage and loadFaceImageFromIntra read
        // back.
        int parentId = faceImage.getDecodedImage().getCImage().getImageID();
        ImageControl imageControl = this.getImageControl();

        if (this.m_IntraContolPaintListener != null) {
            this.m_ImageControlHandler.unregisterPaintListener(this.m_IntraContolPaintListener);
            this.m_IntraControl = null;
            this.m_IntraContolPaintListener = null;
        }
        BufferedImage thumb = null;

        if (createNewImage) {
            if (img == null)
                return;

            System.out.println("Creating new IntraImage");
            intraImage = new LayerImage(img);
            intraImage.setType(1);
            intraImage.setParentImage(faceImage);

            // A new intra image starts at transparency 50; after the dialog the slider sets 30.
            intraImage.setTransparency(50);
            thumb = ImageTools.createRoundIconImage(img, 120);

            CImage parentImg = intraImage.getParentImage().getDecodedImage().getCImage();
            CImage cimg = intraImage.getDecodedImage().getCImage();
            cimg.setSmileDesignIntraPhotoImage(parentImg.getImageID());
            cimg.replaceAttribute(1114, parentId);
            ImageInfo imageInfo = cimg.getImageInfo();
            // must have this
            imageInfo.setImageFormat("png");

            // The pixels are encoded as PNG into the image record before saving. An encoding
            // failure is printed and the record keeps a null array.
            byte[] arrImage = null;
            try {
                arrImage = ImageTools.getImageAsByteArr(img, imageInfo.getImageFormat());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            cimg.setImageArr(arrImage);

            System.out.println("onImportIntraImage: imageid: " + cimg.getImageID());
            CImage saved = m_DB.saveImage(cimg);
            MultiImageFrame.updateThumbnail(intraImage.getDecodedImage(), m_ImagingProxy, m_Panel);

            if (saved != null) {
                cimg.updateContents(saved);
                System.out.println("onImportIntraImage: saved imageid: " + saved.getImageID());
            }

            // The layer joins the shell and the 2D module only when saving succeeded.
            if (saved != null) {
                update2DModule(intraImage.getDecodedImage());
                final BufferedImage thumbFinal = thumb;
                System.out.println("IntraImage : saved imageId: " + cimg.getImageID() + " parentId: "
                        + faceImage.getDecodedImage().getImageID());
                System.out.println("IntraImage pos:" + intraImage.getDebugIntraDumpInfo());
                currentShell.addImage(intraImage, thumbFinal, false);
                updateImageBrowserUI();
            } else {
                System.out.println("IntraImage : save to DB failed imageId: " + cimg.getImageID() + " parentId: "
                        + faceImage.getDecodedImage().getImageID());
            }

            SmileDesignAnnotation.updateIntraAnnotations(intraImage);

        } else {
            System.out.println("Adjusting existing IntraImage");
            thumb = intraImage.getOriginalImage();
        }
        final BufferedImage thumbFinal = thumb;
        LayerImage intraImageFinal = intraImage;
        System.out.println("IntraImage Offset was: " + intraImageFinal.getIntraImageOffsetX() + ","
                + intraImageFinal.getIntraImageOffsetY() + " ANGLE: " + intraImageFinal.getIntraImageAngle()
                + " ROT POINT: " + intraImageFinal.getRotationPointX() + "," + intraImageFinal.getRotationPointY());

        ImageFittingDlg dlg = new ImageFittingDlg();
        dlg.createUI(getDialogParent());
        boolean useCroppedImage = true;
        // Fills m_BeforeImage, which becomes the dialog's face side, cropped if the photo's crop
        // is on.
        createSmileImagesForPresentation();
        dlg.setLeftImage(m_BeforeImage);
        dlg.setRightImage(intraImage.getOriginalImage());
        ArrayList<Point> facePoints = new ArrayList<Point>();
        ArrayList<Point> intraPoints = new ArrayList<Point>();

        // With crop on, face points are shown relative to the crop origin and shifted back after
        // acceptance, so stored points stay in uncropped face coordinates. Example: stored point
        // (1669, 1690) with crop at (600, 1200) is shown as (1069, 490).
        int facePointsCropOffsetX = 0;
        int facePointsCropOffsetY = 0;
        Rectangle crop = faceImage.getDecodedImage().getImageCrop();
        if (crop != null && faceImage.getDecodedImage().imageCropEnabled()) {
            if (crop.x > -1 && crop.y > -1) {
                facePointsCropOffsetX = crop.x;
                facePointsCropOffsetY = crop.y;
                System.out.println("Adjust offset to crop 1: " + facePointsCropOffsetX + "," + facePointsCropOffsetY);
            } else {
                System.out.println("Crop is not valid, no adjustment");
            }

        } else {
            System.out.println("Crop is not enabled, no adjustment");
        }

        if (createNewImage) {
            dlg.setDefaultPointsLeft();
            dlg.setDefaultPointsRight();
            System.out.println("Set default match point positions ");
        } else {
            for (Point p : intraImage.getMappingPointsFace()) {
                facePoints.add(new Point(p.x, p.y));
            }
            for (Point p : intraImage.getMappingPointsIntra()) {
                intraPoints.add(new Point(p.x, p.y));
            }
            Rectangle crop1 = faceImage.getDecodedImage().getImageCrop();
            if (crop1 != null && faceImage.getDecodedImage().imageCropEnabled()) {
                if (crop1.x > -1 && crop1.y > -1) {
                    System.out.println("Adjust offset to crop 2: " + facePointsCropOffsetX + "," + facePointsCropOffsetY);
                    for (Point p : facePoints) {
                        System.out.println("Adjust offset to crop: point was: " + p.x + "," + p.y + " now :"
                                + (p.x - facePointsCropOffsetX) + "," + (p.y - facePointsCropOffsetY));                        
                        p.x -= facePointsCropOffsetX;
                        p.y -= facePointsCropOffsetY;
                    }
                }
            }

        }

        // Fewer than two points on either side falls back to the dialog's default points.
        if (facePoints.size() < 2 || intraPoints.size() < 2) {
            dlg.setDefaultPointsLeft();
            dlg.setDefaultPointsRight();
            System.out.println("Set default match  points");
        } else {
            dlg.setFacePoints(facePoints);
            dlg.setIntraPoints(intraPoints);
        }
        dlg.updateMatch(); // fill match values
        dlg.show();

        if (!dlg.isCanceled()) {

            // An intra image replaced in the dialog is saved as a new image and the old one
            // removed, before the fitting values are stored on the new one.
            if (dlg.isIntraOralImageChanged()) {
                System.out.println("User has replaced io image");
                intraImage = replaceIntraImage(faceImage, intraImage, dlg.getIntraOralImage());
                intraImageFinal = intraImage;
            }

            // A negative transparency becomes 50.
            if (intraImage.getTransparency() < 0) {
                intraImage.setTransparency(50);
            }
            double overlayAngle = dlg.getOverlayAngle();
            double overlayScale = dlg.getOverlayScale();
            ArrayList<Point> listIntraPoints = dlg.getIntraPoints();
            ArrayList<Point> listFacePoints = dlg.getFacePoints();

            System.out.println("Adjust offset back from crop 3: " + facePointsCropOffsetX + "," + facePointsCropOffsetY);
            for (Point p : listFacePoints) {
                System.out.println("Adjust offset to crop: point was: " + p.x + "," + p.y + " now :"
                        + (p.x + facePointsCropOffsetX) + "," + (p.y + facePointsCropOffsetY));
                p.x += facePointsCropOffsetX;
                p.y += facePointsCropOffsetY;
            }
            intraImage.setMappingPointsIntra(listIntraPoints);
            intraImage.setMappingPointsFace(listFacePoints);

            m_IntraOffset = new Point2D.Double();
            m_IntraOffset.setLocation(dlg.getOverlayOffsetX(), dlg.getOverlayOffsetY());

            intraImageFinal.setIntraImageOffset(m_IntraOffset.getX(), m_IntraOffset.getY());
            intraImageFinal.setIntraImageAngle(overlayAngle);
            intraImageFinal.setIntraImageRotationPointX(dlg.getRotationPointX());
            intraImageFinal.setIntraImageRotationPointY(dlg.getRotationPointY());
            intraImageFinal.setIntraImageScale(overlayScale);

        } else {
            // Cancelling a new import deletes the image just saved and removes it from the shell.
            // Cancelling an adjustment changes nothing.
            if (createNewImage && intraImage != null) {
                ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
                System.out.println("Intra import canceled, deleting intra image: "
                        + intraImage.getDecodedImage().getImageID());
                imageList.add(intraImage.getDecodedImage());
                XRayModule m_XRayModule = (XRayModule) m_ImagingService;
                boolean bDeleted = m_XRayModule.deleteImage(m_Panel, imageList, false);
                System.out.println("Intra image deleted: " + bDeleted);
                shell.setModified();
                for (CDecodedImage cdDeleted : imageList) {
                    shell.deleteImageWithId(cdDeleted.getImageID());
                }
            }
        }

        // An existing overlay below 20 is raised to 20 after adjusting; a new one is set to 30
        // below.
        if (!createNewImage) {
            int val = m_TransparencyIntraSlider.getValue();
            if (val < 20) {
                setTransparencyIntraSliderValue(20);
                intraImageFinal.setTransparency(m_TransparencyIntraSlider.getValue());
            }
        }
        currentShell.setModified();
        if (createNewImage) {

            if (createNewImage) {
                setTransparencyIntraSliderValue(30);
                intraImageFinal.setTransparency(m_TransparencyIntraSlider.getValue());
            }

            SmileDesignAnnotation.updateIntraAnnotations(intraImageFinal);

            System.out.println("now IntraImage pos:" + intraImageFinal.getDebugIntraDumpInfo());
        }

        // The overlay is shown on both paths, so the fitted position appears at once.
        onShowIntraOral(1);

        setButtonState(103, false);
        imageControl.repaint();
        updateImageBrowserUI();
        updateUI();

    }

    /**
     * Outside standalone mode the old image is inactivated rather than deleted. The old image is
     * deleted or inactivated, and its layer leaves the shell, only if saving the new one succeeds.
     * Any exception is printed, and the method returns whatever image it had reached by then.
     */
    private LayerImage replaceIntraImage(LayerImage faceImage, LayerImage intraImage, BufferedImage img) {

        // Outside standalone mode the old image is inactivated rather than deleted. The old layer
        // leaves the shell only when saving the new one succeeds.
        System.out.println("SmileDesignUI::replaceIntraImage");

        if (img == null) {
            System.out.println("SmileDesignUI::replaceIntraImage img is null");
            return intraImage;
        }

        try {
            // create the new intra image, then delete the current one once the new one is saved
            ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
            imageList.add(intraImage.getDecodedImage());
            boolean bDeleted = false;
            CImage cimage = intraImage.getDecodedImage().getCImage();
            XRayModule m_XRayModule = (XRayModule) m_ImagingService;

            if (img != null) {

                System.out.println("Creating new IntraImage");
                LayerImage oldIntraImage = intraImage;
                intraImage = new LayerImage(img);
                intraImage.setType(1);
                intraImage.setParentImage(faceImage);

                intraImage.setTransparency(50);
                BufferedImage thumb = ImageTools.createRoundIconImage(img, 120);
                int parentId = faceImage.getDecodedImage().getCImage().getImageID();

                CImage parentImg = intraImage.getParentImage().getDecodedImage().getCImage();
                CImage cimg = intraImage.getDecodedImage().getCImage();
                cimg.setSmileDesignIntraPhotoImage(parentImg.getImageID());
                cimg.replaceAttribute(1114, parentId);
                ImageInfo imageInfo = cimg.getImageInfo();
                imageInfo.setImageFormat("png");

                byte[] arrImage = null;
                try {
                    arrImage = ImageTools.getImageAsByteArr(img, imageInfo.getImageFormat());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                cimg.setImageArr(arrImage);

                System.out.println("onImportIntraImage: imageid: " + cimg.getImageID());
                CImage saved = m_DB.saveImage(cimg);
                if (saved != null) {
                    cimg.updateContents(saved);
                    System.out.println("onImportIntraImage: saved imageid: " + saved.getImageID());
                }

                if (saved != null) {
                    if (UITools.isSmileDesignStandalone()) {
                        System.out.println("Deleting image: " + cimage.getImageID());
                        bDeleted = m_XRayModule.deleteImage(m_Panel, imageList, false);
                        System.out.println("Image deleted: " + bDeleted);
                    } else {
                        System.out.println("Inactivating image: " + cimage.getImageID());
                        bDeleted = m_XRayModule.inactivateImage(m_Panel, imageList, false, false);
                        System.out.println("Image inactivated: " + bDeleted);
                    }
                    update2DModule(intraImage.getDecodedImage());
                    System.out.println("IntraImage : saved imageId: " + cimg.getImageID() + " parentId: "
                            + faceImage.getDecodedImage().getImageID());
                    System.out.println("IntraImage pos:" + intraImage.getDebugIntraDumpInfo());
                    Shell currentShell = m_Project.getShell();
                    // The old layer leaves the shell, and the new one joins it with its round
                    // thumbnail.
                    currentShell.deleteImage(oldIntraImage);
                    currentShell.addImage(intraImage, thumb, false);
                    updateImageBrowserUI();
                } else {
                    System.out.println("IntraImage : save to DB failed imageId: " + cimg.getImageID() + " parentId: "
                            + faceImage.getDecodedImage().getImageID());
                }
                SmileDesignAnnotation.updateIntraAnnotations(intraImage);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return intraImage;

    }

	public void createExportTasksPanel(JScrollPane scrollPane, JPanel panel) {
		// The event id selects the task by its position in task_titles: 0 image, 1 CAD/CAM, 2
		// cloud, 3 report, 4 project zip. Any other id does nothing.
		AbstractAction actions = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {

				System.out.println("CLICKID:" + ae.getID());
				switch (ae.getID()) {
				case 0:
					onExportImage();
					break;
				case 1:
					onExportCADCAM();
					break;
				case 2:
					onExportCloud();
					break;
				case 3:
					onSaveReport();
					break;
				case 4:
					// An empty path means the chooser was cancelled. exportAsSmileDesignProject
					// adds .zip when it is missing.
					String file = selectExportFile(null);
					if (!file.isEmpty())
						exportAsSmileDesignProject(file);
					break;
				default:
					break;
				}
			}
		};
		String[] task_titles = { ResImg.L_IMAGE_EXPORT, ResImg.L_CADCAM_EXPORT, ResImg.L_CLOUD_EXPORT,
				ResImg.L_CREATE_REPORT, "Project export" };
		// Six hints and icons are supplied for five titles; createExportTaskPanel reads only the
		// first five.
		String[] task_hints = { null, null, null, null, null, null };
		Icon[] task_icons = { ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false),
				ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false),
				ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false) };
		createExportTaskPanel(scrollPane, panel, task_titles, task_hints, task_icons, actions);
	}

	/**
	 * Replaces the project with the one the database helper imports, then rebuilds the controls
	 * for its shell.
	 */
	protected void onImportXML() {
		System.out.println("onImportXML");

		SmileDesignDB db = new SmileDesignDB();
		db.setApp(m_App);

		m_Project = db.onImportXML(m_Project);

		createProjectControls();
	}

	/**
	 * The slider moves fire their listeners, so with an image open and a holder present the
	 * defaults are applied and recorded for undo.
	 */
	private void setDefaultSliderValuesTeethHolder() {
		m_TransparencySlider.setValue(30);
		m_SimTransparencySlider.setValue(0);
		m_SimTempSlider.setValue(50);
		m_HighlightsSliderValue = 100;
		m_BrightnessSliderValue = 30;
		m_BackTeethShadowSliderValue = 0;
		m_UpperLIpShadowSliderValue = 0;
	}

	/**
	 * The slider moves go through their listeners, which write the same values back to the holder.
	 */
	private void setSliderValuesFromTeethHolder(TeethHolder th) {
		if (th != null) {
			m_TransparencySlider.setValue(th.getTransparency());
			m_SimTransparencySlider.setValue(th.getSimTransparency());
			m_SimTempSlider.setValue(th.getSimTemp());
			m_HighlightsSliderValue = th.getHighlightsValue();
			m_BrightnessSliderValue = th.getBrightnessValue();
			m_BackTeethShadowSliderValue = th.getBackTeethShadowValue();
			m_UpperLIpShadowSliderValue = th.getUpperLipShadowValue();
		}
	}

	/**
	 * Pushes the current slider and field values into a holder without recording undo.
	 */
	private void setSliderValuesToTeethHolder(TeethHolder th) {
		if (th != null) {
			th.setTransparency(m_TransparencySlider.getValue());
			th.setSimTransparency(m_SimTransparencySlider.getValue());
			th.setSimTemp(m_SimTempSlider.getValue());
			th.setHighlightsValue(m_HighlightsSliderValue);
			th.setBrightnessValue(m_BrightnessSliderValue);
			th.setBackTeethShadowValue(m_BackTeethShadowSliderValue);
			th.setUpperLipShadowValue(m_UpperLIpShadowSliderValue);
		}
	}

	private void setSliderValuesToSmileArea(SmileArea sa) {
		if (sa != null) {
			sa.setWhiteningValue(m_WhiteningSliderValue);
		}
	}

	/**
	 * Keeps the object browser's own sliders in step with this class's values.
	 */
	private void setSliderValuesToObjectBrowser() {
		if (this.m_ObjectBrowserSilhuetteGroup != null) {
			m_ObjectBrowserSilhuetteGroup.setTransparencySliderValue(m_TransparencySlider.getValue());
			m_ObjectBrowserSilhuetteGroup.setSimTransparencySliderValue(m_SimTransparencySlider.getValue());
			m_ObjectBrowserSilhuetteGroup.setSimTempSliderValue(m_SimTempSlider.getValue());
			m_ObjectBrowserSilhuetteGroup.setHighlightsSliderValue(m_HighlightsSliderValue);
			m_ObjectBrowserSilhuetteGroup.setBrightnessSliderValue(m_BrightnessSliderValue);
		}
		if (this.m_ObjectBrowserSmileGroup != null) {
			m_ObjectBrowserSmileGroup.setUpperLipShadowSliderValue(m_UpperLIpShadowSliderValue);
			m_ObjectBrowserSmileGroup.setWhiteningValue(m_WhiteningSliderValue);
		}
	}

	/**
	 * A new smile area starts with no whitening, although the field's initial value is 100.
	 */
	private void setDefaultSliderValuesSmileArea() {
		m_WhiteningSliderValue = 0;
	}

	/**
	 * Syncs sliders and fields with the current shell: from the holder when one exists (also
	 * making it visible), otherwise defaults. Whitening comes from the smile area or is set to 0,
	 * and intra transparency comes from the intra image when there is one.
	 */
	private void setSliderValues() {
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			setSliderValuesFromTeethHolder(th);
			th.setVisible(true);
		} else {
			setDefaultSliderValuesTeethHolder();
		}
		SmileArea sa = shell.getSmileArea();
		if (sa != null) {
			m_WhiteningSliderValue = sa.getWhiteningValue();
		} else {
			setDefaultSliderValuesSmileArea();
		}
		this.setSliderValuesToObjectBrowser();
		if (this.m_ObjectBrowserSilhuetteGroup != null) {

		}
		if (this.m_ObjectBrowserSmileGroup != null) {

		}

		LayerImage intra = (LayerImage) shell.getIntraImage();
		if (intra != null) {
			m_TransparencyIntraSlider.setValue(intra.getTransparency());
		}

	}

	/**
	 * Rebuilds controls after a project is loaded. Sliders are synced; an existing holder is
	 * activated through onTeethHolder with the current style, or 113 when the style is -1; the
	 * overlay is shown or hidden as stored. Editing is then finished again so nothing stays
	 * active.
	 */
	private void createProjectControls() {
		if (m_Project != null && m_Project.getShell() != null) {
			finishCurrentControl();

			setSliderValues();
			Shell shell = m_Project.getShell();

			TeethHolder th = shell.getTeethHolder();
			if (th != null) {
				th.setTeethShapeStyle(m_TeethShapeStyle);
				if (m_TeethShapeStyle == -1) {
					m_TeethShapeStyle = 113;
				}
				onTeethHolder(1, m_TeethShapeStyle, new String());
			}
			LayerImage intra = (LayerImage) shell.getIntraImage();
			if (intra != null) {
				System.out.println("createProjectControls - intra is visible: " + intra.isVisible());
				onShowIntraOral(intra.isVisible() ? 1 : 0);
			}

			finishCurrentControl();
			checkForMask();
			updateUI();
		}
	}

	/**
	 * Saves the project annotations with saveToDb false, then hands every image of the current
	 * shell to the imaging service for cloud export. Requires export permission, an open image and
	 * a view image.
	 */
	protected void onExportCloud() {
		if (!m_PermissionService.authorizedForExport())
			return;
		if (m_Project != null && m_Project.getShell() != null) {
			if (!isImageOpen()) {
				return;
			}
			saveProjectToDatabase(false);
			LinkedList<CDecodedImage> imgList = new LinkedList<CDecodedImage>();
			boolean showAnnotations = m_ImageFrame.isShowAnnotations();
			boolean showMeasurements = m_ImageFrame.isShowMesurements();
			ImageControl ctrl = getImageControl();
			if( ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null ){
				System.out.println("no images loaded");
				return;				
			}

			System.out.println("onExportCloud(): showAnnotations:" + showAnnotations + " showMeasurements:"
					+ showMeasurements);

			// Only the first type 0 layer whose control has a view image gets annotations and
			// measurements burned in, on a copy. Every layer, burned or not, is still added to the
			// export list.
			boolean firstPic = true;
			// Every image of the shell is exported; type 0 marks a face photo.
			IShell shell = m_Project.getShell();
			for (IImage img : ((Shell) shell).getImages()) {
				LayerImage li = (LayerImage) img;
				CDecodedImage cd = li.getDecodedImage();
				if (img.getType() == 0) {
					if (firstPic) {
						ctrl = getImageControl();
						if (ctrl != null) {
							ImageView imageView = ctrl.getImageView();

							if (imageView != null) {
								if (imageView.getViewImage() != null) {
									// burn annotations and measurements into the first photo
									ImageView paintView = new ImageView(cd);
									paintView.setShowAnnotationsMode(showAnnotations);
									paintView.setShowMeasurementsMode(showMeasurements);
									BufferedImage burned = ImagePaintTools.getPaintedImage(cd, paintView);

									Graphics2D g2 = burned.createGraphics();
									Rectangle bounds = new Rectangle(0, 0, burned.getWidth(), burned.getHeight());
									g2.setClip(0, 0, burned.getWidth(), burned.getHeight());
									IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(
											g2, bounds, 1.0);
									// The handler's registered painters draw the smile-design
									// controls onto the burned copy at scale 1.
									m_ImageControlHandler.imageContolPaint(paintData);
									g2.dispose();

									// The burned pixels go on a copy of the layer's decoded image, so
									// the layer keeps its own processed image after the export.
									cd = cd.cloneImage();
									cd.setProcessedImage(burned);
									firstPic = false;
								}
							}
						}
					}
				}
				imgList.add(cd);
			}

			System.out.println("onExportCloud: list has " + imgList.size() + " images. Annotation dump :");

			XRayModule m_XRayModule = (XRayModule) m_ImagingService;
			m_XRayModule.onCloudExport(imgList, true);
		}
	}

	/**
	 * Closes any previous export window, then requires a teeth holder and a displayed image before
	 * opening a new CAD/CAM export window for this workspace.
	 */
	protected void onExportCADCAM() {
		if (!m_PermissionService.authorizedForExport())
			return;
		if (m_Project != null && m_Project.getShell() != null) {
			if (m_CadCamExport != null) {
				m_CadCamExport.onCloseCadCamExport();
			}
			if (m_Project.getShell().getTeethHolder() == null) {
				JOptionPane.showMessageDialog(null, ResImg.L_CREATE_TEETH_SILHOUETTES_FIRST);
				return;
			}

			ImageControl ctrl = getImageControl();
			if (ctrl == null)
				return;
			if (ctrl.getImageView() == null)
				return;
			if (ctrl.getImageView().getDisplayImage() == null)
				return;
			this.m_CadCamExport = new SmileDesignCadCamExport(this);
			m_CadCamExport.create();
		}
	}

	private Frame getDialogParent() {
		if (m_ImageFrame != null)
			return m_ImageFrame.getDialogParent();
		return m_MainFrame;
	}

	/**
	 * Closes an open presentation, finishes editing and clears button 101, then opens a new
	 * before/after presentation when an image is displayed.
	 */
	public void onBeforeAfter() {
		if (!isImageOpen()) {
			return;
		}
		if (m_Presentation != null) {
			m_Presentation.onCloseWindow();
		}
		finishCurrentControl();
		setButtonState(101, false);
		ImageControl ctrl = getImageControl();
		if (ctrl != null && ctrl.getImageView() != null && ctrl.getImageView().getDisplayImage() != null) {
			m_Presentation = new SmileDesignPresentation(this);
			m_Presentation.create();
		}
		updateUI();

	}

	/**
	 * Creates the three-box fade panel: image list with imports, export tasks, and the volume
	 * panel. Only the volume panel can maximize, and it does so to full screen through
	 * fullscreenAction.
	 */
	public void createFadeBoxPanel(JPanel panel, JComponent import_tasks, JComponent export_tasks) {

		BorderFactory.createEmptyBorder(5, 5, 5, 5);

		m_VolumePanel.setBorder(null);
		m_VolumePanel.setOpaque(false);

		JComponent[] compos = new JComponent[0];
		JComponent[] full_compos = new JComponent[0];

		compos = new JComponent[] { import_tasks, export_tasks, m_VolumePanel };
		full_compos = new JComponent[] { null, null, m_VolumePanel };

		// listener that opens the before/after presentation
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				System.out.println("onBeforeAfter action: " + arg0.getID());

				if (isImageOpen())
					onBeforeAfter();
			}
		};

		// create the full screen maximize button
		AbstractAction fullscreenAction = new AbstractAction() {
			private static final long serialVersionUID = -782272458766013718L;

			@Override
			public void actionPerformed(ActionEvent ae) {
				System.out.println("fullscreenAction");
				ImageControl ctrl = getImageControl();
				if (ctrl == null)
					return;
				if (m_ImageFrame == null)
					return;
				m_ImageFrame.maximizeFullScreenImageCtrl(ctrl);

			}
		};

		SmileDesignAnimatedPanel logo = new SmileDesignAnimatedPanel(1);
		m_FadeBoxPanel = new FadeBoxPanel(m_App, ResImg.L_SMILE_DESIGN, compos, full_compos, logo, null);

		m_FadeBoxPanel.m_FullScreenMax = true;
		m_FadeBoxPanel.m_ScaleFonts = true;
		m_FadeBoxPanel.comps = new int[] { 9, 1 };
		// Matches the three boxes in order, so only the volume panel can be maximized.
		m_FadeBoxPanel.can_maximize = new boolean[] { false, false, true };
		m_FadeBoxPanel.setMaximizeAction(fullscreenAction, 2);
		m_FadeBoxPanel.titles = new String[] { ResImg.L_IMAGES, ResImg.L_EXPORT,
				ResImg.L_DESIGN };
		m_FadeBoxPanel.helps = new String[] { null, null, null };
		m_FadeBoxPanel.icons = new ImageIcon[] { ResResource.loadIcon("import_images.png", false), ResResource.loadIcon("export_images.png", false),
				ResResource.loadIcon("browse_images.png", false) };
		// In standalone mode a back action hides the adjustment dialog and switches to the patient
		// module.
		if (UITools.isSmileDesignStandalone()) {
			m_FadeBoxPanel.setBackAction(new AbstractAction(ResResource.L_PATIENT_RELATED_TASKS) {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.isVisible())
						m_ImageAdjustmentDlg.setVisible(false);

					Object patients_module = m_App.getServiceProvider(IPatientModule.class);
					m_App.selectModule((IRxModule) patients_module, false);
				}
			});
		}

		// the boxes hold the photo list with the import, the export tasks and the volume panel
		panel.add(m_FadeBoxPanel);

	}

	/**
	 * Must follow initModule; the UI is built into the panel that getMainPanel returns.
	 */
	public void createUI() {
		createMainPanel(m_Panel);

	}

	class SomeAction extends AbstractAction {
		public SomeAction(String name) {
			this.putValue(AbstractAction.NAME, name);
			this.putValue(AbstractAction.ACTION_COMMAND_KEY, "Command: " + name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			System.out.println("Name: " + this.getValue(AbstractAction.NAME));
			System.out.println(e.getActionCommand());
		}
	}

	/**
	 * Stores the application with its proxies and services and registers for image-load events,
	 * which arrive in imagesLoaded. Must run before createUI and before any handler that checks
	 * permissions.
	 */
	public void initModule(IRxApplication app) {
		m_App = app;
		m_Owner = m_App.getMainFrame();
		m_MainFrame = m_Owner;
		m_ResourceProxy = m_App.getResourceProxy();
		m_BaseProxy = m_App.getBaseProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		m_DB.setApp(m_App);
		m_ImagingService = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		if (m_ImagingService != null) {
			m_ImagingService.registerImageLoadListener(this);
		}

		m_PermissionService = m_App.getPermissionService();
	}

	/**
	 * Opens the workspace on one stored image. The previous project is saved and closed and a new
	 * one made. A smile photo is added with its linked intra photo; an intra photo is added
	 * together with its parent face photo, found through attribute 1114. A load failure shows a
	 * message and stops.
	 */
	public void setSelectedWithImage(CDecodedImage cdimage) {
		if (cdimage == null || cdimage.getCImage() == null)
			return;

		onClosePatient();

		if (m_ImageFrame != null) {
			m_ImageFrame.setImageToFrame(null, 0);
			m_ImageFrame.repaintFrame();
		}
		if (m_Project != null) {
			m_Project.cleanup();
			m_Project = null;
		}
		if (m_ImageFrame != null)
			m_ImageFrame.closeAll();

		if (m_Project == null)
			m_Project = new Project(this);
		m_ProjectImageBrowser.setProject(m_Project);

		Shell shell = getShell();

		// check if the image is already opened
		LayerImage refImage = null;
		CDecodedImage refcd = null;
		for (IImage li : shell.getImages()) {
			CDecodedImage cdi = ((LayerImage) li).getDecodedImage();
			if (cdi.getImageID() == cdimage.getImageID()) {
				refImage = (LayerImage) li;
				refcd = cdi; // numbers match, but it may not be a smile photo
				break;
			}
		}
		if (refImage == null) { // not already in the project
			refcd = cdimage;
		}

		XRayModule xrayModule = (XRayModule) m_ImagingService;
		if (xrayModule == null)
			return;
		ImgContext imageContext = xrayModule.getImageContext();
		if (imageContext == null)
			return;

		// an image of neither kind is treated as a smile photo
		if (!refcd.getCImage().isSmileDesignSmilePhotoImage()
				&& !refcd.getCImage().isSmileDesignIntraPhotoImage()) {
			// An image marked as neither kind is first marked as a smile photo, so it opens as a
			// face photo.
			refcd.getCImage().setSmileDesignSmilePhotoImage();
		}

		if (refcd.getCImage().isSmileDesignSmilePhotoImage()) { // open image is a smile photo
			// get face image, create intra image linked to it

			if (refImage == null) { // not already loaded image

				// Loaded at full size from the database, with its alignment read from annotations.
				refImage = loadFaceImage(refcd, imageContext);
				if (refImage == null) {
					JOptionPane.showMessageDialog(m_App.getMainFrame(),
							"Failed to load image from database: " + refcd.getImageID() + "\n",
							"SmileDesign image loading", JOptionPane.ERROR_MESSAGE);
					return;
				}
				shell.addImage(refImage);

			}
			LayerImage intra = loadIntraImageFromFace(refImage, imageContext);
			if (intra != null)
				shell.addImage(intra);

			setImageOpen();
			m_Project.onSelectImage(shell, refImage);
			m_ProjectImageBrowser.setSelectedWithImage(refcd);
		}
		else
		{ // open image is an intra photo image

			// The parent face photo's id comes from attribute 1114, or -1 when it is missing.
			ImageAttrib att = refcd.getCImage().getAttrib(1114);
			int parentId = ( att != null ) ? att.getIntValue() : -1;
			// get intra image and its parent face image
			ArrayList<LayerImage> list = shell.getFaceImages();
			LayerImage faceImg = null;
			for( LayerImage li : list ){
				if( li.getDecodedImage().getImageID() == parentId ){
					faceImg = li;	// found the face image the intra photo refers to
					break;
				}
			}
			// With no matching parent in the shell, any face photo there is used, and only then is
			// the parent loaded from the database.
			if( faceImg == null )
				faceImg = (LayerImage) shell.getFaceImage(); // select any face image
			
			if (faceImg == null) {
				faceImg = loadFaceImageFromIntra(refcd, imageContext);
				if (faceImg == null) {
					JOptionPane.showMessageDialog(m_App.getMainFrame(),
							"Failed to load image from database: " + refcd.getImageID() + "\n",
							"SmileDesign image loading", JOptionPane.ERROR_MESSAGE);
					return;
				}
				shell.addImage(faceImg);
			}
			LayerImage intra = loadIntraImage(refcd, faceImg, imageContext);
			if (intra != null)
				shell.addImage(intra);
			m_Project.onSelectImage(shell, faceImg);
			m_ProjectImageBrowser.setSelectedWithImage( faceImg.getDecodedImage());
		}
		

	}

	/**
	 * Clears cached renders, restores the fade boxes, passes the patient to the database helper
	 * and frame, and closes dialogs. The toolbar buttons are enabled only when a patient is given.
	 */
	public void setPatient(CPatient cpatient) {
		m_BeforeImage = null;
		m_AfterImage = null;
		m_ExportImage = null;
		m_AnnotationsImage = null;
		m_SmileAreaImage = null;

		m_Patient = cpatient;
		if (m_FadeBoxPanel != null) {
			m_FadeBoxPanel.restoreComponents();
		}

		m_DB.setApp(m_App);
		if (m_ImageFrame != null)
			m_ImageFrame.setPatient(m_Patient);
		closeAllDialogs();

		boolean enable = false;
		if (cpatient != null)
			enable = true;
		for (AbstractButton ab : m_ImportButtons) {
			ab.setEnabled(enable);
		}
		for (AbstractButton ab : m_OutputButtons) {
			ab.setEnabled(enable);
		}
		for (AbstractButton ab : m_ExportButtons) {
			ab.setEnabled(enable);
		}
	}

	public void setUser(CUser cuser) {
		m_CUser = cuser;
		m_DB.setApp(m_App);
		if (m_ImageFrame != null)
			m_ImageFrame.setUser(cuser);

	}

	/**
	 * getImageControl may reopen the selected image or create a control; the image list is
	 * refreshed only when a control exists.
	 */
	public void updateImageBrowserUI() {
		ImageControl ctrl = getImageControl();
		if (ctrl != null) {
			m_ProjectImageBrowser.updateUI();
		}
	}

	/**
	 * Rebuilds the view's scaled image and repaints, then clears the popup menu and repaints the
	 * frame through updateUI.
	 */
	public void updateViewControl() {
		ImageControl ctrl = getImageControl();

		if (ctrl != null) {
			ImageView view = ctrl.getImageView();
			if (view != null) {
				view.makeScaledImage(true);
			}
			ctrl.repaint();
		}
		updateUI();
	}

	public void repaintViewControl() {
		ImageControl ctrl = getImageControl();

		if (ctrl != null) {
			ctrl.repaintFrame();
		}
	}

	public void repaintView() {
		ImageControl ctrl = getImageControl();

		if (ctrl != null) {
			ctrl.repaint();
		}
	}

    /**
     * Opens the layer's image in the frame (a null layer empties it), rescales the view, points
     * the adjustment dialog at the control, and restores the saved view position three event-queue
     * turns later, after events already queued by opening the image have run. Buttons are then
     * reset and the overview and annotation browser refreshed.
     */
    public void addImageToFrame(final LayerImage img, final int selectedIndex) {
        if(img == null) {
            m_ImageFrame.setImageToFrame(null, 0);
        }
        else {
            CDecodedImage cdimage = img.getDecodedImage();
            m_ImageFrame.addImageToFrame(cdimage);
            final ImageControl ic = getImageControl();
            ic.getImageView().makeScaledImage(true);

            if (m_ImageAdjustmentDlg != null) {
                m_ImageAdjustmentDlg.setImageControl(ic);
            }
            ic.setSelected(true);

            // Three nested invokeLater calls place the restore behind everything queued up to the
            // third turn.
            SwingUtilities.invokeLater(() -> {
                SwingUtilities.invokeLater(() -> {
                    SwingUtilities.invokeLater(() -> {
                        restoreImageViewPosition(img);
                    });
                });
            });
        }

        resetSmileDesignButtonState();
        ImageControl imageControl = getImageControl();
        if(imageControl.m_OverviewDlg != null) {
            imageControl.getImageView().makeScaledImage(true);
            imageControl.m_OverviewDlg.refreshImage();
            m_ProjectImageBrowser.repaint();
        }

        m_ImageFrame.updateAnnotationObjectBrowser(imageControl);
    }

    /**
     * Removes the control's popup menu and repaints the frame.
     */
    public void updateUI() {
        ImageControl ctrl = getImageControl();
        if(ctrl != null) {
            ctrl.setPopupMenu(null);
            ctrl.repaintFrame();
        }
    }

    /**
     * Ends editing, releases every painter and controller, hides the teeth library, drops the
     * handler, and disposes and hides the undo history.
     */
    public void onShellChanged(Shell shell) {
        System.out.println("onShellChanged() " + shell.getId());
        finishCurrentControl();
        removeContolPointers();

        TeethLibraryUI lib = TeethLibraryUI.getInstance();
        lib.hide();

        if(m_ImageControlHandler != null) {
            m_ImageControlHandler.unregisterAll();
            m_ImageControlHandler = null;
        }

        UndoManager undo = getUndoManager();
        undo.DisposeAll();
        undo.hideUI();
    }

    /**
     * Shows a shell's images. Undo history is cleared and editing ended; the face photo is
     * regenerated with crop on and its annotations replayed; the intra and selected images are
     * loaded at full size; controls are read from annotations the first time the shell is shown;
     * and the selected image is put in the frame. Then painters are rebuilt, the holder converted
     * to the selected image's coordinates, the open flag set, sliders synced and undo enabled.
     */
    public void onSelectImage(Shell shell) {
        if(m_Project == null || m_Project.getShell() == null)
            return;

        if(shell == null) {
            return;
        }

        createTeethLibraryDialog();

        System.out.println("\n onSelectImage() shell: " + shell.getId() + " imageIndex: " + shell.getSelectedIndex());
        UndoManager undo = getUndoManager();
        if(undo != null)
            undo.DisposeAll();

        finishCurrentControl();
        removeContolPointers();

        m_ImageFrame.setDefaultMode();
        LayerImage faceImage = (LayerImage) shell.getFaceImage();
        LayerImage intraImage = (LayerImage) shell.getIntraImage();
        LayerImage selImage = (LayerImage) shell.getSelectedImage();

        System.out.println("onSelectImage - faceImage: " + (faceImage != null ? faceImage.getId() : "null"));
        System.out.println("onSelectImage - intraImage: " + (intraImage != null ? intraImage.getId() : "null"));
        System.out.println("onSelectImage - selImage: " + (selImage != null ? selImage.getId() : "null"));

        if(m_ImagingService != null) {

            if(faceImage != null) {
                CDecodedImage cd = faceImage.getDecodedImage();
                if(faceImage.getDecodedImage() != null) {
                    if(faceImage.getDecodedImage().getDisplayImage(true) != null) {
                        if(cd.getImageThumbnail() == null)
                            MultiImageFrame.updateThumbnail(cd, m_ImagingProxy, m_Panel);
                        boolean bUpdated = shell.checkForThumb(faceImage);
                        if(bUpdated)
                            m_ProjectImageBrowser.updateUI();
                    }
                }

                CImage cimg = cd.getCImage();
                // A face photo carrying neither mark is marked as a smile photo.
                if(!cimg.isSmileDesignSmilePhotoImage())
                    if(!cimg.isSmileDesignIntraPhotoImage())
                        cimg.setSmileDesignSmilePhotoImage();
                cd.setImageCropEnabled(true);
                cd.resetProcessedImage();
                faceImage.getDecodedImage().regenerateImage();
                cd.getDisplayImage(false);
                CloneBrushListener.replayAnnotations(faceImage.getDecodedImage());
            }

            if(intraImage != null) {
                System.out.println("onSelectImage - Loading full size intra image");

                // ensure full size image
                intraImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(intraImage.getDecodedImage());
            }

            if(selImage != null && selImage != faceImage && selImage != intraImage) {
                System.out.println("onSelectImage - Loading full size selected image");
                selImage.getDecodedImage().resetProcessedImage();
                selImage.getDecodedImage().regenerateImage();

                // ensure full size image
                selImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(selImage.getDecodedImage());
            }
        }

        // Controls are read from annotations once per shell; later selections reuse the controls
        // already in the shell.
        if(!shell.isLoaded()) {
            System.out.println("onSelectImage - loading smiledesign controls");
            loadControlsFromAnnotations(shell);
            shell.setLoaded(true);
            System.out.println("onSelectImage - loading smiledesign controls: loaded");
        } else
            System.out.println("onSelectImage - image already loaded");

        addImageToFrame(selImage, 0);
        checkForMask();
        createContolPainters();

        TeethHolder th = shell.getTeethHolder();
        if(th != null) {
            th.setSmileArea(shell.getSmileArea());
            th.setTeethShapeStyle(m_TeethShapeStyle);

            // fall back to the default style when none is set
            if(m_TeethShapeStyle == -1) {
                m_TeethShapeStyle = 113;
                th.setTeethShapeStyle(m_TeethShapeStyle);
            }
            m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);

            // Converts the holder between face and intra coordinates to match the selected image.
            adjustTeethHolderImageMode();
        }

        SmileArea sa = shell.getSmileArea();
        if(sa != null) {
            ImageControl ctrl = getImageControl();
            if(ctrl != null)
                sa.setImage(ctrl.getImageView());
        }

        if(isImageOpen())
            enableSmileDesignButtons();
        else
            disableSmileDesignButtons();

        updateViewControl();

        setImageOpen();
        setSliderValues();
        enableUndoManager();
        loadUndoHistory();
        updateObjectBrowser();
    }

    private void loadUndoHistory() {
        if(m_Project == null || m_Project.getShell() == null)
            return;

        Shell shell = m_Project.getShell();
        LayerImage ll = (LayerImage) shell.getSelectedImage();
        if(ll == null)
            return;
    }

    /**
     * Rebuilds the shell from stored annotations. Controls saved on the face photo are added and
     * the face alignment restored, and the intra image gets back its transparency, visibility and
     * fitting position.
     */
    private void loadControlsFromAnnotations(Shell shell) {
        System.out.println("\nLOAD SMILEDESIGN loadImagesAndControls - begin");

        XRayModule xrayModule = (XRayModule) m_ImagingService;
        if(xrayModule == null)
            return;

        ImgContext imageContext = xrayModule.getImageContext();
        if(imageContext == null)
            return;

        LayerImage faceImage = (LayerImage) shell.getFaceImage();
        if(faceImage != null) {
            CDecodedImage cdFace = faceImage.getDecodedImage();
            ArrayList<IControl> controls = m_DB.loadControls(cdFace.getCImage());
                for(IControl c : controls) {
                    shell.addControls(c);
                }

            SmileDesignAnnotation.setFaceImageFromAnnotation(faceImage, cdFace.getCImage().getActiveCAnnotations());
            faceImage.updateDisplayImage();

            LayerImage intra = (LayerImage) shell.getIntraImage();
            if(intra != null) {
                CDecodedImage cdIntra = intra.getDecodedImage();
                CImage cimage = cdIntra.getCImage();
                int transparency = SmileDesignAnnotation.getTransparency(cimage);
                intra.setTransparency(transparency);

                boolean visible = SmileDesignAnnotation.getIsVisible(cimage);
                intra.setVisible(visible);
                intra.setType(1);

                LinkedList<CAnnotation> list = cdIntra.getCImage().getActiveCAnnotations();
                System.out.println("Setting Intra Position: intraImage: annos.count: " + list.size());

                SmileDesignAnnotation.setIntraImageFromAnnotation(intra, list);
                intra.updateDisplayImage();
            }
        }

        // Style 112 differs from every shape button id from 113 to 118, so after loading, the
        // first such button counts as a new shape.
        m_TeethShapeStyle = 112;
        m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);

        TeethHolder th = m_Project.getShell().getTeethHolder();
        if(th != null) {
            th.setTeethShapeStyle(112);
            th.setSmileArea(shell.getSmileArea());
        }
        System.out.println("LOAD SMILEDESIGN loadImagesAndControls - done\n");

        return;
    }

    public void removeContolPointers() {
        releaseAllCurrentControls();
    }

    /**
     * Registers painters for the shell's teeth holder, whose visibility follows button 105, and
     * for its smile area, then shows the overlay if the intra image is visible. Does nothing
     * without a handler.
     */
    public void createContolPainters() {
        if(m_Project == null || m_Project.getShell() == null)
            return;

        Shell shell = m_Project.getShell();
        ImageControl imageControl = getImageControl();
        if(shell == null || shell.getSelectedImage() == null)
            return;

        if(m_ImageControlHandler == null)
            return;

        m_TeethControl = shell.getTeethHolder();
        m_SmileAreaControl = shell.getSmileArea();

        if(m_TeethControl != null) {
            if(m_TeethContolPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
                m_TeethContolPaintListener = null;
            }

            m_TeethContolPaintListener = new ImagePaint(shell, imageControl, m_TeethControl);
            m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, ZORDER_TEETHOLDER);
            m_TeethContolPaintListener.zorder = ZORDER_TEETHOLDER;

            boolean teethVisible = getButtonState(105);
            m_TeethControl.setVisible(teethVisible);
            System.out.println("setControlPainters - set teeth visible: " + teethVisible);
        }

        if(m_SmileAreaControl != null) {
            if(m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
                m_SmileAreaPaintListener = null;
            }

            m_SmileAreaPaintListener = new ImagePaint(shell, imageControl, m_SmileAreaControl);
            m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, ZORDER_SMILEAREA_PAINT);
        }

        LayerImage li = (LayerImage) shell.getIntraImage();
        if(li != null && li.isVisible())
            onShowIntraOral(1);
    }

    public void saveProjectToDatabase() {
        saveProjectToDatabase(true);
    }

    /**
     * Writes the project into annotations through the database helper; saveToDb is passed on as
     * the helper's last flag.
     */
    public void saveProjectToDatabase(boolean saveToDb) {
        saveProjectToDatabase(m_Project, saveToDb);
    }

    public void saveProjectToDatabase(final Project project, final boolean saveToDb) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                m_DB.saveToAnnotation(project, false, saveToDb);
            }
        };

        // run is called directly, so the save happens on the calling thread and is done when join
        // returns.
        thread.run();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the full image unless a non-thumbnail already has both annotations and original
     * pixels. A thumbnail is always loaded.
     */
    private void getFullSizedImage(CDecodedImage cd) {
        if(!cd.getCImage().isThumbnail()) {
            if(cd.getCImage().getCAnnotations().isEmpty() || cd.getOrigImage() == null) {
                ImgLoader.getFullSizedImage(cd, m_ImagingProxy, m_MainFrame, true);
                System.out.println("getFullSizedImage - done");
            } else {
                System.out.println("getFullSizedImage - skipped");
            }
        } else {
            ImgLoader.getFullSizedImage(cd, m_ImagingProxy, m_MainFrame, true);
            System.out.println("getFullSizedImage - done");
        }
    }

    /**
     * Returns a layer for the first intra image the database links to the face photo, or null when
     * there is none.
     */
    private LayerImage loadIntraImageFromFace(LayerImage faceImage, ImgContext imageContext) {
        CDecodedImage cd = faceImage.getDecodedImage();
        ArrayList<CDecodedImage> intraImagelist = m_DB.getSmileIntraImages(imageContext, cd);
        for(Iterator iterator = intraImagelist.iterator(); iterator.hasNext(); ) {
            CDecodedImage cdIntra = (CDecodedImage) iterator.next();
            ImageInfo info = cdIntra.getImageInfo();
            String dateTime = String.format("imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",
                    info.getImageDate(), info.getImageTime(),
                    info.getUpdatedDate(), info.getUpdatedTime());
            System.out.println("INTRA adding image to project: ID:" + cdIntra.getImageID() + dateTime);
            return loadIntraImage(cdIntra, faceImage, imageContext);
        }
        return null;
    }

    /**
     * Loads the intra image at full size, makes a thumbnail in standalone mode when none exists,
     * and wraps it as a type 1 layer parented to the face photo, with its fitting position read
     * from annotations.
     */
    private LayerImage loadIntraImage(CDecodedImage cdIntra, LayerImage faceImage, ImgContext imageContext) {
        System.out.println("loadFaceImage - getFullSizedImage");
        CImage cimageIntra = cdIntra.getCImage();
        ImageInfo info = cdIntra.getImageInfo();
        String dateTime = String.format("imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",
                info.getImageDate(), info.getImageTime(),
                info.getUpdatedDate(), info.getUpdatedTime());
        System.out.println("INTRA adding image to project: ID:" + cdIntra.getImageID() + dateTime);

        getFullSizedImage(cdIntra);

        BufferedImage thu = cdIntra.getImageThumbnail();
        if(thu != null)
            System.out.println("found thumbnail");
        else {
            if(cdIntra.getCImage().isThumbnail()) {
                thu = cdIntra.getOrigImage();
                System.out.println("isthumbnail, : " + (thu == null ? "null" : " found"));
            }
            if(thu == null) {
                if(UITools.isSmileDesignStandalone()) {
                    System.out.println("updateThumbnail");
                    MultiImageFrame.updateThumbnail(cdIntra, m_ImagingProxy, m_Panel);
                }
            }
        }

        LayerImage intra = new LayerImage(cdIntra);
        intra.setType(1);
        intra.updateDisplayImage();
        if(faceImage != null)
            intra.setParentImage(faceImage);
        SmileDesignAnnotation.setIntraImageFromAnnotation(intra, cimageIntra.getActiveCAnnotations());

        return intra;
    }

    /**
     * Loads the photo at full size, makes a thumbnail in standalone mode when none exists, and
     * wraps it as a type 0 layer with its alignment read from annotations.
     */
    private LayerImage loadFaceImage(CDecodedImage cd, ImgContext imageContext) {
        System.out.println("loadFaceImage - getFullSizedImage");

        getFullSizedImage(cd);

        if(cd.getCImage().isThumbnail())
            System.out.println("is thumbnail");
        else
            System.out.println("is not thumbnail");
        BufferedImage oimg = cd.getOrigImage();
        if(oimg == null)
            System.out.println("getOrigImage is null");
        else
            System.out.println("getOrigImage is: " + oimg.getWidth() + "," + oimg.getHeight());

        BufferedImage thu = cd.getImageThumbnail();
        if(thu != null)
            System.out.println("found thumbnail" + thu.getWidth() + "," + thu.getHeight());
        else {
            if(cd.getCImage().isThumbnail()) {
                thu = cd.getOrigImage();
                System.out.println("isthumbnail, : " + (thu == null ? "null" : " found"));
            }
            if(thu == null) {
                if(UITools.isSmileDesignStandalone()) {
                    System.out.println("updateThumbnail");
                    MultiImageFrame.updateThumbnail(cd, m_ImagingProxy, m_Panel);
                }
            }
        }

        LayerImage faceImage = new LayerImage(cd);
        faceImage.setType(0);
        faceImage.updateDisplayImage();
        SmileDesignAnnotation.setFaceImageFromAnnotation(faceImage, cd.getCImage().getActiveCAnnotations());

        return faceImage;
    }

    /**
     * Looks for the parent among the images that imageContext.getImages(4) returns, by the id in
     * attribute 1114. Returns null without that attribute, or when the parent is missing or not a
     * smile photo.
     */
    private LayerImage loadFaceImageFromIntra(CDecodedImage cdintra, ImgContext imageContext) {
        ArrayList<CDecodedImage> list = imageContext.getImages(4);
        ImageAttrib att = cdintra.getCImage().getAttrib(1114);
        int parentImageId = att != null ? att.getIntValue() : -1;
        if(parentImageId == -1) {
            System.out.println("loadFaceImageFromIntra: missing parentId in image " + cdintra.getImageID());
            return null;
        }

        for(CDecodedImage cd : list) {
            if(cd.getImageID() == parentImageId) {
                if(cd.getCImage().isSmileDesignSmilePhotoImage()) {
                    return loadFaceImage(cd, imageContext);
                }
            }
        }
        return null;
    }

    /**
     * Saves and closes an open project while a progress monitor is shown: holder back to face
     * coordinates, editing finished, view position saved, project written to the database, shell
     * closed, controls released. Does nothing when there is no shell or the project has no items.
     */
    public void onClosePatient() {
        System.out.println("SmileDeisgn::onClosePatient()");
        if(m_Project == null || m_Project.getShell() == null || m_Project.getItems().isEmpty())
            return;

        closeAllDialogs();

        createProgressMonitor("Saving smile design project");

        // The holder must be in face coordinates before the save below.
        adjustTeethHolderImageModeToFaceImage();
        finishCurrentControl();
        saveImageViewPosition();
        saveProjectToDatabase();
        onCloseShell();

        m_ProjectImageBrowser.cleanup();
        m_ProjectImageBrowser.setProject(null);
        updateImageBrowserUI();

        removeContolPointers();

        stopProgressMonitor();
        disableSmileDesignButtons();

        m_ImageOpen = false;
        m_ImageFrame.updateAnnotationObjectBrowser(null);
    }

    /**
     * Empties the frame and image list, drops the project without saving it, and hides and clears
     * the adjustment dialog.
     */
    public void cleanup() {
        if(m_ProjectImageBrowser != null)
            m_ProjectImageBrowser.cleanup();

        if(m_ImageFrame != null) {
            m_ImageFrame.setImageToFrame(null, 0);
            m_ImageFrame.repaintFrame();
        }

        if(m_Project != null) {
            m_Project.cleanup();
            m_Project = null;
        }
        updateObjectBrowser();

        if(m_ImageFrame != null)
            m_ImageFrame.closeAll();

        if(m_ImageAdjustmentDlg != null) {
            m_ImageAdjustmentDlg.setVisible(false);
            m_ImageAdjustmentDlg.clear();
        }
    }

    /**
     * Deletes (standalone) or inactivates an image together with every intra image linked to it.
     * On success they leave the shell; a face photo also takes the holder and smile area with it;
     * an empty shell is removed from the project; and the shell is shown again. Errors are logged
     * and shown.
     */
    public void onDeactivateImage(Shell shell, IImage image) {
        if(shell == null)
            return;

        adjustTeethHolderImageModeToFaceImage();
        finishCurrentControl();

        boolean bDeleted = false;
        ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
        LayerImage li = (LayerImage) image;
        if(li == null) {
            System.out.println("can't deactivate, image is null: shell: " + shell.getId() + " \n");
            return;
        }

        CDecodedImage cd = li.getDecodedImage();
        CImage cimage = cd.getCImage();
        imageList.add(li.getDecodedImage());
        System.out.println("add to deletelist image Id: " + cimage.getImageID() + " type: " + (li.getType() == 0 ? "face" : "intra"));

        ArrayList<LayerImage> intraImages = shell.getIntraImages(cimage.getImageID());
        for(LayerImage intraImage : intraImages) {
            CDecodedImage cdIntra = intraImage.getDecodedImage();
            CImage cimageIntra = cdIntra.getCImage();
            imageList.add(cdIntra);
            System.out.println("add to deletelist subimage Id: " + cimageIntra.getImageID() + " type: " + (intraImage.getType() == 0 ? "face" : "intra"));
        }

        String msg;
        try {
            XRayModule m_XRayModule = (XRayModule) m_ImagingService;
            if(UITools.isSmileDesignStandalone()) {
                System.out.println("Deleting image: " + cimage.getImageID());
                bDeleted = m_XRayModule.deleteImage(m_Panel, imageList);
                System.out.println("Image deleted: " + bDeleted);
            } else {
                System.out.println("Inactivating image: " + cimage.getImageID());
                bDeleted = m_XRayModule.inactivateImage(m_Panel, imageList);
                System.out.println("Image inactivated: " + bDeleted);
            }
            if(bDeleted) {

                shell.setModified();

                for(CDecodedImage cdDeleted : imageList)
                    shell.deleteImageWithId(cdDeleted.getImageID());

                if(li.getType() == 0) {
                    shell.removeTeethHolder();
                    shell.removeSmileArea();
                }

                // A shell whose last image is gone is removed from the project before it is shown
                // again.
                if(shell.getImageCount() == 0) {
                    System.out.println("Last image was deleted, remove the empty shell");
                    m_Project.deleteShell(shell);
                }

                updateImageBrowserUI();
                m_ImageFrame.updateAnnotationObjectBrowser(null);
                onSelectImage(shell);
            }
        }
        catch (Throwable e) {
            msg = ResImg.E_DELETE_IMAGE+" "+cimage.getImageID()+"\n"+e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_Panel, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
        }
    }

	/**
	 * Stores the view's offset and zoom on the selected layer, for restoreImageViewPosition.
	 */
	public void saveImageViewPosition() {

		Shell shell = m_Project.getShell();
		LayerImage li = (LayerImage) shell.getSelectedImage();
		if (li == null || getImageControl() == null || getImageControl().getImageView() == null){
			return;
		}

		ImageControl ctl = getImageControl();

		Point p = ctl.getImageView().getOffset();
		double scale = ctl.getImageView().getZoomFactor();

		if (p != null) {
			li.setImageViewOffset(p);
			li.setImageViewScale(scale);
			
			int id = 0;
			if ( li != null && li.getDecodedImage() != null && li.getDecodedImage().getCImage() != null){
				id = li.getDecodedImage().getCImage().getImageID();
			}

			System.out.format("saveImageViewPosition imageid %d: pos (%d,%d) scale: %f\n", id, p.x, p.y, scale);
		}
	}

	/**
	 * Puts the stored offset and zoom back, clamped to the view's zoom limits. Running out of
	 * memory falls back to zoom-to-fit and stores the fitted scale.
	 */
	public void restoreImageViewPosition(LayerImage li) {

		if ( li == null){
			return;
		}
		
		ImageControl ctl = getImageControl();
		ImageView view = ctl.getImageView();

		try {
			Point2D p = li.getImageViewOffset();
			double scale = li.getImageViewScale();

			if (p != null) {
				int id = 0;
				if ( li != null && li.getDecodedImage() != null && li.getDecodedImage().getCImage() != null){
					id = li.getDecodedImage().getCImage().getImageID();
				}
				System.out.format("restoreImageViewPosition imageid %d: Id: %s, pos (%f,%f) scale: %f\n", id, li.getId(), p.getX(), p.getY(), scale);
				
				if (view != null) {

					view.getImageScale();

					// Offset (0, 0) with zoom 1.0 is treated as never stored, and the image is
					// fitted to the screen three event-queue turns later.
					if (p.getX() == 0 &&
							p.getY() == 0 &&
							scale == 1.0d) {

						System.out.println("no stored pos found, fit to screen instead");

						SwingUtilities.invokeLater(()->
								SwingUtilities.invokeLater(()->
										SwingUtilities.invokeLater(()-> {
											ImageControl actl = getImageControl();
											if (actl != null){
												actl.zoomToFit();
											}
										})));

					} else {

						if (scale < view.getMinZoomFactor()) {
							scale = view.getMinZoomFactor();
							li.setImageViewScale(scale);
						}
						if (scale > view.getMaxZoomFactor()) {
							scale = view.getMaxZoomFactor();
							li.setImageViewScale(scale);
						}

						// The offset is set on both sides of the scale change, so the final offset
						// is the stored one whatever setImageScale does to it.
						view.setOffset(new Point((int) p.getX(), (int) p.getY()));
						view.setImageScale(scale);
						view.setOffset(new Point((int) p.getX(), (int) p.getY()));
						view.resized(true, false);
					}
					
					view.getDisplayImage();
				}
			}
		} catch (OutOfMemoryError e) {
			System.out.println("Failed to restore stored position, fit to screen instead");
			view.zoomToFit();
			li.setImageViewScale(view.getImageScale());
		}
	}

	/**
	 * Loads the image at full size and lets the frame assign it to the current control.
	 */
	public void onAssignPhoto(Shell shell, IImage image){

		if ( shell == null){
			return;
		}

		LayerImage li = (LayerImage) image;
		if ( li == null){
			return;
		}
		CDecodedImage cdimage = li.getDecodedImage();
		
		getFullSizedImage(cdimage);

		m_ImageFrame.assignPhoto(cdimage, getImageControl());
		
		System.out.println("onAssignPhoto shell: " + shell.getId()  + ", image: " + image.getId());
	}
	
	public void copyToClipboard(int shellid, int imageid) {
		 ImageControl ctrl = getImageControl();
		 ctrl.copyToClipboard();
	}

	/**
	 * These overview callbacks do nothing here; the boolean ones return false.
	 */
	@Override
	public void selectionChanged() {

	}

	@Override
	public void viewSelected(boolean studyView) {

	}

	@Override
	public void viewStudy(CStudy cstudy) {

	}

	@Override
	public  boolean deleteStudy(CStudy cstudy) {
		return false;
	}

	@Override
	public void imageRightClicked(Object cdimage, int x, int y) {
	}

	@Override
	public void imageDblClicked(Object cdimage) {

	}

	@Override
	public void prepareImageDblClicked(Object cdimage) {

	}

	@Override
	public void setOverviewImages(boolean resetImageFrame) {

	}

	@Override
	public void refreshImageList(boolean flushOldImageList) {

	}

	@Override
	public void showOverview(boolean show) {

	}

	@Override
	public boolean getSelectedAsFullSized() {
		return false;
	}

	@Override
	public boolean deleteImage(Component source, CDecodedImage cdimage) {

		return false;
	}

	@Override
	public boolean inactivateImage(Component source, CDecodedImage cdimage) {

		return false;
	}

	@Override
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages) {
	}

	/**
	 * Requires the imaging service, which is cast to XRayModule.
	 */
	@Override
	public ImgContext getImageContext() {
		XRayModule xrayModule = (XRayModule )m_ImagingService;
		ImgContext m_ImgContext = xrayModule.getImageContext();
		return m_ImgContext;
	}

	@Override
	public IRxApplication getApp(){
		return m_App;
	}

	/**
	 * Saves annotations with saveToDb false, then exports every image of the current shell,
	 * unprocessed, into a zip. Example: "case1" becomes "case1.zip".
	 */
	public void exportAsSmileDesignProject(String filename) {

		System.out.println("SmileDesign:: exportAsSmileDesignProject");

		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

	    saveProjectToDatabase(false);
	    
		LinkedList<CDecodedImage> imgList = new LinkedList<CDecodedImage>();
		IShell shell = m_Project.getShell();

		for (IImage img : ((Shell)shell).getImages()) {
			LayerImage li = (LayerImage) img;
			CDecodedImage cd = li.getDecodedImage();
			imgList.add(cd);
		}


		System.out.println("exportAsSmileDesignProject: list has " + imgList.size() + " images. Annotations dump: ");
		
		XRayModule m_XRayModule = (XRayModule )m_ImagingService;
		
		if (!filename.endsWith(".zip")) {
			filename= filename.concat(".zip");
		}

		System.out.println("exportAsSmileDesignProject: filename:  " + filename);
		
		boolean sendAsProcessed = false;
		m_XRayModule.onSmileDesignZipExport(imgList, filename,sendAsProcessed);
		
	}

	/**
	 * Returns a list with one copy of the current display image with every registered painter
	 * drawn on it at scale 1, or null when no image is viewed.
	 */
	public LinkedList<CDecodedImage> getViewedImages() {

		LinkedList<CDecodedImage> images = null;

		if (getImageControl().getImageView().getViewImage() != null) {

			CDecodedImage current = getImageControl().getImageView().getViewImage();
			CDecodedImage temp = new CDecodedImage(current.getCImage());

			BufferedImage disp = current.getDisplayImage(false);

			BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2 = burned.createGraphics();
			g2.drawImage(disp, 0, 0, null);

			Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
			g2.setClip(0, 0, disp.getWidth(), disp.getHeight());

			IImageControlPaintListener.ImageControlPaintData paintData =
					new IImageControlPaintListener.ImageControlPaintData(
							g2,
							bounds,
							1.0d);

			m_ImageControlHandler.imageContolPaint(paintData);

			g2.dispose();

			temp.setImage(burned);
			temp.setDisplayImage(burned);
			temp.setProcessedImage(burned);

			images = new LinkedList<CDecodedImage>();
			images.add(temp);
		}
		return images;
	}

	@Override
	public void imagesLoaded(ImgContext imgContext) {
		// the patient's photos, loaded after the project was made or while the workspace is in
		// view, are offered while none is open
		if (isImageOpen() || (m_Project == null && !m_Panel.isShowing()))
			return;
		// Rebuilding drops the old project without saving it.
		if (m_Project != null)
			m_Project.cleanup();
		m_Project = null;
		setSelected();
	}

	public void setSelected() {

		System.out.println("SmileDesignUI::setSelected()");

		// On first selection an empty project with one empty shell is created, and a shell for
		// each of the patient's loaded smile photos. Later calls keep the existing project.
		if (m_Project ==  null) {
			m_Project = new Project(this);
			// While the image context is still loading, only the empty shell is created.
			System.out.println("created empty project: " + m_Project.getId());
			Shell shell = (Shell ) m_Project.createShell();
			System.out.println("created empty shell: " + shell.getId());
			m_Project.setShell(shell);
			ImgContext ctx = m_ImagingService != null ? getImageContext() : null;
			if (ctx != null && !((ImgLoader) ctx).isLoading()) {
				for (CDecodedImage cd : SmileDesignDB.getSmileImages(ctx)) {
					if (cd.getCImage().isSmileDesignIntraPhotoImage())
						continue;
					LayerImage face = loadFaceImage(cd, ctx);
					Shell photoShell = (Shell) m_Project.createShell();
					photoShell.addImage(face);
					photoShell.addImage(loadIntraImageFromFace(face, ctx));
				}
				sortAllByDateDesc();
			}
			m_ProjectImageBrowser.setProject(m_Project);
		}

		updateImageBrowserUI();
	}

	public void sortAllByDateDesc(){
		if ( m_Project != null){
			m_Project.sortAllByDateDesc();
		}
	}

	/* Progress Monitor Callbacks
	 * 
	 */
	protected void createProgressMonitor(String text){

		// Replaces any open monitor with a new one from 0 to 100, set to 30 at once; it decides
		// after 100 ms whether to pop up and can appear after 500 ms.
		System.out.println("createProgressMonitor: " + text);

		if( m_ProgressMonitor != null) {
			stopProgressMonitor();
		}
		
		m_ProgressMonitor = new ProgressMonitor(getDialogParent(), text,
                ResImg.L_PLEASE_WAIT, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(100);
		m_ProgressMonitor.setMillisToPopup(500);

		m_ProgressMonitor.setProgress(30);
	}

	protected void stopProgressMonitor(){
		if(m_ProgressMonitor != null) {
			m_ProgressMonitor.close();
			m_ProgressMonitor = null;
		}
	}

	protected void updateProgressMonitor(int n) {
		if(m_ProgressMonitor != null) {
			m_ProgressMonitor.setProgress(n);
		}
	}

	/**
	 * Collects the report: localised labels, the server logo, patient name, gender (U when
	 * unknown), id and age, the before, after, smile, teeth, annotated and intra images as PNG at
	 * print sizes, the tooth table, and the ratio and numbering labels. A patient must be set;
	 * returns null without a shell.
	 */
	protected SmileDesignReportData createReportContent(){

		if (m_Project == null || m_Project.getShell() == null) {
			return null;
		}
		
		SmileDesignReportData data = new SmileDesignReportData();

		// get localized strings and labels

		data.setLabelPatientInformation(ResImg.L_PATIENT);
		data.setLabelComments(ResImg.L_COMMENTS);
		data.setLabelClinicInformation(ResImg.L_CLINIC);

		data.setLabelRefferingClinic(RxText.L_NAME);
		data.setLabelContactEmail(ResImg.L_CLINIC_EMAIL);
		data.setLabelContactName(ResImg.L_CONTACT_NAME);

		data.setLabelPatientName(RxText.L_NAME);
		data.setLabelPatientId(ResourceLabels.L_PersonID);
		data.setLabelPatientAge(ResImg.L_PATIENT_AGE);
		data.setLabelPatientGender(ResourceLabels.L_Gender);

		data.setLabelBeforeAfter(ResImg.L_BEFORE_AFTER_IMAGES);
		data.setLabelSmileDesign(ResImg.L_SMILE_DESIGN);
		data.setLabelToothMeasurements(ResImg.L_TOOTH_MEASUREMENTS);
		data.setLabelAnnotations(ResImg.L_OTHER_IMAGES_STR);

		data.setDocumentTitle(ResImg.L_SMILEDESIGN_REPORT);

		// table header labels

		data.setLabelToothLength(RxText.L_HEIGHT);
		data.setLabelToothWidth(RxText.L_WIDTH);
		data.setLabelToothShade(ResImg.L_TOOTH_SHADE);

		// get logotype png from the server

		byte[] logoByteArray = null;

		try {
			logoByteArray = m_App.getBaseProxy().getSysFile("logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (logoByteArray != null && logoByteArray.length > 0) {
			data.setLogoImage(logoByteArray);
		}

		// get actual data content

		String patGender = m_Patient.getGender();
		String patName = m_Patient.getFirstName().trim() + " " + m_Patient.getLastName().trim();

		data.setDocumentDate(Calendar.getInstance()); // creation date

		data.setPatientName(patName);
		data.setPatientGender(patGender!= null ? patGender : "U");
		data.setPatientId(String.format("%d", m_Patient.getPersonID()));

		// Age is left out when the birth date is missing or the computed age is 0.
		int dob = m_Patient.getPerson().getDateOfBirth();

		int age = 0;
		if ( dob > 0){
			age = RxTimeTools.getAge(dob);
		}
		if ( age > 0){
			data.setPatientAge(String.format("%d", age));
		}

		// Fills m_BeforeImage, m_AfterImage, m_SmileAreaImage and m_ExportImage, which are read
		// next; the export render serves as the annotations picture.
		createSmileImagesForReport();

		TeethHolder th = m_Project.getShell().getTeethHolder();

		// create image data for smiledesign report
		BufferedImage beforeImage  = m_BeforeImage;
		BufferedImage afterImage   = m_AfterImage;
		BufferedImage smileImage   = m_SmileAreaImage;
		BufferedImage teethImage   = getTeethImage();
		BufferedImage annotationsImage = m_ExportImage;
		BufferedImage intraoralImage;

		intraoralImage = getIntraOralImage(true);

		// do image conversions

		if ( beforeImage != null){
			int dpi=150;
			BufferedImage img2 = resizeToPrint(beforeImage,dpi);
			byte[] pngdata = ImageTools.ImagetoPNG(img2, dpi);
			data.setBeforeImage(pngdata);
		}

		if ( afterImage != null){
			int dpi=150;
			BufferedImage img2 = resizeToPrint(afterImage,dpi);
			byte[] pngdata = ImageTools.ImagetoPNG(img2, dpi);
			data.setAfterImage(pngdata);
		}

		if ( smileImage != null){
			int dpi=300;
			BufferedImage img2 = resizeToPrint(smileImage,dpi);
			byte[] pngdata = ImageTools.ImagetoPNG(img2, dpi);
			data.setSmileImage(pngdata);
		}

		if ( teethImage != null){
			data.setTeethImage(ImageTools.ImagetoPNG(resizeToPrint(teethImage,150), 150));
		}

		if ( annotationsImage != null){
			int dpi=300;
			BufferedImage img2 = resizeToPrint(annotationsImage,dpi);
			byte[] pngdata = ImageTools.ImagetoPNG(img2, dpi);
			data.setAnnotationsImage(pngdata);
		}

		if ( intraoralImage != null){
			data.setIntraOralImage(ImageTools.ImagetoPNG(resizeToPrint(intraoralImage,150), 150));
		}

		// teeth table
		data.setToothMeasurements(getTeethMeasurements());

		if ( th != null) {
			boolean on = th.getGoldenRatioMode();
			data.setGoldenRatioOn(on);

			if ( on){
				data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_FDI22ADA10);
			} else {
				data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
			}
		} else {
			data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
		}

		if (m_ToothNumberStandard.equals("ADA")){
			data.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_ADA);
		} else {
			data.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_FDI);
		}

		return data;
	}

	/**
	 * Example: 3000 by 2000 at 150 dpi gives printScale 2, scale 7.27 and a target of about 825 by
	 * 550. It is reached in two passes: 1500 by 1000, then 750 by 500 raised to the target.
	 */
	private BufferedImage resizeToPrint(BufferedImage img, int dpi) {
		// images might be huge, halve them step by step down to the print size

		int wPrint = 275;
		int hPrint = 275;
		int printScale = dpi / 75;
		int w = img.getWidth();
		int h = img.getHeight();

		// An image under 275 pixels on either side gives a scale below 1 and is returned
		// unchanged. printScale is dpi / 75, so 150 dpi gives 2 and 300 dpi gives 4.
		double scale = Math.min((double) w / wPrint, (double) h / hPrint);
		if (scale > printScale) {
			double scaleFactor = printScale / scale;

			int targetWidth = (int) (w * scaleFactor);
			int targetHeight = (int) (h * scaleFactor);

			int loop =1;

			do {
				if (w > targetWidth) {
					w /= 2;
					if (w < targetWidth) {
						w = targetWidth;
					}
				}

				if (h > targetHeight) {
					h /= 2;
					if (h < targetHeight) {
						h = targetHeight;
					}
				}
				
				// Each pass produces an RGB image, so any alpha is lost.
				BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				ImageTools.bilinearScale(img2, img, null);
				
				System.out.println(
						"resizeToPrint: ["  + loop + "] img: " + img.getWidth() + "," + img.getHeight() +
						" dpi: " + dpi + " to img: " + img2.getWidth() + "," + img2.getHeight() + " scale: " + scale +
						" printScale: " + printScale +
						" scaleFactor: " + scaleFactor);
				
				img=img2;
				
				loop++;

			} while (w > targetWidth || h > targetHeight);
			
		}
		
		return img;
	}
	

	private boolean needForAnnotationImage() {

		ImageControl ctrl = getImageControl();

		if (ctrl == null || ctrl.getImageView() == null) {
			return false;
		}
		
		Shell shell = m_Project.getShell();
		
		if ( shell != null && shell.getIntraImage() != null){
			return true;
		}


		// annotation types that may affect image content
		int[] annos_type = {2, 7, 6, 53, 31, 1, 21, 22, 20, 12, 4, 3, 8, 11, 41};

		CDecodedImage current = ctrl.getImageView().getViewImage();
		CImage cimg = current.getCImage();
		LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();

		for (CAnnotation an : annos) {
			int t = an.getType();
			for (int j=0; j < annos_type.length; j++) {
				if (t == annos_type[j]) {
					return true;
				}
			}
		}
		return false; 
	}

	/**
	 * Lists every visible tooth of a copy of the holder, in reverse order, with box height and
	 * width in mm and the number in the current standard. The ratio has two decimals in
	 * golden-ratio mode and is an integer percent otherwise; the shade is its name, or RGB text
	 * when the name is missing or "custom".
	 */
	private Collection<ToothMeasurements> getTeethMeasurements() {

		Collection<ToothMeasurements> list = new ArrayList<>();

		TeethHolder th = m_Project.getShell().getTeethHolder();

		if ( th == null) {
			return list;
		}

		// iterate all teeth

		ArrayList<IControl> teeth = new ArrayList<>();

		teeth.addAll(th.copy(th.getTeeth()));
		
		System.out.println("getTeethMeasurements() : got teeth count: " + teeth.size());

		// Reversing puts the teeth in the opposite order to the holder's list.
		Collections.reverse(teeth);

		for (IControl c : teeth) {

			Tooth t = (Tooth) c;
			
			if ( t == null || !t.isVisible()) { // invisible teeth are not listed
				continue;
			}
			
			t.updatePoints();

			ToothMeasurements tt = new ToothMeasurements();

			tt.setToothHeight(String.format("%.2f mm", t.getBoxHeight()));
			tt.setToothWidth(String.format("%.2f mm", t.getBoxWidth()));
			tt.setToothNumber(String.format("%s", t.getToothNumber(m_ToothNumberStandard)));

			if (t.isGoldenRatioOn()){
				tt.setToothRatio(String.format("%.2f", t.getBoxRatio()));
			} else {
				tt.setToothRatio(String.format("%d %%", (int) t.getBoxRatio()));
			}

			Color color = t.getShade();
			String strShade = t.getShadeName();

			if ( (strShade == null  || strShade.isEmpty()) || strShade.equalsIgnoreCase("custom")){
				if ( color != null){
					strShade = String.format("(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue());
				}
			}

			tt.setToothShade(strShade);
			list.add(tt);
		}
		return list;
	}
	
	public BufferedImage getAnnotationsImage() {
		return m_AnnotationsImage;
	}

    /**
     * Draws copies of the smile area and teeth holder on the display image and crops around the
     * holder, grown by half its size on each side. Returns null when there is no holder, and the
     * plain display image when no image is viewed.
     */
    public BufferedImage getSmileImage(){

        BufferedImage img = null;
        img=getImageControl().getImageView().getDisplayImage();
        if(getImageControl().getImageView().getViewImage()!=null){
                ImageView view = getImageControl().getImageView();
                CDecodedImage current = view.getViewImage();
                new CDecodedImage(current.getCImage());
                BufferedImage disp = current.getDisplayImage(false);
                BufferedImage burned =new BufferedImage(disp.getWidth(),disp.getHeight(),BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = burned.createGraphics();
    	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    			g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    			g2.drawImage(disp,0,0, null);

    	          Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
                  g2.setClip(0, 0, disp.getWidth(), disp.getHeight());
                  SmileArea smilearea=m_Project.getShell().getSmileArea();
                  if(smilearea!=null && smilearea.isVisible())
                  {
                	  smilearea = smilearea.copy();
                	  smilearea.setImage(view);
                	  smilearea.clearCacheBufferes();
                	  smilearea.setVisible(true);
                	  smilearea.draw(g2, bounds, view.getZoomFactor());
                  }
                  
                  TeethHolder th =m_Project.getShell().getTeethHolder();
                  if(th!=null)
                  {
                	  th=th.copy();
                	  th.m_forcemac=false;
                	  th.setVisible(true);
  					th.setViewScale(0.1);
  					th.setOutlineStyle(true);
  					th.setAnnotations(false);
  					th.setToothEditEnabled(false);//supress dots and transparent area should be painted
  					th.setShowEmptyBoxes(false);
  					th.setShowOutlines(false);

  					th.setSmileArea( smilearea);
  					th.calcBoxPoints();
  					th.draw(g2, bounds, 0.1);
                  }

    			g2.dispose();
    			img=burned;
    			
    			if(th!=null)
    			{
    			    Rectangle r=th.getBoundBox();
    			    int gapX=(int)((r.getWidth())/2);
                    int gapY=(int)((r.getHeight())/2);
                    r.x-=gapX;r.y-=gapY;r.width+=gapX*2;r.height+=gapY*2;
    			    if(r.x<1) r.x=1;
    			    if(r.y<1) r.y=1;
    			    if(r.y+r.height>burned.getHeight()) r.height=burned.getHeight()-r.y-1;
                    if(r.x+r.width>burned.getWidth()) r.width=burned.getWidth()-r.x-1;
    			    
    			    System.out.println("getSmileImage: crop: pos:("+r.x+","+r.y+"), size:("+r.width+","+r.height+") ");
    			    img=ImageTools.cropImage(burned, r.x,r.y,r.x+r.width,r.y+r.height,true);
    			}else img=null;

        }
        return img;
    }
    /**
     * Renders the holder alone at 800 by 600 through SmileDesignImageGenerator; null without a
     * holder.
     */
    public BufferedImage getTeethImage(){
    	TeethHolder th =m_Project.getShell().getTeethHolder();
    	if(th==null) return null;
		return SmileDesignImageGenerator.getTeethImage2(th, true, 800, 600, false);
    }
    /**
     * Draws an opaque copy of the holder with boxes, outlines and annotations, and crops around
     * the teeth bounds with a margin of caliber times 1000 pixels on each side.
     */
    public BufferedImage getTeethImageA(){

        BufferedImage img = null;
        img=getImageControl().getImageView().getDisplayImage();
        if(getImageControl().getImageView()!=null){
                ImageView view = getImageControl().getImageView();
                BufferedImage disp = view.getViewImage().getDisplayImage(false);

                BufferedImage burned =new BufferedImage(disp.getWidth(),disp.getHeight(),BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = burned.createGraphics();
    	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    			
                 Rectangle rect = new Rectangle(disp.getWidth(),disp.getHeight());
      			TeethHolder th =m_Project.getShell().getTeethHolder();
      			if(th!=null)
      			{
      				th=th.copy();
      				th.m_forcemac=false;
      				th.setVisible(true);
      				th.setOutlineStyle(true);
      				th.setAnnotations(true);
      				th.setToothEditEnabled(false);//supress dots and transparent area should be painted
      				th.setShowEmptyBoxes(false); 
      			    th.setShowBoxes(true); 
      			    th.setShowOutlines(true);
      			    th.setSimTransparency(0);
      			    th.setTransparency(0);
      				th.setSmileArea(null);
      				th.calcBoxPoints();
      				th.setTextFadeOut(false);
      				th.draw(g2, rect, 1.0);
      			}

    			g2.dispose();
    			img=burned;
    			if(th!=null)
    			{
    			    Rectangle r=th.getBoundsTeeth();
    			    double ps=th.getCaliber();
    			    // A caliber outside 0.001 to 1.0 becomes 12 / 70, which gives a margin of
    			    // about 171 pixels.
    			    if(ps <0.001 || ps > 1.0) ps=12.0/70.0;
    			    r.x -= ps * 10.0 * 100.0;r.y -= ps * 10.0 * 100.0;
    			    r.height += ps * 20.0 * 100.0; r.width += ps * 20.0 * 100.0;
    			    
    			    if(r.x<1) r.x=1;
    			    if(r.y<1) r.y=1;
    			    if(r.y+r.height>burned.getHeight()) r.height=burned.getHeight()-r.y-1;
                    if(r.x+r.width>burned.getWidth()) r.width=burned.getWidth()-r.x-1;
                    
    			    System.out.println("getSmileImage: crop: pos:("+r.x+","+r.y+"), size:("+r.width+","+r.height+") calib: "+ps);
    			    img=ImageTools.cropImage(burned, r.x,r.y,r.x+r.width,r.y+r.height,true);
    			}else img=null;

        }
        return img;
    }


    /**
     * Returns a copy of the intra image's original pixels or null without one. With bWithTeeth, an
     * opaque outline of a copied holder, converted to intra coordinates, is drawn on it.
     */
    public BufferedImage getIntraOralImage(boolean bWithTeeth)
    {
        BufferedImage img = null;
        if(m_Project != null 
        		&& m_Project.getShell()!= null
        		&& m_Project.getShell().getIntraImage()!= null)
        {
	    	Shell shell= m_Project.getShell();
        	img = ((LayerImage)shell.getIntraImage()).getOriginalImage();

        	img = ImageTools.createCopy(img);
            if(bWithTeeth)
            {
            	TeethHolder th =shell.getTeethHolder();
            	if(th!=null){
                    th = th.copy();
                     
                    TeethHolderController controller = new TeethHolderController(null,th);
                    // Works on the copy, so the shell's holder keeps face coordinates.
                    adjustTeethHolderToIntraImage(th,controller);
                    controller = new TeethHolderController(null,th);
                    th.setContoller(controller);
                    LayerImage intra = (LayerImage)shell.getIntraImage();
                    Graphics2D g2d = img.createGraphics();
        	        SetRenderingHints.setRenderingHints(g2d);
        	          Rectangle bounds = new Rectangle(0, 0, img.getWidth(), img.getHeight());
                    th.setTransparency(0);
                    th.setShowOutlines(true);
                    th.setOutlineStyle(Color.DARK_GRAY);
                    th.setViewScale(0.5);
                    th.drawSimpleShapeStyle(g2d, bounds, true);

                    g2d.dispose();
            	}
            }
        }
        return img;
    }

    BufferedImage getBeforeImage() {
        return m_BeforeImage;
    }

    /**
     * Produces the unmodified view image with or without crop, copied at the original bit depth,
     * then restores the crop flag and replays annotations on the live image.
     */
    BufferedImage getBeforeImage(boolean cropped) {
        BufferedImage image = null;

        ImageView imageView = getImageControl().getImageView();
        if (imageView != null) {
            CDecodedImage cd = imageView.getViewImage();
            boolean wasCropped = cd.imageCropEnabled();
            cd.setImageCropEnabled(cropped);
            cd.regenerateImage();
            cd.getDisplayImage(false);

            BufferedImage img = cd.getProcessedImage();
            if (img == null) {
                img = cd.getOrigImage();
            }
            if (cropped) {
                image = cd.getImageCroppedImage(img, false);
            } else {
                image = img;
            }

            int bitsPerPixel = ImageTools.getBitDepth(cd.getOrigImage());
            image = ImageTools.copyImageData(image, null, bitsPerPixel);

            cd.setImageCropEnabled(wasCropped);
            CloneBrushListener.replayAnnotations(cd);
        }

        return image;
    }

    /**
     * Finishes editing and opens the report dialog, which builds its data through
     * createReportContent. On return value 0 with an existing file, the report is attached to the
     * patient and opened with the desktop handler; a failure in either step is printed.
     */
    protected void onSaveReport() {

        if (!m_PermissionService.authorizedForPrinting()) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }
        if (!isImageOpen()) {
            return;
        }

        finishCurrentControl();
        
        SmileDesignReportDlg2 dlg = new SmileDesignReportDlg2(getDialogParent(), 
        		m_App.getImagingProxy(), m_App.getBaseProxy(), m_Patient, m_CUser);
        dlg.setReportDataProvider(new ReportDataProvider() {
            @Override
            public SmileDesignReportData getReportData() {
                return createReportContent();
            }
        });

        dlg.setVisible(true);

        if (dlg.getReturnValue() == 0) {
            File file = dlg.getFile();
            if (file != null && file.exists()) {

				try {
					System.out.println("Saving report as atachment for the patient");
					AttachmentPanel.insertAttachment(m_App, file, "Smile Design Report", AttributeType.getTag(AttributeType.CUSTOM));
				} catch (Exception e) {
					e.printStackTrace();
				}

                try {
                    Desktop dt = Desktop.getDesktop();
                    dt.open(file);

                } catch (Exception e) {
                	e.printStackTrace();
                }

            }
        }
    }

    

    /**
     * Saves the view position, ends editing and releases all painters and controllers.
     */
    public void onCloseShell() {
        saveImageViewPosition();
        finishCurrentControl();
        releaseAllCurrentControls();
    }
    /**
     * Fetches the shared undo manager once and parents it to the main frame; from then on the
     * create*Undo methods record steps.
     */
    public void enableUndoManager() {

    	if(m_UndoManager==null){
            System.out.println("SmileDesignUI::enableUndoManager(): getting instance");
        	m_UndoManager=getUndoManager();
        	m_UndoManager.setFrame(m_App.getMainFrame());
            System.out.println("SmileDesignUI::enableUndoManager(): showUI");
        }
    }

    /**
     * Records a delete. The value is a copy of the deleted area; the undo value is a copy of a
     * different area still in the shell, or none. Redo removes the area through
     * handleUndoCommandSmileArea(true); undo installs a copy of the stored value.
     */
    private void createUndoCommandDeleteSmileArea(IControl smileArea) {
        if(m_UndoManager==null || smileArea==null || m_Project == null)  return;
        if(m_Project.getShell()== null)  return;

        SmileArea sa = (SmileArea) smileArea;
        sa = sa.copy();
        sa.setContoller(null);
        
        // The shell still holds the deleted area: after the deletion there is none.
        SmileArea saOld = m_Project.getShell().getSmileArea();
        if(saOld!=null && saOld != smileArea) {
        	saOld = saOld.copy();
        	saOld.setContoller(null);
        } else
        	saOld = null;
        if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - create Undo Object: "+ sa.getUUID());
        UndoCommand cmd = UndoCommand.createCmd(this, "ACP.CMD_DELETE", sa, saOld);
        cmd.setDesc("SmileArea: "+"Delete");

        cmd.setExecutor(new IUndoCommandExecute() {
        	@Override
			public void Redo(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - Execute");
        		handleUndoCommandSmileArea(cmd,true);
			}

        	@Override
			public void Undo(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - Undo");
        		handleUndoCommandSmileArea(cmd,false);
			}
        	@Override
			public void Dispose(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - Dispose");
			}
		});
        m_UndoManager.addCommand(cmd);

    }
    /**
     * Replaces the shell's smile area with the given one and starts editing it. The old controller
     * and painter are torn down, the teeth are hidden, a painter is registered at
     * ZORDER_SMILEAREA_PAINT, and a new ControlWithPointsController is enabled and linked to the
     * teeth holder.
     */
    public void createSmileAreaController(SmileArea smile) {
    	if(m_Project == null || m_Project.getShell()== null)  return;
    	
        
        onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
            finishCurrentControl();

        if (m_SmileAreaPaintListener != null) {
            m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
        }
        showTeeth(false);
        
        m_SmileAreaPaintListener = null;
        m_Control = null;
        m_SmileAreaControl = null;
        m_SmileAreaController = null;
        Shell shell = m_Project.getShell();
        
    	SmileArea sa=shell.getSmileArea();
    	if(sa!=null ) {
    		sa.setContoller(null);
            System.out.println("createSmileAreaController: replace current SA :"+ sa.getUUID());
    	}
    	shell.removeSmileArea();
    	
    	if(smile!=null) {
            System.out.println("createSmileAreaController: with the undo SA: "+ ((smile!=null) ? smile.getUUID():"null"));
    		shell.addControls(smile);
    	}

        ImageControl imageControl = getImageControl();
        m_SmileAreaPaintListener  = new ImagePaint(shell, imageControl, smile);
        m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, ZORDER_SMILEAREA_PAINT);
        smile.setVisible(true);
        ControlWithPointsController controller = new ControlWithPointsController(imageControl, smile);
        controller.setScale(smile.getScale());
        controller.setDotScale(2.0);
        smile.setContoller(controller);
        smile.setSelected(true);
        m_Control = smile;
	    m_Controller = controller;
	    m_SmileAreaControl = smile;
	    m_SmileAreaController = controller;
	    
	    TeethHolder th =shell.getTeethHolder();
	    if(th!=null){
	    	th.setSmileArea(smile);
	    }
	       
	    onEnableController(imageControl, m_Controller, ZORDER_SMILEAREA_CONTROLLER);
        imageControl.getImagePanel().repaint();
        setButtonState(102, true);
        showTeeth(false);
        shell.setModified();
        imageControl.repaint();
    }

    /**
     * With bRemove set, the current area is removed and a copy of the command's "UndoValue" is
     * installed when there is one. Without it, the area becomes a copy of the command's "Value"
     * (the created or deleted area), dereferenced without a check.
     */
    private void handleUndoCommandSmileArea(UndoCommand cmd, boolean bRemove) {
    	// Both branches first tear down the smile controller and painter, so the replaced area is
    	// neither drawn nor editable.
    	if(bRemove){

    		System.out.println("handleUndoCommandSmileArea() - Redo");

    		Shell shell = m_Project.getShell();

            
            onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
                finishCurrentControl();

            if (m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
            }
            
            m_SmileAreaPaintListener = null;
            m_Control = null;
            m_SmileAreaControl = null;
            m_SmileAreaController = null;

	    	SmileArea sa=shell.getSmileArea();
	    	if(sa!=null ) {
	    		sa.setContoller(null);
				shell.removeSmileArea();
				System.out.println("redo: remove current SA :"+ sa.getUUID());

		        ImageControl  imageControl = getImageControl();
		        imageControl.repaint();
	    	}
		    TeethHolder th =shell.getTeethHolder();
		    if(th!=null){
		    	th.setSmileArea(null);
		    }

	        // With no undo value the area simply stays removed.
	        SmileArea smile = (SmileArea) cmd.getValue("UndoValue");
	        if(smile==null) return;
	        
	        // A copy goes into the shell, so the stored value can be replayed again later.
	        smile = smile.copy();
	    	if(smile!=null) {
	            System.out.println("redo: with the undo SA: "+ ((smile!=null) ? smile.getUUID():"null"));
	    		shell.addControls(smile);
	    	}


	    	ImageControl imageControl = getImageControl();
            m_SmileAreaPaintListener  = new ImagePaint(shell, imageControl, smile);
            m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, ZORDER_SMILEAREA_PAINT);
            smile.setVisible(true);

    	    th =shell.getTeethHolder();
    	    if(th!=null){
    	    	th.setSmileArea(smile);
    	    }
            
            m_Control = smile;
            m_SmileAreaControl = smile;
    	    
    	    onEnableController(imageControl, m_Controller, ZORDER_SMILEAREA_CONTROLLER);
            imageControl.getImagePanel().repaint();
	        shell.setModified();
	        imageControl.repaint();
    	}else {
    		System.out.println("handleUndoCommandSmileArea() - Undo");

            onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
                finishCurrentControl();

            if (m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
            }
            
            m_SmileAreaPaintListener = null;
            m_Control = null;
            m_SmileAreaControl = null;
            m_SmileAreaController = null;

            Shell shell = m_Project.getShell();
	    	SmileArea sa=shell.getSmileArea();
	    	if(sa!=null ) {
	    		sa.setContoller(null);
	            System.out.println("undo: replace current SA :"+ sa.getUUID());
	    	}

	    	shell.removeSmileArea();
	        SmileArea smile = (SmileArea) cmd.getValue("Value");

	        smile = smile.copy();
	    	if(smile!=null) {
	            System.out.println("undo: with the undo SA: "+ ((smile!=null) ? smile.getUUID():"null"));
	    		shell.addControls(smile);
	    	}
            ImageControl  imageControl = getImageControl();
            m_SmileAreaPaintListener  = new ImagePaint(shell, imageControl, smile);
            m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, ZORDER_SMILEAREA_PAINT);
            smile.setVisible(true);

    	    TeethHolder th =shell.getTeethHolder();
    	    if(th!=null){
    	    	th.setSmileArea(smile);
    	    }
            
            m_Control = smile;
            m_SmileAreaControl = smile;
    	    
    	    onEnableController(imageControl, m_Controller, ZORDER_SMILEAREA_CONTROLLER);
            imageControl.getImagePanel().repaint();
	        shell.setModified();
	        imageControl.repaint();

    	}
    	updateObjectBrowser();
    }
    /**
     * Records a create. The value is a copy of the new area; the undo value is none while the
     * shell's area is this one. Undo removes the area and installs the undo value if any; redo
     * installs a copy of the stored area.
     */
    private void createUndoCommandCreateSmileArea(IControl smileArea) {
        if(m_UndoManager==null || m_Project == null) 
        		return;
        if(m_Project.getShell()== null)  			
        	return;

        SmileArea sa = (SmileArea) smileArea;
        sa = sa.copy();
        sa.setContoller(null);
        
        // The shell holds the created area already: before it there was none.
        SmileArea saOld = m_Project.getShell().getSmileArea();
        if(saOld!=null && saOld != smileArea) {
        	saOld = saOld.copy();
        	saOld.setContoller(null);
        } else
        	saOld = null;
        if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandCreateSmileArea() - create Undo Object: "+ sa.getUUID());
        UndoCommand cmd = UndoCommand.createCmd(this, "ACP.CMD_CREATE", sa, saOld);
        cmd.setDesc("Smile Area: "+"Create");

        cmd.setExecutor(new IUndoCommandExecute() {
        	@Override
			public void Redo(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandCreateSmileArea() - Execute");
        		handleUndoCommandSmileArea(cmd,false);
			}

        	@Override
			public void Undo(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandCreateSmileArea() - Undo");
        		handleUndoCommandSmileArea(cmd,true);

			}
        	@Override
			public void Dispose(UndoCommand cmd) {
        		if(DEBUG) System.out.println("SmileDesignUI::createUndoCommandDeleteSmileArea() - Dispose");
			}
		});
        m_UndoManager.addCommand(cmd);

    }
	
	/**
	 * Records a delete while the shell still holds the holder, so value and undo value are both
	 * copies of it. Undo copies the stored holder back into the shell, into its holder or as a new
	 * one; redo removes it again.
	 */
	private void createUndoCommandDeleteTeeth( IControl c) {
		if (m_UndoManager == null || m_Project == null || m_Project.getShell() == null)
			return;
		TeethHolder th = (TeethHolder)c;
		if (th == null)
			return;
		// copy current THC
		th = th.copy();
		th.setContoller(null);
		TeethHolder oldTh = m_Project.getShell().getTeethHolder();
		if (oldTh != null) {
			oldTh = oldTh.copy();
			oldTh.setContoller(null);
		}
		UndoCommand cmd = UndoCommand.createCmd(this, "THC.CMD_DELETE", th, oldTh );
		cmd.setDesc("Teeth: Delete");
		cmd.setExecutor( new IUndoCommandExecute() {
			
			@Override
			public void Redo(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - Execute");
				handleUndoCommandDeleteTeeth(cmd,false);
			}
			
			@Override
			public void Undo(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - Undo");
				handleUndoCommandDeleteTeeth(cmd,true);
			}
			
			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - Dispose");
				
			}
		});
		m_UndoManager.addCommand(cmd);
	}
	
	/**
	 * Pairs copies of the new holder (value) and of the holder before the change (undo value, or
	 * none), with controllers detached from both copies.
	 */
	private void createUndoCommandCreateTeeth( TeethHolder th, TeethHolder oldth) {
		if (m_UndoManager == null)
			return;
		
		if (oldth != null) {
			oldth = oldth.copy();
			oldth.setContoller(null);
		}
		if (th != null) {
			th = th.copy();
			th.setContoller(null);
		}
		if (DEBUG)
			System.out.println("createUndoCommandCreateTeeth: th: "+(th != null ? th.getUUID():"null")+" oldth: "+(oldth != null ? oldth.getUUID():"null"));
		UndoCommand cmd = UndoCommand.createCmd(this, "THC.CMD_CREATE", th, oldth );
		cmd.setDesc("Teeth: Create");
		cmd.setExecutor( new IUndoCommandExecute() {
			
			@Override
			public void Redo(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandCreateTeeth() - Execute");
				handleUndoCommandCreateTeeth(cmd,false);
			}
			
			@Override
			public void Undo(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandCreateTeeth() - Undo");
				handleUndoCommandCreateTeeth(cmd,true);
			}
			
			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandCreateTeeth() - Dispose");
				
			}
		});
		m_UndoManager.addCommand(cmd);
	}
	
	/**
	 * handles the teeth holder controller create/delete actions for the undo/redo manager
	 */
	private void handleUndoCommandTeethOld2( UndoCommand cmd, boolean bUndo) {
		if (bUndo) {
			// undo 
			System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - THC UNDO");
			ImageControl imageControl = this.getImageControl();
			Shell shell = m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();
			// copy new undo TH Controller to shell obj. holder
			replaceTeethHolder(th,(TeethHolder)cmd.getValue("UndoValue"));
			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
		}
		else {
			// redo
			ImageControl imageControl = this.getImageControl();
			Shell shell = m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();
			// copy new redo TH Controller to shell obj. holder
			replaceTeethHolder(th,(TeethHolder)cmd.getValue("Value"));

			if (SmileDesignUI.DEBUG)
				System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - THC REDO");
			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
		}
	}
	/**
	 * handles the teeth holder controller insert command for the undo redo manager
	 */
	private void handleUndoCommandCreateTeeth( UndoCommand cmd, boolean bUndo) {
		// Undo tears down the teeth controller, then either copies the previous holder into the
		// shell's holder and starts a controller, or, with no previous holder, keeps the current
		// one under "Removed" and removes it. Redo tears down the same way, then copies the stored
		// state into the shell's holder, or brings back the removed one, and starts a controller
		// on it.
		if (bUndo) {
			// undo 
			System.out.println("SmileDesignUI::handleUndoCommandCreateTeeth() - THC UNDO");
			ImageControl imageControl = this.getImageControl();
			Shell shell = m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();

			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			// release controller points / pointer
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			// A null undo value means no holder existed before the creation.
			TeethHolder UndoTH = (TeethHolder)cmd.getValue("UndoValue");
			
			// recreate the previous TH controller
			if ( ( (UndoTH != null) && (th != null) ) ) {
				System.out.println("THC CREATE UNDO: restore TH :"+(UndoTH != null ? UndoTH.getUUID():"null"));
				// copy UndoTH to th object
				replaceTeethHolder(th,UndoTH);

				m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,ZORDER_TEETHOLDER);
				th.setVisible(true);
				
				TeethHolderController controller = new TeethHolderController(imageControl,th);
				th.setContoller(controller);
				controller.setSelected(true);
				m_TeethControl = th;
				m_Control = th;
				m_Controller = controller;
				m_TeethHolderController = controller;
				onEnableController(imageControl, m_Controller,ZORDER_TEETHOLDER_CONTROLLER);
				m_TeethHolderController.setSelected(true);
			} else if (UndoTH == null) {
				// no holder stood before the creation, so the created one goes; redo puts it back
				cmd.setValue("Removed", th);
				shell.removeTeethHolder();
			}

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
		}
		else {
			// redo
			ImageControl imageControl = this.getImageControl();
			Shell shell = m_Project.getShell();

			System.out.println("SmileDesignUI::handleUndoCommandCreateTeeth() - THC REDO");

			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			if (m_TeethHolderController != null) {
				System.out.println("THC CREATE REDO, current THC :" +(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));
			}
			// release controller points / pointer
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			TeethHolder th = shell.getTeethHolder();
			TeethHolder thRedo = (TeethHolder)cmd.getValue("Value");
			
			if ( thRedo == null) {
				System.out.println("THC REDO: remove current TH :"+(th != null ? th.getUUID():"null"));
				shell.removeTeethHolder();
			}
			
			// reuse th obj. from undo, change with redo values
			if (thRedo != null) {
					// With no holder in the shell, the one the undo removed comes back with the redo
					// values (the later steps act on it), else a copy: the stored snapshot is never
					// handed to the shell directly.
					if (th == null) {
						System.out.println("TH was null, using thRedo");
						th = cmd.getValue("Removed") != null ? (TeethHolder) cmd.getValue("Removed") : thRedo.copy();
						replaceTeethHolder(th, thRedo);
						shell.addControls(th);
					}
					else {
						System.out.println("THC REDO: replace TH :"+(th != null ? th.getUUID():"null") + " with REDO TH: "+(thRedo != null ? thRedo.getUUID():"null"));
						replaceTeethHolder(th,thRedo);
					}

				m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,ZORDER_TEETHOLDER);
				th.setVisible(true);
				
				TeethHolderController controller = new TeethHolderController(imageControl,th);
				th.setContoller(controller);
				m_TeethControl = th;
				m_Control = th;
				m_Controller = controller;
				m_TeethHolderController = controller;
				onEnableController(imageControl, m_Controller,ZORDER_TEETHOLDER_CONTROLLER);
				m_TeethHolderController.setSelected(true);
			}
			
			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
	    	
		}
		updateObjectBrowser();
	}
	
	/**
	 * creates a Teeth controller UI/controller based on the UndoTH holder value; it overwrites the current teeth holder
	 * with the assumption that we are in a undo
	 * @param UndoTH
	 */
	public TeethHolderController createTeethHolderController(TeethHolder UndoTH) {

		// Needs a project with a current shell. Any active teeth controller and painter are torn
		// down first.
		if ((m_Project == null) || (m_Project.getShell()==null))
			return null;

		ImageControl imageControl = this.getImageControl();
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		TeethHolderController controller;

		// deactivate controller
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();
		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		// release controller points / pointer
		m_TeethContolPaintListener = null;
		m_Control = null;
		m_TeethControl = null;
		m_TeethHolderController = null;
		m_Controller = null;

		// copy undo holder back to shell teeth holder obj.
		if ( th != null ) {
			System.out.println("replaceTeethHolder");
			replaceTeethHolder(th,UndoTH);
		}
		else {
			// With no holder in the shell, a copy is added, so the passed holder stays unchanged.
			th = UndoTH.copy();
			System.out.println("add UndoTH copy");
			shell.addControls(th);
			}

		m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,ZORDER_TEETHOLDER);
		th.setVisible(true);
		controller = new TeethHolderController(imageControl,th);
		th.setContoller(controller);
		controller.setSelected(true);
		m_TeethControl = th;
		m_Control = th;
		m_Controller = controller;
		m_TeethHolderController = controller;

		// re-activate TH controller
		onEnableController(imageControl, m_Controller,ZORDER_TEETHOLDER_CONTROLLER);
		m_TeethHolderController.setSelected(true);
		this.setButtonState(101, true);
		
		return controller;
	}

	
	/**
	 * create a new teeth controller for current TH obj of the shell
	 */
	public TeethHolderController createTeethHolderController() {

		if ((m_Project == null) || (m_Project.getShell()==null))
			return null;

		ImageControl imageControl = this.getImageControl();
		Shell shell = m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		TeethHolderController controller;

		// deactivate controller
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();
		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		// release controller points / pointer
		m_TeethContolPaintListener = null;
		m_Control = null;
		m_TeethControl = null;
		m_TeethHolderController = null;
		m_Controller = null;

		if (th == null) {
			System.out.println("createTeethHolderController - th is null");
			return null;
		}
		m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,ZORDER_TEETHOLDER);
		th.setVisible(true);
		controller = new TeethHolderController(imageControl,th);
		th.setContoller(controller);
		controller.setSelected(true);
		m_TeethControl = th;
		m_Control = th;
		m_Controller = controller;
		m_TeethHolderController = controller;

		// re-activate TH controller
		onEnableController(imageControl, m_Controller,ZORDER_TEETHOLDER_CONTROLLER);
		m_TeethHolderController.setSelected(true);
		this.setButtonState(101, true);

		showTeeth(true);
		return controller;
	}
	public TeethHolder getTeethHolder () {
		if ((m_Project == null) || (m_Project.getShell()==null))
			return null;
		return m_Project.getShell().getTeethHolder();
	}
	/**
	 * Undo restores the stored holder into the shell, copying into an existing one or adding a
	 * copy, and starts a selected controller on it. Redo tears the controller down and removes the
	 * holder.
	 */
	private void handleUndoCommandDeleteTeeth( UndoCommand cmd, boolean bUndo) {
		if (bUndo) {
			// undo 
			if (DEBUG)
				System.out.println("SmileDesignUI::handleUndoCommandDeleteTeeth() - THC UNDO");
			ImageControl imageControl = this.getImageControl();
			Shell shell = m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();

			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			// release controller points / pointer
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			TeethHolder UndoTH = (TeethHolder)cmd.getValue("UndoValue");
			
			// restore removed TH controller
			if (UndoTH != null) {
				if (DEBUG)
					System.out.println("THC DELETE UNDO: restore undo TH :"+(UndoTH != null ? UndoTH.getUUID():"null") + " shell.Th: "+(th != null ? th.getUUID():"null"));
				// copy old undo holder back to shell teeth holder obj.
				if ( th != null ) {
					if (DEBUG)
						System.out.println("replaceTeethHolder");
					replaceTeethHolder(th,UndoTH);
				}
				else {
					th = UndoTH.copy();
					if (DEBUG)
						System.out.println("add UndoTH copy");
					shell.addControls(th);
				}

			m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
			m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,ZORDER_TEETHOLDER);
			th.setVisible(true);
			
			TeethHolderController controller = new TeethHolderController(imageControl,th);
			th.setContoller(controller);
			controller.setSelected(true);
			m_TeethControl = th;
			m_Control = th;
			m_Controller = controller;
			m_TeethHolderController = controller;

			// re-activate TH controller
			onEnableController(imageControl, m_Controller,ZORDER_TEETHOLDER_CONTROLLER);
			m_TeethHolderController.setSelected(true);
			}

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
		}
		else {
			// redo
			ImageControl imageControl = this.getImageControl();
			Shell shell = m_Project.getShell();

			if (DEBUG)
				System.out.println("SmileDesignUI::handleUndoCommandDeleteTeeth() - THC REDO");

			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			if (m_TeethHolderController != null && DEBUG) {
				System.out.println("THC DELETE REDO: remove current THC :" +(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));
				}
			// release controller points / pointer
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			shell.removeTeethHolder();

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
	    	
		}
		updateObjectBrowser();
	}

	/**
	 * Copies newTH's state into th with set and recomputes its points, so th keeps its place in
	 * the shell. A null newTH only tears down the teeth controller and painter and leaves th in
	 * place; a null th does nothing.
	 */
	private void replaceTeethHolder(TeethHolder th, TeethHolder newTH) {
		if (th == null) {
			System.out.println("replaceTeethHolder : th is null, skipped");
			return;
		}
		if (newTH == null) {
			System.out.println("replaceTeethHolder : newTH is null, disable controller");
			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			// release controller points / pointer												
			if (m_TeethHolderController != null ) {
				System.out.println("THC CREATE: remove current THC :" +(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));
			}
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			return;
		}
		System.out.println("replaceTeethHolder from history TH :"+(newTH != null ? newTH.getUUID():"null") + " to current TH: "+(th != null ? th.getUUID():"null"));
		th.set(newTH);
		th.updatePoints();
	}
	
	/**
	 * Records a slider change under a label chosen by which slider it is, passing UPDATE with the
	 * step. Replay sets the slider with its listeners detached, so no new step is recorded, then
	 * applies the value through the matching set*Value method.
	 */
	private void createUndoCommandSliders(final JSlider slider,int valNew, int valOld) {
		if (m_UndoManager == null)
			return;
		String cmdId = "Transparency";
		if (slider == m_SimTempSlider) {
			cmdId = "Simulation: Temp";
		}
		if (slider == m_SimTransparencySlider) {
			cmdId = "Simulation: Transparency";
		}
		if (slider == m_TransparencySlider) {
			cmdId = "Teeth: Transparency";
		}
		if (slider == m_TransparencyIntraSlider) {
			cmdId = "IntraOral: Transparency";
		}
		UndoCommand cmd = UndoCommand.createCmd(slider,cmdId,new Integer(valNew),new Integer(valOld));
		cmd.setExecutor( new IUndoCommandExecute() {
			
			@Override
			public void Redo(UndoCommand cmd) {
				JSlider slider = (JSlider)cmd.getValue("Object");
				int val = (Integer)cmd.getValue("Value");
				
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandSliders() - Execute value: "+val);
				// copy listeners from current transparency slider
				ChangeListener[] listeners = slider.getChangeListeners();
				// remove listeners from current transparency slider
				for (ChangeListener l:listeners) {
					slider.removeChangeListener(l);
				}
				// update slider
				slider.setValue(val);
				// re-add previous listeners to current transparency slider
				for (ChangeListener l:listeners) {
					slider.addChangeListener(l);
				}
				// update transparency
				
				if (slider == m_SimTempSlider) {
					if (DEBUG)
						System.out.println("Simulation Temp");
					setSimTempValue(val);
				}
				if (slider == m_SimTransparencySlider) {
					if (DEBUG)
						System.out.println("Simulation Transparency");
					setSimTransparencyValue(val);
				}
				if (slider == m_TransparencySlider) {
					if (DEBUG)
						System.out.println("Transparency Teeth");
					setTransparencyValue(val);
				}
				if (slider == m_TransparencyIntraSlider) {
					if (DEBUG)
						System.out.println("Transparency IntraOral");
					setTransparencyIntraValue(val);
				}
			}
			
			@Override
			public void Undo(UndoCommand cmd) {
				JSlider slider = (JSlider)cmd.getValue("Object");
				int val = (Integer)cmd.getValue("UndoValue");
				
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandSliders() - Undo value:"+val);
				// copy listeners from current transparency slider
				ChangeListener[] listeners = slider.getChangeListeners();
				// remove listeners from current transparency slider
				for (ChangeListener l:listeners) {
					slider.removeChangeListener(l);
				}
				// update slider
				slider.setValue(val);
				// re-add previous listeners to current transparency slider
				for (ChangeListener l:listeners) {
					slider.addChangeListener(l);
				}
				// update transparency
				if (slider == m_SimTempSlider) {
					if (DEBUG)
						System.out.println("Simulation Temp");
					setSimTempValue(val);
				}
				if (slider == m_SimTransparencySlider) {
					if (DEBUG)
						System.out.println("Simulation Transparency");
					setSimTransparencyValue(val);
				}
				if (slider == m_TransparencySlider) {
					if (DEBUG)
						System.out.println("Transparency Teeth");
					setTransparencyValue(val);
				}
				if (slider == m_TransparencyIntraSlider) {
					if (DEBUG)
						System.out.println("Transparency IntraOral");
					setTransparencyIntraValue(val);
				}
			}
			
			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandSliders() - Dispose");
				
			}
		});
		m_UndoManager.addCommand(cmd,UndoManager.UPDATE);
	}
	public UndoManager getUndoManager() {
		return UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
	}

    /**
     * Builds a shell from two given images with fixed fitting values and mapping points, without
     * saving them, and shows the overlay.
     */
    public void setTestImage(CDecodedImage cd, CDecodedImage cd2)
    {
        ImageControl c = getImageControl();
        c.setImage(cd, true, true);
        Shell shell = null;
        if (m_Project == null)
        {
            m_Project = new Project(this);
            m_ProjectImageBrowser.setProject(m_Project);
        }

        LayerImage li = new LayerImage(cd.getOrigImage());
        li.setType(0);
        li.updateDisplayImage();

        CDecodedImage cdImage =  li.getDecodedImage();
        CImage cimg = cdImage.getCImage();
        cimg.setSmileDesignSmilePhotoImage();
        System.out.println("setTestImage - createShell");
        shell = (Shell)m_Project.createShell();
        m_Project.setShell(shell);
        shell.addImage( li, true );
        System.out.println("setTestImage - new shell : " + shell.getId()  );
        ImageControl ctrl = getImageControl();
        onSelectImage( shell );

        ctrl.zoomToFit();

        LayerImage intraImage = new LayerImage(cd2.getOrigImage());
        intraImage.setType(1);
        intraImage.updateDisplayImage();
        intraImage.setIntraImageOffset(2759.19 , 1593.3 );
        intraImage.setIntraImageAngle( 0.09 );
        intraImage.setIntraImageScale( 1.1155834068072685 );
        intraImage.setIntraImageRotationPointX( 974 );
        intraImage.setIntraImageRotationPointY( 828 );

        ArrayList<Point> facePoints = new ArrayList<>();
        facePoints.add(new Point(1669, 1690));
        facePoints.add(new Point(3410, 1590));
        intraImage.setMappingPointsFace(facePoints);

        ArrayList<Point> intraPoints = new ArrayList<>();
        intraPoints.add(new Point(974, 828));
        intraPoints.add(new Point(2536, 889));
        intraImage.setMappingPointsIntra(intraPoints);

        CDecodedImage cdImageIntra =  intraImage.getDecodedImage();
        CImage cimgIntra = cdImageIntra.getCImage();
        cimgIntra.setSmileDesignIntraPhotoImage( cimg.getImageID());
        shell.addImage(intraImage);

        updateImageBrowserUI();
        onShowIntraOral( 1 );

    }

    /**
     * Asks for a target file under the system look and feel, stores the chosen path as the last
     * folder, and exports the teeth holder as STL, adding .stl when missing. Requires export
     * permission and an open image.
     */
    protected void onExportSTL()
    {
        if(!m_PermissionService.authorizedForExport())
        {
        	return ;
        }
        if (!isImageOpen())
            return;
        UITools.setSystemLookAndFeel();

        String folder = "";
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(this.getClass().getName());
        JFileChooser chooser = new JFileChooser(prefs.get("Romexis.SmileDesign.LastUsedFolder", new File(".").getAbsolutePath() ));
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setDialogTitle("SmileDesign STL export to file");
        chooser.setApproveButtonText("OK");
        chooser.addChoosableFileFilter(new FileFilter(){
            String description = "All Files (*.*)";
            String extension = "*";

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public boolean accept(File f) {
                if (f == null) {
                    return false;
                }
                if (f.isDirectory()) {
                    return true;
                }
                return f.getName().toLowerCase().endsWith(extension);
            }
        });

        int returnVal = chooser.showSaveDialog(getDialogParent());
        File file = null;
        if(returnVal == JFileChooser.APPROVE_OPTION) {
               file = chooser.getSelectedFile();
               prefs.put("Romexis.SmileDesign.LastUsedFolder", file.getAbsolutePath() );
            }
        UITools.setRomexisLookAndFeel();

        if (file != null)
        {
            String name = file.getAbsolutePath();
            if(!name.toLowerCase().endsWith(".stl"))
            {
                name += ".stl";
            }
            exportSTL(name);
        }
        return;
    }

    /**
     * Needs a teeth holder; shows an error when SmileDesignStl reports failure.
     */
    public void exportSTL(String filename)
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        File file = new File(filename);

        if (file != null)
        {
            String name = file.getAbsolutePath();
            if(!name.toLowerCase().endsWith(".stl"))
            {
                name += ".stl";
            }

            file = new File(name);

            Shell shell = m_Project.getShell();
            TeethHolder th = shell.getTeethHolder();
            if ( th == null)
            {
                JOptionPane.showMessageDialog(null, ResImg.L_CREATE_TEETH_SILHOUETTES_FIRST);
                return;
            }

            boolean exportedOk = SmileDesignStl.exportSTL(th, file);

            if (exportedOk == false)
            {
                JOptionPane.showMessageDialog(getDialogParent(), "Smile Design STL Export failed", "Romexis Smile Design", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public Shell getShell()
    {
        if (m_Project == null)
            return null;
        return m_Project.getShell();
    }

    /**
     * Ends clone-brush mode, hides the undo list, clears button 202 and hides the teeth library.
     * Skipped before the frame exists; exceptions are printed.
     */
    private void closeAllDialogs()
    {
        try
        {
            if (m_ImageFrame != null)
            {
                LinkedList<ImageControl> controlList = m_ImageFrame.getImageControls();
                if (controlList != null && controlList.size() > 0)
                {
                    ImageControl ctrl = getImageControl();
                    if (ctrl != null)
                        ctrl.onCloneBrushMode(false, null);
                }
                UndoManager undo = getUndoManager();
                if (undo != null)
                    undo.hideUI();

                setButtonState(202, false);

                TeethLibraryUI.hideLibrary();
            }
        }
        catch(Exception ex)
        {
            System.out.println(ex);
        }
    }

    /**
     * The first call creates the object browser panel in the frame's tool holder, with the
     * silhouette, intra and smile-area groups in that order, then moves it into the frame's hiding
     * tool panel. Later calls only refresh the groups.
     */
    private void addObjectBrowser()
    {
        if (m_ObjectBrowserSilhuetteGroup != null)
            m_ObjectBrowserSilhuetteGroup.updateContent();

        if (m_ObjectBrowserIOGroup != null)
            m_ObjectBrowserIOGroup.updateContent();

        if (m_ObjectBrowserSmileGroup != null)
            m_ObjectBrowserSmileGroup.updateContent();

        if (m_ObjectBrowserPanel != null)
            m_ObjectBrowserPanel.onContentChanged();

        if(m_ObjectBrowserPanel == null)
        {
            m_ObjectBrowserPanel = m_ImageFrame.createObjectBrowser(
                    OB_SILHUETTE,
                    m_ImageFrame.getToolsHolderPanelWidth());

            m_ObjectBrowserPanel.setParent(m_ImageFrame.getToolsHolderPanel());
            m_ObjectBrowserPanel.setId("SMILEDESIGN.OBJECT_BROWSER");

            m_ObjectBrowserSilhuetteGroup = new SilhuetteObjectBrowserGroup(this);
            m_ObjectBrowserSilhuetteGroup.setListener(m_ObjectBrowserPanel);
            m_ObjectBrowserSilhuetteGroup.createObjectBrowserGroup();
            m_ObjectBrowserSilhuetteGroup.setId("SMILEDESIGN.SILHOUETTE");

            m_ObjectBrowserSmileGroup = new SmileAreaObjectBrowserGroup(this);
            m_ObjectBrowserSmileGroup.setListener(m_ObjectBrowserPanel);
            m_ObjectBrowserSmileGroup.createObjectBrowserGroup();
            m_ObjectBrowserSmileGroup.setId("SMILEDESIGN.SMILEAREA");

            m_ObjectBrowserIOGroup = new IntraObjectBrowserGroup(this);
            m_ObjectBrowserIOGroup.setListener(m_ObjectBrowserPanel);
            m_ObjectBrowserIOGroup.createObjectBrowserGroup();
            m_ObjectBrowserIOGroup.setId("SMILEDESIGN.INTRA");

            m_ObjectBrowserPanel.addGroup(m_ObjectBrowserSilhuetteGroup);
            m_ObjectBrowserPanel.add(Box.createVerticalStrut(8));

            m_ObjectBrowserPanel.addGroup(m_ObjectBrowserIOGroup);
            m_ObjectBrowserPanel.addGroup(m_ObjectBrowserSmileGroup);


            HidingToolPanel m_HidingPanel = m_ImageFrame.getHidingToolPanel("TP.SMILE_DESIGN");
            m_HidingPanel.addPanel(m_ObjectBrowserPanel);
            m_HidingPanel.setPanelActionListener(m_ObjectBrowserPanel);
            m_ObjectBrowserPanel.setParent(m_HidingPanel);
        }
        m_ObjectBrowserPanel.onContentChanged();
    }

    /**
     * Creates or rescales the teeth holder with shape 113 from the facial-analysis data, sets the
     * default angle only when the shell had no holder, and ends editing.
     */
    private void onCreateTeethHolderWithFacialAnalysis() {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        int type = 113;
        String uuid = new String();

        boolean bTeethHolderAlreadyExits =  m_Project.getShell().getTeethHolder() != null;
        onTeethHolderCreate(type, uuid, !bTeethHolderAlreadyExits);
        finishCurrentControl();
    }

    /**
     * Refreshes each group's content, then lays out and repaints the panel.
     */
    private void updateObjectBrowser()
    {
        if (m_ObjectBrowserSilhuetteGroup != null)
            m_ObjectBrowserSilhuetteGroup.updateContent();

        if (m_ObjectBrowserIOGroup != null)
            m_ObjectBrowserIOGroup.updateContent();

        if (m_ObjectBrowserSmileGroup != null)
            m_ObjectBrowserSmileGroup.updateContent();

        if (m_ObjectBrowserPanel != null)
        {
            m_ObjectBrowserPanel.revalidate();
            m_ObjectBrowserPanel.onContentChanged();
            m_ObjectBrowserPanel.repaint();
        }
    }

    /**
     * Deletes or inactivates the intra image through onDeactivateImage.
     */
    public void deleteIntraImage()
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;
        Shell shell = m_Project.getShell();
        IImage image = shell.getIntraImage();
        if ( image != null)
        {
            System.out.println( " deactivating image id: " + image.getId() + " from shell: " + shell.getId());
            onDeactivateImage(shell, image);
        }
        return;
    }

    /**
     * Showing rebuilds the dialog when none exists or the dialog parent has changed, so it opens
     * over the current frame.
     */
    public void showTeethLibraryDialog(boolean visible)
    {
        if (visible)
        {
            if (m_TeethLibraryList == null || m_TeethLibraryList.getParentFrame() != getDialogParent() )
            {
                closeTeethLibrary();
                createTeethLibraryDialog(getDialogParent());
            }
        }
        if (m_TeethLibraryList != null)
            m_TeethLibraryList.setVisible(visible);
        m_TeethLibraryListVisible = visible;
    }

    public boolean isTeethLibraryVisible()
    {
        return m_TeethLibraryListVisible;
    }

    public java.awt.Dialog getTeethLibraryDialog()
    {
        return m_TeethLibraryList;
    }

    public void createTeethLibraryDialog()
    {
        createTeethLibraryDialog(getDialogParent());
    }

    /**
     * Points the shared library at the application and frame on every call. The dialog and its
     * selection listener are built only while no dialog exists; a selection made while an image is
     * open applies the chosen shape through onTeethHolder with id 118.
     */
    public void createTeethLibraryDialog(java.awt.Frame frame)
    {
        TeethLibraryUI lib = TeethLibraryUI.getInstance();
        lib.setApp(m_App );
        lib.setFrame( frame );

        if (m_TeethLibraryList == null)
        {
            m_TeethLibraryList = lib.createTeethListDialog(true);

            lib.addActionListener(new ITeethLibrarySelectionListener() {
                @Override
                public void onSelected(TeethLibraryUI.TeethLibraryElement t) {

                    if (!isImageOpen())
                        return;

                    System.out.println("SmileDesignUI: got selection from Library: " + t.title + " shapeId: " + t.shapeId);
                    onTeethHolder(1, 118, t.shapeId );
                }

            });
        }
    }

    /**
     * Removes the teeth controller's listeners and ends editing, then also unregisters the teeth
     * painter, so the teeth stop drawing until a painter is registered again.
     */
    public void setTeethEditModeOff()
    {
        onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
        finishCurrentControl();
        if (m_TeethContolPaintListener != null && m_ImageControlHandler != null)
            m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
    }

    /**
     * Hides the overlay, teeth and smile area while calibration runs, and shows all three again
     * afterwards.
     */
    public void onCalibrationModeStarted(boolean bSelected) {
        if (bSelected) {
            setTeethEditModeOff();
            onShowIntraOral(0);
            showTeeth(false);
            showSmile(false);
        } else {
            onShowIntraOral(1);
            showTeeth(true);
            showSmile(true);
        }
    }

    /**
     * Disposes the dialog; the next show rebuilds it.
     */
    public void closeTeethLibrary() {
        if (m_TeethLibraryList != null)
        {
            m_TeethLibraryList.dispose();
            m_TeethLibraryList = null;
            TeethLibraryUI.hideLibrary();
        }
    }

    public void setUpperLipShadowSliderValue(int val)
    {
        m_UpperLIpShadowSliderValue = val;
        Shell shell = m_Project.getShell();
        if (shell != null)
        {
            TeethHolder th = shell.getTeethHolder();
            if (th != null)
            {
                th.setUpperLipShadowValue(m_UpperLIpShadowSliderValue);
                repaintView();
            }
        }
    }

    public void setBackTeethShadowSliderValue(int val) {
            m_BackTeethShadowSliderValue = val;

            Shell shell = m_Project.getShell();
            if (shell != null) {
                TeethHolder th = shell.getTeethHolder();
                if (th != null) {
                    th.setBackTeethShadowValue(m_BackTeethShadowSliderValue);
                    repaintView();
                }
            }
        }

    /**
     * Redoes the last step and clears the toggle, so the button behaves like a push button.
     */
    protected void onRedoButton(int state, AbstractButton source)
    {
        if (m_UndoManager == null)
            m_UndoManager = getUndoManager();
        if (m_UndoManager != null) {
            m_UndoManager.RedoLast();
        }
        if(source instanceof JToggleButton) {
            JToggleButton btn = (JToggleButton) source;
            btn.setSelected(false);
        }
    }

    /**
     * Undoes the last step and clears the toggle, so the button behaves like a push button.
     */
    protected void onUndoButton(int state, AbstractButton source)
    {
        if (m_UndoManager == null)
            m_UndoManager = getUndoManager();
        if (m_UndoManager != null) {
            m_UndoManager.UndoLast();
        }
        if(source instanceof JToggleButton) {
            JToggleButton btn = (JToggleButton) source;
            btn.setSelected(false);
        }
    }

    /**
     * Clears the toggle and, on first use, fetches the manager and parents its drop-down list UI
     * to the control. The list is shown three event-queue turns later, after the manager's parent
     * is set to the image panel in the second turn.
     */
    protected void onUndoListButton(int state, JToggleButton source)
    {
        JToggleButton btn = source;
        btn.setSelected(false);
        btn.repaint();

        source = null;
        if (m_UndoManager == null) {
            m_UndoManager = getUndoManager();

            ImageControl ctr = getImageControl();
            if (ctr != null) {
            ctr.getImagePanel();
            if(m_UndoManager.getUI() instanceof UndoManagerDropDownListUI) {
                UndoManagerDropDownListUI ui = (UndoManagerDropDownListUI) m_UndoManager.getUI();
                ui.setParent(ctr);
            }
            }
        }

        if (m_UndoManager != null)
        {
            final UndoManager undoManager = m_UndoManager;
            ImageControl ctr = getImageControl();
            if(undoManager.getUI() instanceof UndoManagerDropDownListUI) {
                UndoManagerDropDownListUI ui = (UndoManagerDropDownListUI) undoManager.getUI();
                if (ui != null) {
                    ui.setParent(ctr.getImagePanel());
                }
            }

            if(ctr != null)
            {
                EventQueue.invokeLater(new Runnable() {
                        @Override
                    public void run() {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                undoManager.setParent(ctr.getImagePanel());
                                EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        undoManager.showUI(null);
                                    }
                                });
                            }
                        });
                        }
                });
            }
        }
    }

    private void createUndoCommandAlignCrop(LayerImage faceImage, CImageOp opRotateAndScale1, CImageOp opRotateAndScale2, CImageOp opCrop1, CImageOp opCrop2, ImageControl imageControl)
    {
        // The auto-align op changes are recorded as one undo step.
        AutoAlignUndo.createAlignCropUndoStep(faceImage.getDecodedImage(), opRotateAndScale1, opRotateAndScale2, opCrop1, opCrop2, imageControl);
    }

    /**
     * Registers named commands: import and report click their toolbar buttons, and the rest come
     * from the image frame. Needs the frame, so it runs at the end of createMainPanel.
     */
    private void registerCommands() {
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.OPEN_SD_IMPORT_DLG, getCommandOpenSDImportDlg());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_ALIGN_SMILE_ON   , m_ImageFrame.getCommandAlignSmile());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_CALIBRATE_ON, m_ImageFrame.getCommandCalibrate());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_TEETH_SILHOUETTE_ON, m_ImageFrame.getCommandTeethSilhouette());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_DEFINE_SMILE_AREA_ON, m_ImageFrame.getCommandDefineSmileArea());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_SHOW_COMPARE_ON, m_ImageFrame.getCommandShowCompare());
        RxCommandExecutor.register(RxCommandKey.SmileDesignUI.CREATE_SD_REPORT, getCommandCreateSDReport());
    }

    /**
     * Triggers the report by clicking the report toolbar button, so the permission and image
     * checks in onSaveReport still apply.
     */
    private IRxCommand getCommandCreateSDReport() {
        return new RxSwingCommand(() -> {
            AbstractButton btn = null;
            // The button is found by its tracking name, the report label's; if several match, the
            // last one wins. It is clicked only when enabled and not already selected.
            for (AbstractButton button: m_OutputButtons) {
                if(button.getName().equals("ResImg.L_CREATE_REPORT")) {
                    btn = button;
                }
            }
            if(btn != null && btn.isEnabled() && !btn.isSelected()) {
                btn.doClick();
            }
        });
    }

    /**
     * Triggers import by clicking the import toolbar button, so the permission check in
     * onImportButton still applies.
     */
    private IRxCommand getCommandOpenSDImportDlg() {
        return new RxSwingCommand(() -> {
            AbstractButton btn = null;
            // The button is found by its tracking name, the import label's; if several match, the
            // last one wins. It is clicked only when enabled and not already selected.
            for (AbstractButton button: m_ImportButtons) {
                if(button.getName().equals("ResImg.L_IMPORT")) {
                    btn = button;
                }
            }
            if(btn != null && btn.isEnabled() && !btn.isSelected()) {
                btn.doClick();
            }
        });
    }
}
