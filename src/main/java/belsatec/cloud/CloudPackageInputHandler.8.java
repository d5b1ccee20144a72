package belsatec.cloud;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import romexis_lib_resource.types.CPatient;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {

    private IImagingProxy m_ImagingProxy;
    private CloudServicesProxyFacade m_CloudServices;

    private void listUnimportedData(CCloudCase cCase, ArrayList<CImage> importedImagesPerCloudId) {

        if (
                cCase == null || 
                cCase.getCaseId() == null
                )
            return;

        // Clears the previous result first so that calling this again for the same case rebuilds
        // the unimported list instead of appending duplicates.
        cCase.resetUnimportedContent();

        CloudContent cloudContent = cCase.getContent(); 
        CloudContent3D cloudContent3D = cCase.getContent3D();

        if (cloudContent != null) {

            LinkedList<ImageInfo> imInfoList = cloudContent.getImageInfos();
            LinkedList<CImagePOJOLists> pojoLists = cloudContent.getImagePOJOLists();

            if (
                    imInfoList != null && !imInfoList.isEmpty() && 
                    pojoLists != null && !pojoLists.isEmpty()
                    ) {

                // The two lists are read as parallel by index. pojoLists must hold at least as
                // many entries as imInfoList, or get(i) throws IndexOutOfBoundsException.
                for (int i = 0; i < imInfoList.size(); i++) {
                    ImageInfo imInfo = imInfoList.get(i);
                    CImagePOJOLists cImagePOJOLists = pojoLists.get(i);

                    if (cImagePOJOLists != null) {

                        String originalImageUID = cImagePOJOLists.getOriginalImageUUID();
                        String imageUID = getIncomingImageUID(cImagePOJOLists.getImageAttribs());

                        boolean matchingImageFound = false;

                        for (CImage cimage : importedImagesPerCloudId) {

                            // attrib type 3: image UID
                            String dbImageUID = cimage.getStringAttrib(3);

                            // Skips only this database image. The incoming image can still match a
                            // later one.
                            if (
                                    (imageUID == null && originalImageUID == null) || 
                                    dbImageUID == null
                                    ) {
                                RxLogWriter.writeLogMsg("UNEXPECTED: Image UID was missing for incoming image, incoming UID: " + (imageUID != null) + ", incoming orig UID: " + (originalImageUID != null) + ", db UID: " + (dbImageUID != null));
                                continue; //Unexpected / should never go here...
                            }

                            if (
                                    imageUID != null && 
                                    imageUID.equalsIgnoreCase(dbImageUID)
                                    ) {

                                matchingImageFound = true;
                                break; //Was found from db with UID...                       
                            }

                            if (
                                    originalImageUID != null && 
                                    originalImageUID.equalsIgnoreCase(dbImageUID)
                                    ) {

                                matchingImageFound = true;
                                break; //Was found from db with original UID...
                            }

                            // For processed-image and smile design cases, the first imported image
                            // with a usable UID counts as a match even when the UIDs differ. Such
                            // content is listed as unimported only when no imported image reaches
                            // this check, for example when the imported list is empty.
                            if (
                                    cCase.isProcessedImages() || 
                                    cCase.isSmileDesignCase()
                                    ) {										
                                matchingImageFound = true;
                                break;		
                            }
                        }

                        if (!matchingImageFound) {

                            UnimportedCloudContent unimportedContent = null;

                            // Type 5 content with a subtype other than 2 produces no entry in this
                            // pass.
                            if (imInfo.getImageType() == 9) {

                                if (imInfo.getImageSubType() == 130) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.CADCAM_FILE);
                                }
                                else
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.BINARY_FILE);
                            }
                            else if (imInfo.getImageType() == 4) {

                                if (isSmileDesignSmilePhotoImage(cImagePOJOLists.getImageAttribs())) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.SMILEDESIGN_FILE);
                                }
                                else
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);								
                            }
                            else if (imInfo.getImageType() == 5) {
                                if (imInfo.getImageSubType() == 2) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);
                                }
                            }
                            else
                                unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);

                            if (unimportedContent != null) {

                                unimportedContent.setPatient(cloudContent.getPatient());
                                unimportedContent.setOrigImageInfo(imInfo);
                                unimportedContent.setcAnnotations(cImagePOJOLists.getAnnotations());
                                unimportedContent.setImageAttribs(cImagePOJOLists.getImageAttribs());
                                unimportedContent.setCimagePOJOs(cImagePOJOLists.getImageOpPOJOs());
                                unimportedContent.setImageParams(cImagePOJOLists.getImageParams());

                                cCase.addUnimportedContent(unimportedContent);
                            }				
                        }
                    }
                    else
                        RxLogWriter.writeLogMsg("Unexpected: incoming 2D data obj list was empty -> cannot continue import");
                }
            }
        }

        if (cloudContent3D != null) {

            ImageInfo imInfo = cloudContent3D.getImageInfo(); 
            Hashtable<String, String> cadcamFiles = cloudContent3D.getCadcamCaseFiles();
            Hashtable<String, Integer> separateSMs = cloudContent3D.getSeparateSMs();

            if (
                    imInfo != null && 
                    cloudContent3D.getImageAttribs() != null && !cloudContent3D.getImageAttribs().isEmpty()
                    ) {

                String imageUID = getIncomingImageUID(cloudContent3D.getImageAttribs());
                boolean matchingImageFound = false;

                // This loop does not stop at the first match. Once set, the flag stays true, and
                // every image with a missing UID on either side is still logged.
                for (CImage cimage : importedImagesPerCloudId) {

                    String dbImageUID = cimage.getStringAttrib(3);

                    if (
                            dbImageUID != null && 
                            imageUID != null && 
                            imageUID.equalsIgnoreCase(dbImageUID)
                            ) {

                        //found...
                        matchingImageFound = true;		
                    }
                    else if (dbImageUID != null && imageUID != null) {
                        // both UIDs known but different: not this image
                    }
                    else 
                        RxLogWriter.writeLogMsg("Unexpected? imageUID:" + (imageUID != null) + " dbImageUID:" + (dbImageUID != null));
                }

                if (!matchingImageFound) {

                    UnimportedCloudContent unimportedContent = null;

                    if (imInfo.getImageType() == 12) {
                        unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.ORTHO_CASE);
                    }
                    else if (imInfo.getImageType() == 5) {
                        // This is the complement of the 2D rule: the 2D pass lists type 5 subtype
                        // 2 as FILE_2D, and this pass lists only the other type 5 subtypes.
                        if (imInfo.getImageSubType() != 2) {
                            unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_3D);
                        }
                    }
                    else
                        unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_3D);

                    if (unimportedContent != null) {

                        unimportedContent.setRelatedSurfaceModels(cloudContent3D.getRelatedSurfaceModels());
                        unimportedContent.setcViews(cloudContent3D.getCViews());
                        unimportedContent.setcAnnotations(cloudContent3D.getCAnnotations());
                        unimportedContent.setImageAttribs(cloudContent3D.getImageAttribs());
                        unimportedContent.setImplants(cloudContent3D.getImplants());
                        unimportedContent.setImplantAttribs(cloudContent3D.getImplantAttribs());
                    }

                    if (unimportedContent != null)
                        cCase.addUnimportedContent(unimportedContent);
                }
            }
            else if (
                    cadcamFiles != null && !cadcamFiles.isEmpty()
                    ) {

                boolean matchingImageFound = false;

                for (String currUuid : cadcamFiles.keySet()) {

                    // Reset for each UUID. A match found for one file must not carry over to the
                    // next.
                    matchingImageFound = false;

                    for (CImage cimage : importedImagesPerCloudId) {

                        String dbImageUID = cimage.getStringAttrib(3);

                        // dbImageUID may be null here; equalsIgnoreCase(null) returns false, so
                        // such images never match.
                        if (currUuid.equalsIgnoreCase(dbImageUID)) {

                            //found...
                            matchingImageFound = true;
                        }				
                    }

                    if (!matchingImageFound) {

                        boolean existedInUnImportList = false;

                        //check if already in UnimportedList...
                        for (UnimportedCloudContent ucc : cCase.getUnimportedContent()) {

                            if (ucc.getContentType() == CCloudCaseBase.ModalityType.CADCAM_FILE) {

                                ImageAttrib att = ucc.getAttrib(3);

                                if (
                                        att != null &&
                                        att.getStringValue().equalsIgnoreCase(currUuid)
                                        ) {

                                    ucc.setCadcamImageUUID(currUuid);
                                    ucc.setCadcamCaseFilename(cadcamFiles.get(currUuid));
                                    existedInUnImportList = true;
                                }
                            }
                        }

                        if (!existedInUnImportList) {

                            UnimportedCloudContent unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.CADCAM_FILE);
                            unimportedContent.setCadcamImageUUID(currUuid);
                            unimportedContent.setCadcamCaseFilename(cadcamFiles.get(currUuid));

                            if (unimportedContent != null)
                                cCase.addUnimportedContent(unimportedContent);
                        }
                    }
                }
            }
            else if (
                    separateSMs != null && !separateSMs.isEmpty()					
                    ) {

                boolean matchingImageFound = false;

                // When the case already has as many surface models as there are separate files,
                // every file counts as imported and no name matching is done. A count mismatch
                // rechecks every file, not just the extra ones.
                if (
                        cCase.getSurfaceModels() == null ||
                        cCase.getSurfaceModels().size() != separateSMs.size()
                        ) {

                    for (String currFile : separateSMs.keySet()) {

                        if (currFile != null && !currFile.isEmpty()) {

                            matchingImageFound = false;

                            for (CImage cimage : importedImagesPerCloudId) {

                                // attrib type 1000: original image name
                                String dbOrigName = cimage.getStringAttrib(1000);
                                String dbUuid = cimage.getStringAttrib(3);

                                // Matches on case-insensitive containment in either direction. For
                                // example, "jaw.stl" and "Upper_JAW.stl" match, so a short stored
                                // name can match several incoming files.
                                if (
                                        dbOrigName != null && !dbOrigName.isEmpty() &&
                                        (
                                                dbOrigName.toLowerCase().contains(currFile.toLowerCase()) ||
                                                currFile.toLowerCase().contains(dbOrigName.toLowerCase()) 
                                                )
                                        ) {

                                    //found...
                                    matchingImageFound = true;	
                                    break;
                                }
                                else if (
                                        dbUuid != null && !dbUuid.isEmpty() &&
                                        currFile.toLowerCase().contains(dbUuid.toLowerCase())
                                        ) {

                                    //found...
                                    matchingImageFound = true;		
                                    break;
                                }
                            }		

                            if (!matchingImageFound) {

                                UnimportedCloudContent unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.SEPARATE_SM_FILE);
                                unimportedContent.setSmOrigName(currFile);	
                                unimportedContent.setSmFileType(separateSMs.get(currFile));

                                if (unimportedContent != null)
                                    cCase.addUnimportedContent(unimportedContent);
                            }
                        }
                    }
                }				
            }	
            else {
                RxLogWriter.writeLogMsg("Unexpected: Incoming 3D content found but data section was empty -> nothing to import");
            }
        }
    }

    /**
     * Only the presence of an attribute of type 1112 counts; its value is not read. A null list
     * gives false.
     */
    public boolean isSmileDesignSmilePhotoImage(List<ImageAttrib> attribs) {

        if (attribs == null) {
            return false;
        }

        for (ImageAttrib att : attribs) {
            if (att.getAttribType() == 1112) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first non-empty value of an attribute of type 3. Empty values are skipped and
     * the search continues, and null is returned when none is found.
     */
    private String getIncomingImageUID(List<ImageAttrib> attribs) {

        if (attribs == null) {
            return null;
        }

        for (ImageAttrib att : attribs) {

            if (att.getAttribType() == 3) {

                String imageUID = att.getStringValue();

                if (imageUID != null && !imageUID.isEmpty()) {
                    return imageUID;
                }				
            }			
        }

        return null;
    }

    /**
     * Collects images carrying a type 105 attribute whose string value equals cloudId, in statuses
     * 1, 2 and 5. Any exception is logged and the images gathered so far are returned, so the
     * result is never null.
     */
    private ArrayList<CImage> getCImagesFromDbByCloudId(String cloudId) {

        ArrayList<CImage> insertedCloudImages = new ArrayList<CImage>();

        try {				

            boolean findAlsoUpdated = true;
            boolean findAlsoInactivated = true;
            // An imageId of -1 and an intValue of 0 leave those filters unset, so the search uses
            // only type, status and string value.
            LinkedList<ImageAttrib> cloudAttribs = getImageAttribsOfType(105, -1, cloudId, 0, findAlsoUpdated, findAlsoInactivated);

            for (ImageAttrib imageAttrib : cloudAttribs) {

                int imageId = imageAttrib.getImageID();

                // One image can carry several matching attributes, for example in different
                // statuses. Deduplicating by image ID keeps each image from being loaded and added
                // more than once.
                boolean alreadyInList = false;
                for(CImage cimage : insertedCloudImages) {
                    if (cimage.getImageID() == imageId) {
                        alreadyInList = true;
                        break;
                    }
                }
                if (alreadyInList) {
                    continue; //next Attrib
                }

                ImageInfo imInfo = new ImageInfo();
                imInfo.setImageID(imageId);

                LinkedList<ImageInfo> imageInfos = m_ImagingProxy.getImageInfos(imInfo);

                for (ImageInfo imageInfo : imageInfos) {

                    CImage cimage = m_ImagingProxy.getCImage(imageInfo, false, false);
                    insertedCloudImages.add(cimage);
                }
            }
        } catch (Exception e) {
            RxLogWriter.writeStackTrace(e);
        }

        return insertedCloudImages;
    }

    /**
     * imageId and intValue filter only when greater than zero, and strValue only when not null.
     */
    private LinkedList<ImageAttrib> getImageAttribsOfType(int attribType, int imageId, String strValue, int intValue, boolean findAlsoUpdated, boolean findAlsoInactivated) {

        // Stays null if the first select throws. The caller's loop then throws inside its own try
        // and returns an empty list.
        LinkedList<ImageAttrib> imageAttribList = null;

        try {	
            ImageAttrib attrib = new ImageAttrib();	
            attrib.setStatus(1);
            attrib.setAttribType(attribType);

            if (strValue != null) {
                attrib.setStringValue(strValue);
            }
            if (intValue > 0) {
                attrib.setIntValue(intValue);
            }
            if (imageId > 0) {
                attrib.setImageID(imageId);
            }

            imageAttribList = m_ImagingProxy.selectImageAttrib(attrib);

            // The same query object is reused with only the status changed, so the results are
            // ordered status 1, then 2, then 5. If a later select fails, the rows already found
            // are still returned.
            if (findAlsoUpdated) {
                attrib.setStatus(2);
                imageAttribList.addAll(m_ImagingProxy.selectImageAttrib(attrib));
            }

            if (findAlsoInactivated) {
                attrib.setStatus(5);
                imageAttribList.addAll(m_ImagingProxy.selectImageAttrib(attrib));
            }	
        }
        catch (Exception e) {
            RxLogWriter.writeLogMsg("Cloud imageAttrib select failed: " + e.getMessage());
        }

        return imageAttribList;
    }

    /**
     * Opens the case as it is, without download or import. A failure is logged and returned as
     * false.
     */
    public boolean directOpenCase(CCloudCase caseObj) {

        RxLogWriter.writeLogMsg("Opening case (" + caseObj.getCaseId() + ") that has istatus " + caseObj.getInternalStatus());

        boolean openSuccessful = openImportedCloudCase(caseObj, false);

        if (!openSuccessful) {
            RxLogWriter.writeLogMsg("Exception in 'direct case open': case istatus: " + caseObj.getInternalStatus());
        }

        return openSuccessful;
    }

    @Override
    public void onDownloadImportOpen(boolean onDownload, CCloudCase mainCaseObj) {

        CPatient selectedPatient = mainCaseObj.getCPatient();

        // Without cloud services there is no chain, and only the main case is processed and
        // opened.
        CloudMultiCaseChain caseChain = (m_CloudServices != null ? m_CloudServices.getCloudCaseChain(mainCaseObj) : null);

        if (caseChain != null) {

            List<CCloudMultiCase> multiCaseObjsInChain = caseChain.getOrderedMultiCaseList(false);

            if (
                    multiCaseObjsInChain != null && 
                    !multiCaseObjsInChain.isEmpty()
                    ) {

                int casesImported = 0;

                for (CCloudMultiCase multiCase : multiCaseObjsInChain) {

                    List<CCloudCase> caseObjsInChain = multiCase.getOrderedCaseList(false);

                    for (CCloudCase caseObj : caseObjsInChain) {

                        // Only these internal statuses go through download and import. Any other
                        // status is either opened directly or skipped.
                        if (
                                caseObj.getInternalStatus() == 29 ||
                                caseObj.getInternalStatus() == 25 ||
                                caseObj.getInternalStatus() == 27 ||
                                caseObj.getInternalStatus() == 28
                                ) {

                            boolean openAfterImport = false;

                            try {
                                // If resolving the latest sub-case throws, the case is still
                                // imported but not opened afterwards.
                                if (
                                        caseObj.getCaseId() == caseChain.getLatestSubCase().getCaseId() &&
                                        multiCase.getSubCasesAmount() == 1 && 
                                        casesImported == 0
                                        ) {
                                    // open after import only for the latest case of a single-case multi-case, when nothing was imported before it
                                    openAfterImport = true;
                                }
                            }
                            catch (Exception ee) {
                                RxLogWriter.writeStackTrace(ee);
                            }

                            if (selectedPatient != null) {
                                caseObj.setCPatient(selectedPatient);
                            }							

                            // The patient returned for one case is assigned to the next case in
                            // the chain. A null return stops processing of all remaining cases.
                            selectedPatient = downloadImportOpen(onDownload, caseObj, openAfterImport);

                            if (selectedPatient == null) {
                                RxLogWriter.writeLogMsg("Cloud DL/import/open aborting, no patient information available...");
                                return;
                            }

                            // Counts imports so that only a case reached before any other import
                            // can be opened after its import.
                            casesImported++;
                        }
                        else {
                            // A case in status 31 is opened without importing, but only when this
                            // call is not a download.
                            if ( !onDownload && caseObj.getInternalStatus() == 31) {

                                if (!openImportedCloudCase(caseObj, false)) {
                                    RxLogWriter.writeLogMsg("Exception in case open: case istatus: " + caseObj.getInternalStatus());
                                }
                            }
                            else {
                                RxLogWriter.writeLogMsg("skipping import/open: case (" + caseObj.getCaseId() + ") istatus: " + caseObj.getInternalStatus());
                            }
                        }
                    }
                }
            }
            else {
                RxLogWriter.writeLogMsg("Exception, no multiCase Objs in Chain. Opening main case...");
                selectedPatient = downloadImportOpen(onDownload, mainCaseObj, true);	
            }
        }
        else {

            RxLogWriter.writeLogMsg("Cloud services: (" + (m_CloudServices != null) + "), multiCase Chain (" + (caseChain != null) + "). Opening main case...");

            selectedPatient = downloadImportOpen(onDownload, mainCaseObj, true);
        }
    }
}
