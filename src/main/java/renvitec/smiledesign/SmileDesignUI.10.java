package renvitec.smiledesign;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.UndoManager;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * Smile design view: keeps the selected shell's images, teeth holder and smile area controls,
 * paint listeners and undo state in step with the image frame.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

    Frame m_MainFrame;
    protected MainImageFrame m_ImageFrame;
    protected ImageAdjustment m_ImageAdjustmentDlg;
    protected IImagingProxy m_ImagingProxy;

    private final JPanel m_Panel;

    SmileDesignImageList m_ProjectImageBrowser;
    public Project m_Project;

    private IControl m_TeethControl;
    private IControl m_SmileAreaControl;

    private ImageControlHandler m_ImageControlHandler = null;
    private ImagePaint m_TeethContolPaintListener;
    private ImagePaint m_SmileAreaPaintListener;

    SmileDesignDB m_DB;

    private IImagingServices m_ImagingService;
    private int m_TeethShapeStyle = 113;

    private boolean m_ImageOpen = false;

    public void addImageToFrame(final LayerImage img, final int selectedIndex) {
        // A null image clears the frame, but the button state, overview and object browser below
        // are refreshed in both cases.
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

            // Queued three times so the view position is restored only after the events already
            // queued by the frame and scaling calls above have been processed.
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
        // The scaled image and overview are rebuilt only while the overview dialog exists.
        if(imageControl.m_OverviewDlg != null) {
            imageControl.getImageView().makeScaledImage(true);
            imageControl.m_OverviewDlg.refreshImage();
            m_ProjectImageBrowser.repaint();
        }

        m_ImageFrame.updateAnnotationObjectBrowser(imageControl);
    }

    public void updateUI() {
        ImageControl ctrl = getImageControl();
        if(ctrl != null) {
            ctrl.setPopupMenu(null);
            ctrl.repaintFrame();
        }
    }

    /**
     * Tears down the current shell's state. Nulling the handler makes createContolPainters return
     * early until a new handler is set.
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
     * Rebuilds the frame for the shell's selected image. It returns early without a project shell
     * or when the shell is null.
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
                // A face image not yet tagged as a smile photo or intra photo is tagged as a smile
                // photo.
                if(!cimg.isSmileDesignSmilePhotoImage())
                    if(!cimg.isSmileDesignIntraPhotoImage())
                        cimg.setSmileDesignSmilePhotoImage();
                cd.setImageCropEnabled(true);
                // The processed image is reset and regenerated before the display image is
                // fetched, and annotations are replayed afterwards so they draw on the fresh
                // image.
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

            // The selected image is reloaded only when it is neither the face nor the intra image,
            // so neither is processed twice.
            if(selImage != null && selImage != faceImage && selImage != intraImage) {
                System.out.println("onSelectImage - Loading full size selected image");
                selImage.getDecodedImage().resetProcessedImage();
                selImage.getDecodedImage().regenerateImage();

                // ensure full size image
                selImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(selImage.getDecodedImage());
            }
        }

        // Controls are read from annotations only once per shell. Later selections reuse the
        // controls already in the shell.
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

        Shell shell = (Shell) m_Project.getShell();
        LayerImage ll = (LayerImage) shell.getSelectedImage();
        if(ll == null)
            return;
    }

    /**
     * Adds the stored controls of the face image to the shell and restores the face and intra
     * layer settings from their annotations. It returns early without an imaging module or image
     * context.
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

        // After loading, the teeth shape style is 112 in the field, the frame and the teeth
        // holder.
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
     * Does nothing without a selected image or an image control handler. Old listeners are
     * unregistered first, so repeated calls never stack painters.
     */
    public void createContolPainters() {
        if(m_Project == null || m_Project.getShell() == null)
            return;

        Shell shell = (Shell) m_Project.getShell();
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
            // Teeth are painted with z-order 40 and the smile area with 20.
            m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);
            m_TeethContolPaintListener.zorder = 40;

            // Teeth visibility follows the state of button 105.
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
            m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 20);
        }

        LayerImage li = (LayerImage) shell.getIntraImage();
        if(li != null && li.isVisible())
            onShowIntraOral(1);
    }

    public void saveProjectToDatabase() {
        saveProjectToDatabase(true);
    }

    public void saveProjectToDatabase(boolean saveToDb) {
        saveProjectToDatabase(m_Project, saveToDb);
    }

    /**
     * run() executes the save on the calling thread, so the save has finished when this method
     * returns.
     */
    public void saveProjectToDatabase(final Project project, final boolean saveToDb) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                m_DB.saveToAnnotation(project, false, saveToDb);
            }
        };

        thread.run();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-thumbnail images are fetched at full size only when they have no annotations or no
     * original image. Thumbnails are always fetched.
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

    private LayerImage loadIntraImageFromFace(LayerImage faceImage, ImgContext imageContext) {
        CDecodedImage cd = faceImage.getDecodedImage();
        ArrayList<CDecodedImage> intraImagelist = m_DB.getSmileIntraImages(imageContext, cd);
        // Only the first intra image in the list is loaded. An empty list gives null.
        for(Iterator iterator = intraImagelist.iterator(); iterator.hasNext(); ) {
            CDecodedImage cdIntra = (CDecodedImage) iterator.next();
            ImageInfo info = cdIntra.getImageInfo();
            String dateTime = String.format("imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",
                    info.getImageDate(), info.getImageTime(),
                    info.getUpdatedDate(), info.getUpdatedTime());
            System.out.println("INTRA adding image to project: ID:" + cdIntra.getImageID() + dateTime);
            LayerImage intra = loadIntraImage(cdIntra, faceImage, imageContext);
            return intra;
        }
        return null;
    }

    private LayerImage loadIntraImage(CDecodedImage cdIntra, LayerImage faceImage, ImgContext imageContext) {
        System.out.println("loadFaceImage - getFullSizedImage");
        CImage cimageIntra = cdIntra.getCImage();
        ImageInfo info = cdIntra.getImageInfo();
        String dateTime = String.format("imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",
                info.getImageDate(), info.getImageTime(),
                info.getUpdatedDate(), info.getUpdatedTime());
        System.out.println("INTRA adding image to project: ID:" + cdIntra.getImageID() + dateTime);

        getFullSizedImage(cdIntra);

        // Thumbnail lookup: the stored thumbnail first, then the original image when the image is
        // itself a thumbnail. A new thumbnail is made only in standalone mode.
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
        // Annotation settings are applied after the parent is set, so they act on the linked
        // layer.
        SmileDesignAnnotation.setIntraImageFromAnnotation(intra, cimageIntra.getActiveCAnnotations());

        return intra;
    }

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

    private LayerImage loadFaceImageFromIntra(CDecodedImage cdintra, ImgContext imageContext) {
        ArrayList<CDecodedImage> list = imageContext.getImages(4);
        // Attribute 1114 holds the parent face image id. When it is missing the id is -1 and no
        // face image is loaded.
        ImageAttrib att = cdintra.getCImage().getAttrib(1114);
        int parentImageId = att != null ? att.getIntValue() : -1;
        if(parentImageId == -1) {
            System.out.println("loadFaceImageFromIntra: missing parentId in image " + cdintra.getImageID());
            return null;
        }

        for(CDecodedImage cd : list) {
            if(cd.getImageID() == parentImageId) {
                // The id must match and the image must be tagged as a smile photo. Otherwise null
                // is returned.
                if(cd.getCImage().isSmileDesignSmilePhotoImage()) {
                    LayerImage faceImage = loadFaceImage(cd, imageContext);
                    return faceImage;
                }
            }
        }
        return null;
    }

    public void onClosePatient() {
        System.out.println("SmileDeisgn::onClosePatient()");
        // Nothing is saved for a missing project or shell or an empty project.
        if(m_Project == null || m_Project.getShell() == null || m_Project.getItems().isEmpty())
            return;

        closeAllDialogs();

        createProgressMonitor("Saving smile design project");

        // The teeth holder mode and the current control are settled, and the view position is
        // stored, before the save. The shell is closed only after the save returns.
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
     * The frame image is cleared before the project is cleaned up and the frame's images are
     * closed.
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

        if(m_ImageFrame != null)
            m_ImageFrame.closeAll();

        if(m_ImageAdjustmentDlg != null) {
            m_ImageAdjustmentDlg.setVisible(false);
            m_ImageAdjustmentDlg.clear();
        }
    }

    /**
     * Removes the image and every intra image linked to it, by deleting in standalone mode and
     * inactivating otherwise.
     */
    public void onDeactivateImage(Shell shell, IImage image) {
        if(shell == null)
            return;

        adjustTeethHolderImageModeToFaceImage();
        finishCurrentControl();

        boolean bDeleted = false;
        ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
        LayerImage li = (LayerImage) image;
        // The teeth holder mode and the current control are already finished when a null image
        // returns here.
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

                // Type 0 is the face image. The teeth holder and smile area go with it.
                if(li.getType() == 0) {
                    shell.removeTeethHolder();
                    shell.removeSmileArea();
                }

                // A shell with no images left is removed from the project.
                if(shell.getImageCount() == 0) {
                    System.out.println("Last image was deleted, remove the empty shell");
                    m_Project.deleteShell(shell);
                }

                updateImageBrowserUI();
                m_ImageFrame.updateAnnotationObjectBrowser(null);
                // Reselecting rebuilds the frame from what remains. onSelectImage returns early
                // when the project has no shell left.
                onSelectImage(shell);
            }
        }
        catch (Throwable e) {
            msg = ResImg.E_DELETE_IMAGE+" "+cimage.getImageID()+"\n"+e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_Panel, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
        }
    }

}
