package renvitec.smiledesign;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.tools.IPermissionService;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.IntraNavigatorState;

import renvitec.module.PrintModule;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.MainImageFrame;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;

import romexis_lib_dr.iclient.IDentalRecordServices;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener{

	Frame m_MainFrame;
	
	protected CUser m_CUser;
	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	public Project m_Project;
	
	private IControl m_TeethControl;
	private IControl m_SmileAreaControl;
	private IControl m_IntraControl;
	private IControl m_Control; 
	private IController m_Controller;
	
	private ImageControlHandler m_ImageControlHandler = null;
	private IImageControlPaintListener m_ControllerPaintListener;
	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;
	
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;
	
	private IImagingServices m_ImagingService;
	private IPermissionService m_PermissionService;
	
	private BufferedImage m_ExportImage;
	private BufferedImage m_AfterImage;
	private BufferedImage m_SmileAreaImage;
	private BufferedImage m_AnnotationsImage;
	private BufferedImage m_BeforeImage;
	
	SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup; 
	
	/**
	 * Each control's listeners are released while m_ImageControlHandler still exists.
	 * releaseControls skips unregistering once the handler is null, so this order matters.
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

	/**
	 * Only the paint and mouse listeners and the controller registration are released; the control
	 * object itself stays. A null controller is accepted, as for the intra control.
	 */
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
	
	protected void finishCurrentControl(){
		
		// A finished smile area stays on screen. Edit mode is turned off and its paint listener is
		// replaced by a fresh ImagePaint, registered at 20. m_Control is kept here, while the
		// other branch clears it.
		if (m_Controller != null && m_Controller == m_SmileAreaController && m_SmileAreaControl != null){
			
			((SmileArea)m_SmileAreaControl).setEditModeOn(false);

			if (m_SmileAreaPaintListener != null){
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
			
			m_SmileAreaPaintListener = new ImagePaint((Shell)m_Project.getShell(),  getImageControl(), (SmileArea)m_SmileAreaControl);
			m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener,  20);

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
			
			// Creating the images changes and then restores the crop state of current. The flag
			// saved above is applied again after the print editor is set up.
			createSmileImagesForExport();

			
			//after image
			CDecodedImage after = new CDecodedImage(new CImage(current.getCImage()));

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
			
			// The Print module is selected first. The editor is handed to it in a later event on
			// the Swing thread, after the module switch has been handled.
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
	 * Clears all five result images before any early return, so a failed or skipped run leaves
	 * nulls rather than images from an earlier project or view.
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
		// Crop is switched off so every image is rendered over the full frame. The saved flag and
		// rectangle are applied again at the end, cutting the results to the crop.
		current.setImageCropEnabled(false);
		
		
		Rectangle r;
		int gapX, gapY;
		Graphics2D g2;
		
		// Keeps the current display and processed images so they can be put back after
		// regenerateImage. The processed image is copied only when it is a separate object from
		// the display image; otherwise both names refer to one image.
		BufferedImage dispCopy = current.getDisplayImage(false);
		BufferedImage processedCopy = dispCopy; 
		if (dispCopy != current.getProcessedImage())
		{
			processedCopy = ImageTools.createCopy(current.getProcessedImage());
		}
		
		// The regenerated display image becomes the "before" image. The saved images are then
		// restored, so the live view keeps what it showed.
		current.regenerateImage();
		BufferedImage beforeImage = current.getDisplayImage(false);
		
		//create temp image view
		ImageView v = new ImageView(current);
		v.setZoomFactor(imageView.getZoomFactor());

		m_BeforeImage = beforeImage;

		current.setProcessedImage(processedCopy);
		current.setDisplayImage(dispCopy);

		
		// "After" is drawn on a copy of the processed image, so the smile design is never painted
		// onto the view's own image.
		m_AfterImage = ImageTools.createCopy(processedCopy);	
		g2 = m_AfterImage.createGraphics();
		SetRenderingHints.setRenderingHints(g2);

		v.setScaledImage(ImageTools.createCopy(imageView.getScreenImage()));

		paintSmileDesign(g2, v, imageView, cropRect);
		g2.dispose();

		if (bExport){
			m_ExportImage = ImageTools.createCopy(m_AfterImage);
			
			g2 = m_ExportImage.createGraphics();
			SetRenderingHints.setRenderingHints(g2);
		
			// The export copy is already at full image resolution, so annotations are painted at
			// zoom 1.0 and not at the on-screen zoom.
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
				r = th.getBoundBox();
				// Grows the teeth box by half its size on each side, keeping it centred. Example:
				// a 100x40 box at (200,300) gives gaps 50 and 20, and becomes 200x80 at (150,280).
				gapX = (int)(r.getWidth() / 2);
				gapY = (int)(r.getHeight() / 2);
				r.x -= gapX;
				r.y -= gapY;
				r.width += gapX * 2;
				r.height += gapY * 2;
				
				// Clamps the region to keep a 1 px margin inside the image. Example: in a 1000 px
				// wide image, x=900 with width 200 gives width 1000-900-1 = 99.
				if (r.x < 1)
					r.x = 1;
				if (r.y < 1)
					r.y = 1;
				if (r.y + r.height  > m_SmileAreaImage.getHeight() )
					r.height = m_SmileAreaImage.getHeight() - r.y - 1;
				if (r.x + r.width  > m_SmileAreaImage.getWidth() )
					r.width = m_SmileAreaImage.getWidth() - r.x - 1;
					
				System.out.println("getSmileImage: crop: pos:("+ r.x + "," + r.y + "), size:("+ r.width + "," + r.height + ") ");
				// cropImage receives the end corner (x+width, y+height), not a width and height.
				m_SmileAreaImage = ImageTools.cropImage(m_SmileAreaImage, r.x, r.y, r.x + r.width, r.y + r.height, true);
			}
			else 
			{
				// The smile area bounds are used only when there is no teeth holder. The same
				// growth and clamping apply, in doubles, and are truncated to int at the crop.
				SmileArea sa = m_Project.getShell().getSmileArea();
				if (sa != null ) {
					
					Rectangle2D r2d = sa.getBounds2D();
					gapX = (int)(r2d.getWidth() / 2);
					gapY = (int)(r2d.getHeight() / 2);
					double x = r2d.getX() - gapX;
					double y = r2d.getY() - gapY;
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
	 * Draws copies of the smile area and teeth holder, so the live controls keep their caches,
	 * points and visibility. The teeth holder is given the smile area seen here: the copy when it
	 * was drawn, otherwise the original or null.
	 */
	private void paintSmileDesign(Graphics2D g2, ImageView v, ImageView imageView, Rectangle cropRect){
		SmileArea smilearea = m_Project.getShell().getSmileArea();
		
		if ( smilearea != null && smilearea.isVisible() ) {
			smilearea = smilearea.copy();
			smilearea.setImage(v);
			smilearea.clearCacheBufferes();
			smilearea.setVisible(true);
			smilearea.updatePoints();
			
			// Smile area is drawn with the view's zoom factor, but the teeth holder is drawn with
			// the image scale.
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
	
	/**
	 * Button IDs 100 to 118 and 202 are the ones enableSmileDesignButtons switches on. IDs with no
	 * button in the frame are skipped.
	 */
	static final int[] SMILEDESIGN_BUTTONS = {
		100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114,
		115, 116, 117, 118, 202
	};
	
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
	 * Does nothing while no image frame is set.
	 */
	protected void setButtonState(int id, boolean state){
		if (m_ImageFrame == null)
			return;
		
		AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
		if (btn != null) {
			btn.setSelected(state);
		}			
	}
	
	/**
	 * Reports false when the frame has no button with this id.
	 */
	protected boolean getButtonState(int id){
		AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
		if (btn != null) {
			return btn.isSelected();
		}
		return false;
	}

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
				
				// The export wrapper shares current's CImage and carries only the export image.
				// The crop flag saved before rendering is then put back on current.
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
				// Counts as cropped only when crop is enabled and a crop rectangle exists; both
				// flags are put back on current and on the export copy.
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
				
				// Every registered paint listener draws over the full image bounds at scale 1.0,
				// burning the overlays into an RGB copy.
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
				
				// Annotations are replayed on current because it was regenerated without crop
				// above.
				CloneBrushListener.replayAnnotations(current);  //redraw current rendered image
		}
		
	}
	
	protected void onDelete(int state){
		
		System.out.println("Delete active control");

		if (m_Project == null || m_Project.getShell() == null) 
			return;
		
		// The active control is matched by identity against each known control. The controller is
		// then checked by type, so a controller without a matching control is still deleted.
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
		
		if (m_Controller instanceof ControlWithPointsController){
			deleteSmileArea();
			m_Controller   = null;
		}	
		else if (m_Controller instanceof TeethHolderController ){
			deleteTeeth();
			m_Controller = null;
		}
		
		((Shell)m_Project.getShell()).setModified();
		
		setButtonState(108, false);
		resetSmileDesignButtonState();
		
		checkForMask();
		updateUI();

	}
	
	/**
	 * Resets the frame's buttons, then calls each show handler with 1.
	 */
	protected void resetSmileDesignButtonState() {
		m_ImageFrame.resetSmileDesignButtonState();
		
		onShowIntraOral(1);
		onShowHideTeeth(1);
		onSmileAreaLine(1);
	}
	
	/**
	 * An undo command is recorded before the smile area is removed, and only when one exists. The
	 * teeth holder's link to it is cleared afterwards, and the object browser entry is removed.
	 */
	public void deleteSmileArea(){
		if (m_Project == null || m_Project.getShell() == null) 
			return;
			
		Shell shell = (Shell)m_Project.getShell();
		SmileArea sa = shell.getSmileArea();
		
		if (sa != null)
			createUndoCommandDeleteSmileArea(sa);
		
		shell.removeSmileArea();

		onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);

		finishCurrentControl();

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

	
}
