/*
 * Swing panel that works as the 3D imaging module. It reads DICOM volume files into raw images,
 * imports reconstruction files and saves them as new images of the current patient, reacts to
 * volume images loaded by the host application, routes 3D file imports by extension, and tells
 * registered listeners about module changes. Patient, user, workstation and the imaging proxy are
 * held in fields that the import and save paths read, so they must be set before those paths run.
 * Progress monitors and sub-module visibility are handled on the Swing event thread, and a call
 * made from any other thread is re-posted there. The CadCam import dialog opens on a thread of its
 * own.
 */
package torrotor.module;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.TagFromName;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Optional;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImportTools;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.JawTrackingController;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surgery.SurgeryUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CadCamImportDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * Serves as a Swing panel and, at the same time, as the imaging, image-load, 3D service, cloud and
 * lifecycle interfaces, so one object answers all of these roles.
 */
public class Img3DModule extends RxPanel
        implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {
    public IImagingProxy m_ImagingProxy;
    public IBaseProxy m_BaseProxy;
    public LinkedList<ImageInfo> m_CTImages;
    public IRxApplication m_App;
    public Device m_ClientWorkstation;
    private IPermissionService m_PermissionService;
    /**
     * Read at the start of imagesLoaded; while it is true, incoming image loads are ignored. It is
     * volatile, so a write made on one thread is seen by imagesLoaded running on another.
     */
    private volatile boolean m_AddingImages;
    public SurgeryUI m_SurgeryUI;
    private JPanel m_ToolPanel;
    private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);
    private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();
    protected RendererPanelRT m_RendererPanel;
    public CPatient m_CPatient;
    protected CUser m_CUser;
    public JPanel m_ToolBarPanel;

    /**
     * Indicators for various program cursors
     */
    protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    public ProgressMonitor m_ProgressMonitor;
    private JawTrackingController m_JawTrackingController;
    /**
     * When true, readDicomFile neither updates m_ProgressMonitor nor hands it to DcmImage.
     */
    private boolean m_isMPRClient;
    JPanel buffer_panel_sur;
    /**
     * Patient ID of the first volume image in the last imagesLoaded call that arrived while no
     * image list was held.
     */
    public int m_LastSeenPatient;
    /**
     * Set by imagesLoaded when volume images arrived for a patient other than m_CPatient, so that
     * loading is left for later; cleared when the patients match.
     */
    public volatile boolean m_NeedToLoadImages = false;
    /**
     * Holds ModuleChangeListener registrations as class/listener pairs, which the fire methods
     * walk two entries at a time.
     */
    protected EventListenerList m_EventListeners = new EventListenerList();

    /**
     * Compares decoded images by their series instance UID
     */
    protected class CDecodedImageSeriesComparator implements Comparator {
        // true:ascending, false:descending
        protected boolean m_bSortAsc;

        public CDecodedImageSeriesComparator(boolean bSortAsc) {
            this.m_bSortAsc = bSortAsc;
        }

        /**
         * Compare objects by series
         */
        @Override
        public int compare(Object o1, Object o2) {
            // Anything other than two CDecodedImage values compares as equal.
            if (o1 instanceof CDecodedImage && o2 instanceof CDecodedImage) {
                CDecodedImage cdimage1 = (CDecodedImage) o1;
                CDecodedImage cdimage2 = (CDecodedImage) o2;

                String seriesUID_1 = cdimage1.getCImage().getStringAttrib(16);

                String seriesUID_2 = cdimage2.getCImage().getStringAttrib(16);

                // If either UID is null the result stays 0, so an image without a series UID
                // counts as equal to every other image.
                int result = 0;
                if (seriesUID_1 != null && seriesUID_2 != null) {
                    result = seriesUID_1.compareTo(seriesUID_2);
                }
                // Descending order negates the result. For UIDs "A" and "B", compareTo gives a
                // negative value, which becomes positive here, so "B" sorts first.
                if (!m_bSortAsc) {
                    result = -(result);
                }
                return result;
            }
            return 0;
        }
    }

    /**
     * Returns a volume only when the file has more than one frame and 16 bits allocated. In every
     * other case the result is null, and the same is true after any error, which is also shown in
     * a dialog. Unless m_isMPRClient is set, m_ProgressMonitor must be non-null, because it is
     * updated and handed to DcmImage during the read.
     */
    protected RawImage readDicomFile(File file) {
        RawImage rawImage = null;
        try {
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(10);
                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                DcmImage.setProgressMonitor(m_ProgressMonitor);
            }
            FileInputStream fis = new FileInputStream(file);
            DicomInputStream dicomStream = new DicomInputStream(fis);
            AttributeList list = new AttributeList();
            list.read(dicomStream);
            dicomStream.close();
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(90);
            }
            // A missing Columns, Rows or BitsAllocated tag reads as 0, and a missing
            // NumberOfFrames reads as 1. Files without these tags therefore fail the volume check
            // below and give null.
            int width = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
            int height = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
            int depth = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);
            int numFrames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
            if (numFrames > 1 && depth == 16) {
                Attribute attribute = list.get(TagFromName.PixelData);
                // pixel data is read per frame when available, otherwise as one array
                if (attribute instanceof PixelDataAttribute) {
                    short[][] data = ((PixelDataAttribute) attribute).getPixelValues();
                    rawImage = new RawImage(width, height, numFrames, data, null);
                    // The -1 default means only an explicit intercept of zero triggers the shift
                    // below; when the tag is missing, samples are left as they are.
                    double rescale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -1);
                    if (rescale == 0) {
                        System.out.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                        // we have to adjust volume data values by +1000
                        for (int ii = 0; ii < data.length; ii++) {
                            for (int jj = 0; jj < data[ii].length; jj++) {
                                data[ii][jj] += 1000;
                            }
                        }
                    }
                } else {
                    // Here the frames arrive as one flat array, so the same shift runs over every
                    // sample of every frame.
                    short[] data = attribute.getShortValues();
                    rawImage = new RawImage(width, height, numFrames, data, null);
                    double rescale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -1);
                    if (rescale == 0) {
                        System.out.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                        // we have to adjust volume data values by +1000
                        for (int ii = 0; ii < data.length; ii++) {
                            data[ii] += 1000;
                        }
                    }
                }
                // The value range is fixed at 0 to 4095 for every multi-frame 16-bit volume; it is
                // not measured from the data.
                rawImage.setMinValue(0);
                rawImage.setMaxValue(4095);
            }
            // The monitor stored in DcmImage is closed and cleared only when the read succeeds; on
            // the error path it stays set.
            if (DcmImage.getProgressMonitor() != null) {
                DcmImage.getProgressMonitor().close();
                DcmImage.setProgressMonitor(null);
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_READ_DICOM + "\n" + e.getMessage(), "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return rawImage;
    }

    /**
     * Lets the user pick a reconstruction file, saves it to the database and shows it
     */
    @Override
    public void importRawImage() {
        // Only .rec files are offered, and the all-files filter is turned off.
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("rec");
        filter.setDescription(ResImg3D.L_RECONSTRUCTION_IMAGES);
        Frame parentFrame = m_App.getMainFrame();
        // The chooser is built under the system look and feel. The application look and feel is
        // restored as soon as the dialog closes, before any work is done on the chosen file.
        UITools.setSystemLookAndFeel();
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(true);
        int returnVal = chooser.showOpenDialog(parentFrame);
        UITools.setRomexisLookAndFeel();
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String path = file.getAbsolutePath();
            // The wait cursor covers the database save and the display, both of which run on the
            // calling thread.
            setCursor(WAIT_CURSOR);
            CImage cimage = saveImageToDB(path);
            boolean addToList = true;
            setCImage(cimage, addToList);
            setCursor(DEFAULT_CURSOR);
        }
    }

    /**
     * Reads a raw image file and inserts it as a new image of the current patient
     * @return the saved image, or null if reading or saving failed
     */
    private CImage saveImageToDB(String fileName) {
        // m_CPatient and m_ClientWorkstation must be non-null here. m_CUser may be null, in which
        // case the updater is left unset.
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser != null) {
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
        }
        imageInfo.setImageType(5);
        imageInfo.setImageSubType(1);
        imageInfo.setBitDepth(16);
        imageInfo.setImageFormat("dcm");
        imageInfo.setImageSource(1);
        LinkedList<ImageParam> imageParams = new LinkedList<>();
        ImageParam param = new ImageParam();
        param.setParamNumber(106);
        param.setDoubleValue(100.0);
        imageParams.add(param);
        RawImage rawImage = null;
        try {
            // The file is read before the insert so its pixel size can be copied into the image
            // info. A read failure shows a dialog and returns null before anything is sent.
            rawImage = RawImage.readRawImage(fileName, true);
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_READ_FAILED + " " + fileName + "\n" + e, "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        imageInfo.setPixelSize(rawImage.getRawPixelSize());
        CImage cimage = new CImage(imageInfo, null);
        cimage.setRawImage(rawImage);
        cimage.setImageParams(imageParams);
        try {
            CStudy cstudy = null;
            boolean returnData = false;
            // Inserted with no study and without asking for data back; the returned record is
            // merged into cimage by updateContents.
            CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, cimage, cimage.getArrImage(),
                    m_ClientWorkstation.getDeviceID(), returnData, false);
            cimage.updateContents(savedImage);
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // The raw image is attached again after updateContents, so the returned image holds the
        // data read from the file whatever updateContents replaced.
        cimage.setRawImage(rawImage);
        return cimage;
    }

    /**
     * Receives the volume images loaded elsewhere and updates the image list when needed
     */
    @Override
    public void imagesLoaded(ImgContext imgContext) {
        // Loads reported while images are being added are dropped entirely.
        if (m_AddingImages) {
            return;
        }
        ArrayList<CDecodedImage> ctimages = imgContext.getImages(99);
        // A null or empty load is ignored.
        if (ctimages != null && !ctimages.isEmpty()) {
            // When a list is already held, incoming images are only checked for membership by
            // image ID, and one unknown ID is enough to rebuild the list. Example: held IDs {4, 7}
            // and incoming {4, 9}; 9 is not found, so updateImageList(false) runs.
            if (m_CTImages != null && !m_CTImages.isEmpty()) {
                boolean newCT = false;
                for (CDecodedImage cdimage : ctimages) {
                    boolean found = false;
                    for (ImageInfo imageInfo : m_CTImages) {
                        if (imageInfo.getImageID() == cdimage.getImageID()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        newCT = true;
                        break;
                    }
                }
                if (newCT) {
                    System.out.println("Img3DModule:imagesLoaded:got image that is not in the list, updating image list...");
                    boolean resetCurrentImage = false;
                    updateImageList(resetCurrentImage);
                    return;
                }
                System.out.println("Img3DModule:imagesLoaded:image list matches with existing, do nothing...");
                return;
            }
            System.out.println("Img3DModule:imagesLoaded:got volumes images from 2d module:" + ctimages.size());
            // With no list held, the patient of the first incoming image decides the path. Images
            // of the open patient are taken at once; images of any other patient only set
            // m_NeedToLoadImages.
            m_LastSeenPatient = ctimages.get(0).getImageInfo().getPatientID();
            if (m_CPatient != null && m_CPatient.getPersonID() == m_LastSeenPatient) {
                m_NeedToLoadImages = false;
                updateImageList(ctimages);
            } else {
                m_NeedToLoadImages = true;
            }
        }
    }

    /**
     * Sorts the images by series and keeps only the images of one series
     * @return Instance UID of selected series
     */
    private String sortAndTrimBySeries(LinkedList<CDecodedImage> cdimages) {
        // Sorting in descending order puts the greatest series UID first, and that is the series
        // kept. The list must not be empty, because getFirst would throw.
        boolean bSortAsc = false;
        Collections.sort(cdimages, new CDecodedImageSeriesComparator(bSortAsc));
        String seriesInstanceUID = cdimages.getFirst().getCImage().getStringAttrib(16);
        // take the first image that has a series UID
        if (seriesInstanceUID == null) {
            for (CDecodedImage cdimage : cdimages) {
                seriesInstanceUID = cdimage.getCImage().getStringAttrib(16);
                if (seriesInstanceUID != null) {
                    break;
                }
            }
        }
        // Removes one image per pass and then restarts the scan, because removing from a
        // LinkedList while iterating it throws ConcurrentModificationException. Example: UIDs [B,
        // B, A] keep B and remove A, giving [B, B].
        boolean done = false;
        while (!done) {
            CDecodedImage cdimageToBeRemoved = null;
            for (CDecodedImage cdimage : cdimages) {
                String suid = cdimage.getCImage().getStringAttrib(16);
                // If no image has a UID, every image fails this test, so the list ends up empty
                // and null is returned.
                if (seriesInstanceUID == null || !seriesInstanceUID.equals(suid)) {
                    cdimageToBeRemoved = cdimage;
                    break;
                }
            }
            if (cdimageToBeRemoved != null) {
                cdimages.remove(cdimageToBeRemoved);
            } else {
                done = true;
            }
        }
        return seriesInstanceUID;
    }

    /**
     * Returns the pointer to the application frame
     */
    public Frame getAppFrame() {
        return m_App.getMainFrame();
    }

    /**
     * Add a ModeChangeListener
     */
    public void addModuleChangeListener(ModuleChangeListener mcl) {
        // Duplicates are found by calling equals on every entry of the pair array. Registering the
        // same listener twice therefore leaves a single entry.
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(mcl)) {
                System.out.println(
                        "ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(ModuleChangeListener.class, mcl);
    }

    /**
     * Remove a ModeChangeListener
     */
    public void removeModuleChangeListener(ActionModeChangeListener mcl) {
        m_EventListeners.remove(ActionModeChangeListener.class, mcl);
    }

    /**
     * Notify all of our listeners about the change in module mode
     */
    protected void fireModuleChangeEvent(int id, boolean on) {
        // An exception thrown by any listener is printed, and the remaining listeners are not
        // notified.
        try {
            ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id, on);
            // Guaranteed to return a non-null array
            Object[] listeners = m_EventListeners.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                // Only entries registered under ModuleChangeListener.class are notified. The array
                // alternates class and listener, which is why the index steps by two.
                if (listeners[i] == ModuleChangeListener.class) {
                    ((ModuleChangeListener) listeners[i + 1]).moduleChangePerformed(changeEvent);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Notify all of our listeners about the change in module mode, the listener
     * of the current module last
     */
    protected void fireModuleChangeEvent(int id, String currentModuleKey) {
        // Delegates to the three-argument form.
        fireModuleChangeEvent(id, currentModuleKey, "");
    }

    /**
     * Notify all of our listeners about the change in module mode, the listener
     * of the current module last
     */
    protected void fireModuleChangeEvent(int id, String currentModuleKey, String previousModuleKey) {
        // As in the boolean form, an exception from any listener is printed and ends the remaining
        // notifications.
        try {
            ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id, currentModuleKey, previousModuleKey);

            // Guaranteed to return a non-null array
            Object[] listeners = m_EventListeners.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            int fireLast = -1;
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ModuleChangeListener.class) {
                    ModuleChangeListener listener = (ModuleChangeListener) listeners[i + 1];
                    listener.getUIKey();
                    // The listener whose UI key equals currentModuleKey is held back and notified
                    // after all the others. Example: with listeners registered as X, Y, Z and
                    // current key Y, Z is notified first, then X, and finally Y.
                    if (listener.getUIKey().equals(currentModuleKey)) {
                        fireLast = i + 1;
                    } else {
                        listener.moduleChangePerformed(changeEvent);
                    }
                }
            }
            // Make sure the current module is the last one to get notified.
            if (fireLast >= 0 && listeners.length > fireLast) {
                ((ModuleChangeListener) listeners[fireLast]).moduleChangePerformed(changeEvent);
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns the space left for the module. With a parent, this is the parent's size minus the
     * toolbar and buffer heights and the tool panel width. Example: a 1000x800 parent, a toolbar
     * 40 high, a buffer 20 high and a tool panel 200 wide give 800x740. The panels read here must
     * be non-null.
     */
    public Dimension getMaxSize() {
        if (this.getParent() != null) {
            // Component.getSize returns a new Dimension, so subtracting from it leaves the
            // parent's size unchanged.
            Dimension p = this.getParent().getSize();
            System.out.println("Img3DModule:getMaxSize:" + p + ":" + this.getSize());
            p.height -= m_ToolBarPanel.getHeight();
            p.height -= buffer_panel_sur.getHeight();
            p.width -= m_ToolPanel.getWidth();
            System.out.println("Img3DModule:getMaxSize:" + p + ":" + this.getSize());
            return p;

        }

        // Without a parent, the main frame must be a RootPaneContainer. Its content pane height is
        // reduced by 38 and by the buffer panel height, and the width is kept as it is.
        Dimension appsize = ((RootPaneContainer) m_App.getMainFrame()).getContentPane().getSize();
        Dimension modulesize = new Dimension(appsize);
        modulesize.height -= 38;
        modulesize.height -= buffer_panel_sur.getHeight();
        return modulesize;

    }

    /**
     * Returns RayTracingPanel if current renderer panel is RendererPanelRT, otherwise returns null
     */
    public RayTracingPanel getRayTracingPanel() {
        // A null renderer also fails this test, so the method returns null.
        if (m_RendererPanel instanceof RendererPanelRT) {
            RendererPanelRT render = (RendererPanelRT) m_RendererPanel;
            return render.getRayTracingPanel();
        }
        return null;
    }

    /**
     * Called by other modules in the application to retrieve an existing STL export
     * associated with the given image
     */
    @Override
    public String exportSTLfromDBService(CImage cimage, String path, String filenameBase) {
        // Delegates to TransferTools with this panel and the imaging proxy.
        return TransferTools.exportStlFromDb(this, m_ImagingProxy, cimage, path, filenameBase);
    }

    @Override
    public Device getClientWorkstation() {
        return m_ClientWorkstation;
    }

    /**
     * If the method returns non-null, further operation will be prevented.
     * Stop jaw tracking if still in progress; jaw segmentation in progress cancels the operation
     * @return Reason why operation should be cancelled, or null to proceed
     */
    @Override
    public String isBusyOnBackground() {
        // Active segmentation blocks the caller with a message. Active tracking is stopped and
        // does not block, so the method still returns null in that case.
        if (null != m_JawTrackingController) {
            if (m_JawTrackingController.isSegmenting()) {
                System.out.println("isBusyOnBackground(): jaw segmentation is on");
                return "Jaw segmentation still in progress. Please wait few moments and try again.";
            }
            if (m_JawTrackingController.isTracking()) {
                m_JawTrackingController.stopTracking();
            }
        }
        return null;
    }

    /**
     * Reception of data from CadCam station
     * cadcamZIPfile - full path to the file with data
     */
    @Override
    public void importCadCamDlg(CUser cUser, CPatient cPatient, Frame frame, String cadcamZIPfile) {
        // The device ID and AE title are looked up on the calling thread before the dialog thread
        // starts; getClientWorkstation must not return null.
        int devID = getClientWorkstation().getDeviceID();
        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(devID);
        // the import dialog is shown from its own thread
        final String dirFile = cadcamZIPfile;
        final Frame fframe = frame;
        final CUser ccuser = cUser;
        final CPatient ccpatient = cPatient;
        // The method returns as soon as the thread has started; it does not wait for the dialog.
        Thread importThread = new Thread() {
            @Override
            public void run() {
                CadCamImportDlg importDlg = new CadCamImportDlg(fframe, null, ccuser, ccpatient, null, m_App,
                        m_ImagingProxy, null, m_BaseProxy, clientAeTitle, devID);
                importDlg.setCadCamDirFile(dirFile);
                importDlg.setVisible(true);
            }
        };
        importThread.start();
    }

    /**
     * Import 3D File
     * fileName from File
     */
    @Override
    public void import3DService(String fileName) {
        // Returns without any message when the user is not authorized to import.
        if (!m_PermissionService.authorizedForImport()) {
            return;
        }
        File selectedFile = new File(fileName);
        // Extensions are compared case-insensitively, so "Scan.STL" takes the STL path. Any file
        // that is not .pro, .stl or .ply, including one with no extension, goes to the DICOM
        // import.
        if (selectedFile.getName().toLowerCase().endsWith(".pro")) {
            System.out.println("(import3DService) Importing PRO file:" + fileName);
            onImportProFaceImage(selectedFile, true);
            System.out.println("(import3DService) OK");
        } else if (selectedFile.getName().toLowerCase().endsWith(".stl")) {
            System.out.println("(import3DService) Importing STL file:" + fileName);
            onImportSTLFile(selectedFile, null, null, true);
            System.out.println("(import3DService) OK");
        } else if (selectedFile.getName().toLowerCase().endsWith(".ply")) {
            System.out.println("(import3DService) Importing PLY file:" + fileName);
            // Import single ply model
            importPLYFile(selectedFile, null, true);
            System.out.println("(import3DService) OK");
        } else {
            System.out.println("(import3DService) Importing DCM file:" + fileName);
            System.err.println("Img3DModule:import3DService() -> (4) onImportDicomImageMF()");
            onImportDicomImageMF(selectedFile, true);

            System.out.println("(import3DService) OK");
        }
    }

    private void closeProgressMonitor() {
        // Off the event thread, the call re-posts itself with invokeLater and returns at once. The
        // monitor is then closed later, not before the caller continues.
        if (!SwingUtilities.isEventDispatchThread()) {
            System.out.println("Closing progress monitor was requested outside EDT, passing method call to EDT...");
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Img3DModule.this.closeProgressMonitor();
                }
            });
            return;
        }
        System.out.println("Closing progress monitor on EDT...");
        if (m_ProgressMonitor != null) {
            // Exceptions thrown by close are printed and swallowed.
            try {
                m_ProgressMonitor.close();
            } catch (Exception e) {
                //just in case
                System.out.println(e.toString());
            }
            System.out.println("...closed");
        } else {
            System.out.println("...progress monitor was null");
        }
    }

    /**
     * Returns the jaw tracking model
     */
    public JawTrackingController getJawTrackingModel() {
        return m_JawTrackingController;
    }

    @Override
    public void showCadcamExportDeniedMsg() {
        JOptionPane.showMessageDialog(this, ResImg3D.MSG_NO_PLANCAD_STL_EXPORT, ResImg3D.MSG_WARNING,
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * @return the surgeryUI
     */
    public SurgeryUI getSurgeryUI() {
        return m_SurgeryUI;
    }

    @Override
    public SimpleIntegerProperty selectedSubModuleProperty() {
        return m_selectedSubmoduleProperty;
    }

    private void showCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), true);
    }

    private void hideCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), false);
    }

    private void showSubModuleOnSwingEDT(final AbstractUI subModule, final boolean show) {
        // A null sub-module does nothing; this is the case before any current UI has been set.
        if (subModule == null) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            // Off the event thread, the same call is re-posted with invokeLater and the method
            // returns at once.
            SwingUtilities.invokeLater(() -> {
                showSubModuleOnSwingEDT(subModule, show);
            });
        } else {
            if (show) {
                subModule.showSubmodule();
            } else {
                // When hiding, any open popup is closed before the sub-module is hidden.
                closePopup();
                subModule.hideSubmodule();
            }
        }
    }

    public AbstractUI getCurrentUI() {
        return m_currentUIProperty.get();
    }

    private void setCurrentUI(AbstractUI ui) {
        // Null is rejected, so the current UI property reads null only before the first successful
        // set.
        if (ui == null) {
            throw new NullPointerException("Attempt to set current UI to null");
        }
        m_currentUIProperty.set(ui);
    }

    /**
     * Stores a 3D model with its texture as a new image of the current patient
     */
    @Override
    public CImage storeProfaceImage(byte[] plyBytes, byte[] textureBytes) {
        // Delegates the save to ImportTools for the current patient and returns its result
        // unchanged.
        CImage savedProFaceImage = ImportTools.import3dModel(m_App, m_CPatient, plyBytes, textureBytes,
                8, null, null, Optional.of(Integer.valueOf(7)));
        return savedProFaceImage;
    }
}
