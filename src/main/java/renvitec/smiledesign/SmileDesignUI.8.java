package renvitec.smiledesign;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.MainImageFrame;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

    protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	private final JPanel m_Panel;

	SmileDesignImageList m_ProjectImageBrowser;

	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencyIntraSlider;
	
    /* project */
    public Project m_Project;

    /* intraoral image controls */
    private IControl m_IntraControl;
    private IController m_Controller;

    /* image view */
    private ImageControlHandler m_ImageControlHandler = null;

    private ImagePaint m_SmileAreaPaintListener;
    private ImagePaint m_IntraContolPaintListener;

    SmileDesignDB m_DB;
    private IImagingServices m_ImagingService;

    private class SimulationSettings {
        public int transparency;
        public int[] teethcolors;
        public int simtransparency;
        public int simtemperature;
        public int intratransparency;
        public int whitening;
        public int highlights;
        public int brightness;
        /**
         * Summarises only the four transparency and temperature values.
         */
        public String toString() {
            String summary = String.format("th-transp:%d, io-transp:%d, sim-transp:%d, sim-temp:%d", transparency,
                    intratransparency, simtransparency, simtemperature);
            return summary;
        }

    };
    private int m_WhiteningSliderValue = 100;
    private int m_HighlightsSliderValue = 100;
    private int m_BrightnessSliderValue = 30;
    private BufferedImage m_BeforeImage;
    protected Point2D m_IntraOffset;

    /**
     * Prefers live values from the smile area, teeth holder and intra layer, and falls back to
     * slider values for each one that is missing. Tooth shades are only filled from the holder.
     * With no shell nothing is written, and the fields keep their defaults of 0 or null.
     */
    private void storeSimulationSettings(SimulationSettings s) {

        Shell shell = (Shell) m_Project.getShell();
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

    /**
     * Restores into the teeth holder currently held by the shell. Does nothing when the settings
     * or the shell are null.
     */
    private void restoreSimulationSettings(SimulationSettings s) {
        if (s != null) {
            System.out.println("restoreSimulationSettings : " + s);
            Shell shell = (Shell) m_Project.getShell();
            if (shell != null) {
                TeethHolder th = shell.getTeethHolder();
                restoreSimulationSettings(s, th);
            }
        }
    }

    /**
     * Writes to the given holder rather than the shell's own, and skips it when null. Tooth shades
     * and whitening are not pushed to the holder; whitening is only kept in the slider field.
     */
    private void restoreSimulationSettings(SimulationSettings s, TeethHolder th) {
        if (s != null) {
            System.out.println("restoreSimulationSettings : " + s);
            Shell shell = (Shell) m_Project.getShell();
            if (shell != null) {
                if (th != null) {
                    th.setTransparency(s.transparency);
                    th.setSimTransparency(s.simtransparency);
                    th.setSimTemp(s.simtemperature);
                    th.setHighlightsValue(s.highlights);
                    th.setBrightnessValue(s.brightness);
                }

                LayerImage intra = (LayerImage) shell.getIntraImage();
                // A stored intra transparency of 0 or less is not applied to the layer, but the
                // sliders and fields below still receive it.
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
        saveImageViewPosition();

        // State 0 only stops painting and the active control, saves the view position, and resets
        // the import button.
        if (state == 0) {
            setButtonState(103, false);
            System.out.println("onImportIntraImage: done");
            return;
        }

        Shell shell = null;
        // The project and its shell are created on first use. The shell is then read back from the
        // project in every case.
        if (m_Project == null) {
            m_Project = new Project(this);
            shell = (Shell) m_Project.createShell();
            m_ProjectImageBrowser.setProject(m_Project);
        }

        shell = (Shell) m_Project.getShell();

        // Type 1 is the type given to intra layers, so fitting cannot start while an intra layer
        // itself is selected.
        if (shell.getSelectedImage() != null && shell.getSelectedImage().getType() == 1) {
            System.out.println("not supported for intra image");
            return;
        }

        LayerImage faceImage = (LayerImage) shell.getFaceImage();
        // An intra image needs a face image as its parent and reference for fitting.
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
        // Fixed before the dialog, so a replacement made inside the dialog still counts as
        // adjusting an existing image.
        boolean createNewImage = intraImage == null;
        BufferedImage img = null;
        // With no existing overlay and no file chosen there is nothing to fit, so the import ends
        // here.
        if (fname == null && intraImage == null) {
            setButtonState(103, false);
            return;
        }
        if (fname != null) {
            try {
                m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Falls back to jpg when no dot follows the last path separator. For example,
                // "C:\img.v2\photo" gives jpg and "a/b/photo.png" gives png.
                String extension = "jpg";
                int dotIndex = fname.lastIndexOf('.');
                int separatorIndex = Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\'));
                if (dotIndex > separatorIndex) {
                    extension = fname.substring(dotIndex + 1);
                }
                long startTime = System.currentTimeMillis();
                img = IpFile.readAsBufferedImage(fname, extension);
                img = ImageTools.createCopy(img);
                long estimatedTime = System.currentTimeMillis() - startTime;
                // Whole seconds, truncated, so 1999 ms prints 1s.
                System.out.format("image loaded in %ds\n", (int) (estimatedTime / 1000.0));
                m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } catch (Exception e) {
                e.printStackTrace();
                m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

        }
        Shell currentShell = shell;

        int parentId = faceImage.getDecodedImage().getCImage().getImageID();
        ImageControl imageControl = this.getImageControl();

        // The old intra control and its painter are dropped before fitting, since offset, angle
        // and scale may change.
        if (this.m_IntraContolPaintListener != null) {
            this.m_ImageControlHandler.unregisterPaintListener(this.m_IntraContolPaintListener);
            this.m_IntraControl = null;
            this.m_IntraContolPaintListener = null;
        }
        BufferedImage thumb = null;

        if (createNewImage) {
            // A read that threw leaves img null, and the import stops here.
            if (img == null)
                return;

            System.out.println("Creating new IntraImage");
            intraImage = new LayerImage(img);
            intraImage.setType(1);
            intraImage.setParentImage(faceImage);

            intraImage.setTransparency(50);
            thumb = ImageTools.createRoundIconImage(img, 120);

            CImage parentImg = intraImage.getParentImage().getDecodedImage().getCImage();
            CImage cimg = intraImage.getDecodedImage().getCImage();
            cimg.setSmileDesignIntraPhotoImage(parentImg.getImageID());
            cimg.replaceAttribute(1114, parentId);
            ImageInfo imageInfo = cimg.getImageInfo();
            // must have this
            imageInfo.setImageFormat("png");

            byte[] arrImage = null;
            try {
                // If encoding throws, a null byte array is still set and saved.
                arrImage = ImageTools.getImageAsByteArr(img, imageInfo.getImageFormat());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            cimg.setImageArr(arrImage);

            System.out.println("onImportIntraImage: imageid: " + cimg.getImageID());
            // On success the saved copy's contents, including its database id, are copied into
            // cimg. The thumbnail update above runs whether or not the save succeeded.
            CImage saved = m_DB.saveImage(cimg);
            MultiImageFrame.updateThumbnail(intraImage.getDecodedImage(), m_ImagingProxy, m_Panel);

            if (saved != null) {
                cimg.updateContents(saved);
                System.out.println("onImportIntraImage: saved imageid: " + saved.getImageID());
            }

            // The layer is added to the shell only after a successful save. Intra annotations are
            // updated in either case.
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
        createSmileImagesForPresentation();
        dlg.setLeftImage(m_BeforeImage);
        dlg.setRightImage(intraImage.getOriginalImage());
        ArrayList<Point> facePoints = new ArrayList<Point>();
        ArrayList<Point> intraPoints = new ArrayList<Point>();

        // The fitting dialog works in the coordinates of the cropped face image, while mapping
        // points are stored in full-image coordinates. The crop origin is subtracted before the
        // dialog opens and added back on accept. For example, with a crop at (200,150), a stored
        // point (260,400) is shown at (60,250).
        int facePointsCropOffsetX = 0;
        int facePointsCropOffsetY = 0;
        Rectangle crop = faceImage.getDecodedImage().getImageCrop();
        if (crop != null && faceImage.getDecodedImage().imageCropEnabled()) {
            // A crop with a negative origin is treated as invalid, and the offsets stay 0 in both
            // directions.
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

        // Fewer than two stored pairs on either side falls back to default points. A new image
        // always arrives here with empty lists, so it gets the defaults again.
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

            if (dlg.isIntraOralImageChanged()) {
                System.out.println("User has replaced io image");
                intraImage = replaceIntraImage(faceImage, intraImage, dlg.getIntraOralImage());
                intraImageFinal = intraImage;
            }

            // A negative transparency is treated as unset and replaced with 50.
            if (intraImage.getTransparency() < 0) {
                intraImage.setTransparency(50);
            }
            double overlayAngle = dlg.getOverlayAngle();
            double overlayScale = dlg.getOverlayScale();
            ArrayList<Point> listIntraPoints = dlg.getIntraPoints();
            ArrayList<Point> listFacePoints = dlg.getFacePoints();

            System.out.println("Adjust offset back from crop 3: " + facePointsCropOffsetX + "," + facePointsCropOffsetY);
            // Shifts every returned face point back to full-image coordinates. This also applies
            // to the default points, so the stored points always include the crop origin.
            for (Point p : listFacePoints) {
                System.out.println("Adjust offset to crop: point was: " + p.x + "," + p.y + " now :"
                        + (p.x + facePointsCropOffsetX) + "," + (p.y + facePointsCropOffsetY));
                p.x += facePointsCropOffsetX;
                p.y += facePointsCropOffsetY;
            }
            intraImage.setMappingPointsIntra(listIntraPoints);
            intraImage.setMappingPointsFace(listFacePoints);

            // Replaced only when the dialog is accepted. On cancel it keeps its previous value,
            // which may be null.
            m_IntraOffset = new Point2D.Double();
            m_IntraOffset.setLocation(dlg.getOverlayOffsetX(), dlg.getOverlayOffsetY());

            intraImageFinal.setIntraImageOffset(m_IntraOffset.getX(), m_IntraOffset.getY());
            intraImageFinal.setIntraImageAngle(overlayAngle);
            intraImageFinal.setIntraImageRotationPointX(dlg.getRotationPointX());
            intraImageFinal.setIntraImageRotationPointY(dlg.getRotationPointY());
            intraImageFinal.setIntraImageScale(overlayScale);

        } else {
            // Cancelling a fresh import deletes the image that was already saved to the database,
            // and also removes it from the shell by id, so nothing from this import remains.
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

        // When an existing overlay is adjusted, the intra slider is raised to at least 20, even on
        // cancel. Values from 0 to 19 become 20, and 20 or above is kept.
        if (!createNewImage) {
            int val = m_TransparencyIntraSlider.getValue();
            if (val < 20) {
                setTransparencyIntraSliderValue(20);
                intraImageFinal.setTransparency(m_TransparencyIntraSlider.getValue());
            }
        }
        currentShell.setModified();
        // A newly imported overlay always starts at 30, replacing the 50 set when the layer was
        // created.
        if (createNewImage) {

            if (createNewImage) {
                setTransparencyIntraSliderValue(30);
                intraImageFinal.setTransparency(m_TransparencyIntraSlider.getValue());
            }

            SmileDesignAnnotation.updateIntraAnnotations(intraImageFinal);

            System.out.println("now IntraImage pos:" + intraImageFinal.getDebugIntraDumpInfo());
        }

        onShowIntraOral(1);

        setButtonState(103, false);
        imageControl.repaint();
        updateImageBrowserUI();
        updateUI();

    }

    /**
     * Outside standalone mode the old image is inactivated rather than deleted. The old layer
     * leaves the shell only if saving the new one succeeds. Any exception is printed, and the
     * method returns whatever image it had reached by then.
     */
    private LayerImage replaceIntraImage(LayerImage faceImage, LayerImage intraImage, BufferedImage img) {

        System.out.println("SmileDesignUI::replaceIntraImage");

        // A null replacement leaves the current intra image unchanged.
        if (img == null) {
            System.out.println("SmileDesignUI::replaceIntraImage img is null");
            return intraImage;
        }

        try {
            // delete current intra image, then create new
            ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
            imageList.add(intraImage.getDecodedImage());
            boolean bDeleted = false;
            CImage cimage = intraImage.getDecodedImage().getCImage();
            XRayModule m_XRayModule = (XRayModule) m_ImagingService;
            if (UITools.isSmileDesignStandalone()) {
                System.out.println("Deleting image: " + cimage.getImageID());
                bDeleted = m_XRayModule.deleteImage(m_Panel, imageList, false);
                System.out.println("Image deleted: " + bDeleted);
            } else {
                System.out.println("Inactivating image: " + cimage.getImageID());
                bDeleted = m_XRayModule.inactivateImage(m_Panel, imageList, false, false);
                System.out.println("Image inactivated: " + bDeleted);
            }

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
                    update2DModule(intraImage.getDecodedImage());
                    System.out.println("IntraImage : saved imageId: " + cimg.getImageID() + " parentId: "
                            + faceImage.getDecodedImage().getImageID());
                    System.out.println("IntraImage pos:" + intraImage.getDebugIntraDumpInfo());
                    Shell currentShell = (Shell) m_Project.getShell();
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
		// cloud, 3 report. Any other id does nothing.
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
				default:
					break;
				}
			}
		};
		String[] task_titles = { ResImg.L_IMAGE_EXPORT, ResImg.L_CADCAM_EXPORT, ResImg.L_CLOUD_EXPORT,
				ResImg.L_CREATE_REPORT, };
		String[] task_hints = { null, null, null, null, null, null };
		Icon[] task_icons = { ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false),
				ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false),
				ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false) };
		createExportTaskPanel(scrollPane, panel, task_titles, task_hints, task_icons, actions);
	}

	protected void onImportXML() {
		System.out.println("onImportXML");

		SmileDesignDB db = new SmileDesignDB();
		db.setApp(m_App);

		// The project is replaced by the one returned from the import, so the controls are rebuilt
		// from it afterwards.
		m_Project = db.onImportXML(m_Project);

		createProjectControls();
	}

}
