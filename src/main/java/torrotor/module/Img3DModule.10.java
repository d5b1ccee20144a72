/*
 * Handles exporting from a 3D imaging panel in three ways: sending the current image or the
 * selected surface scan through DDX services, sending CAD/CAM cases through a DDX CAD dialog, and
 * building a 3D package for a cloud sender dialog. Both DDX paths first copy the current user's
 * stored key pair into the DDX services, then reuse one lazily created dialog of each kind. Cloud
 * export runs login and packaging on a worker thread while a modal waiting dialog runs on a second
 * thread, then passes the result to the Swing event thread. m_CloudDlgIniting is shared by these
 * threads and blocks a second cloud export until the first has opened, been cancelled or failed.
 * Helper methods collect fitted implant overlays and the owner images of type-1 surface overlays.
 */
package torrotor.module;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.DDXServices;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.DDXSenderDlgCAD;
import belsatec.ui.DDXSenderTabDlg;
import belsatec.uikit.RxPanel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;

import vallanix.cloud.CloudCaseView;
import vallanix.cloud.CloudSenderDlg;
import romexis_laf.WindowGlue;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import romexis_lib_resource.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

    /**
     * Used to fetch CImage records by image ID, always with the pixel and thumbnail flags set to
     * false in this class.
     */
    public IImagingProxy m_ImagingProxy;
    private CloudServicesProxyFacade m_CloudServices;
    /**
     * Stays null when DDX is not available; both DDX entry points check it first and show the keys
     * error dialog.
     */
    private IDDXServices m_DDXServices = null;
    /**
     * Sender dialogs are created on first use and then reused, so state such as a running send
     * thread carries over between calls.
     */
    protected CloudSenderDlg m_cloudSenderDlg = null;
    protected DDXSenderTabDlg m_ddxSenderDlg = null;
    protected DDXSenderDlgCAD m_ddxSenderDlgCad = null;

    public IRxApplication m_App;
    private IPermissionService m_PermissionService;

    public SurfaceScanUI m_SurfaceScanUI;
    /**
     * A current card named "S" is how onDDXExport recognises the surface scan tab.
     */
    private MyCardLayout m_MainCardLayout;
    public ImageController m_ImageController;
    protected CUser m_CUser;
    ActionController m_ActionController;
    private SurfaceController m_SurfaceController;
    /**
     * Set on the calling thread before the cloud worker starts. It is cleared either by the
     * event-thread step that decides whether to show the dialog, or by the worker when it ends
     * without scheduling that step.
     */
    boolean m_CloudDlgIniting = false;
    /**
     * Pane behind the waiting dialog; once its value is neither null nor UNINITIALIZED_VALUE, the
     * event-thread step drops the cloud dialog instead of showing it.
     */
    JOptionPane m_notd = null;
    /**
     * Modal waiting dialog built from m_notd; DO_NOTHING_ON_CLOSE stops the window close control
     * from dismissing it, so only the cloud flow hides it.
     */
    JDialog m_optionalWaitCloudInit;

    /*
     * __________________________ OPENING OF DDX EXPORT DIALOG __________________________
     */
    private void onDDXExport() {

        // Nothing can be sent without DDX services; the error reuses the DDX keys message.
        if (m_DDXServices == null) {
            RxLogWriter.writeLogMsg("Img3DModule:onDDXExport() - DDX services are not initialized. Config problem?");
            JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A refused export permission ends the flow with no message from this method.
        if (!m_PermissionService.authorizedForExport()) {
            return;
        }

        String appKey = null;
        String appPrvKey = null;
        CUser currentUser = m_App.getCurrentUser();
        // Keys are only checked when a user is logged in; with no current user the key check is
        // skipped and export continues.
        if (currentUser != null) {
            appKey = currentUser.getCPerson().getDDXPublicKey();
            appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

            boolean bSetKeys = false;
            // Both keys must be non-null and longer than 20 characters before they are pushed. For
            // example, lengths 21 and 40 pass, while 20 and 40 do not. Keys that fail are simply
            // not pushed, so keys already held by the services can still satisfy bAreKeysSet.
            if (appPrvKey != null && appKey != null) {
                if ((appPrvKey.length() > 20) && (appKey.length() > 20)) {
                    bSetKeys = true;
                }
            }
            if (bSetKeys) {
                m_DDXServices.setUserKeys(appKey, appPrvKey);
            }
            if (m_DDXServices.bAreKeysSet() == false) {
                JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // If the existing dialog is still sending, no new export starts and the dialog is only
        // shown again with its attachments left as they are.
        boolean bSendingFiles = false;
        if (m_ddxSenderDlg != null) {
            bSendingFiles = m_ddxSenderDlg.isSendingThreadRunning();
        }
        boolean bAddAttachments = true;
        LinkedList<String> alternativePath = null;

        // The status flag is set before the image export runs, so the DDX services see the export
        // as started while it runs.
        if (!bSendingFiles) {
            // -- INFO TO DDX SERVICES
            m_DDXServices.setExportStatusFlag(DDXServices.EXPORT_STARTED);
            // -- EXPORT IMAGE FOR DDX
            alternativePath = onExportImage(true);
        }
        // A non-empty or null result goes on to the dialog; an empty list ends the flow before any
        // dialog appears.
        if (alternativePath != null && alternativePath.size() < 1) {
            return;
        }
        // -- CREATE AND SHOW DDX DIALOG, USE PARENT FRAME
        if (m_ddxSenderDlg == null) {

            // The first call builds the dialog on the application frame. Later calls only refresh
            // the patient, so earlier dialog state is kept.
            m_ddxSenderDlg = new DDXSenderTabDlg(m_App, getAppFrame(), "DDX Cloud", false);
        } else {

            m_ddxSenderDlg.setPatient(m_App.getCurrentPatient());

        }

        m_ddxSenderDlg.setVisible(true);
        if (bSendingFiles) {
            return;
        }

        // Attachment data is filled only after the dialog is visible, and only when no send was
        // running.
        m_ddxSenderDlg.setPIDLabel();
        // -- SET ATTACHMENT DATA AND FILE NAMES
        m_ddxSenderDlg.setTabIndex(0);
        CImage cimage = null;
        {
            ImageInfo imgInfo = null;
            if (bAddAttachments) {
                boolean surface_tab = false;
                // On the surface scan card the selected scan is fetched by ID, without pixels or
                // thumbnail. A failure is logged and leaves cimage null, so no attachment data is
                // set.
                if (m_MainCardLayout.getCurrentCard().equals("S")) {
                    surface_tab = true;
                }
                if (surface_tab) {
                    int imageID = m_SurfaceScanUI.getCImageIDForSelected();
                    ImageInfo ii = new ImageInfo();
                    ii.setImageID(imageID);
                    try {
                        boolean getPixels = false, getThumbnail = false;
                        cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                        imgInfo = cimage.getImageInfo();
                    } catch (Exception e) {
                        RxLogWriter
                                .writeLogMsg(
                                        "Img3DModule:onExportImage() - Failed to get CImage for surface scan. Surface not selected?",
                                e);
                    }
                } else {
                    // On any other card the attachment is the image currently held by the image
                    // controller.
                    cimage = m_ImageController.getCImage();
                    imgInfo = cimage.getImageInfo();
                }
                if (cimage != null) {
                    // Exactly one image is attached, so index 0 of each length-1 array pairs the
                    // info with its attribute list.
                    int numImages = 1;
                    ImageInfo[] imageInfos = new ImageInfo[numImages];
                    imageInfos[0] = imgInfo;

                    @SuppressWarnings("unchecked")
                    LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[numImages];
                    LinkedList<ImageAttrib> attribs = cimage.getAttributes();
                    imageAttribs[0] = attribs;

                    m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
                    // createDDXInfo adds the file names and sets the image data again, with the
                    // size taken from the exported file.
                    createDDXInfo(imgInfo, imageAttribs);
                }
            }
        }
    }

    /**
     * Builds length-1 file name and image info arrays for the DDX dialog from the export file name
     * reported by the DDX services. With a path, a copy of the image info gets its size set to the
     * file length and replaces entry 0. With a null path, the name stays null and the given info
     * is kept. Exceptions are printed, and the finally block still sets the image data, so the
     * dialog receives imageInfos even when the file lookup fails.
     */
    public void createDDXInfo(ImageInfo imgInfo, LinkedList<ImageAttrib>[] imageAttribs) {
        int numImages = 1;
        String[] fileNames = new String[numImages];
        ImageInfo[] imageInfos = new ImageInfo[numImages];
        imageInfos[0] = imgInfo;
        try {
            String path = m_DDXServices.getExportFileName();
            // iNum starts at -1 and advances only for a non-null path, so entry 0 is written only
            // in that case.
            int iNum = -1;
            for (int i = 0; i < numImages; i++) {
                ImageInfo iInfo = new ImageInfo(imgInfo);
                if (path != null) {
                    iNum++;
                    File file = new File(path);
                    // File.length gives the size in bytes, or 0 when the file does not exist, and
                    // the value is narrowed to int.
                    iInfo.setImageSize((int) file.length());

                    fileNames[iNum] = path;
                    imageInfos[iNum] = iInfo;
                }
            }
            m_ddxSenderDlg.setFileNames(fileNames);
        } catch (Exception ex) {
            System.out.println(ex);
        } finally {
            m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
        }
    }

    /**
     * Starts a cloud export only when no export is starting and no cloud dialog is visible. The
     * work runs on a background thread: login, account and permission checks, then packaging of
     * the current image, the surface scans or the given CAD/CAM case into the dialog's case
     * manager. The dialog is then shown or dropped on the event thread. The flag chooses the
     * waiting-dialog title and is passed to the sender dialog.
     */
    public void onCloudExport(CadCamCaseObj cadCamCase, boolean isTruAbutmentExport) {

        if (!m_PermissionService.authorizedForExport()) {
            return;
        }

        // A dialog that exists but is hidden counts as closed, so a new export may replace it.
        if (m_CloudDlgIniting == false && (m_cloudSenderDlg ==  null || m_cloudSenderDlg.isVisible() == false)) {

            if (m_CloudServices == null) {
                RxLogWriter.writeLogMsg("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
                return;
            }

            // Start cloud authentication in separate thread and possibly show dialog
            m_CloudDlgIniting = true;
            Thread authAndDialogThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    boolean dialogOpenWaiting = false;
                    try {

                        // The waiting dialog gets its own thread because setVisible on a modal
                        // dialog blocks until it is hidden. Tooltips are off while it shows and
                        // come back on after it closes.
                        Thread optionalImportDlgThread = new Thread() {

                            @Override
                            public void run() {

                                ToolTipManager.sharedInstance().setEnabled(false);
                                String dlgTitle = isTruAbutmentExport ? ResBase.L_TRU_ABUTMENT_SEND : ResImg.L_CLOUD_EXPORT;
                                m_notd = new JOptionPane(ResApp.L_INITIALIZING, JOptionPane.INFORMATION_MESSAGE,
                                        JOptionPane.OK_CANCEL_OPTION, null, new String[]{});
                                m_optionalWaitCloudInit = m_notd.createDialog(Img3DModule.this, dlgTitle);
                                m_optionalWaitCloudInit.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                                m_optionalWaitCloudInit.setModal(true);
                                m_optionalWaitCloudInit.setVisible(true);
                                ToolTipManager.sharedInstance().setEnabled(true);

                            }
                        };

                        optionalImportDlgThread.start();

                        m_App.getCurrentUser();
                        // Every later step runs only when login and key setup report success;
                        // otherwise the worker falls through to finally, which clears the flag.
                        boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true);
                        if (loginAndKeysOk) {
                            CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
                            CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();

                            // Actions count as enabled only when an authentication response exists
                            // and its "Actions_Enabled" header reads true.
                            boolean cloudActionsEnabled = response != null
                                    && HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled");

                            // Each failure branch ends without a dialog. dialogOpenWaiting stays
                            // false, so finally clears m_CloudDlgIniting.
                            if (accInfo == null) {
                                RxLogWriter.writeLogMsg("onCloudExport(): Account info null.");
                                // A missing response or one with a status other than 200 is
                                // reported by status code, or only logged when there is no
                                // response at all.
                                if (response == null || response.getHttpStatusCode() != 200) {
                                    if (response != null) {
                                        CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
                                    } else {
                                        RxLogWriter.writeLogMsg("Img3DModule.onCloudExport: Cloud response not available");
                                    }
                                }
                            } else if (!cloudActionsEnabled) {
                                CloudCaseView.showCloudActionsNotEnabled();
                            } else if (!CloudCaseManager.checkExtraAuthentication(m_App, m_CUser)) {
                                RxLogWriter.writeLogMsg("onCloudExport(): Extra login FAILED or CANCELLED.");
                            } else {
                                m_cloudSenderDlg = null;
                                // The surface scan tab is detected by comparing the current UI
                                // with m_SurfaceScanUI, and this choice decides what gets
                                // packaged.
                                boolean isSurfaceScanTab = getCurrentUI() != null && getCurrentUI() == m_SurfaceScanUI;
                                m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, WindowGlue.getAlwaysOnTopFrame(), accInfo, isTruAbutmentExport);
                                m_cloudSenderDlg.initCloudCaseManager();
                                CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();

                                // An order status of 0 is only logged and does not stop the
                                // export.
                                if (accInfo.getOrderStatus() == 0) {
                                    RxLogWriter.writeLogMsg("Cloud order status inactive");
                                }

                                if (m_ImageController != null) {
                                    // The current view is stored before the image is copied below.
                                    m_ImageController.storeCurrentView();
                                }
                                CImage img = null;
                                LinkedList<CImage> surfaceModels = new LinkedList<>();
                                ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<>();
                                ArrayList<CImage> fittedProfaces = new ArrayList<CImage>();

                                // A CAD/CAM case sends no surface models (null). On the surface
                                // scan tab, each scan is fetched again to read its overlays, and
                                // those overlays are set on a new CImage built from the listed
                                // scan.
                                if (cadCamCase != null) {
                                    surfaceModels = null;
                                } else if ( isSurfaceScanTab) {
                                    ArrayList<CImage> surfaceModelsImages = m_SurfaceScanUI.getSurfaceScansImages(true);
                                    for (CImage cimage : surfaceModelsImages) {
                                        CImage modelCim = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, false);
                                        LinkedList<CSurfaceOverlay> models = modelCim.getCSurfaceOverlays();
                                        modelCim = new CImage(cimage);
                                        modelCim.setCSurfaceOverlays(models);
                                        surfaceModels.add(modelCim);
                                    }
                                } else if (img != null) {
                                    if (!(img instanceof CBoneSegment)) {
                                        fittedSTLs = getFittedSTLImplants();
                                        fittedProfaces = getActiveProfaceCImages();
                                    }
                                }

                                // The current image is copied when there is no case or the case
                                // has no image object, and the controller has an image. The copy
                                // gets the original's 3D views and a new list holding the same
                                // overlay objects.
                                if ((cadCamCase == null || cadCamCase.getCaseImgObj() == null) && m_ImageController.imageAvailable()) {
                                    CImage origCim = m_ImageController.getCImage();
                                    img = origCim != null ? new CImage(origCim) : null;
                                    if (img != null && origCim != null) {
                                        img.set3DViews(origCim.get3DViews());
                                        LinkedList<CSurfaceOverlay> csos = origCim.getCSurfaceOverlays();
                                        LinkedList<CSurfaceOverlay> csosReferences = new LinkedList<>(csos);
                                        img.setCSurfaceOverlays(csosReferences);
                                    }
                                    if (img != null && origCim != null) {
                                        // A bone segment copy is wrapped again as CBoneSegment and
                                        // given a reference to the original's child segments.
                                        if (origCim instanceof CBoneSegment) {
                                            img = new CBoneSegment(img);
                                            ((CBoneSegment) img).setTemporaryChildSegmentsReference(((CBoneSegment) origCim).getChildSegments(true));
                                        }
                                    }
                                }

                                // Strip pixel data and related heavy content before packaging
                                if (img != null) {
                                    img.setImageArr(null);
                                    img.setPseudoPoints(null);
                                    img.setSurfaceScanImage(null);
                                }

                                cloudCaseManager.init3DCloudPackage(img, surfaceModels, fittedSTLs, fittedProfaces, isSurfaceScanTab, cadCamCase);

                                // From here on, the event-thread runnable owns clearing
                                // m_CloudDlgIniting, so finally leaves it set.
                                dialogOpenWaiting = true;

                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // The waiting dialog is hidden first so its modal loop
                                            // ends. A value already chosen in its pane counts as a
                                            // cancel, as does a sender dialog that is no longer
                                            // displayable.
                                            if (m_optionalWaitCloudInit != null) {
                                                m_optionalWaitCloudInit.setVisible(false);
                                            }
                                            boolean continueToDlg = true;
                                            if (m_notd != null) {
                                                Object returnVal = m_notd.getValue();
                                                if (returnVal != null && returnVal != JOptionPane.UNINITIALIZED_VALUE) {
                                                    continueToDlg = false;
                                                }
                                            }
                                            if (m_cloudSenderDlg != null) {
                                                if (continueToDlg && m_cloudSenderDlg.isDisplayable()) {
                                                    m_cloudSenderDlg.setVisible(true);
                                                } else {
                                                    RxLogWriter.writeLogMsg("Cloud dlg opening was cancelled by user");
                                                    m_cloudSenderDlg = null;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace(System.out);
                                        } finally {
                                            m_CloudDlgIniting = false;
                                        }
                                    }
                                });
                                // Runs on the worker right after scheduling, so it may run before
                                // or after the dialog becomes visible.
                                m_cloudSenderDlg.updateContactList();
                            }
                        }
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("Failed to launch Cloud dialog: " + e.getMessage());
                        m_CloudDlgIniting = false;
                    } finally {
                        // Always hides the waiting dialog, including after failed checks and
                        // exceptions.
                        if (m_optionalWaitCloudInit != null) {
                            m_optionalWaitCloudInit.setVisible(false);
                        }
                        if (dialogOpenWaiting == false) {
                            m_CloudDlgIniting = false;
                        }
                    }
                }
            });

            authAndDialogThread.start();

        } else {
            System.out.println("Cloud dialog already initing or open...");
        }

    }

    /**
     * Opens the DDX CAD sender dialog for a CAD/CAM export after the same key check as
     * onDDXExport, but without the export permission check. Surface models are loaded by image ID
     * without pixels or thumbnail. IDs that fail to load or return null are skipped, and the rest
     * are handed to the dialog together with the case image.
     */
    public void beginDDXExport( boolean isCadcamExport,
            ArrayList<Integer> cadcamSurfaceModelsImageIds,
            CImage cadcamCaseCimage, ICadCamServices serv) {

        if (m_DDXServices == null) {
            JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String appKey = null;
        String appPrvKey = null;
        // With no current user the key check is skipped and the dialog still opens.
        CUser currentUser = m_App.getCurrentUser();
        if (currentUser != null) {
            appKey = currentUser.getCPerson().getDDXPublicKey();
            appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

            boolean bSetKeys = false;
            if (appPrvKey != null && appKey != null) {
                // As in onDDXExport, each key must be longer than 20 characters before it is
                // pushed to the services.
                if ((appPrvKey.length() > 20) && (appKey.length() > 20)) {
                    bSetKeys = true;
                }
            }
            if (bSetKeys) {
                m_DDXServices.setUserKeys(appKey, appPrvKey);
            }
            if (m_DDXServices.bAreKeysSet() == false) {
                JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        boolean isCADExport = true;
        // Whether this counts as a CAD/CAM case depends only on a case image being given;
        // isCadcamExport is not read.
        boolean isCadCamCase = cadcamCaseCimage != null;
        ICloudSteward thisObject = this;
        if (m_ddxSenderDlgCad == null) {

            // Created once with this module as its cloud steward; later calls only refresh the
            // case list.
            m_ddxSenderDlgCad = new DDXSenderDlgCAD(m_App, m_ImagingProxy, thisObject, getAppFrame(),
                    "SEND CASE TO DDX", false, serv);
        } else {
            m_ddxSenderDlgCad.updateCaseList();
        }
        // The dialog is shown before accounts and the patient label are updated and before the
        // package is set.
        m_ddxSenderDlgCad.setVisible(true);
        m_ddxSenderDlgCad.updateAccounts();
        m_ddxSenderDlgCad.setPIDLabel();

        LinkedList<CImage> surfaceModels = new LinkedList<CImage>();
        // A null ID list sends an empty model list; a fetch exception is printed and that ID is
        // skipped.
        if (cadcamSurfaceModelsImageIds != null) {
            for (Integer imageID : cadcamSurfaceModelsImageIds) {
                ImageInfo ii = new ImageInfo();
                ii.setImageID(imageID);
                CImage cimage = null;
                try {
                    boolean getPixels = false, getThumbnail = false;
                    cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                    if (cimage != null) {
                        surfaceModels.add(cimage);
                    }
                } catch (Exception e) {
                    System.out.println("Exception occurred while fetching surface model image data: " + e.getClass());
                }
            }
        }

        m_ddxSenderDlgCad.init3DCloudPackage(cadcamCaseCimage, surfaceModels, isCADExport, isCadCamCase);

    }

    public ActionController getActionController() {
        return m_ActionController;
    }

    public ImplantPlanModel getImplantPlanModel() {
        // Fails when m_ActionController is null, since the call is not guarded.
        return m_ActionController.getImplantPlanModel();
    }

    /**
     * Collects the surface overlay of every implant model held by the action controller. The order
     * follows HashMap iteration, which is not defined, and an empty map gives an empty list.
     */
    private ArrayList<CSurfaceOverlay> getFittedSTLImplants() {
        ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
        HashMap<Integer, SurfaceOverlayModel> implantList = m_ActionController.getSurfaceOverlayModels();
        for (SurfaceOverlayModel implant : implantList.values()) {
            fittedSTLs.add(implant.getSurfaceOverlay());
        }
        return fittedSTLs;
    }

    /**
     * Returns the owner images of surface models whose overlay, after the image controller updates
     * a copy of it, has type 1. Models without an overlay or owner image are skipped, and a
     * missing controller or empty model list gives an empty list.
     */
    public ArrayList<CImage> getProfaceCImages() {
        ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
        if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null
                && m_SurfaceController.getSurfaceModels().size() > 0) {
            for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
                if (sm.getOverlay() != null) {
                    Overlay newOverlay = new Overlay(sm.getOverlay());
                    newOverlay = m_ImageController.updateOverlay(sm.getOverlay(), newOverlay);
                    // The type is read from the updated copy, not from the model's own overlay.
                    if (newOverlay.getType() == 1) {
                        CImage proCimage = sm.getOwnerCImage();
                        if (proCimage != null) {
                            profaceCImages.add(proCimage);
                        }
                    }
                }
            }
        }
        return profaceCImages;
    }

    /**
     * Same selection as getProfaceCImages, but it also requires the updated overlay's enabled
     * value to be non-zero. Cloud export uses this to package only enabled overlays.
     */
    public ArrayList<CImage> getActiveProfaceCImages() {
        ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
        if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null
                && m_SurfaceController.getSurfaceModels().size() > 0) {
            for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
                if (sm.getOverlay() != null) {
                    Overlay newOverlay = new Overlay(sm.getOverlay());
                    newOverlay = m_ImageController.updateOverlay(sm.getOverlay(), newOverlay);
                    // A type-1 overlay with enabled equal to 0 is left out here, while
                    // getProfaceCImages would include it.
                    if (newOverlay.getType() == 1 && newOverlay.getEnabled()!=0) {
                        CImage proCimage = sm.getOwnerCImage();
                        if (proCimage != null) {
                            profaceCImages.add(proCimage);
                        }
                    }
                }
            }
        }
        return profaceCImages;
    }
}
