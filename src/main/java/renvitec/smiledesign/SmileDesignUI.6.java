package renvitec.smiledesign;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import javax.swing.JOptionPane;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.ui.MainImageFrame;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImage;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	protected MainImageFrame				m_ImageFrame;

	private FadeBoxPanel					m_FadeBoxPanel;

	public Project							m_Project;
	private IControl						m_TeethControl;
	private IControl						m_Control;
	private IController						m_Controller;
	private ImageControlHandler				m_ImageControlHandler = null;
	private ImagePaint						m_TeethContolPaintListener;
	private ImagePaint						m_SmileAreaPaintListener;
	private IImageControlPaintListener		m_TeethContollerPaintListener;
	private TeethHolderController			m_TeethHolderController;
	private int								m_TeethShapeStyle		= 113;
	private String							m_TeethShapeID			= ResImg.L_STANDARD;
	private boolean							m_ImageOpen				= false;
	SilhuetteObjectBrowserGroup				m_ObjectBrowserSilhuetteGroup;
	SmileAreaObjectBrowserGroup				m_ObjectBrowserSmileGroup;


	protected void onTeethHolderUpdate(int shapeType, String uuid ) {
		Shell shell = (Shell)m_Project.getShell();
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
		// Snapshot taken before any change to the holder; line 191 hands it to the undo command as
		// the state to go back to.
		TeethHolder thOriginal = th.copy();
		String thTeethUUID = th.getTeethUUID().toString();
		boolean bNewUUID = !thTeethUUID.equals(uuid) && !uuid.isEmpty();
		// m_TeethShapeID is set to the holder's teeth UUID whenever a new shape is built (line
		// 155), so a different holder or a replaced tooth set counts as a new shape even when
		// shapeType is unchanged.
		boolean bNewShapeId = !m_TeethShapeID.equals(thTeethUUID);
		// Example: shapeType 113 with m_TeethShapeStyle 113, uuid "" and matching IDs gives false,
		// so the existing teeth are kept and only the controller is rebuilt.
		boolean bNewTeethShape = ( m_TeethShapeStyle != shapeType ) || bNewUUID || bNewShapeId;
		
		System.out.println("OnTeethHolderUpdate: m_TeethShapeID: " + m_TeethShapeID + "  shapeType: " + shapeType + " m_TeethShapeStyle: " + m_TeethShapeStyle 
				+ "\n current th.uuid: " +th.getUUID() + " current th.teethUuid: " + th.getTeethUUID() + " modified? : " +th.isModified() + " bNewTeethShape?:" +bNewTeethShape);

		// shape type 112: no teeth shape
		if (  shapeType != 112 && bNewTeethShape &&  th.isModified()  ) {
			System.out.println(" TeethHolder teeth replace old: " + m_TeethShapeStyle + " new : " + shapeType );
			// Confirmation is asked only when a real shape (not 112) would overwrite a holder the
			// user has modified.
			int ret = JOptionPane.showConfirmDialog(getDialogParent(), ResImg.L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE,ResImg.L_REPLACE + "?", JOptionPane.YES_NO_OPTION);
			if ( ret != JOptionPane.YES_OPTION) {
				// On "No" the frame's shape selector goes back to the active style, and the method
				// returns before the current controller is torn down, so editing continues
				// unchanged.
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
		
		// Only a calibrated image overrides the holder's caliber; the default pixel size is only
		// logged.
		if ( imageCalibrated ) {
			th.setCaliber(cimageCalib);
		}
		
		System.out.println("Use existing  TeetHolder()" + ( ((li.getType() == 0) ? " face image " : "io-image") ));

		// Shape type maps to default list index: 113→0, 116→1, 115→2, 114→3, 117→4. Case 118 falls
		// through to the 112 break.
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
			case 118:
				// teeth from the library
				th.createDefaultList(0);
				createTeethFromLibrary(th);
			case 112:
				break;
			}
			// Type 112 builds no teeth, so no undo command is made and m_TeethShapeID and the
			// modified flag stay as they were.
			if ( shapeType != 112 ) {
				m_TeethShapeID = th.getTeethUUID().toString();
				System.out.println("new teeth shape, clear modified. set m_TeethShapeID to " + m_TeethShapeID);
				// A freshly built default shape counts as unmodified, so picking another shape
				// right after does not prompt.
				th.clearModified();
			} else 
				bNewTeethShape = false;
		}  else
		{
			System.out.println("teeth shape already active, no change");
		}
		th.setTeethShapeStyle(m_TeethShapeStyle);
		// For 118 the library style set by createTeethFromLibrary is kept.
		if ( shapeType != 118 )
			th.setTeethShapeLibraryStyle(m_TeethShapeStyle);

		// A new controller is built on every call, starting at the current zoom factor.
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

		// Teeth are painted at z-order 40, the same value showTeeth uses; the smile area uses 30
		// and the controller overlay 100.
		m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
		m_TeethContolPaintListener.zorder = 40;
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, m_TeethContolPaintListener.zorder);
		m_TeethContollerPaintListener = onEnableController(imageControl, m_Controller, 100);

		// The undo command records the change from thOriginal to the current holder, only for a
		// real new shape.
		if ( bNewTeethShape && m_TeethControl != null ) {
			createUndoCommandCreateTeeth((TeethHolder)m_TeethControl, thOriginal);
		}

	}
	
	

	/**
	 * Fills th from the teeth library: a default set when one is selected, otherwise the points of
	 * the selected library item.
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
			}
			th.setTeethPoints(sel);			
			// In this branch selType is always -1, so the library style stored is 999.
			th.setTeethShapeLibraryStyle(selType+1000);
		}
		System.out.println("createTeethFromLibrary() done: " +th.getUUID()  );
	}
	

	/**
	 * Moves the holder from face-image coordinates into intra-image pixels: subtract the intra
	 * offset, divide by the intra scale, rotate by the intra angle, add half the image size.
	 * Example: offset (100,50), scale 2, angle 0, image 400x300, location (300,250) gives ox=100,
	 * oy=100, result (300,250). This is the inverse of adjustTeethHolderToFaceImage.
	 */
	private void adjustTeethHolderToIntraImage(TeethHolder th, TeethHolderController controller) {
		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = (Shell)m_Project.getShell();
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
		// getWidth()/2 and getHeight()/2 are integer divisions, so an odd size loses half a pixel,
		// e.g. 401/2 = 200.
		double x = (ox * cosa - oy * sina + m_Image.getWidth() / 2);
		double y = (ox * sina + oy * cosa + m_Image.getHeight() / 2);
		Point2D loc3 = new Point2D.Double(x, y);
		controller.scale( 1./ m_Scale);
		th.rotate( m_Angle);
		th.setLocation(loc3);
		// The rotate point is recomputed after the new location is set.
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
		// The caliber is multiplied by the intra scale here and divided by it again on the way
		// back to the face image.
		th.setCaliber(th.getCaliber() * scale2);
		th.clearCache();
		th.setType(1);
		// The smile area belongs to the face image, so it is detached while the holder is in intra
		// mode.
		th.setSmileArea(null);
		th.dumpControlPoints2();
		// The conversion must not count as a user edit, so the flag captured at the start is
		// restored.
		if ( modified ) 
			th.setModified();
		else
			th.clearModified();
	}
	
	/**
	 * Reverse mapping: subtract half the intra image size, multiply by the intra scale, rotate by
	 * minus the angle, add the offset. With the numbers from adjustTeethHolderToIntraImage,
	 * (300,250) maps back to (300,250).
	 */
	private void adjustTeethHolderToFaceImage(TeethHolder th, TeethHolderController controller) {

		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = (Shell)m_Project.getShell();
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
		// The shell's current smile area is re-attached now that the holder is in face coordinates
		// again.
		th.setSmileArea(shell.getSmileArea());
		
		if ( modified ) 
			th.setModified();
		else
			th.clearModified();				
	}

	private void adjustTeethHolderImageMode() {

		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = (Shell)m_Project.getShell();
		if ( shell == null )
			return;
		TeethHolder th = shell.getTeethHolder();
		LayerImage li = (LayerImage)shell.getSelectedImage();
		TeethHolderController controller = m_TeethHolderController;
		// When 101 is not active after conversion, the controller and its overlay are switched off
		// again.
		adjustTeethHolderImageMode(li, controller, th );

		if ( !getButtonState(101) ) {
			onDisableController(controller,m_TeethContollerPaintListener );
			if ( controller != null )
				controller.unregister();
		}

	}

	
	/**
	 * Converts the holder only when its type (0 face, 1 intra) differs from the selected image, so
	 * repeated calls do not transform it twice. A temporary controller is used when none exists
	 * and is detached again afterwards.
	 */
	private void adjustTeethHolderImageMode(LayerImage li, TeethHolderController controller, TeethHolder th) {

		ImageControl imageControl = getImageControl();
		if ( th == null )
			return;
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
	 * Same conversion as adjustTeethHolderImageMode, but always against the shell's face image.
	 */
	private void adjustTeethHolderImageModeToFaceImage() {

		if ( m_Project == null || m_Project.getShell() == null )
			return;
		ImageControl imageControl = getImageControl();
		Shell shell = (Shell)m_Project.getShell();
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

		// The modified flag from before the conversion is restored, so switching image mode never
		// marks the holder as edited.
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
	 * Re-links the holder with the current smile area and sets buttons 107 and 104 by whether each
	 * object exists.
	 */
	private void checkForMask() {
		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = (Shell)m_Project.getShell();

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

		if ( m_TeethHolderController != null )
			m_TeethHolderController.setToothEditModeOff();
		
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		
		if (on) {
			// Any old listener is removed before a new one is registered, so the teeth are never
			// registered twice.
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}

			if ( th != null ) {
				th.clearCache();
				m_TeethContolPaintListener = new ImagePaint(shell, getImageControl(), th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);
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
			// Hiding also removes the controller overlay registered by onEnableController.
			if (m_TeethContollerPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContollerPaintListener);
				m_TeethContollerPaintListener = null;
			}
		}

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

			Shell shell = (Shell)m_Project.getShell();
			LayerImage li = (LayerImage) shell.getSelectedImage();
			// The smile area is painted only on a face image (type 0); on other images the old
			// listener is removed and none is added, while button 107 is still set.
			if ( li != null && li.getType() == 0 ) {
				SmileArea sa = shell.getSmileArea();
				if ( sa != null ) {
					sa.clearCacheBufferes();
					sa.setVisible(true);
					m_SmileAreaPaintListener = new ImagePaint(shell, getImageControl(), sa);
					m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 30);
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
		boolean open = m_Project != null && m_Project.getShell() != null;
		LayerImage li = null;
		ImageControl imageControl = null;

		if ( open ) {
			Shell shell = (Shell)m_Project.getShell();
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
		// Runs after m_ImageOpen is updated.
		updateObjectBrowser();
	}

	protected boolean isImageOpen() {
		return m_ImageOpen;
	}
	
}
