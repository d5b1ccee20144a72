package renvitec.smiledesign;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.TeethLibraryUI;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.iclient.IImageLoadListener;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.types.CImage;

/**
 * Connects image overview and image load events to teeth holder editing. It holds at most one
 * teeth holder controller, one teeth paint listener and one controller paint listener at a time.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

    public Project m_Project;

    private IControl m_TeethControl;
    private IControl m_Control;

    private IController m_Controller;

    private ImageControlHandler m_ImageControlHandler = null;
    private IImageControlPaintListener m_ControllerPaintListener ;

    private ImagePaint m_TeethContolPaintListener;

    private IImageControlPaintListener m_TeethContollerPaintListener;

    private TeethHolderController m_TeethHolderController;


    private int m_TeethShapeStyle = 113;

    private String m_TeethShapeID = ResImg.L_STANDARD;

    public static boolean DEBUG = false;

    SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;

    /**
     * Removes the teeth holder from the shell and detaches its controller and paint listener.
     */
    public void deleteTeeth() {


        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }

        Shell shell = (Shell) m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();

        // The undo command is built while the holder is still in the shell, before it is removed.
        createUndoCommandDeleteTeeth(th);

        shell.removeTeethHolder();

        // This call skips the teeth paint listener, so it is unregistered separately below.
        onDisableController(m_TeethHolderController, m_TeethContolPaintListener);

        finishCurrentControl();


        if (m_TeethContolPaintListener != null) {
            m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
        }

        // Clearing these fields makes the next onTeethHolder call with state 1 create a new holder
        // instead of updating the old one.
        m_TeethContolPaintListener = null;
        m_Control = null;
        m_TeethControl = null;
        m_TeethHolderController = null;


        if (m_ObjectBrowserSilhuetteGroup != null) {
        }

    }

    /**
     * Hooks a controller into the image control's mouse and motion events and its painting. The
     * controller must implement both MouseListener and MouseMotionListener, or the casts throw
     * ClassCastException. Any previous controller paint listener is dropped first, so only one
     * controller overlay is ever registered.
     */
    protected IImageControlPaintListener onEnableController(ImageControl imageControl, IController controller, int zorder) {

        // A final copy lets the anonymous paint listener capture the controller.
        final IController controllertmp = controller;


        m_ImageControlHandler.registerExternalMouseListener((MouseListener) controller);
        m_ImageControlHandler.registerExternalMouseListener((MouseMotionListener) controller);

        m_ImageControlHandler.setImageView(imageControl.getImageView());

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
     * Reverses onEnableController. The teeth paint listener is never unregistered here, because
     * deleteTeeth and onTeethHolderCreate manage it themselves. Mouse listeners are always
     * removed. Nothing happens while no image control handler is set.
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
     * State 1 creates a holder if the shell has none, or updates the existing one. Any other state
     * only logs. Buttons 104 and 101 are updated whenever a selected image is open.
     */
    protected void onTeethHolder(int state, int shapeType, String uuid) {

        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }

        final Shell shell = (Shell) m_Project.getShell();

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
                m_TeethControl = null;
                m_TeethHolderController = null;

                // A new holder is created only on a face image (type 0). On other types nothing is
                // created, but the buttons are still updated.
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

        // Tooth edit mode is switched on only when create or update left a controller in place.
        if (state == 1 && m_TeethHolderController != null) {
            m_TeethHolderController.setToothEditModeOn();
        }


    }

    /**
     * Sizes the holder with a temporary controller before the teeth library is applied. The
     * holder's controller reference is cleared at the end.
     */
    protected void prescaleTeeth(TeethHolder th){
        System.out.println("prescaleTeeth()<");
        final Shell shell = (Shell) m_Project.getShell();
        final ImageControl imageControl = getImageControl();
        LayerImage li = (LayerImage) shell.getSelectedImage();
        TeethHolderController controller = new TeethHolderController(imageControl, th);
        controller.setViewScale(imageControl.getZoomFactor());


        CImage cimage = li.getDecodedImage().getCImage();
        // Apply prescale
        boolean imageCalibrated = false;
        double cimageCalib = cimage.getCalibScale();

        if (!cimage.isCalibrated()) {
            cimageCalib = (float) ((LayerImage) li).getDecodedImage().getCImage().getDefaultPixelSize_mm();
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

            // If the image is uncalibrated, the caliber comes from the view width instead. For
            // example, width 900 gives centerpart 300, imageScale 1.0 and calval 0.1.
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

        final Shell shell = (Shell) m_Project.getShell();
        final ImageControl imageControl = getImageControl();

        LayerImage li = (LayerImage) shell.getSelectedImage();

        if (li == null) {
            return;
        }

        //Set the before state of the image to enable full undo of teeth-operations
        TeethHolder teethHolderBefore = null;
        // A copy of the holder is taken before any change, so the undo command can restore the
        // full prior state.
        if(m_TeethControl == null){
            m_TeethControl = shell.getTeethHolder();
        }

        if(m_TeethControl != null){
            teethHolderBefore = ((TeethHolder)m_TeethControl).copy();
        }

        LayerImage faceImage = (LayerImage) shell.getFaceImage();
        SmileDesignFacialAnalysisFeatureData featureData =
                ((LayerImage)faceImage).getSmileDesignFacialAnalysisFeatureData();

        TeethHolder th;

        TeethHolder currentTeethHolder = shell.getTeethHolder();
        // When the shell already has a holder, these keep pointing to it and to the stored
        // controller.
        TeethHolderController currentTeethHolderController = m_TeethHolderController;

        if (shell.getTeethHolder() == null) {

            th = new TeethHolder(null);

            System.out.println("Create new TeetHolder()" + (li.getType() == 0 ? " face image " : "io-image") + " uuid: " + th.getUUID().toString());

            th.setType(0);
            th.setViewScale(imageControl.getZoomFactor());

            m_TeethShapeStyle = shapeType;

            // Each shape code selects a default tooth list. Code 118 loads teeth from the library
            // after prescaling. Unknown codes fall back to list 0.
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

            // Library teeth keep the library style set by createTeethFromLibrary.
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
                th.setLocation(featureData.getTeethCenter());

            } else if (shell.getSmileArea() != null) {
                th.setLocation(shell.getSmileArea().getLocation());

            } else if (shell.getIntraImage() != null) {

                if (((LayerImage)shell.getSelectedImage()).getType() == 0) {
                    System.out.println("Is a face image, using intra image location on face");
                    LayerImage intraImage = (LayerImage) (LayerImage) shell.getIntraImage();
                    double x, y;
                    double scale = intraImage.getIntraImageScale();

                    x = intraImage.getIntraImageOffsetX();
                    y = intraImage.getIntraImageOffsetY();

                    // Move down by a quarter of the scaled intra image height
                    y = y + scale * intraImage.getHeight() / 4.0;
                    th.setLocation(new Point2D.Double(x, y));

                } else if (((LayerImage)shell.getSelectedImage()).getType() == 1) {

                    System.out.println("Is IO image, using the center of intra image ");

                    LayerImage intraImage = (LayerImage) (LayerImage) shell.getIntraImage();
                    double x, y;

                    x = (intraImage.getWidth() / 2);
                    y = (intraImage.getHeight() / 2);
                    th.setLocation(new Point2D.Double(x, y));
                    // On an intraoral image the holder is marked as type 1.
                    th.setType(1);

                }
            } else {

                System.out.println("Using center of the view");
                int aw2 = (int) (imageControl.getImageView().getImageWidth());
                int ah2 = (int) (imageControl.getImageView().getImageHeight());

                System.out.println("aw2 :" + aw2 + "," + ah2);
                Rectangle controlBounds = imageControl.getBounds();
                imageControl.getImageView().getScreenImageSize();
                Point offset = imageControl.getImageView().getOffset();

                double scale = (double) (imageControl.getZoomFactor());
                // Converts the control's center to image coordinates. For example, offset -100,
                // width 800 and zoom 2 give (100 + 400) / 2 + 0.5 = 250.5, which truncates to 250.
                // Adding 0.5 rounds non-negative values to the nearest integer.
                int x = (int) (((-offset.x + (controlBounds.getWidth() / 2.0)) / scale) + 0.5);
                int y = (int) (((-offset.y + (controlBounds.getHeight() / 2.0)) / scale) + 0.5);

                System.out.println(" setLocation: " + x + "," + y);
                th.setLocation(new Point2D.Double(x, y));
            }

            shell.addControls(th);

            m_Control = th;

            setDefaultSliderValuesTeethHolder();
            setSliderValuesToTeethHolder(th);
            setSliderValuesToObjectBrowser();

            th.setImageSize(faceImage.getWidth(), faceImage.getHeight());


            m_Controller = controller1;

            // The teeth are drawn at z-order 40 and the controller overlay at 100. The zorder
            // field is set to match the registration.
            if (m_TeethContolPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
            }

            m_TeethContolPaintListener = null;
            m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
            m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);
            m_TeethContolPaintListener.zorder = 40;

            controller1.calcRotatePoint();

            m_TeethContollerPaintListener = onEnableController(imageControl, m_Controller, 100);

            imageControl.repaint();

            controller1.enableUndoManager();

        }

            // Makes sure a controller exists when an existing shell holder is reused, for example
            // after onTeethHolder cleared the field.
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
                cimageCalib = (float) ((LayerImage) li).getDecodedImage().getCImage().getDefaultPixelSize_mm();;
                System.out.println("image not calibrated, using default calibration: " + cimageCalib);
            } else {
                imageCalibrated = true;
                System.out.println("got cimage calib: " + cimageCalib);
            }

            // Scaling order: facial feature data, then image calibration, then view width.
            if (isValidFacialAnalysisFeature(featureData)) {
                System.out.println("Using m_FacialAnalysisFeature");
                TeethHolderController thc = currentTeethHolderController;


                double eyewidth = featureData.getEyeWidth();


                TeethHolder th1 = currentTeethHolder;
                double oldTHLength = th1.LeftPoint.distance(th1.RightPoint);

                double thc_scale = (eyewidth * 0.5) / oldTHLength;

                double tw = th1.getTooth(6).getToothWidth();

                // The applied scale is the measured tooth width divided by the width of the
                // holder's tooth at index 6. For example, 9.0 / 6.0 = 1.5.
                double thc_scale2 = featureData.getToothWidth() / tw;

                System.out.println("EyeWidth: " + eyewidth + " oldTHLength: " + oldTHLength + " thc_scale: " + thc_scale + " thc_scale2: " + thc_scale2 + " th.getTooth(6).Width: " + tw + " feat.ToothWidth: " + featureData.getToothWidth());

                th1.preScaleToScale(thc_scale2);
                // The rotate point depends on size, so it is recomputed after scaling.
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

                thl.setLocation(thl.getX() - p2.getX(), thl.getY() - p2.getY());

                // Rotate point
                double xnew = thl.getX() * c - thl.getY() * s;
                double ynew = thl.getX() * s + thl.getY() * c;

                xnew += p2.getX();
                ynew += p2.getY();

                Point2D thPos = new Point2D.Double(xnew, ynew);

                th1.setLocation(thPos);


                th1.setAnnotations(false);
                // Automatic placement is not treated as a user edit.
                thc.clearModified();

            } else if (imageCalibrated) {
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

            currentTeethHolderController.updateScale();

            if (bSetDefaultAngle) {
                currentTeethHolderController.setDefaultAngle();
            }

            // Initial scaling and placement leave the holder unmodified, so only later user
            // changes mark it.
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

            // m_TeethControl must point to the new holder before the undo command pairs it with
            // the earlier copy.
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
     * Feature data counts as valid whenever it is not null.
     */
    private boolean isValidFacialAnalysisFeature(SmileDesignFacialAnalysisFeatureData feat) {
        if (feat == null) {
            return false;
        }

        return true;
    }

}
