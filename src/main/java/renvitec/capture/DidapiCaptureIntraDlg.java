/*
 * Runs an intraoral capture dialog on top of the DIDAPI capture base, with a preview, tooth range,
 * orientation and exposure-count controls, and, when a study is given, its template layout of
 * slots. Each captured image is saved with the tooth mask and rotation taken from the current
 * template slot or plan exposure, shown in that slot, and then the next free slot is picked. The
 * fields m_CurrentTemplateImage, m_CurrentPlanImage and m_SelectedImageCtrl are set together by
 * selectNextExp, captureAllowed and clicks in the study frame, and read by imageReady and
 * imageMissed. On OK, pending edits to the last image are written and, if MPPS is enabled, an
 * N_SET is sent.
 */
package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.ui.IImageParamListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import romexisdidapiw.DidapiWrapper;

/**
 * intra oral capture dialog using DIDAPI
 */

public class DidapiCaptureIntraDlg extends DidapiCaptureDlg implements IImageParamListener 	{	
	
	/**
	 * Parameter panels whose current values become the tooth mask and rotation of each saved
	 * image, and which updateSavedImage reads back to detect later edits.
	 */
	private ToothRangePanel 	m_ToothRangePanel;
	private OrientationPanel 	m_OrientationPanel;
	private RxTextField 		m_ImageCntField;
	
	/**
	 * Always created, even without a study, because orientationChanged calls it unconditionally;
	 * it is only added to the layout when m_CStudy is non-null.
	 */
	private StudyCaptureFrame	m_StudyFrame;
	private CTemplate 			m_CTemplate;	
	/**
	 * Template slot the next capture fills; null when there is no study, no free slot, or the slot
	 * has no control in the frame.
	 */
	private volatile CTemplateImage	m_CurrentTemplateImage;
	/**
	 * Control of m_CurrentTemplateImage; imageReady uses it to show the captured image in that
	 * slot.
	 */
	private volatile ImageControl	m_SelectedImageCtrl;
	/**
	 * Plan exposure the next capture consumes; passed to saveImage and cleared by imageMissed.
	 */
	private volatile PlanImage		m_CurrentPlanImage;

	/**
	 * Child tooth mask stored on every new image outside vet mode.
	 */
	private final int			m_PrimaryToothMask;
	
	// imaging plan, only if exposures must be registered.
	private volatile CImagingPlan	m_CImagingPlan;
	/**
	 * Exposure order of the slot last loaded by setNextExpParams; getNextFree starts its search
	 * from it.
	 */
	private volatile int			m_CurrentExp;
	private volatile boolean		m_IsDirty;
	/**
	 * True only while setNextExpParams pushes values into the panels, so the orientation callback
	 * does not rotate the previously saved image.
	 */
	private volatile boolean		m_InSetExpParams;
	
	// captured images
	private LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<CDecodedImage>(); 	

	// number of captured images since dialog creation; increased by imageReady() and imageMissed()
	private volatile int 		m_ImageCnt;
	
	
	
	// --------------------------------------------------------------------------------------------------
	/**
	 * constructor 
	 * @param frameOwner 
	 * @param title
	 * @param imagingProxy
	 * @param cpatient
	 * @param isPregnant
	 * @param primaryToothMask
	 * @param worklistEntry
	 * @param cuser							user log on 
	 * @param clientWsId					(identifies this workstation)
	 * @param cstudy						(takes cstudy as starting point)
	 * @param cimagingPlan					(used if exposures are registered)
	 * @param wrapper						the DIDAPI wrapper
	 * @param resolutionMode				the resolution mode
	 */
	public DidapiCaptureIntraDlg(	Frame frameOwner, String title,
									IImagingProxy imagingProxy, CPatient cpatient,
									boolean isPregnant, int primaryToothMask, CWorklistEntry worklistEntry,
									CUser cuser, int clientWsID, CStudy cstudy, CImagingPlan cimagingPlan,
									DidapiWrapper wrapper, short resolutionMode, 
									boolean b_DicomIsLicensed,
									boolean autoclose)
	{
		// parent's constructor for a DIDAPI image source:
		super(frameOwner, title,
			  imagingProxy, cpatient,
			  isPregnant, worklistEntry,
			  cuser, clientWsID, cimagingPlan,  
			  wrapper, (short)3, resolutionMode, b_DicomIsLicensed);
		
		m_autoCloseDialogAfterCapture = autoclose;
		
		// actions

		m_PrimaryToothMask 	 = primaryToothMask;
		// Must be set before create_GUI, which checks it to decide whether the study layout is
		// built.
		m_CStudy		 	 = cstudy;
		if (m_CStudy != null)	{
			 m_CTemplate 	 = m_CStudy.getCTemplate();
		}
		m_CImagingPlan		 = cimagingPlan;		
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl	 = null;
		m_CurrentExp		 = 0;
		m_ImageCnt			 = 0;	
		// Builds m_StudyFrame, which selectNextExp needs below.
		create_GUI(frameOwner);
		// if MPPS is used, set modality="IO"
		if (m_MppsEnabled){
			// For MPPS with a DICOM licence, the series is marked with modality "IO" before any
			// image is captured.
			if (b_DicomIsLicensed){
					if (m_CSeries!=null){
						  m_CSeries.getSeries().setModality("IO");
					 }
			}
		}
		// Selects the first free slot. With m_ImageCnt 0 and the dialog not yet visible,
		// initNextExp only registers the window adapter; setNextExpParams then loads the panels
		// from the chosen slot.
		if (selectNextExp())	{
			initNextExp();
			setNextExpParams();
		}
	}
	
	// --------------------------------------------------------------------------------------------------
	
	public LinkedList<CDecodedImage> getCapturedImages() 	{
		// Returns the list itself, so the caller sees images added later.
		return m_CapturedImages;
	}
	
	// --------------------------------------------------------------------------------------------------

	public void orientationChanged(int orientation) 	{
		// Only reacts to user changes on an existing saved image; the image is rotated and
		// regenerated, then the preview and study frame are redrawn.
		if (m_SavedImage != null && m_SavedImage.getImage() != null && !m_InSetExpParams)				{
			m_SavedImage.rotateAndRegen(orientation);
			m_PreviewPanel.setPreviewImage(m_SavedImage);
			m_StudyFrame.resetDisplayImages();
			m_StudyFrame.setWeights();
			m_IsDirty = true;
			getContentPane().repaint();
		}
	}
	
	// --------------------------------------------------------------------------------------------------
	
	private void create_GUI(Frame frameOwner){	
		
		// LEFT PANEL: Preview
		JPanel leftPanel = PanelFactory.createEmptyPanel(1);
		leftPanel.setLayout(new BorderLayout());

		// panel with image parameters
		m_ToothRangePanel = new ToothRangePanel(0,0,false,false,false);
		
		// This dialog is passed as the listener, so orientation changes call back into
		// orientationChanged.
		m_OrientationPanel = new OrientationPanel(null, 85, this);

		JPanel paramPanel = PanelFactory.createEmptyPanel(0);
		paramPanel.setLayout(new FlowLayout());
		paramPanel.add(m_ToothRangePanel);
		paramPanel.add(m_OrientationPanel);
		paramPanel.add(Box.createHorizontalGlue());		

		// image count
		JPanel cntPanel = PanelFactory.createEmptyPanel(0);
		// Read-only field that shows m_ImageCnt, counting missed exposures too.
		m_ImageCntField = new RxTextField(2);
		m_ImageCntField.setEditable(false);
		m_ImageCntField.setFocusable(false);
		JLabel exposuresLabel = new JLabel("Exposures: ");
		cntPanel.add(exposuresLabel);
		cntPanel.add(PanelFactory.createFillerX());
		cntPanel.add(m_ImageCntField);
		paramPanel.add(cntPanel);				

		paramPanel.setBorder(BorderFactory.createEtchedBorder());
	
		// adding to panels
		leftPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY)); 
		JPanel upperPanel = PanelFactory.createEmptyPanel(0);
		upperPanel.add(leftPanel);

		// RIGHT PANEL: in case of a template the study layout from template
		JPanel studyPreviewPanel 	= PanelFactory.createEmptyPanel(1);
		m_StudyFrame = new StudyCaptureFrame();
		if (m_CStudy != null)	
		{
			JComponent studyPanel = m_StudyFrame.getMainPanel();	
			m_StudyFrame.setTemplateLayout( m_CStudy.getCTemplate());  
			studyPreviewPanel.add(studyPanel);
			studyPreviewPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			studyPreviewPanel.add(Box.createVerticalGlue());
			Color backgroundColor = new Color(0xff37373c);
			studyPreviewPanel.setBackground(backgroundColor); 
			upperPanel.add(studyPreviewPanel);
			// Fixes the study layout at 512 x 384 pixels.
			LayoutTools.setComponentSize(studyPanel,512,384);
		}
		
		
		// adding to content pane
		leftPanel.add(m_PreviewPanel);
		JPanel topPanel 	 = PanelFactory.createEmptyPanel(1);
		topPanel.add(upperPanel);
		topPanel.add(paramPanel);
		add(topPanel, BorderLayout.CENTER);
				
	}
	
	// --------------------------------------------------------------------------------------------------
	protected void onOK()
	{
		// Writes any tooth mask or orientation edits made to the last image before the dialog
		// closes.
		updateSavedImage();
		
		if (m_CStudy != null)	{
			m_StudyFrame.unselectImageControls();
		}
		done();
		
		// A running sender thread is interrupted first; a new N_SET thread with a null
		// discontinuation code then reports the procedure step as complete.
		if (m_MppsEnabled && m_MppsSenderThread.getCreateOK() ) {
			
			if (m_MppsSenderThread != null) {
				m_MppsSenderThread.interruptThread();
			}
			String discontinuationCode = null; // MPPS is complete
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, 
			        discontinuationCode, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID,m_CAe);
			m_MppsSenderThread.startThread(m_ImagingProxy);
		}			    
	}
	
	// --------------------------------------------------------------------------------------------------
	
	protected void onCancel()
	{
		// Closes without writing pending edits to the last image.
		done();
	}
	
	// --------------------------------------------------------------------------------------------------
	
	private void updateSavedImage()
	{
		// Compares the stored tooth masks with the panel values and calls the proxy only on a
		// change, a positive int attribute 10, or dirty image info. Example: stored mask 0x10 with
		// the panel now at 0x30 differs, so both masks are written.
		if (m_SavedImage != null && m_SavedImage.getImage() != null)		{
			try {
				m_ToothMask = m_ToothRangePanel.getToothMask();
				CImage cimage = m_SavedImage.getCImage();
				ImageInfo imageInfo = cimage.getImageInfo();
				int mask = imageInfo.getToothMask();
				// Outside vet mode childmask_new stays equal to the stored child mask, so the
				// child mask alone never triggers an update there.
				int childmask_new = imageInfo.getToothMaskChild();
				if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
					int[] masks = m_ToothRangePanel.getToothMaskExt();
					childmask_new = masks[1];
				}
				int childmask = imageInfo.getToothMaskChild();
				
				int leftOffset = cimage.getIntAttrib(10);
				// if there was a modification of the tooth mask or of the tooth mask child flag ...
				if ((mask != m_ToothMask) || (childmask_new !=  childmask)
				|| (leftOffset > 0) || imageInfo.isDirty())
				{
					// ... update image infos
					imageInfo.setToothMask(m_ToothMask);
					imageInfo.setToothMaskChild(childmask_new);
					// The proxy returns the stored image, whose contents are copied back into the
					// in-memory CImage.
					cimage = m_ImagingProxy.updateImage(m_SavedImage.getCImage());
					m_SavedImage.getCImage().updateContents(cimage);
				}
			}
			catch (Throwable e){
				String 	msg = "Failed to update image parameters." 
					+ " Patient ID: " + m_CPatient.getPerson().getPersonID()
					+ " ImageID: " + m_SavedImage.getImageID()
					+ "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
			}				
			m_IsDirty = false;
		}	
	}
	
	// --------------------------------------------------------------------------------------------------
		
	protected void imageReady()
	{
		// called once for every captured image
		m_ButtonCancel.setEnabled(false);
		// Must run before setNextExpParams, because it reads the panels that are about to be
		// reloaded; otherwise edits to the previous image would be lost.
		updateSavedImage();  // save adjustment of last image to DB
		// Reloads the panels from the slot this image fills, so the saved mask and rotation come
		// from the template slot or plan exposure.
		setNextExpParams();

		// set tooth range
		m_ToothMask   = m_ToothRangePanel.getToothMask();	
		ImageInfo imageInfo = new ImageInfo();	
		// Vet mode takes both masks from the extended tooth mask; otherwise the child mask is the
		// constructor's primary tooth mask.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
			int[] mask = m_ToothRangePanel.getToothMaskExt();
			imageInfo.setToothMask(mask[0]);
			imageInfo.setToothMaskChild(mask[1]);
		}
		else {
			imageInfo.setToothMask(m_ToothMask);
			imageInfo.setToothMaskChild(m_PrimaryToothMask);
		}
		imageInfo.setRotationAngle(m_OrientationPanel.getOrientation());
		 
		// copy temp image to romexis db
		saveImage(imageInfo, m_CurrentPlanImage);
			
		// update image count
		m_ImageCnt++;
		// Counts this image before it is placed in the study, so the count also rises when
		// placement fails.
		m_ImageCntField.setText(Integer.toString(m_ImageCnt));	
		
		// add new image ref to frame if required
		if (m_CStudy != null && m_CurrentTemplateImage != null)
		{
			// If the image cannot be placed in the study, the method returns here: no next slot is
			// selected and the image is not added to m_CapturedImages.
			if (!addSavedImageToStudy( null,                m_CStudy, m_CurrentTemplateImage, 0))  { 
				return;
			} 
			boolean showAnnotations = false;
			// m_SelectedImageCtrl belongs to m_CurrentTemplateImage, since both are set together
			// by selectNextExp and clicks.
			m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage,showAnnotations);
			m_StudyFrame.setWeights();
			getContentPane().repaint();
		}
		
		// Without a free slot the image is saved but not shown in any slot.
		if (m_CurrentTemplateImage == null) {
			System.out.println("DidapiCaptureIntraDlg:imageReady:no free slot:m_CurrentTemplateImage == null");
		}
		
		// select next free exposure
		if (selectNextExp())
		{
			// When no further slot exists, the previous selection stays cleared and no exposure is
			// prepared.
			initNextExp();
			m_IsDirty = false;
		}
		
		// add all images to linked list
		m_CapturedImages.add(m_SavedImage);
	}
	
	// --------------------------------------------------------------------------------
	
	protected void imageMissed()
	{
		// called when exp params were ok, but no image was captured 
			System.out.println("DidapiCaptureIntraDlg:imageMissed");
		// for existing exposure: 
		if (m_CurrentPlanImage != null)  {
			// The unchanged copy is passed as the old value, so the plan records the missed
			// exposure as used, with its timestamp and user.
			PlanImage oldImage = new PlanImage(m_CurrentPlanImage);
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			m_CurrentPlanImage.setExposureDate(dateTime.m_Date);
			m_CurrentPlanImage.setExposureTime(dateTime.m_Time); 
			m_CurrentPlanImage.setUpdatedBy(m_CUser.getPersonID());
			m_CurrentPlanImage.setUpdatedDate(dateTime.m_Date);
			m_CurrentPlanImage.setUpdatedTime(dateTime.m_Time);
			try {
				m_ImagingProxy.updatePlanImage(oldImage, m_CurrentPlanImage);
			} catch ( Throwable e)  {
				String msg = "Failed to update imaging plan";
				JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				msg = msg + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				return;
			} finally  {
				// Cleared even on failure; the early return on failure skips the count and
				// next-slot selection.
				m_CurrentPlanImage = null;
			}
		}
		
		// update image count
		m_ImageCnt++;
		m_ImageCntField.setText(Integer.toString(m_ImageCnt));	
		
		setDialogTitle();

		// if there is a next free exposure, select it
		if (selectNextExp()) {
			initNextExp();
			m_IsDirty = false;
		}
	}

	// --------------------------------------------------------------------------------------------------
	
	private void setNextExpParams()	{
		
		// Guard read by orientationChanged while setOrientation below fires its callback.
		m_InSetExpParams = true;	

		// take from template image (if existing)
		if (m_CurrentTemplateImage != null) {
			m_ToothMask = m_CurrentTemplateImage.getToothMask();
			m_ToothRangePanel.setToothMask(m_ToothMask);
			int orientation = m_CurrentTemplateImage.getOrientation();
			m_OrientationPanel.setOrientation(orientation);
			// Moves the search start for getNextFree to this slot's exposure order.
			m_CurrentExp = m_CurrentTemplateImage.getExposureOrder();
			getContentPane().repaint();
		}
		
		// otherwise: take from imaging plan
		else {
			// The plan fallback sets only the tooth mask and leaves orientation as it is.
			if (m_CurrentPlanImage != null) {
				m_ToothMask = m_CurrentPlanImage.getToothMask();
				m_ToothRangePanel.setToothMask(m_ToothMask);
				getContentPane().repaint();
			}
		}
		
		m_InSetExpParams = false;
	}

	// --------------------------------------------------------------------------------------------------
	
	private boolean captureAllowed() {
		// With a plan, any free exposure of image type 3, mode 0 and template 0 is stored in
		// m_CurrentPlanImage as a side effect; none free means no capture. Without a plan capture
		// is always allowed.
		if (m_CImagingPlan != null)	{
			// find suitable exp. in imaging plan		
			// findFreeImage(imageType, exposureMode, templateImageID)   
			  m_CurrentPlanImage = m_CImagingPlan.findFreeImage(3, 0, 0);
			System.out.println("DidapiCaptureIntraDlg:captureAllowed:changed m_CurrentPlanImage:"
					+ (m_CurrentPlanImage==null? "null":m_CurrentPlanImage.getPlanImageID()));
			if (m_CurrentPlanImage == null) {
				return false;
			}
		}
		return true;
	}
	
	// --------------------------------------------------------------------------------------------------
	
	private boolean selectNextExp()
	{
		System.out.println("DidapiCaptureIntraDlg:selectNextExp");
		// look for new free slot: if the slot was added before, it is saved now
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl = null;
		
		if (!captureAllowed()) {
			return false;
		}
		
		if (m_CStudy != null)	{			
			m_StudyFrame.unselectImageControls();
			m_CurrentTemplateImage = m_CTemplate.getNextFree(3, m_CurrentExp, m_CImagingPlan);		
			
			if (m_CurrentTemplateImage == null)	{
				System.out.println("DidapiCaptureIntraDlg:selectNextExp:no free slot found in template");
				return false;
			}
			else {
				System.out.println("DidapiCaptureIntraDlg:selectNextExp:changed m_CurrentTemplateImage:"
						+ m_CurrentTemplateImage.getTemplateImageID());
			}
			
			// A slot with no control in the frame cannot be shown, so it is treated as no free
			// slot.
			ImageControl ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
			if (ctrl == null)
			{				
				m_CurrentTemplateImage = null;
				return false;
			}
		
			ctrl.setSelected(true);
			m_SelectedImageCtrl = ctrl;
			getContentPane().repaint();
			if (m_CImagingPlan != null)	{
				// find corresponding exp. in imaging plan		
				// findFreeImage(imageType, exposureMode, templateImageID)   
				m_CurrentPlanImage = m_CImagingPlan.findFreeImage(3,0, m_CurrentTemplateImage.getTemplateImageID());
				System.out.println("DidapiCaptureIntraDlg:selectNextExp:changed m_CurrentPlanImage:"
						+ (m_CurrentPlanImage==null? "null":m_CurrentPlanImage.getPlanImageID()));
			}
		}					
		// Without a study this returns whatever captureAllowed decided.
		return true;	
	}
	
	// --------------------------------------------------------------------------------------------------
	
	private void initNextExp()	{
		System.out.println("DidapiCaptureIntraDlg:initNextExp");
		// The first branch applies only before the dialog is shown and before any image; later
		// calls start DIDAPI with initCapture, or prepare the next exposure with initExp once
		// initialized.
		if (m_ImageCnt == 0 && !isVisible())		{
			// only called during constructor execution:
			addWindowListener(new DCaptureAdapter()); 
		}
		else		{
			// called for second and all following exposures
			if (!m_bInitialized) {
				// if DIDAPI did not initialize yet, do it now
				initCapture();  
			}
			else {
				// DIDAPI was initialized before, prepare next exposure
				initExp();   
			}
		}
	}
	
	// --------------------------------------------------------------------------------------------------
	
	private class StudyCaptureFrame extends MultiImageFrame
	{
		
		public StudyCaptureFrame()
		{
			super(m_FrameOwner, null);
			SingleSelectionListener listener = new SingleSelectionListener();
			// Clicks on the slot panel drive manual slot selection.
			m_ImagePanel.addMouseListener(listener);
		}		
		
		// --------------------------------------------------------------------------------------------------
		
		public void changeSingleSelection(int x, int y)	{
			// only if the imaging plan has a free exposure
			if (!captureAllowed()) {
				return;
			}

			// captureAllowed above may already have replaced m_CurrentPlanImage even when the
			// click is then ignored.
			ImageControl ctrl = findControlAt (x,y);	
			if (ctrl != null) {
				ImageView view = ctrl.getImageView();
				if (view == null) {
					return;
				}
				CTemplateImage ctimage = view.getCTemplateImage();
				if (ctimage == null ||  ctimage.isVoid())	{
					return;
				}
				// Only non-void slots of image type 3 can be selected.
				if (ctimage.getImageType() != 3) {
					return;
				}
				
				if (m_CImagingPlan != null) {
					System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:templateImageID:"
							+ ctimage.getTemplateImageID());

					// A slot without a free plan exposure is ignored, keeping the current
					// selection.
					PlanImage test = m_CImagingPlan.findFreeImage(3, 0, ctimage.getTemplateImageID());
					if (test ==null) {
						System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot not in plan");
						return;											// if null, slot was already captured
					} 
					else {
						m_CurrentPlanImage = test;
						System.out.println("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot found in plan:"
								+ m_CurrentPlanImage.getPlanImageID() + ":" + m_CurrentPlanImage.getImageID());
					}
				}
				unselectImageControls();
				ctrl.setSelected(true);
				m_CurrentTemplateImage = ctimage;
				m_SelectedImageCtrl		   = ctrl;
				// When DIDAPI is waiting, only the selection changes; no new exposure is prepared
				// for it here.
				if (!m_bWaitReady && !m_bWaitExp)  // DIDAPI is currently not busy
				{
					initNextExp();
				}
				m_ImagePanel.repaint();
			}
		}	
	}
	
	// --------------------------------------------------------------------------------------------------
	// internal listener class
	// --------------------------------------------------------------------------------------------------
	
	protected class SingleSelectionListener implements MouseListener 
	{

		public void mousePressed(MouseEvent e)  {}
		public void mouseReleased(MouseEvent e)  {}
		
		public void mouseClicked(MouseEvent e)
		{
			// Forwards click coordinates on the slot panel to the frame's selection logic.
			m_StudyFrame.changeSingleSelection(e.getX(),e.getY());
		}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}	
	}	
}
