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

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
	Frame m_MainFrame;
	

	protected Frame m_Owner;
		
	private final JPanel m_Panel; // top MainUI frame
	
	protected CUser m_CUser;		
	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected ImageAdjustment m_ImageAdjustmentDlg;

	protected IRxApplication m_App;


	protected IImagingProxy m_ImagingProxy;
	protected IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;

	private JPanel m_FadePanel;
	private FadeBoxPanel m_FadeBoxPanel;
	private JPanel m_VolumePanel;
    private JPanel m_ImportTaskPanel;		
	
	SmileDesignImageList m_ProjectImageBrowser;
	
	JSlider m_TransparencySlider;  // Teeth
	JSlider m_SimTransparencySlider;  // SmileArea
	JSlider m_SimTempSlider;  // SmileArea
	JSlider m_TransparencyIntraSlider;  // Intra
	
	public Project m_Project;
	private	IControl m_TeethControl;
	private	IControl m_SmileAreaControl;
	private	IControl m_IntraControl;
	private	IControl m_Control;
	private	IController m_Controller;	
	private ImageControlHandler m_ImageControlHandler = null;
	private	IImageControlPaintListener m_ControllerPaintListener;
	
	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;

	private SmileDesignCadCamExport m_CadCamExport;
	private final String LAST_USED_FOLDER = "Romexis.SmileDesign.LastUsedFolder";
	
	/**
	 * These values are not in declaration order. The smile area (30) is numerically between
	 * intraoral paint (15, 20) and the teeth holder (40). Both controllers (100, 101) are above
	 * every layer.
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
	 */
	private String m_ToothNumberStandard = new String("FDI");
	SmileDesignDB m_DB;
	private IImageControlPaintListener m_TeethContollerPaintListener;
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;
	private IImagingServices m_ImagingService;
	private IPermissionService m_PermissionService;
	private int m_TeethShapeStyle = 113;
	private String m_TeethShapeID = ResImg.L_STANDARD;
	private final int m_SortMode = 1;
	private boolean m_ImageOpen = false;
	private JPopupMenu m_TeethLibraryPopup;
	private TeethSelectionListDialog m_TeethLibraryList;
	private int m_WhiteningSliderValue = 100;
	private int m_HighlightsSliderValue = 100;
	private int m_BrightnessSliderValue = 30;
	private int m_UpperLIpShadowSliderValue = 0;
	private int m_BackTeethShadowSliderValue = 0;
	private BufferedImage m_ExportImage;
	private BufferedImage m_AfterImage;
	private BufferedImage m_SmileAreaImage;
	private BufferedImage m_AnnotationsImage;
	private BufferedImage m_BeforeImage;
	public static boolean DEBUG = false;
	
	/**
	 * Paints one control into an image control. If the control is null, nothing is drawn and scale
	 * changes are dropped.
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
			// Ends with a newline, so consecutive listeners print one per line.
			String str = String.format("%s: Shell: %s, CTRL:%s, IMG_CRL:%s zorder: %d\n", s1, s2, s3, s4, zorder);
			return str; 
		}

    	@Override
    	public void imageContolPaint(ImageControlPaintData g)
    	{
				if(m_Control!=null)
				{
					
					// These hints are set on the shared Graphics before every draw. They stay set
					// for whatever paints after this listener.
					g.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);	
					g.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					
		            m_Control.draw(g.g, g.rect, g.scale);		            
				}	   		
  		}
    	
		@Override
		public void imageContolScale(double scale)
		{
			if(m_Control!=null)
			{		
				m_Control.setViewScale(scale);
			}
		}		
	}
	
	/**
	 * Only the hide listener and the DB are set up here. The UI is built later by createMainPanel.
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
				
				// onOK is called before the dialog is hidden, so hiding the panel closes it as if
				// confirmed.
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
     * This is a JPanel that is also the fade box resize listener. It is used as m_VolumePanel.
     */
    private class ResizePanelListener extends JPanel implements FadeBoxPanelResizeListener {

        @Override
        public void prepareToMaximize() {
        	// Resize callbacks can arrive before createMainPanel has built the image frame. Until
        	// then they do nothing.
        	if(m_ImageFrame == null)
           		return;
        	
        	// Each resize is bracketed: prepareToResize before the size change, then
        	// afterResize(true) and a repaint after it.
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
	 * The build order matters. The import task panel is filled before the image list receives it.
	 * The sliders exist before createSmileDesignButtons uses them. m_ImageFrame exists before
	 * ImageAdjustment and setAdjustmentControl get it. The buttons exist before
	 * disableSmileDesignButtons.
	 */
	public void createMainPanel(JPanel panel) 
	{		        	
		m_VolumePanel = new ResizePanelListener();
		m_VolumePanel.setLayout(new BoxLayout(m_VolumePanel, BoxLayout.Y_AXIS));
		m_VolumePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_VolumePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		panel.setOpaque(false);				
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		createFadePanel();
		
		// import tasks
		m_ImportTaskPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ImportTaskPanel.setOpaque(false);		
		createImportTasksPanel(m_ImportTaskPanel);	
		
		// output tasks
		JPanel exportTasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		exportTasks.setOpaque(false);
		exportTasks.add(Box.createVerticalGlue());
		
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
		
		// Capping the maximum at the minimum size keeps BoxLayout from stretching the export tasks
		// inside the scroll pane.
		Dimension d1 = new Dimension(exportTasks.getMinimumSize());
		exportTasks.setMaximumSize(d1);
		
		exportTasks.invalidate();
		sp1.invalidate();
		sp1.validate();
				
		JPanel exportTasks2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		exportTasks2.add(sp1);
		exportTasks2.add(Box.createVerticalGlue());
		
		m_ProjectImageBrowser = new SmileDesignImageList(m_App, m_ImportTaskPanel);

		createFadeBoxPanel(m_FadePanel, m_ProjectImageBrowser.getPanel(), exportTasks2);
		
		panel.add(m_FadePanel);
	
		m_ImageFrame = new MainImageFrame(m_App.getMainFrame(), m_ImagingProxy, m_BaseProxy, this, m_App, this);
		
		
		
		m_ImageFrame.setImageLayout();
	
		m_ImageFrame.addImageFrameListener(new IImageFrameListener() {

			@Override
			public void studyChanged(CStudy study) {
				
			}

			@Override
			public void imageListChanged(LinkedList<CDecodedImage> imageList) {
				try
				{
					UndoManager mgr = getUndoManager();
					if(mgr!=null && mgr.getUI()!=null)
					{
						// The undo history is disposed on every image-list change, even when the
						// smile design image is still open.
						mgr.DisposeAll();
					}
					
					if(m_Project != null)
					{
						if(m_Project.getShellCount() > 0)
						{
							// Only reached when getShellCount() > 0, so getShell() has a shell to
							// return.
							Shell shell = (Shell) m_Project.getShell();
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
		// JSlider's default range is 0..100, so this starts the slider at (100 - 0) / 2 = 50.
		// setValue runs before the listener is added, so the initial value never reaches
		// onTransparencySliderChange.
		m_TransparencySlider.setValue((m_TransparencySlider.getMaximum()-m_TransparencySlider.getMinimum())/2);
    	m_TransparencySlider.addChangeListener(new ChangeListener()
    	{
			 @Override
			 public void stateChanged(ChangeEvent e)
			 {
				 // Slider moves are ignored while no image is open. The handler is only reached
				 // once isImageOpen() is true.
				 if(isImageOpen())
					 onTransparencySliderChange(e);
			 }
		});
    	
    	
    	m_SimTransparencySlider= new JSlider();
		m_SimTransparencySlider.setOpaque(false);
		m_SimTransparencySlider.setToolTipText(ResImg.L_SIMULATION_TRANSPARENCY);
		// Simulation transparency starts at 0, unlike the other sliders, which start at the
		// midpoint.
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
		// This takes the width of m_TransparencySlider's range. With both sliders at the default
		// 0..100 it starts at 50.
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
    	
    	m_ImageFrame.createSmileDesignButtons(createButtonAction(), m_TransparencySlider, m_TransparencyIntraSlider, m_SimTransparencySlider, m_SimTempSlider);
	
    	m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(), m_Panel, m_App, m_ImageFrame, true); 
    	JPanel controlpanel;

		// Black mode gets a plain panel. Otherwise a gradient from GREY1 to GREY2 is drawn behind
		// the controls.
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
		// Mouse wheel steps move 16 px; page steps move 100 px.
		sp.getVerticalScrollBar().setUnitIncrement(16);
		sp.getVerticalScrollBar().setBlockIncrement(100);
      	
		controlpanel.add(sp);
      	
		// The minimum width is the adjustment panel width plus 2 px on each side. A minimum height
		// of 0 lets the column shrink vertically.
		controlpanel.setMinimumSize(new Dimension(m_ImageAdjustmentDlg.m_PanelWidth+2*2, 0));		
		innerPanel.add(controlpanel);

		JPanel imageAdjustmentDlgParent = innerPanel;
		int imageAdjustmentDlgParentIndex = 0;
		
		// Finds where controlpanel sits inside innerPanel. It is added after innerYPanel and the
		// strut, so the index found is 2. If it is not found, the index stays 0.
		for(int i = 0; i < imageAdjustmentDlgParent.getComponentCount(); i++)
			if(imageAdjustmentDlgParent.getComponent(i) == controlpanel) {
				imageAdjustmentDlgParentIndex = i;
				break;
			}
			
		// The frame gets the adjustment panel, its parent and its position, so it can manage that
		// slot in the layout.
		m_ImageFrame.setAdjustmentControl(m_ImageAdjustmentDlg, controlpanel, imageAdjustmentDlgParent, imageAdjustmentDlgParentIndex);
		m_ImageFrame.frameMoved();
		m_VolumePanel.add(innerPanel);
		 
		disableSmileDesignButtons();
				
		
		// The comparison ignores case. Null, an empty value or any other country all give FDI.
		String country = RxSettings.getGS(61, "");
		if(country != null && country.equalsIgnoreCase("US")) {
			// if country is US, use ADA as the tooth number standard
			
			m_ToothNumberStandard = new String("ADA");
		}
		else {
			// if country is not US, use FDI as the tooth number standard
			m_ToothNumberStandard = new String("FDI");
		}
		
		addObjectBrowser();
		registerCommands();
		
		
	}
		
	/**
	 * Field initializers run before the constructor body, so these lists exist before
	 * createMainPanel runs.
	 */
	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
	
}
