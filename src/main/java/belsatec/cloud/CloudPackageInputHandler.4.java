package belsatec.cloud;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.tools.ImportTools;
import ralradex.tools.CloudTools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent3D;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.iclient.IFiles;
import romexis_lib_resource.iclient.IPatientModule;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {

    /**
     * Returns the type-105 attribute for the case: the first one found in the list, or a new one.
     * A found attribute whose id differs from the case id gets the case id and create timestamp.
     * Returns null when the case or its id is null.
     */
    private ImageAttrib ensureCloudIdAttribExists(LinkedList<ImageAttrib> imageAttribsXML, int imageId, CCloudCase caseObj) {
        ImageAttrib cloudAttrib = null;
        String currentCaseId = caseObj != null ? caseObj.getCaseId() : null;
        CUser caseCreator = caseObj != null ? caseObj.getCaseCreator() : null;
        // Falls back to the current user when the case has no creator. If both are null, updatedBy
        // is left as it was.
        caseCreator = caseCreator != null ? caseCreator : m_currentUser;

        if(caseObj != null && currentCaseId != null) {
        
            if(imageAttribsXML != null) {
                for(ImageAttrib imAttrib: imageAttribsXML) {
                    // 105 = cloud case id attribute
                    if (imAttrib.getAttribType() == 105) {
                        cloudAttrib = imAttrib;
                        if(cloudAttrib.getStringValue() == null || cloudAttrib.getStringValue().isEmpty()) {
                            cloudAttrib.setStringValue(currentCaseId);
                        }
                        // A zero double value is treated as an unset create timestamp.
                        if (cloudAttrib.getDoubleValue() == 0) {
                            cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
                        }
                        break;
                    }
                }
            }

            if (cloudAttrib == null) {
                //No cloud id attribute in the xml records, create one from the cloud case information
                RxLogWriter.writeLogMsg("Cloud id attrib was not found in xml, generating a new one...");
                cloudAttrib = new ImageAttrib();
                cloudAttrib.setAttribType(105);
                cloudAttrib.setImageID(imageId);
                cloudAttrib.setStringValue(currentCaseId);
                cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
                // With a null list, as passed from importProfaceOverlayAndSetAnnotations, the new
                // attribute is only returned and not kept in any list.
                if(imageAttribsXML != null) {
                    imageAttribsXML.add(cloudAttrib);
                }
            } else {
                String incomingCloudAttribId = cloudAttrib.getStringValue();
                if(incomingCloudAttribId == null || incomingCloudAttribId.isEmpty()) {
                    cloudAttrib.setStringValue(currentCaseId);
                    cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
                    RxLogWriter.writeLogMsg("Cloud id attrib str value was missing...");
                } else if(!incomingCloudAttribId.trim().equalsIgnoreCase(currentCaseId)) {
                    cloudAttrib.setStringValue(currentCaseId);
                    cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
                    RxLogWriter.writeLogMsg("Cloud id attrib str value was not current case ID. Replacing...");
                }
            }

            if (caseCreator != null) {
                cloudAttrib.setUpdatedBy(caseCreator.getPersonID());
            }
        } else {
            RxLogWriter.writeLogMsg("Exception: Cloud case id cannot be determined...");
            cloudAttrib = null;
        }

        return cloudAttrib;
    }
    
    private IRxApplication m_App;
    private IImagingProxy m_ImagingProxy;
    private IImagingServices m_ImagingServices;
    private I3DImagingServices m_ImagingServices3D;
    CUser m_currentUser;
    private final Frame m_MainFrame;
    
    /**
     * Set only in open2dImages and cleared by the thread started there.
     */
    boolean updatingImageView = false;

    /**
     * Milliseconds, as passed to Thread.sleep.
     */
    static final long OPEN_IMAGE_DELAY = 5000;
    
    public void open2dImages(final CCloudCase caseObj, int imageId) {
        open2dImages(caseObj.getCPatient(), imageId);
    }
    
    @Override
    public void open2dImages(final CPatient casePatient, int imageId) {
        ArrayList<Integer> imagesIDsToOpen = new ArrayList<Integer>();
        imagesIDsToOpen.add(imageId);
        open2dImages(casePatient, imagesIDsToOpen);
    }
    
    /**
     * Calls made while updatingImageView is set are dropped and only logged, not queued. The flag
     * is cleared by a background thread OPEN_IMAGE_DELAY ms after each attempt, so a second
     * request inside that window is lost.
     */
    @Override
    public void open2dImages(final CPatient casePatient, ArrayList<Integer> imagesIDsToOpen) {
        
        if(updatingImageView) {
            RxLogWriter.writeLogMsg("2D image open delay after previous opening: " + OPEN_IMAGE_DELAY);
            return;
        }
        
        if (casePatient == null) {
            RxLogWriter.writeLogMsg("ERROR cannot open requested patient, p data was null");
            return;
        }
        
        // The flag is set only after the null-patient check, so a rejected null patient does not
        // block the next request.
        updatingImageView = true;
        
        try {
            if(m_MainFrame != null) {
                m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }

            boolean refresh = false;
            // A newly loaded patient already gets a fresh image list from loadPatientWithImages,
            // so an explicit refresh is needed only when the same patient stays open.
            if (isSamePatientOpen(casePatient)) {
                refresh = true;
            } else {
                boolean canChangeModule = loadPatientWithImages(casePatient, true);

                if(!canChangeModule) {
                    //Patient images cannot be loaded concurrently
                    JOptionPane.showMessageDialog(m_MainFrame,
                        ResApp.MSG_MODULE_BUSY,
                        ResApp.T_CANT_CHANGE_MODULE,
                        JOptionPane.WARNING_MESSAGE);
                    // This return still passes through finally, so the cursor is reset and the
                    // flag is still released after the delay.
                    return;
                }
            }

            LinkedList<ImageInfo> imagesToOpen = new LinkedList<ImageInfo>();
            for(Integer imageId: imagesIDsToOpen) {
                // Non-positive ids are skipped. If none remain, an empty list is still passed to
                // setSelectedWithImages.
                if(imageId.intValue() > 0) {
                    ImageInfo imInfo = new ImageInfo();
                    imInfo.setImageID(imageId);
                    imagesToOpen.add(imInfo);
                }
            }

            m_ImagingServices.setSelectedWithImages(imagesToOpen);

            //Refresh the image list only when the same patient was already open
            if (refresh) {
                boolean flushOldImageList = false;
                m_ImagingServices.refreshImageList(flushOldImageList);
            }
        
        } catch(Exception ee) {
            RxLogWriter.writeLogMsg("Exception while trying to open image (method 2): " + ee.getMessage());
            RxLogWriter.writeStackTrace(ee);
        } finally {
            //Allow opening again after the delay
            Thread enableOpenThread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(OPEN_IMAGE_DELAY);
                    } catch (InterruptedException e) {
                        RxLogWriter.writeStackTrace(e);
                    }
                    // This is reached even when the sleep is interrupted, so the flag is always
                    // released.
                    updatingImageView = false;
                }
            };
            enableOpenThread.start();

            if(m_MainFrame != null) {
                m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }
    
    /**
     * Only a different patient is switched to. The switch runs later on the JavaFX thread, and
     * this method does not wait for it or for the image loading.
     */
    @Override
    public void openPatient(CPatient cpatient) {
        CPatient currPatient = m_App.getCurrentPatient();
        if(currPatient == null || currPatient.getPersonID() != cpatient.getPersonID()) {
            
            Platform.runLater(() -> {
                IPatientModule pats = (IPatientModule) m_App.getServiceProvider( IPatientModule.class);
                IPatientPanelFx ppfx = (IPatientPanelFx) pats.getPatientPanelFx();
                Label load_label = new Label("Loading Preview...");
                VBox vb = new VBox(load_label);
                ppfx.startImageLoading(vb, cpatient);
                ppfx.selectPatient(cpatient, null, true, null);
            });
        }
    }
    
    //Import of CloudContent3D
    private synchronized boolean process3DContentImport(final CCloudCase caseObj) {

        boolean importSuccessful = false;

        try {

            CloudContent3D cCont = caseObj.getContent3D();

            LinkedList<ImageAttrib> imageAttribsXML = cCont.getImageAttribs();

            Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = cCont.getAnnotations();
            Hashtable<String, Integer> relatedSurfaceModels = cCont.getRelatedSurfaceModels();
            Hashtable<String, Integer> binaryAttachments = cCont.getBinaryAttachments();
            Hashtable<String, Integer> separateSMs = cCont.getSeparateSMs();
            Hashtable<String, double[]> separateSTLsOrigOrients = cCont.getSeparateSMsOrigOrients();
            Hashtable<String, String> separateSMsAttachments = cCont.getSeparateSMsAttachments();
            Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations = cCont.getSeparateSMsAnnotations();
            Hashtable<String, String> listOfCadcamCases = cCont.getCadcamCaseFiles();

            // The package's own image id is kept before it is reset. It selects the related
            // surface models for this volume and names the attachment folder, e.g. the extract
            // folder followed by "42".
            int origImageId = 0;
            ImageInfo imageInfoXML = cCont.getImageInfo();
            if (imageInfoXML != null) {
                origImageId = imageInfoXML.getImageID();
                //The image id is reset for the import, attributes are handled in importOrLoad3DData
                imageInfoXML.setImageID(0);

                CImage cimage = importOrLoad3DData(caseObj, imageInfoXML, imageAttribsXML, cCont, annoHash);

                if (relatedSurfaceModels != null && relatedSurfaceModels.size() > 0) {
                    try {
                        String casePath = CloudTools.getExtractFolder(caseObj.getCaseId());
                        String fileName;
                        String suffix;
                        File proFile;
                        CImage importedProface;
                        int currentImageId;
                        for (Iterator<String> it = relatedSurfaceModels.keySet().iterator(); it.hasNext();) {
                            fileName = (String) it.next();
                            currentImageId = ((Integer) relatedSurfaceModels.get(fileName)).intValue();
                            if (currentImageId == origImageId) {
                                suffix = "";
                                // The suffix is the text after the last dot: "face.scan.obj" gives
                                // "obj". A name without a dot gives "", which matches no branch,
                                // so the file is skipped.
                                String[] nameParts = fileName.split("\\.");
                                if (nameParts.length > 1) {
                                    suffix = nameParts[nameParts.length - 1];
                                }
                                if (suffix != null) {
                                    // The key is appended directly to the extract folder string,
                                    // with no separator added here.
                                    proFile = new File(casePath + fileName);

                                    if (proFile.exists() && proFile.isFile()) {
                                        importedProface = null;
                                        if (suffix.equalsIgnoreCase("pro")) {
                                            importedProface = m_ImagingServices3D.importProFaceImage(proFile, caseObj.getCPatient());
                                        } else if (suffix.equalsIgnoreCase("obj")) {
                                            importedProface = m_ImagingServices3D.onImportOBJFile(proFile, null, null, false, caseObj.getCPatient());
                                            if(importedProface != null) {
                                                ImportTools.markProfaceModelMappedToCBCT(importedProface, m_ImagingProxy);
                                            }
                                        }

                                        if (importedProface != null) {
                                            importProfaceOverlayAndSetAnnotations(caseObj, separateSMsAnnotations, cimage, importedProface, fileName);
                                        }
                                    } else {
                                        // A missing STL file is only logged. STL models are
                                        // imported through separateSMs below.
                                        if (cimage != null && suffix.equalsIgnoreCase("stl")) {
                                            RxLogWriter.writeLogMsg("Cloud import STL - all should be done already: " + fileName);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("Related surface model import failed: " + e.getMessage());
                        RxLogWriter.writeStackTrace(e);
                    }
                }

                //Binary attachments of the volyme objects to be also imported
                String fileName;
                int binAttachmentType;
                String binAttachmentsDir = CloudTools.getExtractFolder(caseObj.getCaseId()) + origImageId;
                for (Iterator<String> it = binaryAttachments.keySet().iterator(); it.hasNext();) {
                    fileName = (String) it.next();
                    binAttachmentType = ((Integer) binaryAttachments.get(fileName)).intValue();

                    //Here cimage can be null if import has failed
                    cimage = importBinaryAttachment(binAttachmentsDir, fileName, cimage, binAttachmentType, caseObj.getCaseCreator());
                }

                // The image is saved once, after every attachment has been applied.
                if (cimage != null) {
                    m_ImagingProxy.updateImage(cimage);
                    // Type 12 images are recorded as ortho files. All others go to the case's 3D
                    // image ids.
                    if(cimage.getImageInfo().getImageType() == 12) {
                        caseObj.addOrthoFile(cimage.getImageInfo());
                    } else {
                        caseObj.add3dImageId(cimage.getImageInfo());
                    }
                }
            }

            ArrayList<CImage> stlCImages = new ArrayList<CImage>();
            if (separateSMs != null && separateSMs.size() > 0) {
                // The patient is set on the 3D services before the models are imported.
                m_ImagingServices3D.setPatient(caseObj.getCPatient());
                stlCImages = importSurfaceModels(caseObj, separateSMs, separateSTLsOrigOrients, separateSMsAttachments, separateSMsAnnotations);
            }

            if (listOfCadcamCases != null && listOfCadcamCases.size() > 0) {
                try {
                    importCadCamSTLsAndOrders(listOfCadcamCases, caseObj);
                } catch (Exception ec) {
                    RxLogWriter.writeLogMsg("Cloud ERROR: process CAD/CAM models error: " + ec.getMessage());
                    RxLogWriter.writeStackTrace(ec);
                }
            }
            
            // STL ids are added to the case only after CAD/CAM import, which runs even when
            // surface model import produced nothing.
            for(CImage stlImage : stlCImages) {
                caseObj.addSTLImage(stlImage.getImageInfo());
            }

            importSuccessful = true;
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("Cloud ERROR: process 3d dl error: " + ex.getMessage());
            RxLogWriter.writeStackTrace(ex);
        }

        return importSuccessful;
    }

    /**
     * Tags a imported pro face model with the case id attribute, links it as an overlay of the
     * volume when there is one, and imports the model's own annotations.
     */
    private void importProfaceOverlayAndSetAnnotations(CCloudCase caseObj,
            Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations,
            CImage cimage, CImage importedProface, String fileName) {

        ImageAttrib cloudAttrib = ensureCloudIdAttribExists(null, importedProface.getImageID(), caseObj);
        try {
            if (cloudAttrib != null) {
                // If saving the attribute throws, the unsaved attribute is still put on the model
                // below.
                cloudAttrib = m_ImagingProxy.updateImageAttrib(null, cloudAttrib);
            }
        } catch(Exception e) {
            RxLogWriter.writeStackTrace(e);
        }
        importedProface.replaceAttribute(cloudAttrib);

        //check mappings
        if (cimage != null) {
            CUser caseCreator = caseObj.getCaseCreator();
            caseCreator = caseCreator != null ? caseCreator : m_currentUser;
            setProfaceOverlayEnabled(cimage, importedProface, caseCreator);
        }

        //Import model annotations, if those exists
        if (separateSMsAnnotations != null) {
            try {
                Hashtable<Annotation, LinkedList<AnnotationVertex>> smAnnos = separateSMsAnnotations.get(fileName);
                if (smAnnos != null && !smAnnos.isEmpty()) {
                    // The annotations are imported as belonging to a new image.
                    boolean existingImage = false;
                    LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud(m_ImagingProxy, importedProface.getImageID(), existingImage, smAnnos, caseObj.getCaseCreator());
                    // Annotations the model already has are removed from the new ones so they are
                    // not stored twice.
                    LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(importedProface, newCannos);
                    importedProface.setCAnnotations(cannos);
                    m_ImagingProxy.updateImage(importedProface);
                }
            } catch (Exception e1) {
                RxLogWriter.writeStackTrace(e1);
            }
        }
    }
    
    @Override
    public void openOrthoCase(CPatient cpatient, ArrayList<Integer> orthoCases) {
        
        openModelAnalyzerModule(cpatient, orthoCases);
    }
    
    /**
     * When the case holds no loaded volume or models, the first stored id of each kind is used,
     * with 0 meaning none.
     */
    @Override
    public void open3dCaseImage(final CCloudCase caseObj) {
        CImage cimage3d = caseObj.getImage3D();
        LinkedList<CImage> surfaceModels = caseObj.getSurfaceModels();
        CPatient cpatient = caseObj.getCPatient();
        if(cimage3d == null && (surfaceModels == null || surfaceModels.isEmpty())) {
            int img3dId = caseObj.getImageIDs3d() != null && !caseObj.getImageIDs3d().isEmpty() ? caseObj.getImageIDs3d().get(0) : 0;
            int surfModelId = caseObj.getImageIDsSTL() != null && !caseObj.getImageIDsSTL().isEmpty() ? caseObj.getImageIDsSTL().get(0) : 0;
            open3dCaseImageById(img3dId, surfModelId, cpatient);
        } else {
            open3dCaseImage(cimage3d, surfaceModels, cpatient);
        }
    }

    /**
     * A volume takes precedence. A surface model is opened only when no volume is given, and a
     * model id of 0 or less opens nothing.
     */
    @Override
    public void open3dCaseImage(CImage cimage3dOrModel, LinkedList<CImage> surfaceModels, CPatient cpatient) {

        try {
            
            if( ((surfaceModels != null && surfaceModels.size() > 0) || cimage3dOrModel != null) && cpatient != null) {

                if (cimage3dOrModel != null) {
      
                    int imageId = cimage3dOrModel.getImageID();
                    open3dCaseImageById(imageId, 0, cpatient);
                    
                } else if (surfaceModels != null && surfaceModels.size() > 0) {
                    int imageId = !surfaceModels.isEmpty() ? surfaceModels.getFirst().getImageID() : 0;
                    
                    if(imageId > 0) {
                        open3dCaseImageById(0, imageId, cpatient);
                    }
                }

            }
        } catch(Exception e) {
            RxLogWriter.writeLogMsg("Cloud 3D import, patient open error: " + e.getMessage());
            RxLogWriter.writeStackTrace(e);
        }
    }

    public void open3dCaseImageById(int img3dId, int surfModelId, CPatient cpatient) {

        try {
            if(m_MainFrame != null) {
                m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }

            // && binds tighter than ||, so this rejects a null patient or the case where both ids
            // are non-positive.
            if(img3dId <= 0 && surfModelId <= 0 || cpatient == null) {
                RxLogWriter.writeLogMsg("Unable to open image 3d: " + img3dId + ", model:" + surfModelId);
            } else {

                if(!isSamePatientOpen(cpatient)) {
                    boolean canChangeModule = loadPatientWithImages(cpatient, true);

                    if(!canChangeModule) {
                        //Patient images cannot be loaded concurrently
                        JOptionPane.showMessageDialog(m_MainFrame,
                            ResApp.MSG_MODULE_BUSY,
                            ResApp.T_CANT_CHANGE_MODULE,
                            JOptionPane.WARNING_MESSAGE);
                        // The return runs the finally block, so the cursor is restored.
                        return;
                    }
                }

                // When both ids are positive, only the volume is opened.
                if(img3dId > 0) {

                    //5 = 3D image, sub type 1 = volyme
                    ImageInfo image = new ImageInfo();
                    image.setImageID( img3dId );
                    image.setImageType( 5 );
                    image.setImageSubType( 1 );
                    m_App.openImage(image);

                } else if(surfModelId > 0) {

                    //8 = 3D surface model
                    ImageInfo image = new ImageInfo();
                    image.setImageID( surfModelId );
                    image.setImageType( 8 );
                    m_App.openImage(image);
                }
            }

        } catch(Exception e) {
            RxLogWriter.writeLogMsg("3D Cloud file open exception, image: " + img3dId + ", model:" + surfModelId);
            RxLogWriter.writeStackTrace(e);
        } finally {
            if(m_MainFrame != null) {
                m_MainFrame.setCursor(Cursor.getDefaultCursor());
            }
        }

    }
    
    private boolean isSamePatientOpen(CPatient cpatient) {
        if(cpatient == null) {
            return false;
        }
        
        int patientId = cpatient.getPersonID();
        return isSamePatientOpen(patientId);
    }
    
    /**
     * Patients are compared by person id only.
     */
    private boolean isSamePatientOpen(int patientId) {
        CPatient currPatient = m_App.getCurrentPatient();      
        
        if(currPatient != null && currPatient.getPersonID() == patientId) {
            RxLogWriter.writeLogMsg("The same patient was already open " + patientId);
            return true;
        }
        
        return false;
    }

    /**
     * Returns false only when waiting was requested and the panel still could not close after the
     * loader thread ended and 20 further polls of 500 ms (up to about 10 s). Without waiting it
     * always returns true.
     */
    protected boolean loadPatientWithImages(CPatient cpatient, boolean waitForLoadToFinish) {
        IPatientModule pats = (IPatientModule) m_App.getServiceProvider( IPatientModule.class);
        IPatientPanelFx ppfx = (IPatientPanelFx) pats.getPatientPanelFx();

        Label load_label = new Label("Loading Preview...");
        VBox vb = new VBox(load_label);
        Thread image_loader = ppfx.startImageLoading(vb, cpatient);
        boolean canChangeModule = true;

        if(waitForLoadToFinish) {

            try {
                image_loader.join();
            } catch (InterruptedException ex) {
                RxLogWriter.writeStackTrace(ex);
            }

            int waitIter = 0;
            canChangeModule = ppfx.canClose();
            // Polling continues after an interrupted sleep. The interrupt is only logged.
            while(!canChangeModule && waitIter < 20) {
                RxLogWriter.writeLogMsg("Wait while images list loading... " + waitIter);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    RxLogWriter.writeStackTrace(ex);
                }
                canChangeModule = ppfx.canClose();
                waitIter++;
            }

            if(!canChangeModule) {
                RxLogWriter.writeLogMsg("Load images triggered from CM did not finish in time...");
            }
        }

        //The current patient must be set here separately if it is not the open one
        if (!isSamePatientOpen(cpatient)) {
            m_App.setActivePatient(cpatient);
        }

        try {
        
            IFiles files = (IFiles)m_App.getServiceProvider(IFiles.class);
            files.updateImageList();
            
        } catch(Exception e) {
            RxLogWriter.writeStackTrace(e);
        }
        
        return canChangeModule;
    }

}
