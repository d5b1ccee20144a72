package renvitec.smiledesign;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImagePaintTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileDesignAnimatedPanel;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import vallanix.res.ResResource;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;

import romexis_lib_resource.iclient.IPatientModule;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Smile design workspace for one patient: owns the open Project, keeps the slider values in step
 * with the teeth holder and smile area, and starts the export and presentation windows. It
 * registers itself as an image load listener in initModule.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	Frame m_MainFrame;
	protected Frame m_Owner;

	protected CUser m_CUser;
	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected ImageAdjustment m_ImageAdjustmentDlg;

	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	protected IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;

	private final JPanel m_Panel;

	private FadeBoxPanel m_FadeBoxPanel;
	private JPanel m_VolumePanel;

	SmileDesignImageList m_ProjectImageBrowser;

	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencyIntraSlider;
	public Project m_Project;
	private ImageControlHandler m_ImageControlHandler = null;

	private SmileDesignCadCamExport m_CadCamExport;

	SmileDesignDB m_DB;

	private IImagingServices m_ImagingService;

	private IPermissionService m_PermissionService;

	private int m_TeethShapeStyle = 113; // global teeth shape style
	private int m_WhiteningSliderValue = 100; // global whitening value
	private int m_HighlightsSliderValue = 100; // global highlights value
	private int m_BrightnessSliderValue = 30; // global brightness value
	private int m_UpperLIpShadowSliderValue = 0; // global upper lip shadow value
	private int m_BackTeethShadowSliderValue = 0; // global back teeth shadow value

	private BufferedImage m_ExportImage;
	private BufferedImage m_AfterImage;
	private BufferedImage m_SmileAreaImage;
	private BufferedImage m_AnnotationsImage;
	private BufferedImage m_BeforeImage;

	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();

	private SmileDesignPresentation m_Presentation;

	SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
	SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup;

	/**
	 * These defaults match the field initializers: transparency 30, sim transparency 0, sim temp
	 * 50, highlights 100, brightness 30, both shadows 0. The teeth shape style is not reset.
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
	 * JSlider.setValue notifies the slider's change listeners when the value changes. Those
	 * listeners run before the plain int fields below are updated.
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
	 * With no smile area, whitening falls back to 0, not to the field's initial 100.
	 */
	private void setDefaultSliderValuesSmileArea() {
		m_WhiteningSliderValue = 0;
	}

	/**
	 * Values are first read from the teeth holder or smile area, or from the defaults, and only
	 * then pushed to the object browsers, so the browsers never show a mix of old and new values.
	 * This expects m_Project to have a shell.
	 */
	private void setSliderValues() {
		Shell shell = (Shell) m_Project.getShell();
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
		// Without an intra image the intra transparency slider keeps its previous value.
		if (intra != null) {
			m_TransparencyIntraSlider.setValue(intra.getTransparency());
		}

	}

	/**
	 * Does nothing unless a project with a shell is open. Any control in progress is finished
	 * before its values are reloaded from the project.
	 */
	private void createProjectControls() {
		if (m_Project != null && m_Project.getShell() != null) {
			finishCurrentControl();

			setSliderValues();
			Shell shell = (Shell) m_Project.getShell();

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

	protected void onExportCloud() {
		if (!m_PermissionService.authorizedForExport())
			return;
		if (m_Project != null && m_Project.getShell() != null) {
			if (!isImageOpen()) {
				return;
			}
			// The project is saved before the export list is built, and the annotation and
			// measurement flags are read once so every image uses the same setting.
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
			// measurements burned in. Every layer, burned or not, is still added to the export
			// list.
			boolean firstPic = true;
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
									m_ImageControlHandler.imageContolPaint(paintData);
									g2.dispose();

									// This replaces the processed image of the layer's own decoded
									// image, so the burned pixels stay on that layer after the
									// export.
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

			// This requires the imaging service to be an XRayModule; any other implementation
			// fails this cast.
			XRayModule m_XRayModule = (XRayModule) m_ImagingService;
			m_XRayModule.onCloudExport(imgList, true);
		}
	}

	protected void onExportCADCAM() {
		if (!m_PermissionService.authorizedForExport())
			return;
		if (m_Project != null && m_Project.getShell() != null) {
			// Any open CAD/CAM export is closed before the checks below, so even when a check
			// stops the method, at most one export window is open.
			if (m_CadCamExport != null) {
				m_CadCamExport.onCloseCadCamExport();
			}
			// The CAD/CAM export needs teeth silhouettes. Without a teeth holder the user is told
			// so and nothing opens.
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

	/**
	 * Dialogs are parented to the image frame when there is one, otherwise to the main application
	 * frame.
	 */
	private Frame getDialogParent() {
		if (m_ImageFrame != null)
			return m_ImageFrame.getDialogParent();
		return m_MainFrame;
	}

	public void onBeforeAfter() {
		if (!isImageOpen()) {
			return;
		}
		// The previous presentation is closed first. A new one opens only when a display image
		// exists, but updateUI runs either way.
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

	public void createFadeBoxPanel(JPanel panel, JComponent import_tasks, JComponent export_tasks) {

		BorderFactory.createEmptyBorder(5, 5, 5, 5);

		m_VolumePanel.setBorder(null);
		m_VolumePanel.setOpaque(false);

		JComponent[] compos = new JComponent[0];
		JComponent[] full_compos = new JComponent[0];

		// The three arrays set on the panel below share this index order: 0 import tasks, 1 export
		// tasks, 2 volume panel. Only index 2 can be maximized, which matches
		// setMaximizeAction(..., 2).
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
		m_FadeBoxPanel.can_maximize = new boolean[] { false, false, true };
		m_FadeBoxPanel.setMaximizeAction(fullscreenAction, 2);
		m_FadeBoxPanel.titles = new String[] { ResImg.L_IMAGES, ResImg.L_EXPORT,
				ResImg.L_DESIGN };
		m_FadeBoxPanel.helps = new String[] { null, null, null };
		m_FadeBoxPanel.icons = new ImageIcon[] { ResResource.loadIcon("import_images.png", false), ResResource.loadIcon("export_images.png", false),
				ResResource.loadIcon("browse_images.png", false) };
		if (UITools.isSmileDesignStandalone()) {
			// This back action exists only in standalone mode. It hides the image adjustment
			// dialog before switching to the patient module, so the dialog does not stay open over
			// that module.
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

		// Only the volume panel is added here, so m_VolumePanel must be created before this call.
		panel.add(m_VolumePanel);

	}

	public void createUI() {
		createMainPanel(m_Panel);

	}

	/**
	 * The action command is "Command: " plus the name. For example, "Save" gives "Command: Save".
	 * actionPerformed only logs.
	 */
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

	public void initModule(IRxApplication app) {
		m_App = app;
		m_Owner = m_App.getMainFrame();
		m_MainFrame = m_Owner;
		m_ResourceProxy = m_App.getResourceProxy();
		m_BaseProxy = m_App.getBaseProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		// m_DB must already exist when the module is initialised.
		m_DB.setApp(m_App);
		m_ImagingService = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		if (m_ImagingService != null) {
			m_ImagingService.registerImageLoadListener(this);
		}

		m_PermissionService = m_App.getPermissionService();
	}

	public void setSelectedWithImage(CDecodedImage cdimage) {
		if (cdimage == null || cdimage.getCImage() == null)
			return;

		// Order matters: the old patient state and frame images are cleared and the old project is
		// cleaned up before a new Project is built. After line 463 m_Project is null, so line 469
		// always creates a fresh project.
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
			refcd.getCImage().setSmileDesignSmilePhotoImage();
		}

		if (refcd.getCImage().isSmileDesignSmilePhotoImage()) { // open image is a smile photo
			// get face image, create intra image linked to it

			if (refImage == null) { // not already loaded image

				refImage = loadFaceImage(refcd, imageContext);
				// On a load failure the new, empty project stays in place and the method returns
				// before setImageOpen.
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

			ImageAttrib att = refcd.getCImage().getAttrib(1114);
			// -1 stands for "no parent id". The loop below then matches nothing by id, and any
			// face image in the shell is used instead.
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

	public void setPatient(CPatient cpatient) {
		// The cached before, after, export, annotation and smile area images belong to the
		// previous patient and are dropped.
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

		// The import, output and export buttons are enabled only while a patient is set. A null
		// patient disables them all.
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

	public void updateImageBrowserUI() {
		ImageControl ctrl = getImageControl();
		// The browser is refreshed only while an image control exists.
		if (ctrl != null) {
			m_ProjectImageBrowser.updateUI();
		}
	}

	public void updateViewControl() {
		ImageControl ctrl = getImageControl();

		if (ctrl != null) {
			ImageView view = ctrl.getImageView();
			if (view != null) {
				// The scaled image is rebuilt before the repaint so the repaint shows the current
				// project state. updateUI runs even without a control.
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

}
