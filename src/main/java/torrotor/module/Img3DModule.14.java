/*
 * Saves derived 2D images and starts the 3D module's export flows: STL surface export, guide
 * orders, and volume or case exports to files or to the DDX cloud. process2DImage encodes each
 * decoded image as PNG and rewrites its DICOM attributes from the loaded volume, the worklist and
 * the current levels. It then inserts the image through the imaging proxy and hands the whole
 * batch to the imaging module. Each export method first checks export permission. The volume
 * exports also end any editing, then run export3DCase on a background thread whose handle is kept
 * in export_progressthread. The controller, renderer, patient, user and workstation fields are
 * dereferenced by these methods, so they must be set before any of them runs.
 */
package torrotor.module;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.DDXSenderTabDlg;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.GuideOrder;
import torrotor.ui.GuideOrder360Imaging;
import torrotor.ui.PlanElementSTLExporter;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCubeUI;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.SyncObject;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

import romexis_lib_sync.tools.SynchronizationMarshallingTools;

/**
 * Module responsible of editing and visualising 3D image.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener,
    I3DImagingServices, ICloudSteward, IModuleLifeCycle {

    public IImagingProxy m_ImagingProxy;
    public IBaseProxy m_BaseProxy;
    private IDDXServices m_DDXServices = null;
    protected DDXSenderTabDlg m_ddxSenderDlg = null;
    public IRxApplication m_App;
    public Device m_ClientWorkstation;
    private SettingsDelegator m_SettingsDelegator;
    public CWorklistEntry m_WorklistEntry;
    /**
     * When null, process2DImage stores the images but skips both level regeneration and the
     * handoff to the imaging module.
     */
    private IImagingServices m_ImagingServices;

    private IPermissionService m_PermissionService;

    public VoxelCubeUI m_VoxelCubeUI;
    private MyCardLayout m_MainCardLayout;
    /**
     * Source of the loaded volume, its levels and its implants; read by process2DImage and by
     * every export path.
     */
    public ImageController m_ImageController;
    protected RendererPanelRT m_RendererPanel;
    public CPatient m_CPatient;
    protected CUser m_CUser;
    private Module3dFeatureQueryHelper m_featureQueryHelper;
    ActionController m_ActionController;
    private SurfaceController m_SurfaceController;
    /**
     * Replaced on every volume or 4D export call, so it only ever refers to the most recently
     * started export thread.
     */
    Thread export_progressthread;
    /**
     * Recreated at the start of each onExportImage and onExport4D call and returned to the caller.
     */
    LinkedList<String> alternativeImagePathList;

    /**
     * Inserts processed images to db and module
     * @param cdimages LinkedList<CDecodedImage>
     * @param colorImage boolean
     * @param pm ProgressMonitor
     */
    public void process2DImage(final LinkedList<CDecodedImage> cdimages, boolean colorImage, final ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious, boolean savingSlices) {
        // One-based position of the current image, used for the monitor's progress value and its
        // "n/total" note.
        int count=1;
        // Insert images
        for (CDecodedImage cdimage : cdimages) {
            if (pm != null) {
                pm.setProgress(count);
                pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE+" "+count+"/"+cdimages.size());
            }

            // Holds the PNG bytes produced in the first try block and passed to insertImage in the
            // second.
            byte[] arrImage = null;
            try {
                ImageInfo imageInfo = cdimage.getImageInfo();
                imageInfo.setImageFormat("png");
                imageInfo.setPatientID(m_CPatient.getPersonID());
                imageInfo.setUpdatedBy(m_CUser.getPersonID());

                // Update date, time and image id are zeroed so the inserted record does not carry
                // over the source image's values.
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);

                imageInfo.setImageID(0);

                BufferedImage origImage = cdimage.getOrigImage();

                arrImage = ImageTools.getImageAsByteArr(origImage, "png");
                int bitDepth = ImageTools.getBitDepth(origImage);
                imageInfo.setBitDepth(bitDepth);

                // The stored size is the encoded PNG length, not the raster size; a 512x512 image
                // yields whatever byte count the PNG encoding produces.
                imageInfo.setImageSize(arrImage.length);
            } catch (Throwable e) {
                String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg,
                                              ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                // Returning here stops the whole batch: later images are not inserted, the monitor
                // is not closed and no images reach the imaging module.
                return;
            }
            try {
                CImage cimage = cdimage.getCImage();
                // Every saved image gets a freshly generated instance UID, so saving the same
                // slice twice gives two distinct instances.
                cimage.replaceAttribute(3,
                                        DicomTools.generateImageInstanceUID(cimage));
                if (!savingSlices) {
                    // Slice exports keep the existing series ids, other images get new ones.
                    cimage.replaceAttribute(194, null);
                    cimage.replaceAttribute(16, null);
                }
                String studyInstanceUID = cimage.getStringAttrib(4);
                // Proface images, and images that already have a study UID, keep what they have;
                // the others take the volume's study UID so they join its study.
                if (!profaceImage && (studyInstanceUID == null || studyInstanceUID.length()==0)
                        && m_ImageController.imageAvailable()) {
                    // Copy study instance uid from the volume, so the images get to the same study
                    studyInstanceUID = m_ImageController.getCImage().getStringAttrib(4);
                    // If the volume has no study UID either, one is generated and written back
                    // into the volume, so later saves from the same volume share it.
                    if (studyInstanceUID == null || studyInstanceUID.length()==0) {
                        studyInstanceUID = DicomTools.generateUID(0);
                        m_ImageController.getCImage().replaceAttribute(4,studyInstanceUID);
                        System.out.println("Img3DModule:process2DImage:adding StudyInstanceUID to volume:"+studyInstanceUID);
                    }
                    cimage.replaceAttribute(4,studyInstanceUID);
                } else {
                    System.out.println("Img3DModule:process2DImage:using volume original StudyInstanceUID:"+studyInstanceUID);
                }

                // Stores the PNG raster's width and height as attributes so they match the encoded
                // pixels.
                cimage.replaceAttribute(600,
                                        cdimage.getOrigImage().getWidth());
                cimage.replaceAttribute(601,
                                        cdimage.getOrigImage().getHeight());

                cimage.replaceAttribute(102, 3);
                cimage.replaceAttribute(103, 0);
                cimage.replaceAttribute(103, 0.0);

                // Worklist data has a fixed precedence: an active worklist entry first, then the
                // loaded volume for ordinary images, then the current surface scan for proface
                // images.
                if (m_WorklistEntry != null) {
                    PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
                } else if (!profaceImage) {
                    // Copy worklist info from base image to others
                    if (m_ImageController.getCImage() != null) {
                        PMDcmTools.copyWorklistInfo(m_ImageController.getCImage(), cimage);
                    }
                } else {
                    if (m_SurfaceController.getCurrentScan() != null) {
                        PMDcmTools.copyWorklistInfo(m_SurfaceController.getCurrentScan(), cimage);
                    }
                }

                PMDcmTools.addWorkstationInfo(cimage);
                // Colour images skip all level handling; grayscale images get window values and
                // possibly a levels operation.
                if (!colorImage) {
                    // ADDING LEVELS
                    if (cimage.getAttrib(181) != null) {
                        System.out.println("Img3DModule:process2DImage:already has levels attrs");
                    }
                    // The scan for an op with code 2 (which the log lines call the levels op)
                    // decides whether a new one is added below, so an existing one is never
                    // duplicated.
                    boolean haslevelsop = false;
                    if (cimage.getImageOps() != null) {
                        for (CImageOp op : cimage.getImageOps()) {
                            if (op.getOperationCode() == 2) {
                                haslevelsop = true;
                            }
                        }
                    }
                    if (haslevelsop) {
                        System.out.println("Img3DModule:process2DImage:already has levels op");
                    }

                    // WRITE PANORAMIC LEVELS TO IMAGE
                    cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
                    cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
                    // clip the image levels
                    if (cdimage.m_WindowCenter < Integer.parseInt("-1000")) {
                        cdimage.m_WindowCenter = Integer.parseInt("-1000");
                    }
                    // A width of 0 or below is raised to 1, so the stored window is never empty.
                    if (cdimage.m_WindowWidth < 1) {
                        cdimage.m_WindowWidth = 1; // Should never be lesser than 1
                    }
                    cimage.replaceAttribute(181,
                                            cdimage.m_WindowCenter);
                    cimage.replaceAttribute(180,
                                            cdimage.m_WindowWidth);

                    // The new op's range is level ± window/2 with integer division, clipped to
                    // 1..4095. For example, level 2000 and window 1000 give 1500..2500. Level 300
                    // and window 1000 give -200, raised to 1. Level 4000 and window 400 give 4200,
                    // lowered to 4095.
                    if (!haslevelsop) {
                        CImageOp cimageOp = new CImageOp(2);
                        cimageOp.setGamma(m_ImageController.getGammaValue());
                        int level = m_ImageController.getLevelValue();
                        int window = m_ImageController.getWindowValue();
                        int minval = level - (window / 2);
                        int maxval = level + (window / 2);
                        if (minval < 1) {
                            minval = 1;
                        }
                        if (maxval > 4095) {
                            maxval = 4095;
                        }
                        cimageOp.setMinVal(minval);
                        cimageOp.setMaxVal(maxval);
                        cimage.addImageOp(cimageOp);
                    }

                }

                boolean returnData = false;
                // Slice saves leave the monitor note as set at the top of the loop; other saves
                // refresh it before the database insert.
                if (pm != null && (!savingSlices)) {
                    pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE+" "+count+"/"+cdimages.size());
                }
                ArrayList<SyncObject> dbClasses = SynchronizationMarshallingTools.marshallObject(cimage);
                // Every marshalled object has its primary key, history id and change ids zeroed
                // before the insert.
                for (SyncObject so : dbClasses) {
                    so.setPrimaryKey(0);
                    so.setHistoryID(0);
                    so.setLocalChangeID(0);
                    so.setMasterChangeID(0);
                    so.setOriginalLocalID(0);
                }
                CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null,
                                                        cimage, arrImage, m_ClientWorkstation.getDeviceID(), returnData, false);
                // Copies the stored result back into the decoded image's CImage, so the caller's
                // list ends up reflecting the database record.
                cdimage.getCImage().updateContents(savedImage);

            } catch (Throwable e) {
                // Any failure in attribute setup or insert is logged, shown in a dialog and ends
                // the batch, like the encoding failure above.
                e.printStackTrace(System.out);
                String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg,
                                              ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (m_ImagingServices != null) {
                if (pm != null && (!savingSlices)) {
                    pm.setNote(ResImg3D.L_SAVE2D_APPLY_LEVELS+" "+count+"/"+cdimages.size());
                }
                // Regeneration runs after the insert, so levels are applied to the displayed image
                // only once it has been saved.
                cdimage.regenerateImage(); // Apply levels
            }
            count++;
        }
        // The monitor is closed once, after all images succeed; the early returns leave it open.
        if (pm != null) {
            pm.close();
        }
        // The handoff depends on the flags. Slice saves go in as one image stack. Other saves
        // either replace the selection (setSelected) or are inserted, with closePrevious passed
        // through.
        if (savingSlices && m_ImagingServices != null) {
            ((XRayModule) m_ImagingServices).setSelectedWithCDImageStack(cdimages);
        } else if (m_ImagingServices != null && (!savingSlices)) {
            if (setSelected) {
                m_ImagingServices.setSelectedWithCDImages(cdimages);
            } else {
                ((XRayModule)(m_ImagingServices)).insertCDImages(cdimages, closePrevious);
            }
        }
    }


    @Override
    public void exportSTL() {
        // Without a loaded volume there is nothing to export, so no dialog opens.
        if (!m_ImageController.imageAvailable()) {
            return;
        }

        // Make sure the bone model is on, so surface is what can be seen
        int oldmode = 0;
        int oldthres = 0;
        double oldtransp = 0.0;
        if (m_RendererPanel != null) {
            oldmode = m_RendererPanel.getMode();
            oldthres = m_RendererPanel.getThreshold();
            oldtransp = m_RendererPanel.getTransparency();
            // Modes below 3 are switched to a fixed surface preset so the export matches what can
            // be seen. Modes 3 and above are left as they are.
            if (oldmode < 3) {
                RendPreset rp = new RendPreset();
                rp.setMode(5);
                rp.setTransparency(0);
                rp.setThreshold(1100);
                rp.setBrightness(2500);
                rp.setSmoothing(true);
                RendOptions.setPreset(m_VoxelCubeUI, m_ImageController, m_RendererPanel, rp);
            }
        }

        // The renderer state captured before any preset change is passed to the dialog. If the
        // renderer panel is null, zeros are passed.
        ExportSTLDlg exp = new ExportSTLDlg(m_App.getMainFrame(), m_ImageController.getCImage(),
                                      m_RendererPanel,
                                      oldmode, oldthres, oldtransp);

        exp.setVisible(true);

    }

    @Override
    public void exportImplantsToMaterialise() {
        // Recipient 0 is the default order path: it needs at least one implant that is not from
        // the surface manufacturer.
        exportImplantsToMaterialise(0);
    }


    public void exportImplantsToMaterialise(int recipient) {
        if (!m_PermissionService.authorizedForExport()) {
            return;
        }
        System.out.println("Img3DModule:exportImplantsToMaterialise:" + recipient);
        // If the implant feature is disabled, the method skips straight to the "not initialized"
        // message at the end.
        if (m_featureQueryHelper.isImplantEnabled()) {
            try {

                // Check for implants
                LinkedList<CImplant> imps = m_ImageController.getCImage().getImplants();
                // Because && binds tighter than ||, recipient 1 proceeds even with no implants,
                // while recipients 0 and 2 need a non-empty implant list.
                if (imps != null && !imps.isEmpty() || recipient == 1) {

                    // Count the implants which require file export
                    int impc = 0;
                    // Implants whose manufacturer equals STLImportDialog.SURFACE_MANUFACTURER are
                    // not counted. For example, three implants of which two are surface ones give
                    // impc = 1.
                    if (imps != null) {
                        for (CImplant i : imps) {
                            if (STLImportDialog.SURFACE_MANUFACTURER.equals(i.getImplant().getManufacturer())) {
                                continue;
                            } else {
                                impc++;
                            }
                        }
                    }
                    // Recipient 2 opens the 360 imaging order dialog without looking at impc; it
                    // only needed a non-empty implant list above.
                    if (recipient == 2) {
                        GuideOrder360Imaging orderDialog = new GuideOrder360Imaging(getAppFrame(),this,
                                                       m_ImageController,m_ActionController);
                        orderDialog.setVisible(true);

                    } else if (impc > 0 || recipient == 1) {
                        GuideOrder pm = new GuideOrder(this, m_ImageController, m_ActionController, recipient);
                        pm.setVisible(true);
                    } else {
                        JOptionPane.showMessageDialog(m_App.getMainFrame(), null,
                                                      ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS,
                                                      JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), null,
                                                      ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS,
                                                      JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception ex) {
                // Exceptions are only printed, so the user sees no dialog when order preparation
                // fails.
                ex.printStackTrace(System.out);
            }
            return;
        }
        JOptionPane.showMessageDialog(m_App.getMainFrame(), null,
                                      ResImg3D.L_IMPLANT_NOT_INITIALIZED,
                                      JOptionPane.INFORMATION_MESSAGE);
    }


    protected LinkedList<String> onExportImage(boolean bDDXCloud) {
        // Uses default options: no preset path or name, single frame, nothing extra included and
        // binning 1.
        return onExportImage(bDDXCloud, false, null, null, false, false, false, false, false, 1);
    }

    /**
     * Export current plan element as an STL model
     */
    protected void onExportImageSTL() {
        // Unlike exportSTL, this path requires export permission before the plan element dialog
        // opens.
        if (!m_PermissionService.authorizedForExport()) {
            return;
        }
        PlanElementSTLExporter.Dialog exporterDlg
                = new PlanElementSTLExporter.Dialog(this, m_ImageController, m_RendererPanel,
                                                        m_BaseProxy, m_ClientWorkstation.getDeviceID());
        exporterDlg.setVisible(true);
    }


    public LinkedList<String> onExportImage(boolean bDDXCloud,
            boolean use_defaults,
            String path_in,
            String name_in,
            boolean multiframe_in,
            boolean include_pro,
            boolean pro_format,
            boolean include_fitted,
            boolean skip_volume,
            int binning_in) {

        alternativeImagePathList = new LinkedList<String>();

        if (!m_PermissionService.authorizedForExport()) {
            return alternativeImagePathList;
        }

        // Ending any editing first means an unfinished edit is settled before the export reads the
        // data.
        getCurrentUI().setDefaultEditState(); // End any editing

        boolean surface_tab = false;
        // Card "S" routes the whole export through exportSurfaceImage; any other card exports the
        // volume.
        if (m_MainCardLayout.getCurrentCard().equals("S")) {
            surface_tab = true;
        }

        if (surface_tab) {
            boolean bRet = exportSurfaceImage(bDDXCloud, use_defaults, path_in, name_in,
                                              multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in);
            // For a DDX surface export, failure returns an empty list. Success adds one dummy
            // entry here, and the shared block at the end of the method adds a second.
            if (bDDXCloud) {
                if (!bRet) return alternativeImagePathList;
                String dummy = "DDXExport_Dummy";
                alternativeImagePathList.add(dummy);
            }
        } else {
            boolean useCloud = bDDXCloud;
            String cloudFileName = "";
            String cloudFolder = "";

            if (useCloud) {
                CImage cimage = null;
                try {
                    // A failure to get the CImage is only logged, and cimage stays null.
                    cimage = m_ImageController.getCImage();
                } catch (Exception e) {
                    RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage of 3D volume", e);
                }

                cloudFolder = m_DDXServices.getExportFolderName();
                LinkedList<ImageAttrib> attribs = cimage.getAttributes();
                // The cloud file name defaults to "3Dvolume" and otherwise takes the string value
                // of the first attribute with type 3.
                cloudFileName = "3Dvolume";
                int nAttribLen =  attribs.size();
                for (int j=0; j<nAttribLen; j++) {
                    ImageAttrib imgAtt = attribs.get(j);
                    if (imgAtt.getAttribType() == 3) {
                        cloudFileName = imgAtt.getStringValue();
                        break;
                    }
                }
            }

            final String cloud_path_in = cloudFolder;
            // The "3D_" prefix is applied only for DDX exports, so a volume whose type 3 attribute
            // is "ABC" is written as "3D_ABC.dcm" in the export folder.
            if (bDDXCloud) {
                // DDX dicom export: the prefix marks the file as a 3D volume.
                cloudFileName = "3D_" + cloudFileName;
            }
            final String cloud_name_in = cloudFileName;

            // Export to file
            export_progressthread = new Thread("Export3DThread "+RxTimeTools.getDateTimeString()) {
                public void run() {
                    // useCloud is captured by the thread, so the choice between cloud and file
                    // export is fixed when the thread is created.
                    if (useCloud) {
                        // These locals shadow the method parameters, so a cloud export always uses
                        // these fixed options and ignores the caller's flags.
                        boolean use_defaults1 = false;

                        boolean include_pro = true;
                        boolean pro_format = false;
                        boolean include_fitted = true;
                        boolean skip_volume = false;

                        boolean multiframe = true;
                        // The binning setting is clamped to 1..3: a stored 0 becomes 1 and a
                        // stored 5 becomes 3.
                        int binning = m_SettingsDelegator.getIntVal(10);
                        if (binning < 1) binning = 1;
                        else if (binning > 3) binning = 3;

                        String filePathName = cloud_path_in + FileTools.getFileSeparator()
                                              + cloud_name_in + ".dcm";
                        // The target path is registered with the DDX services before the export,
                        // built as folder + separator + name + ".dcm".
                        m_DDXServices.setExportFileName(filePathName);
                        LinkedList<String> imgList = export3DCase(use_defaults1, cloud_path_in, cloud_name_in,
                                                        multiframe, include_pro, pro_format, include_fitted, skip_volume,
                                                        binning, true, false, false, 0,
                                                        "en", false, false);

                        ImageInfo[] imageInfos = null;
                        LinkedList<ImageAttrib>[] imageAttribs = null;
                        ImageInfo imgInfo = null;
                        // A null or empty result means the export failed, so the sender dialog's
                        // image rows are cleared.
                        if (imgList == null || imgList.size() < 1) {
                            // Reset as export was unsuccessful
                            if (m_ddxSenderDlg != null) {
                                m_ddxSenderDlg.removeImageDataRows();
                            }
                        } else {
                            // On success the dialog is given only the volume's own info and
                            // attributes, as a one-element array, even if export3DCase returned
                            // several paths.
                            CImage cimage = m_ImageController.getCImage();
                            imgInfo = cimage.getImageInfo();
                            int numImages = 1;
                            imageInfos = new ImageInfo[numImages];
                            imageInfos[0] = imgInfo;

                            imageAttribs = new LinkedList[numImages];
                            LinkedList<ImageAttrib> attribs = cimage.getAttributes();
                            imageAttribs[0] = attribs;
                        }
                        // After a failure both arrays are still null, so setImageData and
                        // createDDXInfo are skipped.
                        if (m_ddxSenderDlg != null && (imageInfos != null || imageAttribs != null)) {
                            m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
                            createDDXInfo(imgInfo, imageAttribs);
                        }
                    } else {
                        // File export passes the caller's options unchanged to export3DCase.
                        export3DCase(use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted,
                                     skip_volume, binning_in, false, false, false, 0,
                                     "en", false, false);
                    }
                }
            };
            // The method continues without waiting, so the returned list cannot reflect the
            // export's outcome.
            export_progressthread.start();
        }

        // This dummy is added before the background export has finished, so it only lets the cloud
        // flow continue and does not mean the export succeeded.
        if (bDDXCloud) {
            // A non-empty list lets the DDX cloud export go ahead
            String dummy = "DDXExport_Dummy";
            alternativeImagePathList.add(dummy);
        }
        return alternativeImagePathList;
    }


    public LinkedList<String> onExport4D(final String path_in, final String name_in,
            final boolean includeViewer,
            final int platformTypeForViewer,
            final String viewerLanguage,
            final boolean skipViewerLauncher,
            final boolean includePOICoordinates) {

        // The list is recreated here but not filled by this method, so callers receive it empty.
        alternativeImagePathList = new LinkedList<String>();

        if (!m_PermissionService.authorizedForExport()) {
            return alternativeImagePathList;
        }

        // As in onExportImage, editing is ended before the export thread reads the case.
        getCurrentUI().setDefaultEditState(); // End any editing

        // Export to file
        export_progressthread = new Thread("Export3DThread "+RxTimeTools.getDateTimeString()) {
            public void run() {
                // The 4D export always runs with defaults, multiframe, fitted data included and
                // binning 1. The viewer options are passed through from the caller.
                export3DCase(true, path_in, name_in, true, false, false, true,
                             false, 1, false, true, includeViewer, platformTypeForViewer,
                             viewerLanguage, skipViewerLauncher, includePOICoordinates);
            }
        };
        // The caller regains control immediately while the export continues on this thread.
        export_progressthread.start();

        return alternativeImagePathList;
    }

}
