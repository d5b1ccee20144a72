/*
 * Shows a modal picker of the current patient's images and turns the user's selection into changes
 * to a cloud case held by a CloudCaseManager. Construction stores the collaborators, builds the UI
 * and starts a background thread that loads the patient's images through the imaging proxy,
 * pre-selects those already in the case and hands them to the overview panel. When the update
 * button is pressed, each image's selection is compared with its case membership: newly selected
 * images are classified by type and packaged into 2D or 3D cloud packages, deselected ones are
 * removed, and images sharing a stack ID are added or removed together by a weighted vote. The
 * case is then pruned of empty sub-cases, the view is repopulated and the dialog disposes itself.
 * Helper methods query the imaging proxy for the child binaries, surface models and proface
 * overlays that CAD/CAM and 3D packages need.
 */
package vallanix.cloud;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import belsatec.cloud.CloudCaseManager;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.tools.CadCamCaseFactory;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import romexis_lib_resource.types.CPatient;

/**
 * Case edits are applied only from the update button's listener, through m_cloudCaseManager; onOK
 * does nothing.
 */
public class CloudImageSelectorDlg extends RxDialog
{
    IRxApplication m_App;
    IImagingProxy m_ImagingProxy;
    CPatient m_cpatient;
    JButton m_updateToCaseBtn;
    CloudCaseManager m_cloudCaseManager;
    CloudCaseView m_caseView;

    /**
     * No-op progress listener passed to ImgLoader.loadImages, so image counts reported during
     * loading are ignored.
     */
    IImgLoaderListener m_ImgLoaderListener;
    ImgLoader m_imgLoader;
    
    /**
     * WAIT_CURSOR is shown while the update runs; the cursor is then reset with setCursor(null),
     * and DEFAULT_CURSOR is not used here.
     */
    protected final static Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    protected final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    
    /**
     * Owner window, used to position the dialog and as parent of the CAD/CAM license warning.
     */
    Window m_frame;
    
    
    /**
     * Categories returned by determineImageType; addImageToCase picks the cloud package call for
     * an image from its category.
     */
    private enum ImType { 
                    ATTACHMENT_FILE, 
                    CADCAM_CASE, 
                    IMAGE_2D, 
                    IMAGE_3D, 
                    MODEL_ANALYZER_CASE, 
                    SURFACE_SCAN,
                    SD_CASE
    }

    /**
     * Both constructors differ only in owner type and pass the owner on to initDlg as a Window.
     */
    public CloudImageSelectorDlg(JDialog frame, IRxApplication app, CPatient currentPatient, CloudCaseManager cloudCaseManager, CloudCaseView parentView) {
        super(frame, ResBase.L_ADD_IMAGES_TO_CASE, true, true, false);
        initDlg(frame, app, currentPatient, cloudCaseManager, parentView);
    }

    public CloudImageSelectorDlg(Frame frame, IRxApplication app, CPatient currentPatient, CloudCaseManager cloudCaseManager, CloudCaseView parentView) {
        super(frame, ResBase.L_ADD_IMAGES_TO_CASE, true, true, false);
        initDlg(frame, app, currentPatient, cloudCaseManager, parentView);
    }

    /**
     * Fields must be assigned before createGUI, because createGUI starts the loader thread, which
     * reads m_ImagingProxy and m_cloudCaseManager.
     */
    private void initDlg(Window frame, IRxApplication app, CPatient currentPatient, CloudCaseManager cloudCaseManager, CloudCaseView parentView) {
        m_frame = frame;
        m_App = app;
        m_ImagingProxy = app.getImagingProxy();
        m_cpatient = currentPatient;
        m_cloudCaseManager = cloudCaseManager;
        m_caseView = parentView;
        createGUI();
        setLocationRelativeTo(frame);
    }

    private void createGUI(){
        // One loader per dialog and patient; the adapter callbacks, the update button and the
        // loader thread all read its image list and each image's selected flag.
        m_imgLoader = new ImgLoader(m_cpatient);
        
        m_ImgLoaderListener = new IImgLoaderListener() {
            @Override
            public void setNumImages(int nImg) {
            }

            @Override
            public void setNumImagesLoaded(int nLoaded) {
            }
        };

        // Adapter handed to the overview panel; its callbacks read the shared loader list and the
        // dialog's button and label maps, keyed by image ID.
        ImageOverviewAdapter adap = new ImageOverviewAdapter(m_App) {
            // Shared by every prepareImageDblClicked call: the timer is created once and only
            // restarted afterwards, and wait_imageid holds the last requested image ID.
            Timer waiter_timer = null;
            int wait_imageid;
            
            @Override
            public void imageDblClicked(Object cdimage) {
                if(cdimage instanceof CDecodedImage ) {
                    System.out.println("IMAGEIDIN:"+((CDecodedImage)cdimage).getImageInfo().getImageID());
                } else
                    return;
            
                
                ImageInfo ii = null;
                // Finds the first selected image in loader order, which need not be the
                // double-clicked one, and only prints both IDs.
                ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
                for (CDecodedImage pic:picsa) {
                    if(pic.isSelected()) {
                        ii = pic.getImageInfo();
                        break;
                    }
                }
                if(ii!=null)
                    System.out.println("IMAGEIDOUT:"+ii.getImageID());
            }

            @Override
            public void selectionChanged() {
                // Selection events can arrive before m_ImageOverview is assigned, in which case
                // nothing is done.
                if(m_ImageOverview==null) return;

                ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
                int c = picsa.size();
                int s = 0;
                int imageid = 0;
                int cat_offset = 0;
                
                // s counts the unselected images that come before the first selected one; the loop
                // breaks at that first selected image, so only it sets imageid and cat_offset.
                for (CDecodedImage pic:picsa){
                    if(!pic.isSelected()) {
                        s++;
                        continue;
                    }
                    imageid = pic.getImageID();
                    // cat_offset is a multiple of cat_header_size (72): image type 5 gives 72;
                    // type 8 gives 144, 216 or 288 when its first active surface overlay is type
                    // 8, type 9 or another type; any other image type gives 288. A type 8 image
                    // with no active overlays leaves cat_offset at 0 and only logs.
                    if(pic.getImageType()==5) {
                        cat_offset = cat_header_size;
                    } else if(pic.getImageType()==8) {
                        LinkedList<CSurfaceOverlay> csurfs = pic.getCImage().getActiveCSurfaceOverlays();
                        if(csurfs!=null && !csurfs.isEmpty()) {
                            CSurfaceOverlay cso = csurfs.getFirst();
                            if(cso.getOverlayType()==8)
                                cat_offset = cat_header_size*2;
                            else
                                if(cso.getOverlayType()==9)
                                    cat_offset = cat_header_size*3;
                                else
                                    cat_offset = cat_header_size*4;
                            
                        } else {
                            RxLogWriter.writeLogMsg("No surfaces to determine cat size");
                        }
                    } else {
                        cat_offset = cat_header_size*4;
                    }
                    break;
                }

                // All buttons are cleared first, so at most one button, the one for imageid, ends
                // up selected.
                if(m_ImageButtons!=null) {
                    for(PseudoButtonPanel pbp : m_ImageButtons.values())
                        pbp.setSelected(false);
                }
                if(imageid!=0 && m_ImageButtons!=null) {
                    PseudoButtonPanel pbp = m_ImageButtons.get(imageid);
                    if(pbp!=null)
                        pbp.setSelected(true);
                }
                // s < c holds only when some image is selected; for example c = 4 with the third
                // image selected gives s = 2 and a scroll call, while no selection gives s = c and
                // no scroll.
                if(s<c && c>0) {
                    scrollToImage(imageid, s, c, cat_offset);
                }
            }

            @Override
            public void refreshImageList(boolean flush) {
                // Copies each image's string attribute 2 into the comment label registered under
                // its image ID; images without a label are skipped.
                ArrayList<CDecodedImage> picsa = m_imgLoader.getImages(99);
                int c = 0;
                for (CDecodedImage pic:picsa){
                    c++;
                    String comments = pic.getCImage().getStringAttrib(2);
                    // Null or blank comments become a single space, so a label is never set to
                    // empty text.
                    if(comments==null || comments.trim().length()<1)
                        comments = " ";
                    JLabel l = m_CommentLabels.get(pic.getImageID());
                    if(l!=null)
                        l.setText(comments);
                }
            }

            @Override
            public void prepareImageDblClicked(Object image) {
                if(image instanceof CDecodedImage ) {
                    CDecodedImage cdi = (CDecodedImage)image;
                    // Repeated calls within 500 ms keep pushing the timer back, and when it
                    // finally fires it scrolls to the last stored ID, not to the first.
                    wait_imageid = cdi.getImageID();
                    if(waiter_timer!=null) {
                        System.out.println("Timer was running:restart it!");
                        waiter_timer.restart();
                    } else {
                        // The timer stops itself after firing, so each start or restart produces
                        // exactly one scrollToImage call, with -1 for the selection values.
                        waiter_timer = new Timer(500, new AbstractAction() {
                            @Override
                            public void actionPerformed(java.awt.event.ActionEvent ae) {
                                System.out.println("Waiter timer 500 done");
                                ((Timer)ae.getSource()).stop();
                                scrollToImage(wait_imageid,-1,-1,-1);
                            }
                        });
                        waiter_timer.start();
                    }
                }
            }

        };
        
        // The minimum size only grows: each call widens the stored m_MinimumSize to the larger of
        // its current and the superclass values and returns that same object.
        m_ImageOverview = new ImgOverviewPanel2(m_App, null, adap, null, null, true, false, false) {
            @Override
            public Dimension getMinimumSize(){
                Dimension d = super.getMinimumSize();
                m_MinimumSize.width = Math.max(m_MinimumSize.width, d.width);
                m_MinimumSize.height = Math.max(m_MinimumSize.height, d.height);
                
                return m_MinimumSize;
            }
        };
        m_ImageOverview.setCloudBrowserMode();
        // Loading starts before the update button exists; selection flags are set on the loader
        // thread before the panel receives the images.
        loadImagesInThread();        

        m_updateToCaseBtn = new JButton(ResBase.L_UPDATE_CASE);
        JPanel bottomRowPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        bottomRowPanel.add(Box.createHorizontalGlue());
        bottomRowPanel.add(m_updateToCaseBtn);
        m_updateToCaseBtn.addActionListener(new ActionListener() {
            // Maps the stored image type and subtype to a category: types 1-4, 6, 7 and 13-15 are
            // 2D unless they are Smile Design smile or intraoral photos (SD_CASE); type 5 is 3D
            // only for subtype 1; type 9 with subtype 130 is a CAD/CAM case, otherwise an
            // attachment or SD_CASE; 8 and 12 map directly.
            private ImType determineImageType(CDecodedImage cdimage) throws Exception {
                switch (cdimage.getImageType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 13:
                    case 14:
                    case 15:
                        if (!cdimage.getCImage().isSmileDesignSmilePhotoImage() &&
                                !cdimage.getCImage().isSmileDesignIntraPhotoImage())
                            return ImType.IMAGE_2D;
                        else
                            return ImType.SD_CASE;

                    case 5:
                        if (cdimage.getCImage().getImageSubType() == 1)
                            return ImType.IMAGE_3D;
                        else
                            return ImType.IMAGE_2D;

                    case 8:
                        return ImType.SURFACE_SCAN;

                    case 9:
                        if (cdimage.getCImage().getImageSubType() == 130)
                            return ImType.CADCAM_CASE;
                        else {
                            if (!cdimage.getCImage().isSmileDesignSmilePhotoImage() &&
                                    !cdimage.getCImage().isSmileDesignIntraPhotoImage())
                                return ImType.ATTACHMENT_FILE;
                            else
                                return ImType.SD_CASE;
                        }

                    case 12:
                        return ImType.MODEL_ANALYZER_CASE;

                    default:
                        // Any other type, such as 10 or 11, throws; addImageToCase logs it and
                        // skips the image.
                        throw new Exception("Unknown image type: " + cdimage.getImageType());
                }
            }

            private void removeImageFromCase(CDecodedImage cdimage) {
                // The manager's boolean result is only printed; a false result does not stop the
                // update.
                boolean imageRemoved = m_cloudCaseManager.removeImageFromCase(cdimage.getImageID());
                System.out.println("Image " + cdimage.getImageID() + " was removed: " + imageRemoved);
            }

            // The image contents are refreshed before packaging; a failed refresh is logged and
            // the image is still added with its old contents.
            public void addImageToCase(CDecodedImage cdimage) {
                ImType imageType;
                try {
                    imageType = determineImageType(cdimage);
                } catch (Exception e) {
                    RxLogWriter.writeLogMsg(e.toString());
                    RxLogWriter.writeStackTrace(e);
                    return;
                }
                // refresh the image contents from the server before adding
                if (m_ImagingProxy != null) {
                    CImage tempCimage;
                    try {
                        tempCimage = m_ImagingProxy.getCImage(cdimage.getImageInfo(), false, false);
                        if (tempCimage != null)
                            cdimage.getCImage().updateContents(tempCimage);
                    } catch (Exception e) {
                        RxLogWriter.writeStackTrace(e);
                    }
                }

                // 2D images and attachments go into a 2D package one image at a time, as a
                // one-element list.
                if (imageType == ImType.IMAGE_2D || imageType == ImType.ATTACHMENT_FILE) {
                    LinkedList<CDecodedImage> images = new LinkedList<>();
                    images.add(cdimage);
                    System.out.println("Adding to 2D case image " + cdimage.getImageID());
                    m_cloudCaseManager.init2DCloudPackage(images, false);
                } else if (imageType == ImType.IMAGE_3D) {
                    ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<>();
                    ArrayList<CImage> fittedProfaces = new ArrayList<>();
                    // Fitted STLs and profaces are fetched separately; a failure in either is
                    // logged and the volume is still packaged with an empty list for that part.
                    try {
                        fittedSTLs = getFittedSTLImplants();
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("Failed to fetch fitted models for the volume: " + e.getMessage());
                    }
                    try {
                        fittedProfaces = getActiveProfaceCImages(cdimage.getImageID());
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("Failed to fetch fitted profaces for the volume: " + e.getMessage());
                    }

                    m_cloudCaseManager.init3DCloudPackage(cdimage.getCImage(), null, fittedSTLs, fittedProfaces, false, null);
                } else if (imageType == ImType.SURFACE_SCAN) {
                    LinkedList<CImage> images = new LinkedList<>();
                    images.add(cdimage.getCImage());

                    // A surface scan is passed as the surface model list, with the surface-scan
                    // flag set to true and no volume.
                    m_cloudCaseManager.init3DCloudPackage(null, images, null, null, true, null);
                } else if (imageType == ImType.CADCAM_CASE) {
                    // generateCadCamCaseObj gathers the related surface models and order form PDFs
                    // before the case is packaged.
                    CadCamCaseObj cadCamCase = generateCadCamCaseObj(cdimage);
                    if (cadCamCase != null) {
                        m_cloudCaseManager.init3DCloudPackage(null, null, null, null, false, cadCamCase);
                    } else {
                        RxLogWriter.writeLogMsg("Unexpectedly CAD/CAM case export data was not generated for image: " + (cdimage != null ? cdimage.getImageID() : "null"));
                    }
                } else if (imageType == ImType.SD_CASE) {
                    LinkedList<CDecodedImage> images = new LinkedList<>();
                    images.add(cdimage);
                    System.out.println("Adding to SD case image " + cdimage.getImageID());
                    m_cloudCaseManager.init2DCloudPackage(images, false);
                } else if (imageType == ImType.MODEL_ANALYZER_CASE) {
                    CadCamCaseObj caseObj;
                    try {
                        // If the ortho case object cannot be built, the image is skipped after
                        // logging; otherwise its case image is used as the volume, with empty
                        // lists for the other inputs.
                        caseObj = CadCamCaseFactory.generateFromOrthoCase(cdimage.getCImage(), m_ImagingProxy);
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg(e.toString());
                        RxLogWriter.writeStackTrace(e);
                        return;
                    }

                    LinkedList<CImage> surfaceModels = new LinkedList<>();
                    ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<>();
                    ArrayList<CImage> fittedProfaces = new ArrayList<>();
                    boolean isSurfaceScanTab = false;
                    m_cloudCaseManager.init3DCloudPackage(caseObj.getCaseImgObj(), surfaceModels, fittedSTLs, fittedProfaces, isSurfaceScanTab, caseObj);
                }
            }

            @Override
            public void actionPerformed(ActionEvent event) {

                try {
                    // The finally block resets the cursor even when the update throws.
                    setCursor(WAIT_CURSOR);
                    ArrayList<CDecodedImage> picsa = m_imgLoader.getImages();
                    // Per stack ID, the sum of vote weights and the number of images; both maps
                    // are filled in the first pass and read in the second.
                    HashMap<String, Double> imageStackSelectionsWeightSum = new HashMap<>();
                    HashMap<String, Double> imageStackSelectionsCount = new HashMap<>();
                    int forbiddenCadCamImages = 0;
                    // When isFeatureLicensed(51) returns true, selected CAD/CAM STL images that
                    // are not yet in the case are counted and skipped instead of added.
                    boolean cadCamImageExpForbidden = m_App.isFeatureLicensed(51);
                    for (CDecodedImage cdimage : picsa){
                        boolean isImageSelected = cdimage.isSelected();
                        String stackId = getImageStackID(cdimage.getCImage().getAttributes());
                        if (stackId != null && !stackId.isEmpty()) {
                            // Each stacked image votes 20 if selected and 10 if not; stacked
                            // images are not added or removed in this first pass.
                            double selectionValue = isImageSelected ? 20 : 10;
                            if (imageStackSelectionsWeightSum.containsKey(stackId)) {
                                Double stackSelectionSum = imageStackSelectionsWeightSum.get(stackId);
                                double newStackSelSumVal = stackSelectionSum + selectionValue;
                                imageStackSelectionsWeightSum.put(stackId, newStackSelSumVal);

                                Double stackSelectionCount = imageStackSelectionsCount.get(stackId);
                                double newStackSelCountVal = stackSelectionCount + 1.0;
                                imageStackSelectionsCount.put(stackId, newStackSelCountVal);
                            } else {
                                imageStackSelectionsWeightSum.put(stackId, selectionValue);
                                imageStackSelectionsCount.put(stackId, 1.0);
                            }
                        } else {
                            // Unstacked images are synchronised directly: selected but not in the
                            // case are added, unselected but in the case are removed, and
                            // everything else is left alone.
                            boolean isImageInCurrentCase = m_cloudCaseManager.isImageInCase(cdimage.getImageID());
                            if (isImageSelected) {
                                if (!isImageInCurrentCase) {
                                    System.out.println("Adding selected image " + cdimage.getImageID());
                                    boolean isCadCamImage = cdimage.getCImage() != null ? cdimage.getCImage().isCadCamSTL() : false;
                                    if (isCadCamImage && cadCamImageExpForbidden) {
                                        ++forbiddenCadCamImages;
                                        continue;
                                    }

                                    addImageToCase(cdimage);
                                }
                            } else {
                                if (isImageInCurrentCase) {
                                    System.out.println("Removing unselected image " + cdimage.getImageID());
                                    removeImageFromCase(cdimage);
                                }
                            }
                        }
                    }
                    //handle selected images in a stack
                    for (CDecodedImage cdImage : picsa) {
                        String stackId = getImageStackID(cdImage.getCImage().getAttributes());
                        if (stackId != null && !stackId.isEmpty()) {
                            // Every non-empty stack ID seen here was put into both maps by the
                            // first pass over the same list, so these lookups have values to
                            // unbox.
                            double stackSelectionSum = imageStackSelectionsWeightSum.get(stackId);
                            double stackSelectionCount = imageStackSelectionsCount.get(stackId);
                            double stackSelectionValue = (stackSelectionCount > 0) ? stackSelectionSum / stackSelectionCount : 10.0;
                            // The average vote picks the whole stack: with 3 images and 1
                            // selected, (20+10+10)/3 = 13.3 selects it; all selected gives 20 and
                            // selects it; 2 of 3 gives 16.7, and 1 of 2 gives exactly 15, and
                            // neither selects it; none selected gives 10 and removes it.
                            boolean isStackSelected = (stackSelectionValue > 10.0 && stackSelectionValue < 15.0) || stackSelectionValue == 20.0;

                            boolean isImageInCurrentCase = m_cloudCaseManager.isImageInCase(cdImage.getImageID());

                            if (isStackSelected) {
                                if (!isImageInCurrentCase) {
                                    System.out.println("Adding selected stack image " + cdImage.getImageID());
                                    addImageToCase(cdImage);
                                }
                            } else {
                                if (isImageInCurrentCase) {
                                    System.out.println("Removing unselected stack image " + cdImage.getImageID());
                                    removeImageFromCase(cdImage);
                                }
                            }
                        }
                    }

                    // Empty sub-cases are pruned before the view is repopulated, so the view does
                    // not show them.
                    m_cloudCaseManager.removeRedundantEmptySubCases();
                    m_cloudCaseManager.populateCloudCaseInView(false);

                    // The license warning appears once per update with the number of skipped
                    // images in the log, not once per image.
                    if (forbiddenCadCamImages > 0) {
                        RxLogWriter.writeLogMsg("CAD/CAM stl export prevented for some images: " + forbiddenCadCamImages);
                        JOptionPane.showMessageDialog(m_frame, "CAD/CAM STL model not exported due to license restriction.", RxText.L_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ee) {
                    // Any failure is only logged; the dialog still closes below with whatever
                    // changes were already applied.
                    RxLogWriter.writeStackTrace(ee);
                } finally {
                    setCursor(null);
                }

                close();
            }
        });
                
        // Vertical stack: the overview panel, a 16-pixel gap, then the row with the right-aligned
        // update button.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(m_ImageOverview);
        getContentPane().add(Box.createVerticalStrut(16));
        getContentPane().add(bottomRowPanel);

        // Minimum, maximum, preferred and current size are all 1200 x 800, so pack sizes the
        // dialog around a fixed content pane.
        Dimension m_dialogDims = new Dimension(1200, 800);
        getContentPane().setMinimumSize(m_dialogDims);
        getContentPane().setMaximumSize(m_dialogDims);
        getContentPane().setPreferredSize(m_dialogDims);
        getContentPane().setSize(m_dialogDims);
 
        pack(); 
        validate();          
    }
    
    public void loadImagesInThread() {
        // Loading runs off the event thread so the dialog can show while images are fetched from
        // the imaging proxy.
        Thread imageLoaderThread = new Thread() {
            @Override
            public void run() {
                try {
                    m_imgLoader.loadImages(m_ImagingProxy, m_ImgLoaderListener, false);
                    ArrayList<CDecodedImage> picsa = m_imgLoader.getImages();
                    for (CDecodedImage cdimage : picsa){
                        boolean isInCurrentCase = m_cloudCaseManager.isImageInCase(cdimage.getImageID());
                        // Images already in the case start selected, so an unchanged selection
                        // causes no adds or removes when the update button is pressed.
                        if (isInCurrentCase) {
                            cdimage.setSelected(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
                
                // Runs even when loading or preselection threw, so the panel receives whatever the
                // loader holds.
                m_ImageOverview.setImages(m_imgLoader, true);
            }
        };        
        imageLoaderThread.start();
    }
    
    /**
     * Returns the string value of the first attribute with status 1, type 171 or 194 and a
     * non-null value; null for a null or empty list or no match. An empty string can be returned,
     * and callers treat it like null, as an unstacked image.
     */
    public String getImageStackID(List<ImageAttrib> imageAttribs) {
        if (imageAttribs != null && !imageAttribs.isEmpty()) {
            for (ImageAttrib imageAttr:imageAttribs){
                if(imageAttr.getStatus() == 1 &&
                (imageAttr.getAttribType() == 171 || imageAttr.getAttribType() == 194) &&
                imageAttr.getStringValue() != null) {
                    return imageAttr.getStringValue();
                    }
                }
            }
            return null;
}
    
    /**
     * Builds the CAD/CAM export object from the case image, its surface models and its order form
     * PDFs; lookup failures are printed and the object is still built with whatever lists were
     * collected.
     */
    protected CadCamCaseObj generateCadCamCaseObj(CDecodedImage cdimage) {
        LinkedList<CImage> smImages = new LinkedList<CImage>();
        // Template query for every type 8 image of the same patient; each result is fetched in
        // full to read its attribute 625.
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPatientID(cdimage.getCImage().getImageInfo().getPatientID());
        imageInfo.setImageType(8);
        LinkedList<ImageInfo> smImInfos = new LinkedList<ImageInfo>();
        try {
            smImInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
            if (smImInfos != null) {
                for (ImageInfo imInfoSearch : smImInfos) {
                    CImage binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
                    if (binaryFileCImage != null) {
                        ImageAttrib parentRefAttr = binaryFileCImage.getAttrib(625);
                        // Only surface images whose attribute 625 holds this case's image ID are
                        // kept; for example, for case 42 an image whose attribute 625 is 42 is
                        // included and one with 17 is not.
                        if (parentRefAttr != null && parentRefAttr.getIntValue() == cdimage.getImageID()) {
                            smImages.add(binaryFileCImage);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<CImage> orderFormPDFs = new ArrayList<>();
        ArrayList<CImage> xmlBinCimages = null;
        try {
            // Children of subtype 140 are fetched first, then each one's subtype 141 children;
            // only the first subtype 141 child of each is taken as an order form PDF.
            xmlBinCimages = fetchChildBinaryCImagesBySubtype(cdimage.getCImage(), 140);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (xmlBinCimages != null) {
            for (CImage xmlBinCimage : xmlBinCimages){
                try {
                    ArrayList<CImage> pdfList = fetchChildBinaryCImagesBySubtype(xmlBinCimage, 141);
                    if (pdfList != null && !pdfList.isEmpty()) {
                        orderFormPDFs.add(pdfList.get(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }
        CadCamCaseObj caseToExport = new CadCamCaseObj(cdimage.getCImage(), smImages, orderFormPDFs, false);
        return caseToExport;
    }

    /**
     * Finds every image whose active attribute 625 holds the case's image ID, then fetches each
     * one as a type 9 image of the requested subtype. Proxy failures propagate to the caller; no
     * matches give an empty list.
     */
    private ArrayList<CImage> fetchChildBinaryCImagesBySubtype(CImage caseIm, int subType) throws RemoteException, Exception {
        ArrayList<CImage> binCImages = new ArrayList<>();

        ImageAttrib imAttribSearch = new ImageAttrib();
        imAttribSearch.setStatus(1);
        imAttribSearch.setAttribType(625);
        imAttribSearch.setIntValue(caseIm.getImageID());
        LinkedList<ImageAttrib> imAttribs = m_App.getImagingProxy().selectImageAttrib(imAttribSearch);
        if (imAttribs != null && imAttribs.size() > 0) {
            for (ImageAttrib imageIdRefAttrib:imAttribs){
                ImageInfo imInfoSearch = new ImageInfo();
                imInfoSearch.setStatus(1);
                imInfoSearch.setImageType(9);
                imInfoSearch.setImageSubType(subType);
                imInfoSearch.setImageID(imageIdRefAttrib.getImageID());

                CImage binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
                // The subtype is checked again on the returned image, so referencing images of
                // other subtypes are left out.
                if (binaryFileCImage != null && binaryFileCImage.getImageSubType() == subType) {
                    binCImages.add(binaryFileCImage);
                }
            }
        }

        return binCImages;
    }

    /**
     * Fetches the type 9 image with the same ID as caseIm and returns its original binary data, or
     * null when reading that data throws.
     */
    private byte[] fetchRelatedCImageBinaryData(CImage caseIm) throws RemoteException, Exception {
        byte[] data = null;

        ImageInfo imInfoSearch = new ImageInfo();
        imInfoSearch.setStatus(1);
        imInfoSearch.setImageType(9);
        imInfoSearch.setImageID(caseIm.getImageID());

        CImage binaryFileCImage = m_App.getImagingProxy().getCImage(imInfoSearch, false, false);
        try {
            data = m_App.getImagingProxy().getOrigImageData(binaryFileCImage);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

        return data;
    }

    
    /**
     * Disposes the dialog; it is called after every update, whether or not the update succeeded.
     */
    private void close() {
        this.dispose();
    }

    /**
     * Empty: changes are applied only by the update button's listener, not through the OK action.
     */
    @Override
    protected void onOK() {        
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * Static icons are loaded once, when the class is initialised.
     */
    public static ImageIcon m_NoPreviewImage = ResImg.loadIcon("icon_no_preview.png");
    public static ImageIcon m_NoPreviewImageDarker = ResImg.loadIcon("icon_no_preview_darker.png");
    public static ImageIcon m_ArchivedImage = ResImg.loadIcon("icon_archived.png");
    public static ImageIcon m_ProFaceImage = ResImg.loadIcon("icon_proface.png");
    public static ImageIcon m_STLImage = ResImg.loadIcon("icon_stl.png");

    public static ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
    public static ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
    public static ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
    public static ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
    public static ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
    public static ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");

    public static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon("upper_segment.png");
    public static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon("lower_segment.png");
    public static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon("upper_io_scan.png");
    public static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon("lower_io_scan.png");

    /**
     * Default button dimensions come from the no-preview icon; image_button_size adds 7 pixels to
     * its height.
     */
    final static int defw = m_NoPreviewImage.getIconWidth();
    final static int defh = m_NoPreviewImage.getIconHeight();
    /**
     * Base unit of the scroll offsets computed in selectionChanged, which use 1 to 4 times this
     * value.
     */
    int cat_header_size = 72;
    int image_button_size = defh + 7;
    
    /**
     * Maps from image ID to that image's button and comment label, read by selectionChanged and
     * refreshImageList.
     */
    HashMap<Integer, PseudoButtonPanel> m_ImageButtons = new HashMap<>();
    HashMap<Integer, JLabel> m_CommentLabels = new HashMap<>();
    ImgOverviewPanel2  m_ImageOverview;

    private void scrollToImage(int imageid, int selected, int imagecount, int cat_offset) {
        System.out.println("scrollToImage requested but NOT IMPLEMENTED");
    }
    
    /**
     * Returns a new, empty list, so 3D packages built by addImageToCase carry no fitted STL
     * overlays.
     */
    private ArrayList<CSurfaceOverlay> getFittedSTLImplants() {
        ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<>();

        return fittedSTLs;
    }
    
    /**
     * Collects the enabled proface overlays of the given volume and fetches each proface image by
     * its pf image ID; a missing proxy or any proxy failure gives an empty or partial list.
     */
    private ArrayList<CImage> getActiveProfaceCImages(int volumeImageId) {
        ArrayList<CImage> profaceCImages = new ArrayList<CImage>();

        final int OVERLAY_TYPE_PROFACE = 1;

        try {
            if (m_ImagingProxy != null) {
                LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(volumeImageId);
                if (overlays != null) {
                    for (Overlay overlay : overlays) {
                        // Overlay type 1 is the local OVERLAY_TYPE_PROFACE; any nonzero enabled
                        // value counts as enabled.
                        if (overlay.getType() == OVERLAY_TYPE_PROFACE) {
                            if (overlay.getEnabled() != 0) {
                                CImage cimage = null;
                                try {
                                    ImageInfo ii = new ImageInfo();
                                    ii.setImageID(overlay.getPfImageID());
                                    cimage = m_ImagingProxy.getCImage(ii, false, false);
                                } catch (Exception e) {
                                }

                                // A proface whose fetch threw or returned null is skipped without
                                // logging, and the remaining overlays are still processed.
                                if (cimage != null) {
                                    profaceCImages.add(cimage);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        return profaceCImages;
    }
}
