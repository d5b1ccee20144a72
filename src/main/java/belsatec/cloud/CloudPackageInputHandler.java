package belsatec.cloud;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.types.CCloudCase;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.User;
import java.awt.image.BufferedImage;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.ListIterator;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.TransferImage;
import romexis_lib_resource.iclient.IPatientModule;
import java.util.HashMap;
import java.util.Hashtable;
import javax.swing.SwingUtilities;
import valroro.service.DcmImage;
import sellemex.cloud.CImplantPOJO;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageParam;
import java.awt.Cursor;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import belsatec.imodule.IPatientPanelFx;
import belsatec.res.app.ResApp;
import belsatec.tools.ImportTools;
import romexis_lib_resource.iclient.IFiles;
import java.awt.Color;
import java.util.Date;
import java.util.Optional;
import javax.vecmath.Matrix4d;
import belsatec.tools.CadCamImporter;
import valroro.pmdicom.DicomImportMediator;
import sellemex.tools.CImageContent;
import sellemex.tools.IDicomImportMediator;
import sellemex.typesg.Overlay;
import java.awt.Desktop;
import belsatec.imodule.IRxModule;
import sellemex.types.ImgContext;
import ralradex.types.RxProperties;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;
import ralradex.res.RxText;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {
    /** Main application. */
    private IRxApplication   m_App;					
	private IResourceProxy m_ResourceProxy;

    private IImagingProxy m_ImagingProxy;

    private CloudServicesProxyFacade m_CloudServices;
    private IImagingServices m_ImagingServices;
    private I3DImagingServices m_ImagingServices3D;
    private ICadCamServices m_CadCamServices;
    private ISmileDesignServices m_SmileDesignServices;
	/**
	 * Captured once in the constructor and used as the fallback author (updatedBy) wherever the
	 * case has no creator, so a user change after construction is not seen by this handler.
	 */
	CUser m_currentUser = null;
    private final Frame      m_MainFrame;
    /**
     * Set only through setParentView; findPatient calls selectExistingPatient on it whenever it
     * must ask the user to pick among candidate patients, so the view has to be set before any
     * import that can reach that dialog.
     */
    private ICloudCaseView   m_cloudCaseView;
    /**
     * Used after a successful download import to reopen the case view for the case chain; when it
     * is null that refresh is skipped and the import itself is unaffected.
     */
    private CloudCaseManager m_cloudCaseManager;

    public CloudPackageInputHandler(Frame mainFrame, IRxApplication app, IResourceProxy resourceProxy,
                                    IImagingProxy imagingProxy, CloudCaseManager cloudCaseManager) {
        m_MainFrame = mainFrame;
        m_App = app;
        m_ResourceProxy = resourceProxy;
        m_ImagingProxy = imagingProxy;

        // Every service is looked up once here and the results are cast to the requested
        // interfaces; a null smile design service is tolerated later, where openSmileDesignCase
        // falls back to the plain 2D viewer.
        m_currentUser = m_App.getCurrentUser();
        m_CloudServices = m_App.getCloudServices();
        m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        m_ImagingServices3D = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
        m_CadCamServices = (ICadCamServices) m_App.getServiceProvider(ICadCamServices.class);
        m_SmileDesignServices = (ISmileDesignServices) m_App.getServiceProvider(ISmileDesignServices.class);
        m_cloudCaseManager = cloudCaseManager;
    }

    /**
     * start importing given external case zip file
     */
    @Override
    public CCloudCase importCloudCaseZip(File zipFile, CPatient cpatient, boolean smileDesignImport) {
        // A null path or a path that is not a regular file ends the import at once with null; only
        // a log line is written, no dialog is shown.
        if (zipFile == null || !zipFile.isFile()) {
            RxLogWriter.writeLogMsg("ERROR: No file was found to import: " + (zipFile != null ? zipFile.getPath() : "null"));
            return null;
        }
        String caseFileName = zipFile.getName();
        // The case object is built locally instead of being fetched from the cloud; the case ID is
        // the zip name without its suffix, e.g. "A17.zip" gives "A17", and that same ID names the
        // extract folder used for extraction and cleanup below.
        CCloudCase cCase = new CCloudCase(null, true,
                CloudServicesProxyFacade.STATUS_LABELS_MAP);
        cCase.setFileName(caseFileName);
        String caseId = FileTools.getFilenameBase(caseFileName);
        RxLogWriter.writeLogMsg("importing case with id: " + caseId);
        cCase.setCaseId(caseId);
        if (cpatient != null) {
            cCase.setCPatient(cpatient);
        }
        cCase.setEncMethod(3);
        // For a protected zip the password is asked for in a dialog: cancel and blank input (after
        // trimming) both end the import with null and no further message, while a non-blank
        // password is kept on the case only transiently for the extraction call.
        if (CloudTools.isZipFilePwProtected(zipFile.getAbsolutePath(), null)) {
            String casePw = JOptionPane.showInputDialog(null, ResBase.MSG_ENTER_CLOUD_PW, ResBase.L_TALTALOR_ONLINE, JOptionPane.PLAIN_MESSAGE);
            if (casePw == null) {
                RxLogWriter.writeLogMsg("No pw given, abort import...");
                return null;
            }
            casePw = casePw.trim();
            if (casePw.isEmpty())
                return null;
            cCase.setTrasientCasePwd(casePw);
        }

        //copy zip file to "downloads" folder to extract it later and run import from there
        String dlFolder = CloudTools.getDownloadFolder();
        // The extraction below works on the case file name inside the download folder, so the zip
        // is copied there first; a failed copy is only logged and the extraction is still
        // attempted.
        File newFileLocation = new File(dlFolder + caseFileName);
        try {
            FileTools.copyFile(zipFile, newFileLocation);
        } catch (Exception e1) {
            RxLogWriter.writeStackTrace(e1);
        }

        String targetCaseName = cCase.getCaseId();
        // Extraction gets the file name, the transient password and the case parameters and
        // unpacks into the folder named by targetCaseName, the same folder that getExtractFolder
        // returns below.
        boolean extractSuccessful = CloudTools.extractZipFile(
                cCase.getFileName(),
                cCase.getTrasientCasePwd(),
                cCase.getCaseParams(),
                targetCaseName);

        // A failed extraction shows a dialog that asks the user to check the password, but the
        // method does not stop here: the extract folder is still scanned for XML files below.
        if (!extractSuccessful) {
            RxLogWriter.writeLogMsg("WARN Cloud package extraction failed.");
            JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_EXTRACTIO_FAILED_CHECK_PW,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        }

        String strExtractFolder = CloudTools.getExtractFolder(targetCaseName);
        LinkedList<File> xmlFilesInPackage = FileTools.findFilesFromFolder(
                new File(strExtractFolder), "xml", false);

        boolean importSuccessful = false;
        // Each XML file returned by the folder search is parsed into the same case object, so a
        // later file replaces the content of an earlier one before it is imported; files yielding
        // neither 2D nor 3D content are skipped with a log line.
        for (File xmlFile : xmlFilesInPackage) {
            try {
                cCase.setCaseId(targetCaseName);
                byte[] xmlBytes = null;
                try {
                    xmlBytes = FileTools.readAsBytes(xmlFile);
                } catch (IOException e) {
                    RxLogWriter.writeStackTrace(e);
                }
                cCase.populateContentDataFromXml(xmlBytes);

                if (cCase.getContent() == null
                        && cCase.getContent3D() == null) {
                    RxLogWriter.writeLogMsg("No Cloud contents found from '" + xmlFile.getName() + "' - continuing...");
                    continue;
                }

                // The patient is resolved once, for the first file with content. Passing true as
                // the first argument suppresses the pick-a-patient dialog in findPatient, so a
                // match comes only from the UUID, ID and birth date checks or the cloud case ID
                // search; selectOrCreateActivePatient then finds or inserts the patient record.
                if (cCase.getPatient() == null) {
                    fetchPatientFromCaseXml(true,cCase.getFileName(),cCase);
                    selectOrCreateActivePatient(cCase, false);
                }

                // The call is placed before the OR so every file is still processed after a
                // success, and one imported XML file is enough for the whole zip to count as
                // imported.
                importSuccessful = processAndImportCloudContent(cCase, false) || importSuccessful;
            } catch (Exception e) {
                RxLogWriter.writeStackTrace(e);
            }
        }

        // On failure the copied zip and the extract folder stay on disk; on success both are
        // removed, and a failed delete is only logged.
        if (!importSuccessful) {
            RxLogWriter.writeLogMsg("Cloud case import failed...");
            JOptionPane.showMessageDialog(null, "<HTML>" +
                    ResBase.MSG_CASE_IMPORT_FROM_FILE_FAILED + "<BR />" +
                    ResBase.MSG_CHECK_THAT_FULL_DATA_IN_FILE + "</HTML>");

            return null;
        } else { // success
            //Clean up copied and unzipped files
            if (!newFileLocation.delete()) {
                RxLogWriter.writeLogMsg("Failed to delete imported zip: " + newFileLocation.getAbsolutePath());
            }
            File unzipDir = new File(strExtractFolder);
            if (!FileTools.deleteAllFiles(unzipDir)) {
                RxLogWriter.writeLogMsg("Failed to remove case unzip location: " + unzipDir.getAbsolutePath());
            }
        }
        RxLogWriter.writeLogMsg("Cloud case import from external case zip file FINISHED");
        // A smile design import always opens through the 2D path; otherwise 3D data is preferred
        // over 2D data, and with neither nothing is opened although the case object is still
        // returned.
        if (smileDesignImport) {
            if (importSuccessful) {
                openCloudCase2dContent(cCase, true);
            }
        } else if (cCase.has3dData()) {
            openCloudCase3dContent(cCase, true);
        } else if (cCase.has2dData()) {
            openCloudCase2dContent(cCase, true);
        }
        return cCase;
    }

    @Override
    public boolean importUnzippedCloudCase(List<File> unzippedFiles, CPatient cpatient) {
        boolean success = false;

        return success;
    }

    public boolean processAndImportCloudContent(CCloudCase caseObj, boolean isCloudImport) {
        // The result is true when at least one of the 2D or 3D imports succeeded for a known
        // patient, or for a cloud import that has a patient but no content at all; every other
        // outcome, including a caught exception, gives false.
        boolean isImportSuccessful = false;
        // For a zip import this starts false, so the reload from the package XML path below is
        // skipped and the fallback search through the extract folder is used instead; for a cloud
        // import the value is replaced by the result of the extraction.
        boolean extractSuccessful = isCloudImport;

        if (isCloudImport) {
            String userTrailId = caseObj.getCloudTrailId();
            // The sender is mapped to a local user, found or newly inserted, so imported records
            // can carry the sender as their author; when that fails the creator is set to null and
            // later steps fall back to the current user.
            CUser externalUser = processExternalUser(userTrailId, caseObj.getSenderEmail());
            if (externalUser == null) {
                RxLogWriter.writeLogMsg("Exception: external user trail info NOT available in import.");
            }
            caseObj.setCaseCreator(externalUser);

            extractSuccessful = CloudTools.extractZipFile(caseObj.getFileName(), caseObj.getTrasientCasePwd(), caseObj.getCaseParams(), caseObj.getCaseId());
            // Data type 2 suppresses the extraction error dialog. The import does not stop here in
            // any case; a failed cloud extraction is turned into a false result by the
            // isCloudImport && !extractSuccessful check further down.
            if (!extractSuccessful && caseObj.getDataType() != 2) {
                RxLogWriter.writeLogMsg("WARN Cloud package extraction failed.");
                JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_EXTRACTIO_FAILED,
                        ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            }
        }

        CloudContent cCont2D = caseObj.getContent();
        CloudContent3D cCont3D = caseObj.getContent3D();
        // Content is reloaded when neither part is present or parsing did not finish. Sources are
        // tried in order: the package content XML in the extract folder (only after a successful
        // extraction), then the cloud's content XML for a cloud import, or any XML found under the
        // extract folder for a zip import.
        if ((cCont2D == null && cCont3D == null) || !caseObj.isContentParsingDone()) {
            String strContXMLFile = CloudTools.getXMLPathName(caseObj.getFileName(), true, caseObj.getCaseId());
            File xmlFile = new File(strContXMLFile);

            if (extractSuccessful && xmlFile != null && xmlFile.isFile()) {
                RxLogWriter.writeLogMsg("Case content was missing, reloading from case zip...");
                byte[] xmlBytes = null;
                try {
                    xmlBytes = FileTools.readAsBytes(xmlFile);
                } catch (IOException e) {
                    RxLogWriter.writeStackTrace(e);
                }
                caseObj.populateContentDataFromXml(xmlBytes);
                cCont2D = caseObj.getContent();
                cCont3D = caseObj.getContent3D();
            }

            if ((cCont2D == null && cCont3D == null) || !caseObj.isContentParsingDone()) {
                if (isCloudImport) {
                    RxLogWriter.writeLogMsg("Case content was missing, reloading from cloud...");
                    InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
                    caseObj.setEncryptedContentXML(encCaseXMLStream);
                } else {
                    RxLogWriter.writeLogMsg("Case content was missing, trying to find content xml from unzip folder...");
                    String extractFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
                    File extractDir =  new File(extractFolder);
                    LinkedList<File> files = FileTools.findFilesFromFolder(extractDir, ".xml", true);
                    // The loop condition re-checks the case content after every file and stops at
                    // the first file that yields 2D or 3D content, so later XML files are not
                    // read.
                    for (Iterator<File> xmlIterator = files.iterator();
                         xmlIterator.hasNext() && caseObj.getContent() == null && caseObj.getContent3D() == null; ) {
                        File unknownXmlFile = xmlIterator.next();
                        RxLogWriter.writeLogMsg("trying to read case content from " + unknownXmlFile.getAbsolutePath());
                        byte[] xmlBytes = null;
                        try {
                            xmlBytes = FileTools.readAsBytes(unknownXmlFile);
                        } catch (IOException e) {
                            RxLogWriter.writeStackTrace(e);
                        }
                        caseObj.populateContentDataFromXml(xmlBytes);
                        cCont2D = caseObj.getContent();
                        cCont3D = caseObj.getContent3D();
                    }
                }
            }

            // If all sources failed, the import ends here with false before any patient lookup or
            // database write.
            if ((cCont2D == null && cCont3D == null) || !caseObj.isContentParsingDone()) {
                if (isCloudImport)
                    RxLogWriter.writeLogMsg("Cloud case zip extraction failed... cannot continue import process.");
                else
                    RxLogWriter.writeLogMsg("No content found in current XML.");
                return false;
            }

            // Only reached when the content had to be reloaded. Unlike the zip path, false is
            // passed as the first argument, so findPatient may show the pick-a-patient dialog when
            // no candidate can be verified automatically.
            if (caseObj.getPatient() == null) {
                fetchPatientFromCaseXml(false,caseObj.getFileName(),caseObj);
                selectOrCreateActivePatient(caseObj, isCloudImport);
            }
        }

        // The checks run in this order: no content, no patient, failed cloud extraction, then the
        // real import. When content was already on the case at entry, the patient step above is
        // skipped, so such a case must already carry its patient or the import stops at the second
        // check. Example: a cloud case with a patient but an empty package returns true without
        // importing anything.
        if (cCont2D == null && cCont3D == null) {
            if (caseObj.getPatient() != null && isCloudImport) {
                RxLogWriter.writeLogMsg("No importable 2D or 3D content found BUT patient was found. " +
                        "Abort import but return OK (if not zip import)...");
                // isCloudImport returns "import successful"
                isImportSuccessful = true;
            } else {
                RxLogWriter.writeLogMsg("No importable 2D or 3D content OR patient was found. Import process aborting...");
                isImportSuccessful = false;
            }
        } else if (caseObj.getPatient() == null) {
            RxLogWriter.writeLogMsg("No patient to import. Import process aborting...");
            isImportSuccessful = false;
        } else if (isCloudImport && !extractSuccessful) {
            RxLogWriter.writeLogMsg("Zip extract unsuccessful. Abort import process...");
            isImportSuccessful = false;
        } else { // we have content to (try to) import now
            try {
                boolean import2dOk = false;
                boolean import3dOk = false;
                RxLogWriter.writeLogMsg("Cloud: Processing import for case of type " + caseObj.getFileType());
                // The two parts are imported independently, so a failed or throwing-inside 2D
                // import still lets the 3D import run; each method catches its own exceptions.
                if (cCont2D != null)
                    import2dOk = process2DContentImport(caseObj);
                else
                    RxLogWriter.writeLogMsg("Cloud: 2D content of the 3D case xml file was empty.");

                if (cCont3D != null)
                    import3dOk = process3DContentImport(caseObj);
                else
                    RxLogWriter.writeLogMsg("Cloud: 3D content of the 3D case xml file was empty.");

                if ((cCont2D != null && import2dOk) || (cCont3D != null && import3dOk)) {
                    isImportSuccessful = true;
                    // isSamePatientOpen compares person IDs with the application's current
                    // patient; on a match the case adopts that CPatient object and
                    // loadPatientWithImages(false) starts reloading its images without waiting for
                    // the load to finish.
                    if (isSamePatientOpen(caseObj.getCPatient())) {
                        CPatient currentPatient = m_App.getCurrentPatient();
                        caseObj.setCPatient(currentPatient);
                        // Reload the open patient so its imaging list shows the imported data
                        loadPatientWithImages(currentPatient, false);
                    }
                }

                RxLogWriter.writeLogMsg("Cloud import for case (" + caseObj.getCaseId() + ") done (" + isImportSuccessful
                        + "), 2Dcont:" + (cCont2D != null ) + " 2Dimp:" + import2dOk
                        + " 3Dcont:" + (cCont3D != null) + " 3Dimp:" + import3dOk + " ");
            } catch (Exception ex) {
                RxLogWriter.writeStackTrace(ex);
                RxLogWriter.writeLogMsg("Cloud: process import error: " + ex.getMessage());
            }
        }

        return isImportSuccessful;
    }

    // Finds the user with the given cloud trail ID (attrib type 320) or creates an external user for it
    private CUser processExternalUser(String userTrailId, String userEmail) {
        // When the case carries no trail ID, the MD5 of the sender email is used instead, so the
        // same sender maps to the same local user on each import; if hashing throws, the lookup
        // goes on with the missing ID.
        if (userTrailId == null || userTrailId.isEmpty()) {
            RxLogWriter.writeLogMsg("processExternalUser exception: trail ID not found... Trying to generate new one.");
            try {
                userTrailId = FileTools.getMD5Checksum(userEmail.getBytes());
            } catch (Exception e) {
                RxLogWriter.writeStackTrace(e);
            }
        }

        CUser externalCloudUser = null;
        PersonAttrib personAttrib = new PersonAttrib();
        // Person attributes of type 320 hold the trail ID; a match on the string value identifies
        // the person behind an existing external user.
        personAttrib.setAttribType(320);
        personAttrib.setStringValue(userTrailId);
        LinkedList<PersonAttrib> personAttribs = null;
        try {
            personAttribs = m_ResourceProxy.selectPersonAttrib(personAttrib);
        } catch (Exception e1) {
            RxLogWriter.writeStackTrace(e1);
        }

        if (personAttribs != null && !personAttribs.isEmpty()) {
            // Several matches are only logged; the person of the last attribute in the returned
            // list is used for the user lookup.
            if (personAttribs.size() > 1) {
                RxLogWriter.writeLogMsg("Process Inserting User exception: multiple active attribs found with type 320");
            }
            Person selectPerson = new Person();
            selectPerson.setPersonID(personAttribs.getLast().getPersonID());
            try {
                externalCloudUser = m_ResourceProxy.selectCUser(selectPerson);
            } catch (Exception e) {
                RxLogWriter.writeStackTrace(e);
            }
        } else {
            // Without a match a new person and user are inserted: the trail ID becomes the
            // external ID and a type 320 attribute, the email becomes the first name and user
            // name, and the current user is recorded as the updater. A failed insert leaves the
            // result null.
            RxLogWriter.writeLogMsg("No user found for given cloud trail ID. Generating external User entry "
                    + userTrailId);
            int currentUserPersonId = m_App.getCurrentUser().getPersonID();

            PersonAttrib personCloudTrailAttrib = new PersonAttrib();
            personCloudTrailAttrib.setAttribType(320);
            personCloudTrailAttrib.setStringValue(userTrailId);
            personCloudTrailAttrib.setUpdatedBy(currentUserPersonId);

            Person newCloudPerson = new Person();
            newCloudPerson.setExternalID(userTrailId);
            newCloudPerson.setFirstName(userEmail);
            newCloudPerson.setLastName(ResBase.L_EXTERNAL_CLOUD_USER);
            newCloudPerson.setUpdatedBy(currentUserPersonId);
            CPerson newCloudCPerson = new CPerson(newCloudPerson, null, null);
            newCloudCPerson.addAttrib(personCloudTrailAttrib);

            User newCloudUser = new User();
            newCloudUser.setUsername(userEmail);
            newCloudUser.setUpdatedBy(currentUserPersonId);
            CUser newCloudCUser = new CUser(newCloudCPerson, newCloudUser, null, null);
            try {
                externalCloudUser = m_ResourceProxy.insertUser(newCloudCUser);
            } catch (Exception e) {
                RxLogWriter.writeStackTrace(e);
            }
            RxLogWriter.writeLogMsg("External Cloud user generated.");
        }
        return externalCloudUser;
    }

    /**
     * Queries status 1 image attributes of one type by example: a non-positive imageId and a null
     * strValue are simply not set on the example object. Returns null rather than an empty list
     * when the proxy call throws, so callers that iterate the result must expect that.
     */
    private LinkedList<ImageAttrib> getImageAttribsOfType(int attribType, int imageId, String strValue) {
        LinkedList<ImageAttrib> imageAttribList = null;
        try {
            ImageAttrib attrib = new ImageAttrib();
            attrib.setStatus(1);
            attrib.setAttribType(attribType);
            if (imageId > 0) {
                attrib.setImageID(imageId);
            }
            if (strValue != null) {
                attrib.setStringValue(strValue);
            }
            imageAttribList = m_ImagingProxy.selectImageAttrib(attrib);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("Cloud imageAttrib select failed: " + e.getMessage());
        }
        return imageAttribList;
    }

    /**
     * Same query-by-example pattern for status 1 image infos; patient and image IDs are set on the
     * example only when positive, and null is returned when the call fails.
     */
    private LinkedList<ImageInfo> getImageInfos(int patientId, int imageId) {
        LinkedList<ImageInfo> infosOfPatient = null;
        try {
            ImageInfo info = new ImageInfo();
            info.setStatus(1);
            if (patientId > 0) {
                info.setPatientID(patientId);
            }
            if (imageId > 0) {
                info.setImageID(imageId);
            }
            infosOfPatient = m_ImagingProxy.selectImageInfo(info);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("Cloud imageInfo select failed: " + e.getMessage());
        }
        return infosOfPatient;
    }


	/**
	 * Resolution order: patient UUID (a single hit returns at once), then candidates by name plus
	 * those by external ID, then an automatic match on birth date and external ID, and finally
	 * either the user's choice (unless dontAsk) or a search by the cloud case ID stored on images.
	 * Returns null when nothing matches or the user cancels; remote failures of the name query are
	 * thrown.
	 */
	private Person findPatient(String firstName, String lastName, int dateOfBirth, String externalId, boolean dontAsk, String zipFilename, String cloudCaseId, String patientUUID) throws Exception {
		LinkedList<Person> list = null;
		
		// The UUID lookup reads person attributes of type 127 in statuses 1 and 2; several hits
		// become the candidate list and the name and external ID searches are skipped entirely.
		LinkedList<Person> patientsWithUID = getPatientByPatientUUID(patientUUID);
		if(patientsWithUID != null && !patientsWithUID.isEmpty()) {
			if(patientsWithUID.size() == 1)
				return patientsWithUID.getFirst();
			else 
				list = patientsWithUID;
		}
				
		if(list == null || list.isEmpty()) {
			Person dbPatient = new Person();
			// Names are trimmed and a null name becomes empty before the example query, so
			// surrounding blanks in the package do not prevent a match.
			dbPatient.setFirstName(firstName != null ? firstName.trim() : "");
			dbPatient.setLastName(lastName != null ? lastName.trim() : "");
			
			list = m_ResourceProxy.selectPerson(dbPatient);
			
			// Find by external ID:			
			if(externalId != null && !externalId.isEmpty()) {					
				// Global setting 905 controls prefix stripping: below 1, an ID starting with "pmc"
				// is cut to the part after its first underscore, e.g. "pmc42_A17" becomes "A17",
				// before the external ID query.
				int cloudIdUsage = RxSettings.getGN(905, 1);
				
				String extId = externalId;			
				if(cloudIdUsage < 1) {
					if(extId != null && !extId.isEmpty() && extId.startsWith("pmc")) {
						int i = extId.indexOf("_");
						if(i > 0) {
							extId = extId.substring(i+1, extId.length());
							if(extId != null)
								extId = extId.trim();
						}
					}				
				}
				
				if(extId != null && !extId.isEmpty()) {
					Person dbPatient2 = new Person();
					dbPatient2.setExternalID(extId);
				
					// External ID hits are merged into the name hits by person ID, so a person
					// found both ways appears only once; when the name search found nobody, the
					// external ID hits are used as the whole list.
					LinkedList<Person> list2 = m_ResourceProxy.selectPerson(dbPatient2);
					if(list2 != null && !list2.isEmpty()) {
						// Add persons, which are NOT already in the list (which was found by search-by-name):
						if(list != null && !list.isEmpty()) {
			                Iterator<Person> personIter = list2.iterator();

			                while (personIter.hasNext()) {
			                	Person personByExtId = personIter.next();
			                			                	
			                    for(Person personByName : list) {
			                    	if(personByName.getPersonID() == personByExtId.getPersonID()) {
			                    		personIter.remove();
			                    		break;
			                    	}			                    
			                    }	                    
			                }
			                
			                if(!list2.isEmpty())
			                	list.addAll(list2);
						}
						else
							list = list2;
					}
				}						
			}
		}
		
		if(list.size() == 0)
			return null;
		
		// Check dateOfBirth and externalID:
		// If relations are ok, we can continue on and not ask the user what to do...

		boolean userAdviceNeeded = false;
		
		// An automatic match needs both a non-zero birth date and an external ID from the package;
		// without them every candidate needs the user's decision (when asking is allowed).
		if(dateOfBirth != 0 && externalId != null) {
			String extId = null;
			int bd = 0;
			// Konakart IDs of this user and of the sender:
			String konakartIdOfThisUser = m_CloudServices.getKonakartId();
			// Besides an exact, case-insensitive external ID match, two prefixed forms are
			// accepted: "pmc" plus the ID the cloud services return for this user or for the
			// sender of the zip, an underscore and the local ID. Example: package ID "pmc7_A17"
			// matches a local "A17" when one of those IDs is "7".
			String konakartIdOfSender = m_CloudServices.getSendersKonakartId(zipFilename);

						
			for(Person person : list) {
				extId = person.getExternalID();
				bd = person.getDateOfBirth();
					
				// A candidate without external ID or birth date cannot be verified, so it forces
				// the dialog, but the loop continues; the first verified candidate is returned
				// even if an earlier one had forced the dialog.
				if(extId == null || bd == 0) {
					// bad:
					userAdviceNeeded = true;
					continue;				
				}
				
				if(bd == dateOfBirth) {						
					if(externalId.equalsIgnoreCase(extId)) {						
						return person;
					} 
					else if(konakartIdOfThisUser != null && externalId.equalsIgnoreCase("pmc" + konakartIdOfThisUser + "_" + extId)) {			
						return person;
					}
					else if(konakartIdOfSender != null && externalId.equalsIgnoreCase("pmc" + konakartIdOfSender + "_" + extId))
						return person;
					else {
						userAdviceNeeded = true;						
					}
				}
			}
		} 
		else {
			userAdviceNeeded = true;			
		}
		
		// Ask the user to select a patient unless asking is disabled.
		if(userAdviceNeeded && !dontAsk) {
			CPatient cpatient = m_cloudCaseView.selectExistingPatient(list);
			if(cpatient != null) {
				return cpatient.getPerson();
			} else {
				return null;
			}
		}
		else {
			// Try to find it by using cloud case ID on the existing image:
			if(cloudCaseId != null) {
				Person ip = findPatientByImageCloudCaseId(cloudCaseId, list, true);
				return ip;
			} else {
				RxLogWriter.writeLogMsg("Cloud error: Patient not found on re-open");
				return null;
			}
		}
	}
	
	/**
	 * Finds the patient of the list that has an image carrying the given cloud case ID.
	 * If none is found and findHarder is set, all persons are searched as well.
	 */
	private Person findPatientByImageCloudCaseId(String cloudCaseId, LinkedList<Person> personList, boolean findHarder) {
		Person person = null;
		
		try {
			if(cloudCaseId != null && !cloudCaseId.isEmpty()) {
				String caseIdShort = cloudCaseId + "%"; // match as prefix
				
				ImageAttrib searchAttrib = new ImageAttrib();
				searchAttrib.setStatus(0);
				searchAttrib.setAttribType(105);
				searchAttrib.setStringValue(caseIdShort);	
				 																
				LinkedList<ImageAttrib> cloudIdAttribs = m_ImagingProxy.selectImageAttrib(searchAttrib);				
				// The labelled break stops both loops at the first patient in list order who owns
				// any image carrying a matching attribute; one image info query runs per patient
				// and attribute pair, so long lists cost many proxy calls.
				l1:for(Person patient : personList) {				
					for(ImageAttrib cloudIdAttrib : cloudIdAttribs) {					
						// is it for this patient?
						ImageInfo imInfo = new ImageInfo();
						imInfo.setPatientID(patient.getPersonID());
						imInfo.setImageID(cloudIdAttrib.getImageID());
						LinkedList<ImageInfo> imageInfosOfPatient = m_ImagingProxy.getImageInfos(imInfo);
						if(imageInfosOfPatient != null  && imageInfosOfPatient.size() > 0) {
							person = patient;
							break l1;
						}						
					}
				}
			}
		} catch(Exception e) {
			
			RxLogWriter.writeLogMsg("Exception while trying to find patient: " + e.getMessage());			
			RxLogWriter.writeStackTrace(e);
		}
		
		// The wider search queries persons with a blank Person example, which returns every person
		// the query yields, and runs only when the given list produced no match.
		if(person == null && findHarder) {
			// The nested call does not search harder, which ends the recursion.
			
				// Do the same for every other patient in db:
			Person findPerson = new Person();
			LinkedList<Person> findPersonList = null;
			try {
				findPersonList = m_ResourceProxy.selectPerson(findPerson);
			} catch(Exception e) {
				RxLogWriter.writeLogMsg("Exception 2 while trying to find patient deeper: " + e.getMessage());	
				RxLogWriter.writeStackTrace(e);
			}
			if(findPersonList != null) {
				person = findPatientByImageCloudCaseId(cloudCaseId, findPersonList, false);
			}
		}
		
		if(person == null) {
			RxLogWriter.writeLogMsg("Cloud: findPatientByImageCloudCaseId did not find patient");		
		} else {
			RxLogWriter.writeLogMsg("Cloud: findPatientByImageCloudCaseId found patient: " +  person.getPersonID());		
		}
		
		return person;
	}
	
	/**
	 * Returns the CPatient of the case: a new record built from the package patient when the case
	 * has none, or the stored record, reactivated from the deleted patients if necessary; the
	 * cloud patient UUID attribute is written as well. Returns null when the user cancels the ID
	 * dialog or no live or deleted record is found; remote failures are thrown to the caller.
	 */
	private CPatient processPatient(CCloudCase caseObj) throws Exception {
		Person patient = caseObj.getPatient();
		boolean newPatient = false;
		// A case without a patient means a new record; the person data is taken from the 2D
		// content first and from the 3D content only when the 2D content has none.
		if(patient == null) {
			// ============================================
			//            create patient
			// ============================================	
			
			newPatient = true;
			CloudContent cCont2D = caseObj.getContent();
			CloudContent3D cCont3D = caseObj.getContent3D();					
																
			if(cCont2D != null)
				patient = cCont2D.getPatient();
			
			if(patient == null && cCont3D != null)
				patient = cCont3D.getPatient();
		}
	
		if(patient == null)
			return null;
		
		CPatient cpatient = null;
		
		// ============================================
		//            create patient if necessary
		// ============================================
			
		if(newPatient) {		
			// Same "pmc" prefix stripping as in findPatient, but here the shortened ID is written
			// back onto the person at once.
			int cloudIdUsage = RxSettings.getGN(905, 1);
			
			String extId = patient.getExternalID();			
			if(cloudIdUsage < 1) {
				if(extId != null && !extId.isEmpty() && extId.startsWith("pmc")) {
					int i = extId.indexOf("_");
					if(i > 0) {
						extId = extId.substring(i+1, extId.length());
						patient.setExternalID(extId);
					}
				}				
			}	
																		
			// check EXT ID:
			boolean uniqueId = false;
			Person extIdPerson = new Person();
			boolean extOk = false;
	       
	        // Setting 52 only chooses which wording the ID dialog title uses; the uniqueness check
	        // is the same either way.
	        int pidUsage = RxSettings.getGN(52, 0); // 0 = patient id, otherwise external id
						
			// Loops until the external ID is unused: a taken or missing ID opens an input dialog
			// titled with the reason, cancel returns null and abandons the new patient, and blank
			// input counts as missing so the dialog repeats. Example: "A17" is already taken, the
			// user types "A17b", which is checked again.
			do {
				// if valid extId, check if it exists:
				if(extId != null) {							
					extIdPerson.setExternalID(extId);
					LinkedList<Person> list = m_ResourceProxy.selectPerson(extIdPerson);
					if(list.size() == 0) {
						// ok
						extOk = true;
						patient.setExternalID(extId);
					}
				}
				
										
				if(!extOk) {
					String title = null;
					if(extId == null)
						title = ((pidUsage == 0) ? ResBase.MSG_PATIENT_ID_MISSING : ResBase.MSG_EXTERNAL_ID_MISSING);
					else
						title = ((pidUsage == 0) ? (ResBase.MSG_PATIENT_WITH_IDENTICAL_ID + ": " + extId) :
							(ResBase.MSG_IDENTICAL_EXTERNAL_ID + ": " + extId));
										
					extId = JOptionPane.showInputDialog(null, ResBase.MSG_ENTER_UNIQUE_ID + ":", title, JOptionPane.PLAIN_MESSAGE);

					if (extId == null) {
						return null;
					}					
					
					if(extId.trim().isEmpty())
						extId = null;
				}
			} while (!extOk);
						
			cpatient = new CPatient(patient, null);
						
			// The insert returns the stored CPatient; its person, now with a database person ID,
			// replaces the local one so the UUID step and the case update use stored IDs, and the
			// patient module cache is updated so open views see the patient.
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
			patient = cpatient.getPerson();
			
			IPatientModule patientModule = (IPatientModule)m_App.getServiceProvider(IPatientModule.class);
			patientModule.updatePatient(cpatient);
			
			// associate the new patient with the case
			m_CloudServices.updateCasePatient(caseObj, patient);
			
		} else {
			RxLogWriter.writeLogMsg("Cloud: Patient already exists");
			
			// Existing person: a live CPatient is looked for first; only when none exists are the
			// deleted patients searched.
			ArrayList<CPatient> cpatients = m_ResourceProxy.selectCPatient(patient, false, null);
			if(cpatients != null && !cpatients.isEmpty()) {
				cpatient = cpatients.get(0);
			} else if(cpatients == null || cpatients.isEmpty()) {
				// Check if this is a patient which was deleted before, and resurrect it.
				cpatients = m_ResourceProxy.getDeletedPatients(true);								
				if(cpatients != null && !cpatients.isEmpty()) {
					// Try to figure out correct deleted patient by identical data. Take last one if more than one fit.					
					String firstName = patient.getFirstName();					
	    			String lastname = patient.getLastName();
	
	    			String extId = patient.getExternalID();
	
	    			int bd = patient.getDateOfBirth();
	    			
					// Among deleted patients an equal person ID wins at once; otherwise a
					// candidate is taken when first name, last name and external ID match ignoring
					// case and the birth date is equal, and a later match overwrites an earlier
					// one. If the case person lacks any of these fields, only the ID match can
					// succeed.
					for(CPatient cpat : cpatients) {
						
						if(patient.getPersonID() > 0 ) {
							if(patient.getPersonID() == cpat.getPersonID()) {
								cpatient = cpat; //exit condition
								break;
							}
						}
						
						// Compare some data to make sure we resurrect the right patient:					
						Person deletedPerson = cpat.getPerson();
						if(deletedPerson != null &&
							firstName != null && !firstName.isEmpty() &&
							lastname != null && !lastname.isEmpty() &&
							extId != null && !extId.isEmpty() &&							
								bd > 0) {
														
							String firstNameDeletedPat = deletedPerson.getFirstName();					
			    			String lastnameDeletedPat = deletedPerson.getLastName();
			
			    			String extIdDeletedPat = deletedPerson.getExternalID();
			
			    			int bdDeletedPat = deletedPerson.getDateOfBirth();
			    			
			    			if(firstName.equalsIgnoreCase(firstNameDeletedPat) && lastname.equalsIgnoreCase(lastnameDeletedPat) &&				    				
				    				extId.equalsIgnoreCase(extIdDeletedPat) && bd == bdDeletedPat) {				    		    				
				    				cpatient = cpat;
				    			}							
						}
												
					}					
				} 
							
				CUser cuser = caseObj.getCaseCreator();
				// Reactivation is attempted with the case person's ID whether or not a deleted
				// candidate matched; the author passed on is the case creator's person ID, or 0
				// when the case has no creator.
				reactivatePatient(m_ResourceProxy, patient.getPersonID(), (cuser != null) ? cuser.getPersonID() : 0);				
				
				if(cpatient != null) {
					// Reload (or overwrite) patient in session cache of current user
					IPatientModule patientModule = 
							(IPatientModule)m_App.getServiceProvider(IPatientModule.class);
					
					patientModule.updatePatient(cpatient);
				
				} 
				
			}
			
			// Make sure the IS_PATIENT attribute exists
			PersonAttrib isPatientAttrib = new PersonAttrib();
			// When the person has no attribute of type 1, one is inserted with int value 1 and
			// status 1; the attribute object is then put on the CPatient and the patient module
			// cache refreshed.
			isPatientAttrib.setPersonID(patient.getPersonID());
			isPatientAttrib.setAttribType(1);				
			LinkedList<PersonAttrib> attribs = m_ResourceProxy.selectPersonAttrib(isPatientAttrib);

			if(attribs.size() == 0) {				
				isPatientAttrib.setIntValue(1);						
				isPatientAttrib.setStatus(1);
				isPatientAttrib = m_ResourceProxy.insertPersonAttrib(isPatientAttrib);										
			}
			
			if(cpatient != null) {
				cpatient.replaceAttrib(isPatientAttrib);
				IPatientModule patientModule = (IPatientModule)m_App.getServiceProvider(IPatientModule.class);				
				patientModule.updatePatient(cpatient);
			}
			
			// Associate the patient with the case if it has none yet.
			if(caseObj.getPatient() == null) {				
				m_CloudServices.updateCasePatient(caseObj, patient);
			}
		}
		
		// Insert or Update Cloud UUID
		
		insertOrUpdateCloudPatientUUID(caseObj, cpatient);
		caseObj.setCPatient(cpatient);
				
		return cpatient;			
	}
	
	/*
	 *  Recycle bin support 
	 * */
	
	public static boolean reactivatePatient(IResourceProxy resourceProxy, int patientPersonID, int userPersonID) {
		// Looks for the patient's type 1 attribute in status 5, then in status 3, and rewrites the
		// first one found to status 1 with int value 1. Returns true only when that update was
		// sent; no matching attribute or a failure gives false.
		try {
							
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(patientPersonID);
			pa.setAttribType(1);						
			pa.setStatus(5);
		
			LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib(pa);	
			
			if(attribs == null || attribs.size() == 0) {								
				// otherwise try status 3								
				pa.setStatus(3);				
				attribs = resourceProxy.selectPersonAttrib(pa);							
			}
			
			if(attribs != null && attribs.size() > 0) {								
				PersonAttrib attrib = attribs.getFirst();
				if(attrib == null)
					return false;			
				
				PersonAttrib newattrib = new PersonAttrib(attrib);				
				newattrib.setAttribType(1);								
				newattrib.setStatus(1);
				newattrib.setIntValue(1);
			
				// The copy constructor keeps the other fields of the found attribute; the updater
				// is set on the old version, and the proxy receives old and new versions together.
				attrib.setUpdatedBy(userPersonID);
				
				resourceProxy.updatePersonAttrib(attrib, newattrib);		
				
				return true;
			}
			
		} catch(Exception e) {
			RxLogWriter.writeLogMsg("Reactivating patient failed: " + e.getMessage());
			RxLogWriter.writeStackTrace(e);
		}
		
		return false;
	}
	
	/**
	 * Keeps the patient's type 127 attribute equal to the case's patient UUID. Three outcomes:
	 * same value ignoring case keeps the existing object and writes nothing; a different non-empty
	 * old value is updated in place under the old attribute ID; no attribute or an empty old value
	 * leads to an insert. Example: old "u-1" and case "U-1" count as equal. Without a case UUID or
	 * patient nothing happens.
	 */
	public void insertOrUpdateCloudPatientUUID(CCloudCase caseObj, CPatient cpatient)
			throws RemoteException, Exception {
		if (cpatient != null && caseObj != null
				&& caseObj.getPatientUUID() != null) {

			PersonAttrib oldCluodUUIDPersonAttrib = null;
			String newCloudPatientUUID = caseObj.getPatientUUID();
			oldCluodUUIDPersonAttrib = cpatient
					.getAttrib(127);

			PersonAttrib newCloudUUIDPersonAttrib = new PersonAttrib();
			newCloudUUIDPersonAttrib.setPersonID(cpatient.getPersonID());
			newCloudUUIDPersonAttrib
					.setAttribType(127);
			newCloudUUIDPersonAttrib.setStringValue(newCloudPatientUUID);

			// inserted as a new attrib into db if there is no old value
			newCloudUUIDPersonAttrib.setStatus(1);

			boolean oldAttribUpdated = false;
			if (oldCluodUUIDPersonAttrib != null) {
				String oldPatientCluodUUID = oldCluodUUIDPersonAttrib
						.getStringValue();

				if (oldPatientCluodUUID != null
						&& !oldPatientCluodUUID.isEmpty()) {
					// an empty old value falls through to the insert below
					if (oldPatientCluodUUID
							.equalsIgnoreCase(newCloudPatientUUID)) {
						newCloudUUIDPersonAttrib = oldCluodUUIDPersonAttrib;
						oldAttribUpdated = true;
						// same old and new value: keep the existing
						// attribute with its attribID in cpatient
					} else {
						newCloudUUIDPersonAttrib
								.setAttribID(oldCluodUUIDPersonAttrib
										.getAttribID());
						newCloudUUIDPersonAttrib = m_ResourceProxy
								.updatePersonAttrib(oldCluodUUIDPersonAttrib,
										newCloudUUIDPersonAttrib);
						oldAttribUpdated = true;

						// different value: the old attribute is updated
						// in db and replaced in cpatient
					}
				}
			}

			if (!oldAttribUpdated) {
				newCloudUUIDPersonAttrib = m_ResourceProxy
						.insertPersonAttrib(newCloudUUIDPersonAttrib);
			}

			if (cpatient != null) {
			
				cpatient.replaceAttrib(newCloudUUIDPersonAttrib);
			}

		} 
	}
	
	/**
	 * Returns the first UID in list order, or null when the list has none.
	 */
	private String findImageInstanceUID(LinkedList<ImageAttrib> imageAttribs) {		
		ArrayList<String> uids = findImageInstanceUIDs(imageAttribs);
		if(uids != null && !uids.isEmpty())
			return uids.get(0);
		else
			return null;		
	}
	
	/**
	 * Collects the non-empty string values of type 3 attributes in list order, skipping null
	 * entries; the result is an empty list, never null, when nothing qualifies.
	 */
	private ArrayList<String> findImageInstanceUIDs(LinkedList<ImageAttrib> imageAttribs) {
		ListIterator attribIterator = imageAttribs.listIterator();
				
		ArrayList<String> uids = new ArrayList<String>();		
		while(attribIterator.hasNext()) {
			ImageAttrib imageAttrib = (ImageAttrib)attribIterator.next();
			if(imageAttrib != null) {
				if(imageAttrib.getAttribType() == 3) {
					String uid = imageAttrib.getStringValue();
					if(uid != null && !uid.isEmpty())
						uids.add(uid);
				}					
			}
		}
		
		return uids;
	}
	
	/**
	 * Removes every attribute of the given type from the caller's own list in place; the iterator
	 * makes removal during traversal safe.
	 */
	private void removeAttribute(LinkedList<ImageAttrib> imageAttribs, int attribType) {
		ListIterator attribIterator = imageAttribs.listIterator();
		
		while(attribIterator.hasNext()) {
			ImageAttrib imageAttrib = (ImageAttrib)attribIterator.next();
			if(imageAttrib != null && imageAttrib.getAttribType() == attribType) {
				attribIterator.remove();
			}
		}
	}
	
	/**
	 * Builds a new list of copies (null entries dropped) in which type 623 values keep only the
	 * part after the last '/' and then after the last '\'; e.g. "C:\cases\a/scan.stl" becomes
	 * "scan.stl". The input list and its attributes are not changed.
	 */
	private LinkedList<ImageAttrib> removeAttachmentPath(LinkedList<ImageAttrib> imageAttribs) {
		LinkedList<ImageAttrib> attribsCopy = new LinkedList<ImageAttrib>();
		ListIterator attribIterator = imageAttribs.listIterator();
		ImageAttrib attribCopy = null;
		while(attribIterator.hasNext()) {
			ImageAttrib imageAttrib = (ImageAttrib)attribIterator.next();		
			if(imageAttrib != null) {
				attribCopy = new ImageAttrib(imageAttrib);
				if(attribCopy.getAttribType() == 623) {					
					String origName = attribCopy.getStringValue();
					if(origName.contains("/")) {						
						origName = origName.split("/")[origName.split("/").length -1];
					}
					if(origName.contains("\\")) {
						origName = origName.split("\\\\")[origName.split("\\\\").length -1];			
					}				
					attribCopy.setStringValue(origName);
					
					attribsCopy.add(attribCopy);
					
				} else {
					attribsCopy.add(attribCopy);
				}
			}
		}
		
		return attribsCopy;
	}
	
	/**
	 * Reads the package file and wraps its bytes with the XML image info; returns null only when
	 * the file is absent or unreadable. Type 9 content is kept undecoded; other content is decoded
	 * on the client, and when that reports false the server converts the bytes through
	 * readAsTransferImage. Decode failures are logged and the wrapper is still returned.
	 */
	private CDecodedImage load2DImageFromFile(String imagePath, ImageInfo imageInfoXML) {
		RxLogWriter.writeLogMsg("Loading incoming image/file data from file");

		byte[] arrImage = null;

		File file = new File(imagePath);
		try {
			if (file.exists()) {
				arrImage = FileTools.readAsBytes(file);
			} 
		} catch (Throwable ex) {
			RxLogWriter.writeLogMsg("Exception while reading bytes from file: " + ex.getMessage());				
			RxLogWriter.writeStackTrace(ex);
		}

		if (arrImage != null) {
			/* Decode on client: */
			CDecodedImage cdimage = new CDecodedImage(imageInfoXML, arrImage);

			// Image type 9 is not decoded.
			if (imageInfoXML.getImageType () != 9) {							
				try {
					if(cdimage.decode(false)) {
						RxLogWriter.writeLogMsg("Decoded by client()");
					} else {
					
					RxLogWriter.writeLogMsg("Decoding by server");
					
					try {
						TransferImage timage = m_ImagingProxy.readAsTransferImage(
								arrImage, imageInfoXML.getImageFormat());
	
						BufferedImage bimage = timage.getAsBufferedImage();
						cdimage.setImage(bimage);
	
						RxLogWriter.writeLogMsg("Decoded by server");
					} catch (Throwable ex) {
						RxLogWriter.writeLogMsg("Exception while decoding image data on server: " + ex.getMessage());
						RxLogWriter.writeStackTrace(ex);
					}
				}
				
			} catch (Throwable ex) {
				RxLogWriter.writeLogMsg("Exception 2 while decoding image data: " + ex.getMessage());
				RxLogWriter.writeStackTrace(ex);
			}
		}

			return cdimage;
		}

		return null;
	}
	/**
	 * Loads the stored image of the patient by ID; for binary files no pixel data is requested.
	 * Returns null for a non-positive ID or when no stored image is found, while a decode failure
	 * still returns the undecoded wrapper.
	 */
	private CDecodedImage load2DImageFromDB(CPatient cpatient, int existingImageId, boolean isBinaryFile)
	{
		RxLogWriter.writeLogMsg("Loading image/file data from local DB...");
	
		if (existingImageId > 0)
		{
			ImageInfo imInfo = new ImageInfo();
			imInfo.setImageID(existingImageId);
			imInfo.setPatientID(cpatient.getPersonID());

			LinkedList<ImageInfo> imInfos = null;
			CImage existingCimage = null;
			try
			{
				imInfos = m_ImagingProxy.getImageInfos(imInfo);
				if (imInfos != null && imInfos.size() > 0)
				{	
					//we currently want to ignore binary image types when loading client side!
					boolean getPixels = !isBinaryFile;
					existingCimage = m_ImagingProxy.getCImage(imInfos.getFirst(), getPixels, false);
				}
			}
			catch (Exception e1)
			{
				RxLogWriter.writeLogMsg("Loading image data from local DB failed: " + e1.getMessage());
				e1.printStackTrace();
			}

			if (existingCimage != null)
			{
				CDecodedImage cdimage = new CDecodedImage(existingCimage);
				try
				{
					cdimage.decode();
				}
				catch (Exception e)
				{
					RxLogWriter.writeLogMsg("Exception while decoding existing image data: "+e.getMessage());
					e.printStackTrace();
				}
				return cdimage;
			}
		}
		else
		{
			return null;
		}
		return null;
	}
	
	/**
	 * Same lookup as load2DImageFromDB but always with pixel data; returns null for a non-positive
	 * ID or when nothing is stored, and a decode failure still returns the wrapper.
	 */
	private CDecodedImage load3DImageFromDB(int existingImageId, CPatient cpatient) throws Exception
	{
		CDecodedImage cdimage = null;
		new DcmImage();
		if (existingImageId > 0)
		{
			ImageInfo imInfo = new ImageInfo();
			imInfo.setImageID(existingImageId);
			imInfo.setPatientID(cpatient.getPersonID());

			LinkedList<ImageInfo> imInfos = null;
			CImage existingCimage = null;
			try
			{
				imInfos = m_ImagingProxy.getImageInfos(imInfo);
				if (imInfos != null && imInfos.size() > 0)
				{	
					existingCimage = m_ImagingProxy.getCImage(imInfos.getFirst(), true, false);
				}
			}
			catch (Exception e1)
			{
				RxLogWriter.writeLogMsg("Exception while loading 3D data from DB: " + e1.getMessage());
				e1.printStackTrace();
			}

			if (existingCimage != null)
			{
				cdimage = new CDecodedImage(existingCimage);
				try
				{
					cdimage.decode();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return cdimage;
			}
		}
		else
		{
			return null;
		}
		return cdimage;
	}
	

	/**
	 * Looks for a stored image of the case patient with the same UID and identical file bytes; on
	 * a match its image ID and format are written into imageInfo and returned. Otherwise the ID
	 * already in imageInfo is returned, which both callers reset to 0 beforehand, so 0 means
	 * "import as new".
	 */
	private int findExistingImageForUID(CCloudCase caseObj, String imageUID, ImageInfo imageInfo, String imagePath, LinkedList<ImageAttrib> imageAttribsXML)
	{
		RxLogWriter.writeLogMsg("Comparing image UID and md5 to existing images in DB... file:" + imagePath);
	
		boolean matchingImageFound = false;
		boolean imagesFoundWithSameUID = false;
		if (imageUID != null && !imageUID.isEmpty())
		{
			//lookup image UID in db!
			LinkedList<ImageAttrib> imageUidAttribs = getImageAttribsOfType(3, 0, imageUID);
			Iterator<ImageAttrib> attribIterator = imageUidAttribs.iterator();
			while (attribIterator.hasNext()) {
				ImageAttrib imgAttrib = attribIterator.next();
				int imageId = imgAttrib.getImageID();
				if (imageId > 0)
				{
					//if it has been associated to the same patient, we assume it's the same ImageInfo/Image that already exists
					LinkedList<ImageInfo> existingImageInfosForThisPatient = 
							getImageInfos(caseObj.getPatientId(), imageId);
				
					if(existingImageInfosForThisPatient!= null && existingImageInfosForThisPatient.size()>0)
					{
						imagesFoundWithSameUID = true; 
						
						//the first image info of the same patient is taken as the matching image
						boolean matchingFile = false;
						for(ImageInfo dbInfo: existingImageInfosForThisPatient)
						{
							try
							{
								// Identity means equal MD5 of the stored original data and of the
								// package file; read or hash errors are logged and count as no
								// match, so a missing package file never matches.
								String md5OnDb = FileTools.getMD5Checksum(m_ImagingProxy.getOrigImageData(new CImage(dbInfo, (byte[]) null)));
								matchingFile = md5OnDb != null && md5OnDb.equalsIgnoreCase(FileTools.getMD5Checksum(new File(imagePath)));
								if (matchingFile)
								{
									//we have matching image/file - update the id
									imageInfo.setImageID(imageId);
									imageInfo.setImageFormat(dbInfo.getImageFormat());
									matchingImageFound = true;
									break;
								}
							}
							catch (Exception e)
							{
								RxLogWriter.writeLogMsg("Exception while looking for existing image data: " + e.getMessage());
								RxLogWriter.writeStackTrace(e);
							}
						}
						if (!matchingFile)
						{
							RxLogWriter.writeLogMsg("Exception: Incoming file existed BUT matching local file was not found...");
						}
					}
				}
				// The outer loop ends at the first UID hit whose file matched; further hits are
				// not examined.
				if (matchingImageFound) break;
			}
		}
		if (imagesFoundWithSameUID && !matchingImageFound)
		{
			//UID attrib existed, but no matching image was found,
			//so remove the UID attrib to avoid overwriting existing images
			removeAttribute(imageAttribsXML, 3);
		}
		return imageInfo.getImageID();
	}

	/**
	 * Points every incoming attribute at the target image and copies the attribute ID of the first
	 * stored status 1 attribute with the same type, so each incoming attribute carries the ID of
	 * its stored counterpart. With existingImageId 0 no stored attributes are read and all image
	 * IDs become 0.
	 */
	private void updateAttribIdOfIncomingImageAttribs(int existingImageId, LinkedList<ImageAttrib> newAttribs) throws Exception
	{
		if (newAttribs != null)
		{
			//update the imageAttrib ids correspondingly
			LinkedList<ImageAttrib> existingAttribs = new LinkedList<ImageAttrib>();
			if (existingImageId > 0)
			{
				ImageAttrib attrib = new ImageAttrib();
				attrib.setImageID(existingImageId);
				attrib.setStatus(1);
				existingAttribs = m_ImagingProxy.selectImageAttrib(attrib);
			}			
			for (ImageAttrib newAttrib : newAttribs)
			{
				newAttrib.setImageID(existingImageId);
				
				for (ImageAttrib oldAttrib : existingAttribs)
				{
					if (oldAttrib.getStatus() == 1 && oldAttrib.getAttribType() == newAttrib.getAttribType())
					{
						newAttrib.setAttribID(oldAttrib.getAttribID());
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Sets the target image ID on every incoming parameter; a null list is ignored.
	 */
	private void updateImageIdOfIncomingImageParams(int imageId, LinkedList<ImageParam> imageParams)
	{
		if (imageParams != null)
		{		
			for (ImageParam param : imageParams)
			{
				param.setImageID(imageId);
			}
		}
	}

	/**
	 * Builds the text from the patient name and, when known, the sender; returns true only for
	 * Yes, so closing the dialog counts as No.
	 */
	private boolean askToOpenCase(String patientName, String sender)
	{
		String dlgText = ResBase.L_CASE + ": " + patientName + "\n\r";
		if (sender != null && !sender.isEmpty())
		{
			dlgText = dlgText + ResBase.L_SENDER + ": " + sender + "\n\r";
		}
		dlgText = dlgText + ResBase.MSG_OPEN_CASE_FOR_VIEWING + "?";

		int opt = JOptionPane.showConfirmDialog(m_MainFrame, dlgText, ResBase.MSG_IMPORT_COMPLETED, JOptionPane.YES_NO_OPTION);

		if (opt == JOptionPane.YES_OPTION)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Synchronized because the call resets imageIdReferences and oldToNewImageId and uses them
	 * until fixImageIdReferences; process3DContentImport takes the same lock, so the two imports
	 * never interleave on one handler.
	 */
	private synchronized boolean process2DContentImport(CCloudCase caseObj)
	{		
		boolean importSuccessful = false;
		
		/////////////////////////////////////////////////////
		//We need this so that all image id references can be fixed AFTER import
		
		imageIdReferences = new ArrayList<>();
		
		//set a mapping of old->new ids for the matching field value replacement!
		oldToNewImageId = new HashMap<Integer, Integer>();
		
		/////////////////////////////////////////////////////
		
		int origImageId = 0;
		
		CUser caseCreator = caseObj.getCaseCreator();
		// Author of new records: the case creator, or the current user when the case has none.
		caseCreator = (caseCreator != null) ? caseCreator : m_currentUser;
		
		try
		{
			CloudContent cCont = caseObj.getContent();
			int patientId = caseObj.getPatientId();
			LinkedList<CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
			LinkedList<ImageInfo> imageInfoListXML = cCont.getImageInfos();
			
			// check if case has images or files to be imported to server
			int nSize = pojoLists.size();
			// Image infos are paired with POJO lists by index, so both lists must be in the same
			// order; a package without images or files counts as a successful 2D import.
			if (pojoLists.isEmpty() || imageInfoListXML == null || imageInfoListXML.isEmpty())
			{
				importSuccessful = true;
			}
			else {
				for (int i = 0; i < nSize; i++)
				{
					try
					{
						CImagePOJOLists pojoList = pojoLists.get(i);	
						ImageInfo imageInfoXML = imageInfoListXML.get(i);
						// The package's own image ID is cleared so findExistingImageForUID returns
						// 0 unless it finds a stored match; the package ID is kept in origImageId
						// for the ID mapping.
						imageInfoXML.setImageID(0);
						LinkedList<ImageAttrib> imageAttribsXML = pojoList.getImageAttribs();
						LinkedList<ImageParam> imageParamsXML = pojoList.getImageParams();
						Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = pojoList.getAnnotations();
						LinkedList<CImageOpPOJO> oppojos = pojoList.getImageOpPOJOs();
						LinkedList<CImplantPOJO> implantPOJOs = pojoList.getImplantPOJOs();
						origImageId = pojoList.getImageID();
						
						ArrayList<String> uids = findImageInstanceUIDs(imageAttribsXML);
						if (uids == null)
							RxLogWriter.writeLogMsg("Process 2D import: found no uid");
						if (uids != null && uids.size() > 1) {
							RxLogWriter.writeLogMsg("Process 2D import: found unexpected amount of uids: " + ((uids!=null)?uids.size():"null"));
							for (String uid: uids) {
								RxLogWriter.writeLogMsg("DEBUG: Process 2D import: uid " + uid);
							}
						}
						
						// Normally one UID per item; the loop stops after the first successful
						// import, so further UIDs are tried only when earlier ones failed.
						for ( String uid : uids )
						{
							if (uid != null && !uid.isEmpty())
							{
								//Get extracted file path to get the actual file path
								String extractFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
								// Example: extract folder ".../A17/", UID "1.2.3" and format "jpg"
								// give ".../A17/1.2.3.jpg"; isInsideFolder rejects names that
								// resolve outside that folder, such as a UID containing "../".
								String imagePath = extractFolder + uid + "." + imageInfoXML.getImageFormat();
								File newFile = new File(imagePath);
								if (!isInsideFolder(extractFolder, newFile))
								{
									RxLogWriter.writeLogMsg("Cloud: File path is outside the extract folder. No new 2D data imported: " + imagePath);
									continue;
								}
								// A missing file is only logged here; it cannot match a stored
								// image and load2DImageFromFile returns null for it, so this UID
								// ends with the "not found" log below.
								if(!newFile.exists())
								{
									RxLogWriter.writeLogMsg("Cloud: File not found. No new 2D data imported.");
								}
								
								boolean isCadCamCasefile = false;
								boolean isSmileDesignCasefile = false;
								
								// Type 9 files get a copy of the attribute list with stripped
								// attachment paths; subtype 130 marks the file as a CAD/CAM case
								// file for the case lists.
								if (imageInfoXML.getImageType() == 9)
								{
									//binary file: strip the attachment path from the incoming attribs
									imageAttribsXML = removeAttachmentPath(imageAttribsXML);
									
									if (imageInfoXML.getImageSubType() == 130)
									{
										//we know this at this point
										isCadCamCasefile = true;
									}
								}
								
								boolean imageExists = false;
								//find from db if imageUID exists under this person, returns imageId if found. 0 if not...
								int existingImageId = 0;
								existingImageId = findExistingImageForUID(caseObj, uid, imageInfoXML, imagePath, imageAttribsXML);
	
								CDecodedImage cdimage = null;
								
								// A matching stored image is loaded from the database and marked
								// as existing; otherwise the image is built from the package file
								// and inserted further down.
								if (existingImageId > 0) 
				    			{
				    				cdimage = load2DImageFromDB(caseObj.getCPatient(), existingImageId, imageInfoXML.getImageType()==9);
				    				imageExists = true;
				    			}
				    			else
				    			{
				    				cdimage = load2DImageFromFile(imagePath, imageInfoXML);
				    			}
								//If this is a binary file found from db, check whether its data has changed
								if (imageExists /*found from db?*/ && 
									imageInfoXML.getImageType()==9 && 
									newFile.length() > 10 /*do NOT attempt with empty or corrupted file*/)
								{
									
									// A stored binary file is replaced only when its data changed:
									// the server-side file named by attribute 1 is hashed and
									// compared with the package file; an unknown or different hash
									// counts as changed. Package files of 10 bytes or less never
									// replace stored data.
									boolean dataChanged = true;
									try {
										String dataMd5OnDb = m_ImagingProxy.getFileMD5OnServer(cdimage.getCImage().getAttrib(1).getStringValue());
										String dataMd5Importing = FileTools.getMD5Checksum(newFile);
										if (dataMd5OnDb != null && 
												!dataMd5OnDb.isEmpty() && 
												dataMd5Importing != null && 
												dataMd5OnDb.equalsIgnoreCase(dataMd5Importing))
										{
											//data was found and its checksum is same, no need to update
											dataChanged = false;
										}
									}
									catch (Exception ee) {
										RxLogWriter.writeLogMsg("Cloud import: Error determining changed BINARY file data: " + ee.getMessage());
										RxLogWriter.writeStackTrace(ee);
									}
									
									if (dataChanged)
									{
										//file data changed, update it
										byte[] newFileBytes = FileTools.readAsBytes(newFile);	
										m_ImagingProxy.updateExistingImage(cdimage.getCImage(), newFileBytes, null);
									}
								}
								
								if (cdimage != null)
								{
									//fix the imageId and attrib ids of all incoming attribs
									updateAttribIdOfIncomingImageAttribs(existingImageId, imageAttribsXML);
										
									//if we have rotation or zoom as imageparams, make sure to use this imageId in them
									updateImageIdOfIncomingImageParams(existingImageId, imageParamsXML);
									
									ensureCloudIdAttribExists(imageAttribsXML, existingImageId, caseObj);
									
									// The XML info, attributes and parameters replace what the
									// loaded or file-built image carried, and the image is
									// assigned to the case patient.
									CImage cimageXML = cdimage.getCImage();
									cimageXML.setImageParams(imageParamsXML);
									cimageXML.setAttributes(imageAttribsXML);
									cimageXML.setImageInfo(imageInfoXML);
									ImageInfo info = cimageXML.getImageInfo();
									info.setPatientID(patientId);
									if (caseCreator != null)
									{
										info.setUpdatedBy(caseCreator.getPersonID());
									}
									
									
									//if there's no image with same UID, add it as a NEW image/file
									//else use the values from the image/file that was found
									int imageId = existingImageId;
									if (!imageExists)
									{
										//don't return image pixel data for binary files
										boolean returnImageData = (imageInfoXML.getImageType() != 9);
										
										// History ID 0 is set before insertImage creates the new
										// stored image; pixel data is not returned for binary
										// files, and the inserted image replaces cdimage so later
										// steps use stored IDs.
										info.setHistoryID(0);
										CImage cimage = ImageTools.insertImage(m_ImagingProxy, caseObj.getCPatient(), null, cimageXML, cimageXML.getArrImage(), 0, returnImageData);
										cdimage = new CDecodedImage(cimage);
										imageId = cimage.getImageID();
									}
									
									//decode unless this is a binary file
									if (cdimage.getImageType() != 9)
									{
										cdimage.decode();
									}
									
									// Annotations
									LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud(m_ImagingProxy, imageId, imageExists, annoHash, caseCreator);
									LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(cdimage.getCImage(), newCannos);
									cdimage.getCImage().setCAnnotations(cannos);
									
									// Operations
									LinkedList<CImageOp> newCimageOps = TransferTools.importImageOperations(m_ImagingProxy, imageId, imageExists, oppojos, cdimage, caseCreator);
									LinkedList<CImageOp> imageOps = TransferTools.subtractExistingImageOperations(cdimage.getCImage(), newCimageOps);
									if (imageOps != null)
									{
										for (CImageOp cimop : imageOps)
										{
											if (cimop.getStatus() != 3)
											{
												cdimage.addImageOp(cimop, false);
											}
										}
									}
		
									// Add implants
									LinkedList<CImplant> newCImplants = TransferTools.importImplants2d(implantPOJOs, caseCreator);
									LinkedList<CImplant> cimplants = TransferTools.subtractExistingImplants2d(cdimage.getCImage(), newCImplants);
									if (cimplants != null)
									{
										for (CImplant cimplant : cimplants)
										{
											if (cimplant != null && 
												cimplant.getImplant() != null && 
												cimplant.getImplant().getStatus() != 3)
											{
												cdimage.getCImage().addImplant(cimplant);
											}
										}
									}
		
									// Update Image & insert annotations and operations
									CImage updatedImg = m_ImagingProxy.updateImage(cdimage.getCImage());
									
									/////////////////////////////////////////////////////
									// DO IMAGE ID REPLACEMENTS!
									//by writing the new image data at this point, we get new imageid and known old->new for image id mapping
									checkImageIdReferencesInAttribs(updatedImg.getAttributes());	
									
									// Records package image ID to stored image ID, e.g. 17 to 402,
									// so references to image 17 can be rewritten after all items
									// are stored.
									oldToNewImageId.put(origImageId, updatedImg.getImageID());
									
									/////////////////////////////////////////////////////
									
									if (updatedImg.isSmileDesignSmilePhotoImage())
									{
										isSmileDesignCasefile = true;
									}
									
									// The case lists are filled by priority: CAD/CAM case file,
									// smile design photo, other binary (type 9), type 12, and
									// otherwise a 2D image; the opening code later chooses the
									// viewer from these lists.
									if (isCadCamCasefile) 
									{
										caseObj.addCADCAMFile(updatedImg.getImageInfo());
									}
									else if (isSmileDesignCasefile)
									{
										caseObj.addSmileDesignFile(updatedImg.getImageInfo());
									}
									else if (updatedImg.getImageType() == 9) 
									{
										caseObj.addBinaryFile(updatedImg.getImageInfo());
									}
									else if (updatedImg.getImageType() == 12)
									{
										caseObj.addOrthoFile(updatedImg.getImageInfo());
									}
									else
									{
										caseObj.add2dImage(updatedImg.getImageInfo());
									}
									
									importSuccessful = true;
									RxLogWriter.writeLogMsg("Imported image (" + imageId + ") successfully: " + importSuccessful);
								}
								else
								{
									RxLogWriter.writeLogMsg("Cloud: New or existing Image was not found: " + imagePath);
								}
							}
							else
							{
								RxLogWriter.writeLogMsg("Cloud: Image UID not determined. 2D image data cannot be imported.");
							}
							if (importSuccessful)
							{
								//we only want to do the import for a single image!
								//ideally there should be just one sopinstanceuid in the xml!
								break;
							}
						}
					} catch (Exception er)
					{
						RxLogWriter.writeLogMsg("Error during image import: " + er.getMessage());
						RxLogWriter.writeStackTrace(er);						
					}
				}
			}
			
			/////////////////////////////////////////////////////
			// fix imageId references for this import
			
			fixImageIdReferences();
			
			/////////////////////////////////////////////////////
			//update images if the patient case is open!
			
			if (isSamePatientOpen(patientId))
			{
				// Only when the case patient is the one currently open is the image list
				// refreshed, and the refresh is queued on the Swing thread instead of running in
				// the import thread.
				SwingUtilities.invokeLater(new Runnable() {
		            public void run() 
		            {
		            	m_ImagingServices.refreshImageListInCurrentThread(false, false);
		            }
		        });
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.writeLogMsg("Cloud 2D import error: " + ex.getMessage());
			RxLogWriter.writeStackTrace(ex);
		}

		return importSuccessful;
	}
	

	/**
	 * Extract filename without suffix. Eg. "surfaceModel.stl" will become "surfaceModel". Used 
	 * to find STL models from cad/cam cases. Works correctly also when there are multiple "." in the 
	 * filename, and the identified suffix is also longer than 3 characters, only the last "." and its 
	 * content is always excluded. 
	 * 
	 * @param filenameWithSuffix
	 * @return filename without suffix, if no "." suffix delimiter exists in the filename, the filename
	 * 		itself will be returned
	 */
	private static boolean isInsideFolder(String folder, File file) {
		// Canonical paths resolve "." and ".." segments before the prefix test, and the trailing
		// separator keeps a sibling such as ".../A17x" from passing for ".../A17". An IOException
		// counts as outside.
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Filled by checkImageIdReferencesInAttribs and read by fixImageIdReferences during one 2D
	 * import; reset at the start of each process2DContentImport, so outside that call it holds the
	 * previous import's data or null.
	 */
	ArrayList<ImageAttrib> imageIdReferences = null;
	/**
	 * Maps package image IDs to the stored image IDs of the current 2D import; rebuilt for each
	 * import.
	 */
	HashMap<Integer, Integer> oldToNewImageId = null;
	
	/**
	 * Must be given the attributes of the stored image, since only those carry database attribute
	 * IDs; only these six types are rewritten later, so a new reference type has to be added to
	 * this check.
	 */
	private void checkImageIdReferencesInAttribs(LinkedList<ImageAttrib> imageAttribs)
	{
		for (ImageAttrib imAttrib : imageAttribs)
		{
			//collect attribs whose int value holds an image id reference
			if (imAttrib.getAttribType() == 1113 ||
				imAttrib.getAttribType() == 1114 ||
				imAttrib.getAttribType() == 803 ||
				imAttrib.getAttribType() == 1102 ||
				imAttrib.getAttribType() == 1105 ||
				imAttrib.getAttribType() == 625)
			{
				imageIdReferences.add(imAttrib);
			}
		}
	}
	
	/**
	 * Runs once after every item of the package is stored, so a reference to an image stored later
	 * in the same package is resolved too. Values missing from the map stay unchanged. Example: a
	 * type 625 attribute with int value 17, where image 17 was stored as 402, is updated to 402; a
	 * failed update affects only that attribute.
	 */
	private void fixImageIdReferences()
	{
		for (ImageAttrib imAttrib : imageIdReferences)
		{
			try
			{
				int origImageId = imAttrib.getIntValue();
				if (origImageId > 0 && 
					oldToNewImageId != null &&
					oldToNewImageId.containsKey(origImageId))
				{
					int newImageId = oldToNewImageId.get(origImageId);
					if (newImageId > 0)
					{
						//fix the imAttrib intvalue to be the new image id and update attrib
						ImageAttrib newImAttrib = new ImageAttrib(imAttrib);
						newImAttrib.setIntValue(newImageId);
						m_ImagingProxy.updateImageAttrib(imAttrib, newImAttrib);
					}
				}
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("Failed to fix imageId reference in imageAttrib int_value field for attrib: " + imAttrib.getAttribID());
				RxLogWriter.writeStackTrace(e);
			}
		}
	}

    /**
     * Returns the type 105 attribute for the image, taken from the list or newly created, with the
     * current case ID and the case creation timestamp; null when the case or its ID is missing.
     * With a list, a new attribute is appended to it; with null, as the model and proface callers
     * pass, it is only returned and the caller stores it.
     */
    private ImageAttrib ensureCloudIdAttribExists(LinkedList<ImageAttrib> imageAttribsXML, int imageId, CCloudCase caseObj) {
        ImageAttrib cloudAttrib = null;
        String currentCaseId = caseObj != null ? caseObj.getCaseId() : null;
        CUser caseCreator = caseObj != null ? caseObj.getCaseCreator() : null;
        caseCreator = caseCreator != null ? caseCreator : m_currentUser;

        if(caseObj != null && currentCaseId != null) {
        
            if(imageAttribsXML != null) {
                for(ImageAttrib imAttrib: imageAttribsXML) {
                    // 105 = cloud case id attribute
                    if (imAttrib.getAttribType() == 105) {
                        // The first type 105 attribute in the list is used; an empty value is
                        // filled with the current case ID and a zero timestamp with the case
                        // creation time before the checks below.
                        cloudAttrib = imAttrib;
                        if(cloudAttrib.getStringValue() == null || cloudAttrib.getStringValue().isEmpty()) {
                            cloudAttrib.setStringValue(currentCaseId);
                        }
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
                if(imageAttribsXML != null) {
                    imageAttribsXML.add(cloudAttrib);
                }
            } else {
                // A stored value naming another case is replaced and the timestamp reset, e.g.
                // "case-old" becomes the current ID; the comparison trims the incoming value and
                // ignores case, so " CASE-NEW " is kept when the current ID is "case-new".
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

            // The updater is the case creator, or the current user when the case has none.
            if (caseCreator != null) {
                cloudAttrib.setUpdatedBy(caseCreator.getPersonID());
            }
        } else {
            RxLogWriter.writeLogMsg("Exception: Cloud case id cannot be determined...");
            cloudAttrib = null;
        }

        return cloudAttrib;
    }
    
    /**
     * Set when an open begins and cleared by a helper thread OPEN_IMAGE_DELAY milliseconds later;
     * while it is set, open2dImages returns at once.
     */
    boolean updatingImageView = false;

    /**
     * Delay in milliseconds before another 2D open is accepted, i.e. five seconds.
     */
    static final long OPEN_IMAGE_DELAY = 5000;
    
    /**
     * Delegates with the case's CPatient, so the case must already have its patient resolved.
     */
    public void open2dImages(final CCloudCase caseObj, int imageId) {
        open2dImages(caseObj.getCPatient(), imageId);
    }
    
    @Override
    public void open2dImages(final CPatient casePatient, int imageId) {
        // Wraps the single ID in a list for the list overload.
        ArrayList<Integer> imagesIDsToOpen = new ArrayList<Integer>();
        imagesIDsToOpen.add(imageId);
        open2dImages(casePatient, imagesIDsToOpen);
    }
    
    @Override
    public void open2dImages(final CPatient casePatient, ArrayList<Integer> imagesIDsToOpen) {
        
        // A request arriving within five seconds of the previous one is dropped with only a log
        // line, so the caller gets no signal that nothing opened.
        if(updatingImageView) {
            RxLogWriter.writeLogMsg("2D image open delay after previous opening: " + OPEN_IMAGE_DELAY);
            return;
        }
        
        if (casePatient == null) {
            RxLogWriter.writeLogMsg("ERROR cannot open requested patient, p data was null");
            return;
        }
        
        // The flag is reset by the thread started in finally, so even an early return, e.g. after
        // the busy dialog, keeps the five second window.
        updatingImageView = true;
        
        try {
            if(m_MainFrame != null) {
                m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }

            boolean refresh = false;
            // For the already open patient the image list is refreshed afterwards; another patient
            // is loaded and waited for, and a busy patient panel stops the open with a warning
            // dialog.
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
                    return;
                }
            }

            // Only positive IDs are sent, and each info carries nothing but its image ID.
            LinkedList<ImageInfo> imagesToOpen = new LinkedList<ImageInfo>();
            for(Integer imageId: imagesIDsToOpen) {
                if(imageId.intValue() > 0) {
                    ImageInfo imInfo = new ImageInfo();
                    imInfo.setImageID(imageId);
                    imagesToOpen.add(imInfo);
                }
            }

            // The selection is set before the module switch, which is queued on the Swing thread
            // so it runs after this method returns.
            m_ImagingServices.setSelectedWithImages(imagesToOpen);
            // the 2D module comes to the front, as the CAD/CAM case's module does
            SwingUtilities.invokeLater(() -> m_App.selectModule((IRxModule) m_ImagingServices, true));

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
                    updatingImageView = false;
                }
            };
            enableOpenThread.start();

            if(m_MainFrame != null) {
                m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }
    
    @Override
    public void openPatient(CPatient cpatient) {
        // Switches only when another patient, or none, is current; the panel work is queued on the
        // JavaFX thread because the patient panel is a JavaFX component, and nothing waits for it
        // to finish.
        CPatient currPatient = m_App.getCurrentPatient();
        if(currPatient == null || currPatient.getPersonID() != cpatient.getPersonID()) {
            
            Platform.runLater(() -> {
                IPatientModule pats = (IPatientModule) m_App.getServiceProvider( IPatientModule.class);
                IPatientPanelFx ppfx = pats.getPatientPanelFx();
                Label load_label = new Label("Loading Preview...");
                VBox vb = new VBox(load_label);
                ppfx.startImageLoading(vb, cpatient);
                ppfx.selectPatient(cpatient, null, true, null);
            });
        }
    }
    
    //Import of CloudContent3D
    private synchronized boolean process3DContentImport(final CCloudCase caseObj) {

        // Returns true whenever no exception escapes, even when no volume or model was actually
        // imported, so a case with a missing 3D file still counts as a successful 3D import.
        boolean importSuccessful = false;

        try {

            CloudContent3D cCont = caseObj.getContent3D();

            // All maps come from the parsed 3D content: related models and separate models by file
            // name, binary attachments by file name with the attribute type to store them under,
            // plus orientations, attachments, annotations per model file and CAD/CAM case files by
            // image UUID.
            LinkedList<ImageAttrib> imageAttribsXML = cCont.getImageAttribs();

            Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = cCont.getAnnotations();
            Hashtable<String, Integer> relatedSurfaceModels = cCont.getRelatedSurfaceModels();
            Hashtable<String, Integer> binaryAttachments = cCont.getBinaryAttachments();
            Hashtable<String, Integer> separateSMs = cCont.getSeparateSMs();
            Hashtable<String, double[]> separateSTLsOrigOrients = cCont.getSeparateSMsOrigOrients();
            Hashtable<String, String> separateSMsAttachments = cCont.getSeparateSMsAttachments();
            Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations = cCont.getSeparateSMsAnnotations();
            Hashtable<String, String> listOfCadcamCases = cCont.getCadcamCaseFiles();

            int origImageId = 0;
            ImageInfo imageInfoXML = cCont.getImageInfo();
            if (imageInfoXML != null) {
                origImageId = imageInfoXML.getImageID();
                //The image id is reset for the import, attributes are handled in importOrLoad3DData
                imageInfoXML.setImageID(0);

                // The image ID was cleared on the line above so only a stored match sets it again;
                // cimage is null when the UID or the file is missing, and the related-model and
                // attachment steps then run without a volume.
                CImage cimage = importOrLoad3DData(caseObj, imageInfoXML, imageAttribsXML, cCont, annoHash);

                if (relatedSurfaceModels != null && relatedSurfaceModels.size() > 0) {
                    try {
                        String casePath = CloudTools.getExtractFolder(caseObj.getCaseId());
                        String fileName;
                        String suffix;
                        File proFile;
                        CImage importedProface;
                        int currentImageId;
                        // Only related models mapped to this volume's package image ID are
                        // handled; the suffix is the text after the last dot, e.g. "face.v2.pro"
                        // gives "pro". ".pro" goes to the proface importer and ".obj" to the OBJ
                        // importer followed by a mapping mark; an STL name with no file behind it
                        // is only logged.
                        for (Iterator<String> it = relatedSurfaceModels.keySet().iterator(); it.hasNext();) {
                            fileName = it.next();
                            currentImageId = relatedSurfaceModels.get(fileName).intValue();
                            if (currentImageId == origImageId) {
                                suffix = "";
                                String[] nameParts = fileName.split("\\.");
                                if (nameParts.length > 1) {
                                    suffix = nameParts[nameParts.length - 1];
                                }
                                if (suffix != null) {
                                    proFile = new File(casePath + fileName);
                                    if (!isInsideFolder(casePath, proFile)) {
                                        RxLogWriter.writeLogMsg("Cloud: Related model file is not located in the package folder: " + fileName);
                                        continue;
                                    }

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
                // Attachments are read from a subfolder named by the package image ID, e.g. 12
                // gives "<extract folder>12"; importBinaryAttachment returns cimage unchanged when
                // a file is missing or saving fails.
                String binAttachmentsDir = CloudTools.getExtractFolder(caseObj.getCaseId()) + origImageId;
                for (Iterator<String> it = binaryAttachments.keySet().iterator(); it.hasNext();) {
                    fileName = it.next();
                    binAttachmentType = binaryAttachments.get(fileName).intValue();

                    //Here cimage can be null if import has failed
                    cimage = importBinaryAttachment(binAttachmentsDir, fileName, cimage, binAttachmentType, caseObj.getCaseCreator());
                }

                // One update stores the volume with its new attachment attributes; type 12 is
                // listed as an ortho file, every other type as a 3D image.
                if (cimage != null) {
                    m_ImagingProxy.updateImage(cimage);
                    if(cimage.getImageInfo().getImageType() == 12) {
                        caseObj.addOrthoFile(cimage.getImageInfo());
                    } else {
                        caseObj.add3dImageId(cimage.getImageInfo());
                    }
                }
            }

            ArrayList<CImage> stlCImages = new ArrayList<CImage>();
            // The 3D services are pointed at the case patient before the separate models are
            // imported, since the importers use those services.
            if (separateSMs != null && separateSMs.size() > 0) {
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
            
            // Separate models are added to the case only here, after the CAD/CAM step, which does
            // not add to these lists itself.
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

    private void importProfaceOverlayAndSetAnnotations(CCloudCase caseObj,
            Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations,
            CImage cimage, CImage importedProface, String fileName) {

        // The cloud ID attribute is stored first, as a new row (null old value), and then put on
        // the proface image; if storing fails the local object is put there instead, and a null
        // from ensureCloudIdAttribExists is passed on as is.
        ImageAttrib cloudAttrib = ensureCloudIdAttribExists(null, importedProface.getImageID(), caseObj);
        try {
            if (cloudAttrib != null) {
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
            // The overlay link to the volume is set up only when a volume was imported or loaded.
            setProfaceOverlayEnabled(cimage, importedProface, caseCreator);
        }

        //Import model annotations, if those exists
        if (separateSMsAnnotations != null) {
            try {
                // Annotations are looked up by model file name and imported as for a new image,
                // then reduced by what the image already holds and stored with one update.
                Hashtable<Annotation, LinkedList<AnnotationVertex>> smAnnos = separateSMsAnnotations.get(fileName);
                if (smAnnos != null && !smAnnos.isEmpty()) {
                    boolean existingImage = false;
                    LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud(m_ImagingProxy, importedProface.getImageID(), existingImage, smAnnos, caseObj.getCaseCreator());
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
        
        // Ortho cases open in the model analyzer module.
        openModelAnalyzerModule(cpatient, orthoCases);
    }
    
    @Override
    public void open3dCaseImage(final CCloudCase caseObj) {
        CImage cimage3d = caseObj.getImage3D();
        LinkedList<CImage> surfaceModels = caseObj.getSurfaceModels();
        CPatient cpatient = caseObj.getCPatient();
        if(cimage3d == null && (surfaceModels == null || surfaceModels.isEmpty())) {
            // When the case holds no loaded volume or models, the first stored 3D and STL IDs are
            // used instead, with 0 for an empty or null list.
            int img3dId = caseObj.getImageIDs3d() != null && !caseObj.getImageIDs3d().isEmpty() ? caseObj.getImageIDs3d().get(0) : 0;
            int surfModelId = caseObj.getImageIDsSTL() != null && !caseObj.getImageIDsSTL().isEmpty() ? caseObj.getImageIDsSTL().get(0) : 0;
            open3dCaseImageById(img3dId, surfModelId, cpatient);
        } else {
            open3dCaseImage(cimage3d, surfaceModels, cpatient);
        }
    }

    @Override
    public void open3dCaseImage(CImage cimage3dOrModel, LinkedList<CImage> surfaceModels, CPatient cpatient) {

        try {
            
            // A volume is preferred; models are used only without one, and then only the first
            // model is opened.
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

            // Needs a positive volume or model ID and a patient; the volume wins when both are
            // given, and a different patient is loaded and waited for first.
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
                        return;
                    }
                }

                // The info sent to openImage carries only the ID, type and subtype.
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
            // The cursor is restored in finally, so it also happens after the early return for a
            // busy panel.
            if(m_MainFrame != null) {
                m_MainFrame.setCursor(Cursor.getDefaultCursor());
            }
        }

    }
    
    private boolean isSamePatientOpen(CPatient cpatient) {
        // A null patient never counts as open.
        if(cpatient == null) {
            return false;
        }
        
        int patientId = cpatient.getPersonID();
        return isSamePatientOpen(patientId);
    }
    
    private boolean isSamePatientOpen(int patientId) {
        // Compares person IDs only; a match is logged.
        CPatient currPatient = m_App.getCurrentPatient();      
        
        if(currPatient != null && currPatient.getPersonID() == patientId) {
            RxLogWriter.writeLogMsg("The same patient was already open " + patientId);
            return true;
        }
        
        return false;
    }

    /**
     * Starts the panel's image loading thread; when waiting, joins it and then polls canClose
     * every 500 ms up to 20 times, about ten seconds. Returns false only in the waiting case when
     * the panel still reports busy. Afterwards it makes the patient active if it is not the
     * current one and asks the files service to refresh its image list, whatever the wait gave.
     */
    protected boolean loadPatientWithImages(CPatient cpatient, boolean waitForLoadToFinish) {
        IPatientModule pats = (IPatientModule) m_App.getServiceProvider( IPatientModule.class);
        IPatientPanelFx ppfx = pats.getPatientPanelFx();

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

	
	/**
	 * With overlays on the volume, each type 1 overlay pointing at this proface image whose
	 * enabled value lacks bit 2 is updated to enabled 2, the creator (or 0) as updater and zero
	 * time and date. Without any overlays a new one is inserted; if overlays exist but none points
	 * at this proface, nothing is created.
	 */
	private void setProfaceOverlayEnabled(CImage volyme, CImage profaceCimage, CUser caseCreator) {
		
		try {
			LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(volyme.getImageID());
			if (overlays != null && overlays.size()>0) {
				for (Overlay overlay : overlays) {
					if (overlay.getType() == 1) {
						if (profaceCimage.getImageID() == overlay.getPfImageID()) {
							Overlay enabledOverlay = new Overlay(overlay);
							// only alter overlay enabled if not already displayed
							if ((enabledOverlay.getEnabled() & 2) != 2) {
								enabledOverlay.setEnabled(2);
								if (caseCreator != null) {
									enabledOverlay.setUpdatedBy(caseCreator.getPersonID());
								}
								else {
									enabledOverlay.setUpdatedBy(0);
								}
								enabledOverlay.setUpdatedTime(0);
								enabledOverlay.setUpdatedDate(0);
								m_ImagingProxy.updateOverlay(overlay, enabledOverlay);
							}
						}
					}
				}
			}
			else { // no overlays exist yet, create a new one with default parameters and set it enabled
				// Position and rotation are read from attributes 301 to 306 of the proface image,
				// each defaulting to 0.0.
				double x = profaceCimage.getDoubleAttrib(301, 0.0);
				double y = profaceCimage.getDoubleAttrib(302, 0.0);
				double z = profaceCimage.getDoubleAttrib(303, 0.0);
				
				double rot_x = profaceCimage.getDoubleAttrib(304, 0.0);
				double rot_y = profaceCimage.getDoubleAttrib(305, 0.0);
				double rot_z = profaceCimage.getDoubleAttrib(306, 0.0);
				Overlay enabledOverlay = new Overlay();
				enabledOverlay.setImageID(volyme.getImageID());
				enabledOverlay.setType(1);
				enabledOverlay.setEnabled(2);
				enabledOverlay.setName(profaceCimage.getImageDateTime());
				enabledOverlay.setGeometryPath("");
				enabledOverlay.setTexturePath("");
				enabledOverlay.setTransparency(0.5);
				enabledOverlay.setPfImageID(profaceCimage.getImageID());
				enabledOverlay.setX(x);
				enabledOverlay.setY(y);	
				enabledOverlay.setZ(z);
				enabledOverlay.setRotX(rot_x);
				enabledOverlay.setRotY(rot_y);
				enabledOverlay.setRotZ(rot_z);
				Color color = new Color(0, 128, 255);
				// Packs the colour into one int: red, green and blue 0, 128 and 255 give 0x0080FF,
				// i.e. 33023.
				int rgb = (color.getRed() & 0xFF) << 16 |
						(color.getGreen() & 0xFF) << 8 |
						(color.getBlue() & 0xFF);
				
				enabledOverlay.setColor(rgb);
				
				m_ImagingProxy.insertOverlay(enabledOverlay);
			}
		} catch (Exception e) {
			// Failures are logged with their message only; the import goes on.
			RxLogWriter.writeLogMsg("Error setting proface visible: " + e.getMessage());
		}
	}

	/**	
	 * Imports the 3D volume of the package, or loads it from the database if it already exists,
	 * and imports its contents onto it.
	 * 
	 * @param caseObj
	 * @param imageInfoXML
	 * @param imageAttribsXML
	 * @param cCont
	 * @param annoHash
	 * @return the imported or loaded image, or null if no image could be determined
	 * @throws Exception
	 * @throws RemoteException
	 */
	public CImage importOrLoad3DData(CCloudCase caseObj, 
			ImageInfo imageInfoXML, 
			LinkedList<ImageAttrib> imageAttribsXML, 
			CloudContent3D cCont, 
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash) throws Exception, RemoteException {

		CImage contentCImage = null; // c-image representing the content, to import the content onto that image
		boolean isExistingImage = false;
		CUser caseCreator = caseObj.getCaseCreator();
		caseCreator = caseCreator!=null ? caseCreator : m_currentUser;

		String uid = findImageInstanceUID(imageAttribsXML);
		
		// Without a UID there is no file name to look for, so no volume is imported.
		if (uid == null || uid.isEmpty()) {
			RxLogWriter.writeLogMsg("Cloud: Image UID not determined. No 3D volume imported.");
			return null;
		}
		
		String imagePath = CloudTools.getExtractFolder(caseObj.getCaseId())+uid+"."+imageInfoXML.getImageFormat();
		File newFile = new File(imagePath);
		if (!isInsideFolder(CloudTools.getExtractFolder(caseObj.getCaseId()), newFile)) {
			RxLogWriter.writeLogMsg("Cloud: Image file is not located in the package folder. No 3D volume imported.");
			return null;
		}
		// If the expected file is missing and the search finds exactly one file with the format's
		// suffix, or "dcm" when the format is empty, that file is used; otherwise the lookup below
		// continues with the missing path.
		if (newFile == null || !newFile.exists()) {
			File imFolder = newFile.getParentFile();
			if(imFolder.isDirectory()) {
				String extension = (imageInfoXML.getImageFormat()!=null && !imageInfoXML.getImageFormat().isEmpty()) ? imageInfoXML.getImageFormat()  : "dcm";
				LinkedList<String> dcmFiles = FileTools.findFileNamesFromFolder(imFolder, extension, true);
				if (dcmFiles!=null && dcmFiles.size()==1) {
					// exactly one file with the matching suffix in the folder -> continue using that file as input
					String origName = newFile != null ? newFile.getName() : "N/A";
					imagePath = dcmFiles.getFirst();
					newFile = new File(imagePath);
					RxLogWriter.writeLogMsg("Cloud: Expected name ambiguous '"+origName+"', but found one dcm in package contents. Continuing importing "+newFile.getName());
				}
			}
			if (newFile == null || !newFile.exists()) {
				RxLogWriter.writeLogMsg("Cloud: No 3D file detected.");
			}
		}
		
		// Returns a stored image ID only for the same patient, UID and file bytes; otherwise 0
		// because the caller cleared the ID.
		int existingImageId = findExistingImageForUID(caseObj, uid, imageInfoXML, imagePath, imageAttribsXML);
		
		CDecodedImage cdimage = null;
		
		// A stored image is preferred; when it cannot be loaded the package file is read instead,
		// except for type 12, which gets an image without data further down.
		if (existingImageId > 0) {
			// found image on local database corresponding to UID in package, must now verify we can load it from database
			cdimage = load3DImageFromDB(existingImageId, caseObj.getCPatient());
				
			if ( cdimage != null) {
				isExistingImage = true;
			}
			else if (imageInfoXML.getImageType()!=12){
				// image could not be loaded from database, fall back to the package file
				IDicomImportMediator dicomImporter = new DicomImportMediator();
				cdimage = dicomImporter.load3DImageFromFile(imagePath);
			}
		}
		else if (imageInfoXML.getImageType()!=12){
			// this is a new image -> import from package file
			IDicomImportMediator dicomImporter = new DicomImportMediator();
			cdimage = dicomImporter.load3DImageFromFile(imagePath);
		} // proface handled below 

		
		if (imageInfoXML.getImageType()==12) {
			contentCImage = new CImage(imageInfoXML, null); // partial constructor for proface
		}
		else if (cdimage != null) {
			contentCImage = cdimage.getCImage();
		}
		else {
			RxLogWriter.writeLogMsg("Cloud: 3D file was not found from DB or file: "+imagePath+".");
			return null;
		}

		// check and modify cloud or local management id attribute
		ensureCloudIdAttribExists(imageAttribsXML, existingImageId, caseObj);

		// The cloud ID attribute has just been added to the XML attribute list; the XML info
		// replaces the image's info and the image is assigned to the case patient.
		contentCImage.setImageInfo(imageInfoXML);
		contentCImage.getImageInfo().setPatientID(caseObj.getPatientId());
		
		// An image that did not come from the database is inserted with history ID 0 and the
		// creator as updater; the stored result replaces contentCImage, so its database ID is used
		// from here on.
		if (!isExistingImage) {
			// image for this patient and case is not in local database -> create a new image
			// history id 0 (original image) triggers new image creation in the local database
			boolean returnImageData = false;
			contentCImage.getImageInfo().setHistoryID(0);
			if (caseCreator!=null) {
				contentCImage.getImageInfo().setUpdatedBy(caseCreator.getPersonID());
			}
			contentCImage = ImageTools.insertImage(m_ImagingProxy, caseObj.getCPatient(), null, contentCImage, contentCImage.getArrImage(), 0, returnImageData);
		}

		// now we should have image loaded from db or file and imageInfo set accordingly

		String inputFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
		
		// Blocks the calling thread, sleeping two seconds per check, until the 3D services report
		// a user; the only exits are a user appearing or an interrupt, which is thrown out of the
		// method.
		int sleepCount = 0;
		while (m_ImagingServices3D.getCUser() == null) {
			Thread.sleep(2000);
			RxLogWriter.writeLogMsg("Finish user init before continuing import... "+sleepCount++);
		}
		
		HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<CImageContent, Integer>(); 
		HashMap<Integer, Integer> surfIdFixMap = new HashMap<Integer, Integer>(); 
		
		IDicomImportMediator dicomImporter = new DicomImportMediator();
		// The package's 3D content is imported onto the image from the extract folder; the
		// returned image is the method's result.
		contentCImage = TransferTools.importCImageContentsRecursively(dicomImporter,
				m_ImagingProxy, contentCImage, false, null, cCont, inputFolder, 
				caseObj.getCPatient(), opStepContentToImportedImageMap, isExistingImage, caseCreator, surfIdFixMap, false);

		return contentCImage;
		
	}
	
	
	/**
	 * Imports the separate model files of the package (the STL, or a .ply/.obj attachment where one
	 * is given), applies their original orientations and annotations, and marks them with the cloud
	 * id attribute.
	 */
	private ArrayList<CImage> importSurfaceModels(CCloudCase caseObj, 
			Hashtable<String, Integer> surfaceModelFileNamesAndTypes, 
			Hashtable<String, double[]> separateSTLsOrigOrients, 
			Hashtable<String, String> separateSTLsAttachments, 
			Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations) {
		
		// Each model is handled separately; an exception is logged and the next file is tried, so
		// the result holds only the models that got as far as being listed.
		ArrayList<CImage> cimages = new ArrayList<CImage>();
		CUser caseCreator = caseObj.getCaseCreator();
		caseCreator = caseCreator!=null ? caseCreator : m_currentUser;
		String path = CloudTools.getExtractFolder(caseObj.getCaseId());
		for (String fileName : surfaceModelFileNamesAndTypes.keySet()) {
			 // skip alternative proface files
			if (fileName.startsWith("ALT_")) continue;
			try {
				File file = new File(path+fileName);
				if (!isInsideFolder(path, file)) {
					RxLogWriter.writeLogMsg("Cloud: Model file is not located in the package folder: "+fileName);
					continue;
				}
				CImage cim = null;
				final Integer imageSubType = surfaceModelFileNamesAndTypes.get(fileName);
				
				// Subtypes 100 and 110 go through the proface importer, and attribute 1000 is set
				// to the file name, which listUnimportedData later compares with package file
				// names.
				if (imageSubType.intValue() == 100 || imageSubType.intValue() == 110) {
					cim = m_ImagingServices3D.importProFaceImage(file, caseObj.getCPatient());
					
					// store the model's file name as an attribute
					cim.replaceAttribute(1000, file.getName());
				}
				else {
					
					// prefer a .ply/.obj attachment over the STL when one is given
					String attachmentName = separateSTLsAttachments.get(fileName);
					// An attachment replaces the STL only when its name ends in ".ply" or ".obj"
					// (case-sensitive) and it resolves inside the extract folder.
					if (attachmentName!=null && !attachmentName.isEmpty() && (attachmentName.endsWith(".ply") || attachmentName.endsWith(".obj"))
							&& isInsideFolder(path, new File(path+attachmentName))) {
						RxLogWriter.writeLogMsg("Loading model file from 'attachments' instead of STLs: "+attachmentName);
						file = new File(path+attachmentName);
					}
					
					// Subtype 600 maps to surface type 8 with source 7; every other subtype maps
					// to type 4 with source 3.
					int surfaceType = imageSubType.intValue() == 600 ? 8 : 4;
					Optional<Integer> source = null;
					if (imageSubType.intValue() == 600) {
						source = Optional.of(Integer.valueOf(7));
					}
					else {
						source = Optional.of(Integer.valueOf(3));
					}
					cim = ImportTools.import3dModel(m_App, caseObj.getCPatient(), file, surfaceType, null, null, source );
				}
				if (cim!=null) {
					try {
						Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations = separateSMsAnnotations.get(fileName);
						boolean existingImage = false; // import the annotations as for a new image
						
						LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud(m_ImagingProxy, cim.getImageID(), existingImage, annotations, caseCreator);
						LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(cim, newCannos);
						cim.setCAnnotations(cannos);
					} catch (Exception e1) {
						RxLogWriter.writeStackTrace(e1);
					}
					
					String attachmentName = separateSTLsAttachments.get(fileName);
					
					double[] origOrient = separateSTLsOrigOrients.get(fileName);
					if (origOrient!=null && origOrient.length>0) {
						// The Matrix4d constructor reads the first 16 array values row by row as
						// the orientation.
						Matrix4d matrix = new Matrix4d(origOrient);
						cim.setOrientationMatrix(matrix);
					}
					
					// The cloud ID attribute is stored as a new row and put on the model before
					// updateImage stores the orientation and annotations; if that update fails the
					// local model is still added to the result.
					ImageAttrib cloudAttrib = ensureCloudIdAttribExists(null,cim.getImageID(), caseObj);
					
					try {
						if (cloudAttrib!=null) {
							cloudAttrib = m_ImagingProxy.updateImageAttrib(null, cloudAttrib);
						}
					} catch (RemoteException e) {
						RxLogWriter.writeStackTrace(e);
					} catch (Exception e) {
						RxLogWriter.writeStackTrace(e);
					}
					cim.replaceAttribute(cloudAttrib);
					try {
						cim = m_ImagingProxy.updateImage(cim);
					} catch (Exception e) {
						RxLogWriter.writeStackTrace(e);
					}
					
					cimages.add(cim);
				}
			}
			catch (Exception ee) {
				RxLogWriter.writeLogMsg("Error importing sep surface model: "+ee.getMessage());
				RxLogWriter.writeStackTrace(ee);
			}
		}
		return cimages;
	}

	/**
	 * Cuts at the last dot, e.g. "upper.jaw.stl" gives "upper.jaw"; a name without a dot, or with
	 * its only dot at index 0 such as ".stl", is returned unchanged.
	 */
	private static String getFilenameWithoutSuffix(String filenameWithSuffix) {
		String nameWithoutSuffix = filenameWithSuffix;
		int dotIndex = filenameWithSuffix.lastIndexOf(".");
		if (dotIndex > 0) { // allowing only filenames with at least 1 character before the dot
			nameWithoutSuffix = filenameWithSuffix.substring(0, dotIndex);
		}
		return nameWithoutSuffix;
	}
	
	/**
	 * Reads a binary attachment from the filesystem and saves it into the database as an image
	 * specific binary file of the target image.
	 * 
	 * If saving is unsuccessful, a log is written, but otherwise the target image is left unchanged, e.g. 
	 * with no new attributes.
	 * 
	 * @param path
	 * @param attachmentName
	 * @param targetImage
	 * @param attribType
	 * @param caseCreator
	 * @return The target image, returned with the saved attribute added, or same as the method argument if saving
	 * 		failed for any reason
	 */
	private CImage importBinaryAttachment(String path, String attachmentName, 
			CImage targetImage, int attribType, CUser caseCreator) {
		
		// The file is read from path plus separator plus name; a read failure leaves the bytes
		// null and the save is still attempted.
		File attachmentFile = new File(path+FileTools.getFileSeparator()+attachmentName);
		if (attachmentFile != null && isInsideFolder(path, attachmentFile) && attachmentFile.exists() && attachmentFile.isFile()) { 
			byte[] attributeFileArr = null;
			try {
				attributeFileArr = FileTools.readAsBytes(attachmentFile);
			} catch (IOException e) {
				RxLogWriter.writeLogMsg("CloudManagementTabPanel: failed to read cloud attachment binary file: "+e.getMessage());
			}
			
			try {
				// The save runs under the current user's person ID; the returned attribute's
				// updater is then changed to the case creator only in memory, and the caller's
				// later updateImage carries that change.
				ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile(m_App.getCurrentUser().getPersonID(), targetImage, attribType, attributeFileArr);
				if (attrib!= null) {
					if (caseCreator!=null) {
						attrib.setUpdatedBy(caseCreator.getPersonID());
					}
					targetImage.replaceAttribute(attrib);
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("CloudManagementTabPanel: failed to save cloud attachment binary file: "+e.getMessage());
			}
		}
		return targetImage;
	}
	
	
	
	/**
	 * Attempts to import cad/cam partial cases and any related STLs from cloud.
	 * For each cad/cam case found in the database matching the cloud references, the case zip file is
	 * unzipped to a temporary directory, the models found in its "stl" folders are imported and
	 * attached to the case, and the cloud id attributes of the original models are moved to the
	 * imported ones. Finally the temporary directories and the case zip files are deleted.
	 * 
	 * @param listOfCadcamCases
	 * @param caseObj
	 */
	private void importCadCamSTLsAndOrders(Hashtable<String, String> listOfCadcamCases, CCloudCase caseObj) {
		CPatient cpatient = caseObj.getCPatient();
		String path = CloudTools.getExtractFolder(caseObj.getCaseId());

		CUser caseCreator = caseObj.getCaseCreator();
		caseCreator = caseCreator!=null ? caseCreator : m_currentUser;

		for (String imageUUID : listOfCadcamCases.keySet()) {
			
			// The key is the UUID of the CAD/CAM case image; findExistingImageByUUID loads every
			// image of the patient to find it, so this step costs one image load per stored image.
			CImage existingCadcamCaseImage = findExistingImageByUUID(imageUUID, cpatient); // image representing the cad/cam case in the database
			if (existingCadcamCaseImage!=null) {
				String caseZipFilename = listOfCadcamCases.get(imageUUID);
				
				HashMap<String, CImage> originalModels = fetchExistingModelsRelatedToCadCamCase(existingCadcamCaseImage);
				
				m_ImagingServices3D.setPatient(cpatient);

				String caseZipPathAndFilename = path+FileTools.getFileSeparator()+caseZipFilename;
				// The unzip target is "<extract>/cadcam_imports/<uuid>"; when it exists the
				// current time in milliseconds is appended to make a fresh folder. Both paths must
				// stay inside the extract folder, otherwise the case is skipped without deleting
				// anything.
				String caseUnzipPath = path+FileTools.getFileSeparator()+"cadcam_imports"+FileTools.getFileSeparator()+imageUUID;
				File caseUnzipDir = new File(caseUnzipPath);
				if (!isInsideFolder(path, caseUnzipDir) || !isInsideFolder(path, new File(caseZipPathAndFilename))) {
					RxLogWriter.writeLogMsg("Cloud: cad/cam case file is not located in the package folder: "+caseZipFilename);
					continue;
				}
				if (caseUnzipDir.exists()) {
					caseUnzipPath = caseUnzipPath+ new Date().getTime();
					caseUnzipDir = new File(caseUnzipPath);
				}
				caseUnzipDir.mkdirs();
				try {
					// A failed unzip is only logged; the model searches below then find whatever
					// was unpacked, possibly nothing.
					FileTools.unZipFile(caseZipPathAndFilename, caseUnzipDir.getAbsolutePath()+FileTools.getFileSeparator());
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Cloud: cad/cam case unzip failed: "+e.getMessage());
				}
				
				int maxDepth = 6;
				ArrayList<File> stlFiles = lookForCadcamModels(caseUnzipDir, 0, maxDepth, ".stl");
				ArrayList<File> plyFiles = lookForCadcamModels(caseUnzipDir, 0, maxDepth, ".ply");
				
				
				// If any .ply file exists, only .ply files are imported and the .stl files are
				// ignored for this case.
				ArrayList<File> modelFiles = (plyFiles!=null && !plyFiles.isEmpty()) ? plyFiles : stlFiles;
				String scanId = existingCadcamCaseImage.getStringAttrib(1101);
				if (modelFiles.size()>0) {
					// Only files directly inside a folder named "stl" (any case, trimmed) are
					// imported; files elsewhere in the unpacked case are skipped.
					for ( File stlImage : modelFiles) {
						
						// only models inside an "stl" folder are imported
						File parentDir = stlImage.getParentFile();
						if (parentDir !=null) {
							String parentDirName = parentDir.getName();
							if (!parentDirName.trim().equalsIgnoreCase("stl")) continue;
						}
						
						int runningMode = 4;
						int stlType = CadCamImporter.getFiletypeByName(stlImage.getName());
						// The original model is matched by the lower-cased name without suffix
						// against the map from fetchExistingModelsRelatedToCadCamCase; its
						// server-side MD5 and its type 105 attributes in statuses 1, 2 and 5 are
						// read for the import.
						String filenameWithoutSuffix = getFilenameWithoutSuffix(stlImage.getName()).toLowerCase();
						CImage origStlCImage = originalModels.get(filenameWithoutSuffix);
						String origStlMd5 = null;
						LinkedList<ImageAttrib> oldCloudIdAttribs = new LinkedList<ImageAttrib>();
						if (origStlCImage!=null) {
							try {
								origStlMd5 = m_ImagingProxy.getFileMD5OnServer(origStlCImage.getStringAttrib(1));
								oldCloudIdAttribs.addAll(getImageAttribsOfType( 105, origStlCImage.getImageID(), null, 0, true, true));
							}
							catch (Exception e) {
								RxLogWriter.writeLogMsg("Cluod, CAD/CAM import: Original STL file MD5 check from server failed: "+e.getMessage());
								RxLogWriter.writeStackTrace(e);
							}
						}
						
						CImage importedSTL = CadCamImporter.import3DModel(m_App, cpatient, existingCadcamCaseImage, origStlCImage, origStlMd5, stlImage, stlImage.getName(), stlType, scanId, runningMode);
						if (importedSTL!=null) {
							ImageAttrib existingCloudAttrib = null;
							// The old cloud ID attributes are moved to the new model one by one;
							// the last one still in status 1 after its update becomes the row the
							// new cloud attribute replaces, otherwise the new attribute is stored
							// as a new row.
							if (oldCloudIdAttribs!=null) {
								for (ImageAttrib oldCloudAttrib : oldCloudIdAttribs) {
									try {
										if (oldCloudAttrib!=null) {
											oldCloudAttrib.setImageID(importedSTL.getImageID());
											oldCloudAttrib = m_ImagingProxy.updateImageAttrib(null, oldCloudAttrib);
											if (oldCloudAttrib.getStatus() == 1) {
												existingCloudAttrib = oldCloudAttrib;
											}
										}
									} catch (Exception e) {
										RxLogWriter.writeStackTrace(e);
									}
								}
							}
							
							ImageAttrib cloudAttrib = ensureCloudIdAttribExists(null,importedSTL.getImageID(), caseObj);
							try {
								if (cloudAttrib!=null) {
									cloudAttrib = m_ImagingProxy.updateImageAttrib(existingCloudAttrib, cloudAttrib);
								}
							} catch (Exception e) {
								RxLogWriter.writeStackTrace(e);
							}
							
							importedSTL.replaceAttribute(cloudAttrib);
							
							try {
								if (caseCreator!=null) {
									importedSTL.getImageInfo().setUpdatedBy(caseCreator.getPersonID());
								}
								importedSTL = m_ImagingProxy.updateImage(importedSTL);
							} catch (Exception e) {
								RxLogWriter.writeStackTrace(e);
							}
						}
						else {
							RxLogWriter.writeLogMsg("Cloud: Exception: Importing STL file failed.");
						}
					}
				}
				else {
					RxLogWriter.writeLogMsg("No STL files found for CAD/CAM case "+scanId);
				}
				
				// delete the temporary unzip dir
				if (!FileTools.deleteAllFiles(caseUnzipDir)) {
					RxLogWriter.writeLogMsg("Failed to delete Cloud cad/cam import dir "+caseUnzipDir.getAbsolutePath());
				}
			}
			else { // no image matching the UUID found 
				RxLogWriter.writeLogMsg("Cloud import for cad/cam STls failed, no matching image found for UUID "+imageUUID);
			}
		}
		// delete the case zip files
		for (String imageUUID : listOfCadcamCases.keySet()) {
			// This second pass deletes every listed case zip, also for cases without a matching
			// image; paths outside the extract folder are skipped.
			String caseZipFilename = listOfCadcamCases.get(imageUUID);
			String caseZipPathAndFilename = path+FileTools.getFileSeparator()+caseZipFilename;
			File caseZipDir = new File(caseZipPathAndFilename);
			if (!isInsideFolder(path, caseZipDir)) {
				continue;
			}
			if (!FileTools.deleteAllFiles(caseZipDir)) {
				RxLogWriter.writeLogMsg("Failed to delete Cloud cad/cam case file "+caseZipDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Collects the models linked to the given CAD/CAM case image, keyed by their lower-cased child case name.
	 */
	private HashMap<String, CImage> fetchExistingModelsRelatedToCadCamCase(CImage existingCadcamCaseImage)
	{
		HashMap<String, CImage> originalModels = new HashMap<String, CImage>();
		// Models are the images with a type 625 attribute whose int value is the case image ID, in
		// statuses 1, 2 and 5; each is looked up as image type 8, subtype 0. Keys come from
		// attribute 2 in lower case, models without it are left out, and a later model with the
		// same key replaces an earlier one.
		LinkedList<ImageAttrib> parentCadCamCaseAttribs = getImageAttribsOfType(625, 0, "", existingCadcamCaseImage.getImageID(), true, true);
		LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();
		if(parentCadCamCaseAttribs != null && !parentCadCamCaseAttribs.isEmpty())
		{
			for(ImageAttrib imAttr : parentCadCamCaseAttribs)
			{
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImageType(8);
				imageInfo.setImageSubType(0);
				imageInfo.setImageID(imAttr.getImageID());
				try{
					stlImageInfos.addAll(m_App.getImagingProxy().getImageInfos(imageInfo));
				}catch(Exception e){
					RxLogWriter.writeLogMsg("Error while fetching CAD/CAM case related Models from DB: " + e.getMessage());
					RxLogWriter.writeStackTrace(e);
				}
			}
		}
		for(ImageInfo imInfo : stlImageInfos)
		{
			CImage stlIm = null;
			try
			{
				stlIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
			}
			catch (RemoteException e)
			{
				RxLogWriter.writeStackTrace(e);
			}catch(Exception e){
				RxLogWriter.writeStackTrace(e);
			}
			if(stlIm != null)
			{
				String childCaseName = stlIm.getStringAttrib(2);
				if(childCaseName != null && !childCaseName.isEmpty())
				{
					childCaseName = childCaseName.toLowerCase();
					originalModels.put(childCaseName, stlIm);
				}
			}
		}
		return originalModels;
	}

	/**
	 * Recursively lists the files ending with the given suffix, descending into sub directories up to maxDepth.
	 */
	private ArrayList<File> lookForCadcamModels(File cadcamDir, int depth, int maxDepth, String suffix)
	{
		// Names are compared in lower case, so the suffix must be lower case; starting at depth 0
		// with maxDepth 6 descends at most seven directory levels below cadcamDir.
		ArrayList<File> cadcamSTLs = new ArrayList<File>();
		File[] filesInDir = cadcamDir.listFiles();
		for(File fileOrDir : filesInDir)
		{
			if(fileOrDir.isDirectory() && depth <= maxDepth)
			{
				ArrayList<File> cadcamSTLsInDir = lookForCadcamModels(fileOrDir, depth + 1, maxDepth, suffix);
				cadcamSTLs.addAll(cadcamSTLsInDir);
			}
			else if(fileOrDir.isFile() && fileOrDir.getName().toLowerCase().endsWith(suffix))
			{
				cadcamSTLs.add(fileOrDir);
			}
		}
		return cadcamSTLs;
	}

	/**
	 * Searches the patient's images for one whose UUID attribute matches; the last match wins.
	 */
	private CImage findExistingImageByUUID(String imageUUID, CPatient cpatient)
	{
		CImage existingCadcamCaseImage = null;
		// Every image of the patient is loaded without pixels; any failure ends the scan and the
		// match found so far is returned.
		ImageInfo imInfoStub = new ImageInfo();
		imInfoStub.setPatientID(cpatient.getPersonID());
		try
		{
			LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);
			for(ImageInfo imInfo : imInfos)
			{
				CImage cimageCandidate = m_ImagingProxy.getCImage(imInfo, false, false);
				String sUUID = cimageCandidate.getStringAttrib(3);
				if(sUUID != null && imageUUID != null && sUUID.trim().equalsIgnoreCase(imageUUID.trim()))
					existingCadcamCaseImage = cimageCandidate;
			}
		}
		catch (RemoteException e)
		{
			RxLogWriter.writeStackTrace(e);
		}catch(Exception e){
			RxLogWriter.writeStackTrace(e);
		}
		return existingCadcamCaseImage;
	}

	public boolean openImportedCloudCase(CCloudCase caseObj, boolean askToOpen)
	{
		// The 3D path is used only when the package type is 3D and the case holds 3D data; every
		// other case, including a 3D package without 3D data, takes the 2D path.
		if(CloudTools.isCloudPackage3D(caseObj.getFileType()) && caseObj.has3dData())
			return openCloudCase3dContent(caseObj, askToOpen);
		else
		return openCloudCase2dContent(caseObj, askToOpen);
	}

	private boolean openCloudCase2dContent(CCloudCase caseObj, boolean askToOpen)
	{
		//Check if we need to reset the 2d case data from xml?
		if(caseObj.getPatient() == null || !caseObj.has2dData())
		{
			// When the patient or the 2D lists are missing, they are rebuilt from the content XML
			// and the database before anything is opened.
			caseObj = resetCloudCaseContents(caseObj);
		}
		
		if(caseObj.getPatient() == null)
		{
			RxLogWriter.writeLogMsg("Cloud open 2D error, failed to retrieve patient");
			return false;
		}

		CPatient casePatient = caseObj.getCPatient();
		if(askToOpen)
		{
			// Declining the dialog returns false without opening anything.
			if (!askToOpenCase(casePatient.getFirstName()+" "+casePatient.getLastName(), caseObj.getSenderEmail()))
				return false;
		}

		//If there are CAD/CAM cases, then open CA/CAM module first
		final ArrayList<Integer> cadcamCases = caseObj.getImageIDsCADCAMcase();
		final ArrayList<Integer> smiledesignCases = caseObj.getImageIDsSmileDesignCase();
		final ArrayList<Integer> image2dCases = caseObj.getImageIDs2d();
		final ArrayList<Integer> imBinaryIDs = caseObj.getImageIDsBinary();
		// Exactly one kind is opened, in the order CAD/CAM, smile design, 2D images, binary files;
		// each binary file is opened with the desktop's default application. The method returns
		// true once the patient is known and the user agreed, whatever the open steps did.
		if(cadcamCases.size() > 0)
		{
			openCadCamCase(casePatient);
		}
		else if(smiledesignCases.size() > 0)
		{
			openSmileDesignCase(casePatient, caseObj.getImageIDsSmileDesignCase());
		}
		else if(image2dCases.size() > 0)
		{
			open2dImages(caseObj.getCPatient(), caseObj.getImageIDs2d());
		}
		else if (imBinaryIDs.size() > 0){
			for(Integer id: imBinaryIDs){
				try{
					ImageInfo info = new ImageInfo();
					info.setImageID(id);
					LinkedList<ImageInfo> imageInDb = m_ImagingProxy.selectImageInfo(info);
					if(imageInDb != null && imageInDb.size() > 0){
						CImage cim = m_ImagingProxy.getCImage(imageInDb.get(0), false, false);
						if(cim!=null){
							openAttachment(cim);	
						}
					}
				}catch(Exception e){
					RxLogWriter.writeStackTrace(e);
				}
			}
			
		}


		return true;
	}

	@Override
	public void openAttachment(CImage cimage){
		// The file name comes from attribute 623, cut after the last platform separator, '/' or
		// '\', e.g. "C:\scans\jaw.stl" gives "jaw.stl", which is written to the temp folder as
		// "rx_temp_<millis>_jaw.stl" and opened with the desktop's default application.
		if(cimage != null){
			byte[] data = null;
			try{
				data = m_ImagingProxy.getOrigImageData(cimage);
			}catch(Exception ex){
				RxLogWriter.writeStackTrace(ex);
			}
			if(data != null){
				String type =  cimage.getStringAttrib(623);
				String sep =  FileTools.getFileSeparator();
				int ind = Math.max(type.lastIndexOf(sep), Math.max(type.lastIndexOf('/'), type.lastIndexOf('\\')));
				if(ind >= 0){
					type = type.substring(ind+1, type.length());
				}

				String filename = System.getProperty("java.io.tmpdir")+"rx_temp_"+System.currentTimeMillis()+"_"+type;
				try{
					FileTools.writeByteArr(filename, data, false);
					RxLogWriter.writeLogMsg("ImgOverviewPanel:attachment:calling desktop:"+filename);
					if(new File(filename).exists())
						Desktop.getDesktop().open(new File(filename));
					RxLogWriter.writeLogMsg("ImgOverviewPanel:attachment:return from desktop");
				}catch(Exception ex1){
					RxLogWriter.writeStackTrace(ex1);
					try{
						// Fallback when the desktop call throws: the Windows command shell start
						// command opens the written file.
						String cmd = "cmd /c start \"view\" \"" + filename + "\"";
						RxLogWriter.writeLogMsg("Failed to run: "+cmd);
						//A quote in the file name would end the quoted argument and let the rest run as shell commands
						if(filename.indexOf('"') < 0)
							Runtime.getRuntime().exec(cmd);	
					}catch(Exception exx1){
						RxLogWriter.writeStackTrace(exx1);
					}
				}

			}else{
				RxLogWriter.writeLogMsg("ImgOverviewPanel:attachment:no transferimage data from server");
			}		
		}

	}

	@Override
	public void openSmileDesignCase(CPatient casePatient, final ArrayList<Integer> imagesIDsToOpen)
	{
		// Without a smile design service the images open in the plain 2D viewer instead.
		if(m_SmileDesignServices == null)
		{//Fallback, do normal 2D view
			open2dImages(casePatient, imagesIDsToOpen);
		}
		else
		{
			if(!isSamePatientOpen(casePatient))
			{
				boolean canChangeModule = loadPatientWithImages(casePatient, true);
				if(!canChangeModule)
				{
					JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY, ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);
					return;
				}
			}

			final boolean bFinalRefresh = false;
			// After the patient load, the image is looked up in the imaging context on the Swing
			// thread, and only the first positive ID is opened, together with the "SmileDesign"
			// marker.
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					final ImgContext ctx = m_ImagingServices.getImageContext();
					int imageIdToOpen = 0;
					for (int imageId : imagesIDsToOpen)
					{
						if (imageId > 0)
						{
							imageIdToOpen = imageId;
							break;
						}
					}
					if (imageIdToOpen > 0)
					{
						CDecodedImage cd = ctx.findImage(imageIdToOpen);
						Object[] params = new Object[] { cd , "SmileDesign"};
						m_App.openImage(params);
					}
				}
			});
		}

	}

	@Override
	public void openCadCamCase(CPatient casePatient)
	{
		final CPatient fCasePatient = casePatient;
		// Loads a different patient first and waits; a busy panel stops with a warning, otherwise
		// the CAD/CAM module is selected on the Swing thread.
		if(!isSamePatientOpen(fCasePatient))
		{
			boolean canChangeModule = loadPatientWithImages(fCasePatient, true);
			if(!canChangeModule)
			{
				JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY, ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				m_App.selectModule((IRxModule) m_CadCamServices, true);
				m_CadCamServices.setSelected();
			}
		});
	}

	public void openModelAnalyzerModule(CPatient casePatient, final ArrayList<Integer> orthoCases)
	{
		// Only the first ortho ID is opened, loaded with pixel data on the Swing thread after the
		// patient load; an empty list is only logged.
		if(!isSamePatientOpen(casePatient))
		{
			boolean canChangeModule = loadPatientWithImages(casePatient, true);
			if(!canChangeModule)
			{
				JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY, ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				try{
					if(orthoCases == null || orthoCases.isEmpty())
					{
						RxLogWriter.writeLogMsg("Could not determine Model Analyzer case ID to open");
					}
					else
					{
						ImageInfo imInfo = new ImageInfo();
						imInfo.setImageID(orthoCases.get(0));

						CImage cimage = m_ImagingProxy.getCImage(imInfo, true, false);
						CDecodedImage cdi = new CDecodedImage(cimage);
						m_App.openImage(cdi);
					}
				}catch(Exception e){
					RxLogWriter.writeStackTrace(e);
				}
			}
		});
	}

	
	/**
	 * Fetches the case content from server, if missing, for re-populating the case object and
	 * in particular, maps case contents with existing Romexis images, so that
	 * the images can be opened.
	 */
	private CCloudCase resetCloudCaseContents(CCloudCase caseObj)
	{

		try{
			RxLogWriter.writeLogMsg("Re-fetching case content data to open images...");
			// getCPatient resolves the patient; the content XML is fetched from the cloud only
			// when no 2D content is parsed yet.
			CPatient casePatient = getCPatient(caseObj);
			if(caseObj.getContent() == null){
				InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
				caseObj.setEncryptedContentXML(encCaseXMLStream);
			}
			CloudContent cCont = caseObj.getContent();
			
			if(casePatient != null && cCont != null)
			{
				LinkedList<ImageInfo> imInfosXml = cCont.getImageInfos();
				LinkedList<CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
				
				//Let's add patient images from Romexis DB by checking also the imageUID,  and then we add the image ID of that item image to the ImageInfo
				ImageInfo info = new ImageInfo();
				int patientId = casePatient.getPersonID();
				info.setPatientID(patientId);
				LinkedList<ImageInfo> patientsImageInfosDb = m_ImagingProxy.selectImageInfo(info);;
				// Each package item is matched to a stored image of this patient with the same
				// UID, and the first match's ID is written into the XML image info at the same
				// index, so both lists must stay in the same order.
				for(int i = 0; i < pojoLists.size(); i++)
				{
					CImagePOJOLists cimagePOJO = pojoLists.get(i);
					LinkedList<ImageAttrib> iattr = cimagePOJO.getImageAttribs();
					String fileXmlUID = findImageInstanceUID(iattr);
					ImageAttrib attrib = new ImageAttrib();
					attrib.setAttribType(3);
					attrib.setStringValue(fileXmlUID);
					LinkedList<ImageAttrib> imageUIDsDb = m_ImagingProxy.selectImageAttrib(attrib);
					if(fileXmlUID != null)
					{
						//The first UID match that belongs to this patient wins
						uidMatch:
						for (ImageAttrib imgAttrib : imageUIDsDb)
						{
							int imageIdDb = imgAttrib.getImageID();
							for (ImageInfo inf : patientsImageInfosDb){
								if(inf.getImageID() == imageIdDb){
									imInfosXml.get(i).setImageID(imageIdDb);
									break uidMatch;
								}
							}
						}
					}
					else
					{
						RxLogWriter.writeLogMsg("DEBUG: No UID found in case content for c case im: "+cimagePOJO.getImageID());
					}
				}				
				
				// Every XML image info is then sorted into the case lists by the same priority as
				// process2DContentImport, whether or not a stored image was matched for it.
				int i=0;
				//Now we have mapped the Romexis IDs for each case content
				for(ImageInfo imInfo : imInfosXml)
				{
					boolean isCadCamCasefile = false;
					boolean isSmileDesignCasefile = false;
					if(imInfo.getImageType() == 9 
							&& imInfo.getImageSubType() == 130)
						isCadCamCasefile = true;
					try
					{
						// Check to see if this binary file is Smile Design
						CImagePOJOLists cimagePOJO = pojoLists.get(i);
						LinkedList<ImageAttrib> attributes = cimagePOJO.getImageAttribs();
						if(attributes != null)
						{
							CImage tempCimage = new CImage(imInfo, null);
							tempCimage.setAttributes(attributes);
							if(tempCimage.isSmileDesignSmilePhotoImage())
								isSmileDesignCasefile = true;
						}

					}
					catch(Exception e)
					{
						RxLogWriter.writeLogMsg("Failed to parse is case Smile design.");
					}
					
					if(isCadCamCasefile)
							caseObj.addCADCAMFile(imInfo);
					else if(isSmileDesignCasefile)
							caseObj.addSmileDesignFile(imInfo);
					else if(imInfo.getImageType() == 9){
						caseObj.addBinaryFile(imInfo);
					}
					else if(imInfo.getImageType() == 12) 
						caseObj.addOrthoFile(imInfo);
					else
						caseObj.add2dImage(imInfo);	
					i++;
				}
			}
			else
			{
				RxLogWriter.writeLogMsg("Cloud: (re-)populating 2d/file content failed, patient or content could not be mapped");
			}
		}catch(Exception ex){
			RxLogWriter.writeStackTrace(ex);
			RxLogWriter.writeLogMsg("Cloud: open 2d/file error: "+ex.getMessage());
		}
		//After adding all data, we return the cloud object
		return caseObj;
		
	}
	
	/**
	 * Retrieves the patient object (and creates the Romexis resource object) for use and frontend
	 */
	private CPatient getCPatient(CCloudCase caseObj)
	{
		// Lookup order: the case's CPatient, else its Person, else a lookup by patient ID, else
		// the first patient whose cloud UUID attribute matches; a Person found this way is wrapped
		// in a new CPatient and stored on the case.
		CPatient cpatient = null;
		Person patient = null;
		if(caseObj.getCPatient() != null)
			cpatient = caseObj.getCPatient();
		else if(caseObj.getPatient() != null)
			patient = caseObj.getPatient();
		//by patient id
		
		if(patient == null)
		{
			patient = getPatientById(caseObj.getPatientId());
			caseObj.setPatient(patient);
		}
		//By possibly recycled UUID
		if(patient == null && caseObj.getPatientUUID() != null)
		{
			LinkedList<Person> patientWithUID = getPatientByPatientUUID(caseObj.getPatientUUID());
			if(patientWithUID != null && !patientWithUID.isEmpty())
			{
				patient = patientWithUID.getFirst();
				if(patient != null)
					caseObj.setPatient(patient);
			}
		}

		if (cpatient == null && patient != null)
		{
			cpatient = new CPatient(patient, null);
			caseObj.setCPatient(cpatient);
		}
		
		return cpatient;
		
	}
	
	private Person getPatientById(int patientId)
	{
		Person patient = null;
		
		
		// A non-positive ID gives null with a warning; several rows are only logged and the first
		// is used.
		if (patientId > 0)
		{
			Person patient2 = new Person();
			patient2.setPersonID(patientId);
			LinkedList<Person> list = null;				
			try
			{
				list = m_ResourceProxy.selectPerson(patient2);
			}
			catch (RemoteException e)
			{
				RxLogWriter.writeStackTrace(e);
			}catch(Exception e){
				RxLogWriter.writeStackTrace(e);
			}
			if (list != null && list.size() > 0)
			{
				if (list.size() > 1)
					RxLogWriter.writeLogMsg("WARN: multiple patients found with id: " + patientId);
				patient = list.getFirst();
			}
		}
		else
		{
			RxLogWriter.writeLogMsg("WARN: Patient not found with id: " + patientId);
		}
		
		return patient;
	}
	
	private LinkedList<Person> getPatientByPatientUUID(String patientUUID)
	{
		// Returns null for a missing UUID, otherwise a possibly empty list of persons whose type
		// 127 attribute in status 1 or 2 holds the UUID, with one person lookup per attribute.
		if(patientUUID == null || patientUUID.isEmpty())
		{
			return null;
		}
		LinkedList<Person> patientsWithUID = new LinkedList<Person>();
		PersonAttrib attrib = new PersonAttrib();
		attrib.setAttribType(127);
		attrib.setStringValue(patientUUID);
		
		LinkedList<PersonAttrib> attribs = null;
		try {
			attribs = getPersonAttribsOfType(attrib, true, false);
			if(attribs != null && attribs.size() > 1)
				RxLogWriter.writeLogMsg("WARN: multiple potential patients found with cloud UUID: " + patientUUID);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(attribs != null && !attribs.isEmpty())
		{
			for (PersonAttrib personAttrib : attribs) {
				int patientId = 0;
				if(attribs != null && !attribs.isEmpty())
				{
					patientId = personAttrib.getPersonID();
				
				}
				Person patient = null;
				if (patientId > 0)
				{
					Person patient2 = new Person();
					patient2.setPersonID(patientId);
					LinkedList<Person> list = null;				
					try
					{
						list = m_ResourceProxy.selectPerson(patient2);
					}
					catch (RemoteException e)
					{
						RxLogWriter.writeStackTrace(e);
					} catch (Exception e1) {
						RxLogWriter.writeStackTrace(e1);
					}
					if (list != null && list.size() > 0)
					{
						if (list.size() > 1)
							RxLogWriter.writeLogMsg("WARN: multiple patients found with id: " + patientId);
						patient = list.getFirst();
						patientsWithUID.add(patient);
					}
				}
				else
				{
					RxLogWriter.writeLogMsg("WARN: Patient not found with id: " + patientId);
				}
			}
						
		}
		return patientsWithUID;
	}
	
	private LinkedList<PersonAttrib> getPersonAttribsOfType(PersonAttrib attrib, boolean findAlsoUpdated, boolean findAlsoInactivated) {
		// The first query uses whatever status the example already has, then statuses 2 and 5 as
		// flagged; the example's status is changed in place. A failure returns what was collected
		// so far.
		LinkedList<PersonAttrib> attribList = new LinkedList<PersonAttrib>();
		try {
			attribList.addAll(selectPersonAttrib(attrib));
			
			if(findAlsoUpdated) {
				attrib.setStatus(2);
				attribList.addAll(selectPersonAttrib(attrib));
			}
			
			if(findAlsoInactivated) {
				attrib.setStatus(5);
				attribList.addAll(selectPersonAttrib(attrib));
			}
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud personAttrib fetch failed: " + e.getMessage());
		}
		
		return attribList;
	}
	
	/**
	 * Thin pass-through to the resource proxy.
	 */
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib qpersonAttr) throws RemoteException, Exception {
		return m_ResourceProxy.selectPersonAttrib(qpersonAttr);
	}
	
	private boolean openCloudCase3dContent(CCloudCase caseObj, boolean askToOpen) {
		
		// The case is rebuilt when the patient or 3D data is missing; opening then prefers ortho
		// cases, then CAD/CAM cases, then the 3D image or model.
		if (caseObj.getPatient() == null || !caseObj.has3dData()) {
			caseObj = resetCloudCase3dContents(caseObj);
		}
		
		if (caseObj.getPatient() == null) {
			RxLogWriter.writeLogMsg("Cloud open 3D error, failed to retrieve patient");
			return false;
		}
		
		CPatient casePatient = caseObj.getCPatient();

		if (askToOpen && !askToOpenCase(casePatient.getFirstName() + " " + casePatient.getLastName() , caseObj.getSenderEmail())) {
			return false;
		}
		
		/* Open cases */
		
		ArrayList<Integer> cadcamCases =  caseObj.getImageIDsCADCAMcase();

		ArrayList<Integer> orthoCases =  caseObj.getImageIDsOrthoCase();
		if (orthoCases.size() > 0) {
			openOrthoCase(casePatient, orthoCases);
		}
		else if (cadcamCases.size() > 0) {
			openCadCamCase(casePatient);		
		}
		else {
			open3dCaseImage(caseObj);
		}

		return true;
		
	}

	private CCloudCase resetCloudCase3dContents(CCloudCase caseObj)  {
		try {
			// getCPatient resolves the patient; the content XML is fetched only when no 3D content
			// is parsed yet.
			CPatient cpatient = getCPatient(caseObj);
			if (caseObj.getContent3D() == null) {
				InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
				caseObj.setEncryptedContentXML(encCaseXMLStream);
			}

			CloudContent3D cCont = caseObj.getContent3D();

			if (cpatient != null && cCont != null) {
				String cluodCaseId = caseObj.getCaseId();    			
				ArrayList<Integer> case3dImageIDs = new ArrayList<Integer>();
				ArrayList<Integer> orthoCaseIDs = new ArrayList<Integer>();

				LinkedList<ImageAttrib> iattr = cCont.getImageAttribs();
				String fileUID = findImageInstanceUID(iattr);

				if (fileUID != null && !fileUID.isEmpty()) {
					ImageAttrib imUIDattrib = new ImageAttrib();
					imUIDattrib.setAttribType(3);
					imUIDattrib.setStringValue(fileUID);

					LinkedList<ImageAttrib> idAttribList =  m_ImagingProxy.selectImageAttrib(imUIDattrib);

					// An image counts for the case when it belongs to the patient, carries the
					// package UID and has a type 105 attribute with this case's ID; type 12 goes
					// to the ortho list, others to the 3D list, and duplicates are skipped.
					for (ImageAttrib imgAttrib : idAttribList) {
						int imageId = imgAttrib.getImageID();

						if (!case3dImageIDs.contains(imageId) && !orthoCaseIDs.contains(imageId)) {

							ImageInfo info = new ImageInfo();
							info.setPatientID(cpatient.getPersonID());
							info.setImageID(imageId);

							LinkedList<ImageInfo> patientsImageInfosWithUUID = m_ImagingProxy.selectImageInfo(info);
							LinkedList<ImageAttrib> caseIdAttribList = getImageAttribsOfType(105, imageId, cluodCaseId, 0, true, true);

							if (patientsImageInfosWithUUID != null && patientsImageInfosWithUUID.size() > 0 && 
									caseIdAttribList != null && caseIdAttribList.size() > 0) {

								ImageInfo imInfo = patientsImageInfosWithUUID.getFirst();

								if (imInfo.getImageType() == 12) {
									orthoCaseIDs.add(imageId);
								}
								else {
									case3dImageIDs.add(imageId);
								}
							}
						}
					}	
				}
				else {
					RxLogWriter.writeLogMsg("No UID for 3D content detected.");
				}
				
				/* Handle STL models here */

				ArrayList<Integer> stlImageIDs=new ArrayList<Integer>();
				// Models are found by type 105 attributes holding the case ID, and also the file
				// name without suffix when that differs, e.g. case ID "A17" with file "A17_v2.zip"
				// also searches "A17_v2"; only the patient's type 8 images count.
				String caseName=getFilenameWithoutSuffix(caseObj.getFileName());
				LinkedList<ImageAttrib> cloudIDattribs=getImageAttribsOfType(
						105, -1, cluodCaseId, 0, true, true);
				if (!cluodCaseId.equalsIgnoreCase(caseName))
					cloudIDattribs.addAll(getImageAttribsOfType(
						105, -1, caseName, 0, true, true));
				for (ImageAttrib imgAttrib : cloudIDattribs) {
					int imageId=imgAttrib.getImageID();

					// Get the patient's surface model images whose image id
					// matches the image id of the attrib
					ImageInfo info = new ImageInfo();
					info.setPatientID(cpatient.getPersonID());
					info.setImageID(imageId);
					info.setImageType(8);

					LinkedList<ImageInfo> patientsImageInfosWithCloudID =
							m_ImagingProxy.selectImageInfo(info);

					for (ImageInfo stlImInfo : patientsImageInfosWithCloudID) {
						if (!stlImageIDs.contains(stlImInfo.getImageID())) 
							stlImageIDs.add(stlImInfo.getImageID());
					}
				}				
				
				// The three lists replace the case's lists, even when they are empty.
				caseObj.setImageIDs3d(case3dImageIDs);
				caseObj.setImageIDsOrthoCase(orthoCaseIDs);
				caseObj.setImageIDsSTL(stlImageIDs);
			}
			else {
				RxLogWriter.writeLogMsg("Cloud: (re-)populating 3d content failed, patient or content could not be mapped");
			}
		}
		catch (Exception ex) {
			RxLogWriter.writeStackTrace(ex);
			RxLogWriter.writeLogMsg("Cloud: open 3d error " + ex.getMessage());
		}
		return caseObj;
	}
		
	/**
	 * Sets all optional image content for the case (attachment) object
	 * for viewing: loads the content XML if needed, updates the internal
	 * status, populates the case data from the image ids and lists or resets
	 * the unimported content.
	 */
	public void populateCaseContentsForViewing(CCloudCase caseObj) {
		// Content XML is fetched only when nothing is parsed, nothing is referenced and the data
		// type is not 1.
		if (caseObj.getContent() == null && caseObj.getContent3D() == null &&
			!caseObj.hasDataOrReferences() && caseObj.getDataType() != 1) {
			InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
			caseObj.setEncryptedContentXML(encCaseXMLStream);
		}
		
		// Internal status 28 becomes 31 when the case holds neither data nor content, otherwise
		// 29.
		if (caseObj.getInternalStatus() == 28) {
			if (!caseObj.has2dData() && !caseObj.has3dData() &&
				!caseObj.has2dContent() && !caseObj.has3dContent()) {
				caseObj.setInternalStatus(31);
			}
			else {
				caseObj.setInternalStatus(29);
			}
		}
		
		ArrayList<CImage> importedImagesPerCloudId = new ArrayList<CImage>();
		if (caseObj.getCaseId() != null && !caseObj.getCaseId().isEmpty()) {
			importedImagesPerCloudId = getCImagesFromDbByCloudId(caseObj.getCaseId());
		}
		
		populateCaseDataFromIds(caseObj, importedImagesPerCloudId);
				
		// In a development environment the unimported-content list is always computed; otherwise
		// only when the case has no image data.
		boolean devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
		
		if (caseObj.hasImageData() && !devEnv) {
			caseObj.resetUnimportedContent();
		}
		else {
			listUnimportedData(caseObj, importedImagesPerCloudId);
		}
	}
  
  private void populateCaseDataFromIds(CCloudCase caseObj, ArrayList<CImage> importedImagesPerCloudId) {
	  // Repopulates from the content only when nothing is referenced, the data type is neither 1
	  // nor 2, and the internal status is outside 25 to 29.
	  if (!caseObj.hasDataOrReferences() && caseObj.getDataType() != 2 &&
		   caseObj.getDataType() != 1 &&
		  caseObj.getInternalStatus() != 29 &&
		  caseObj.getInternalStatus() != 28 &&
		  caseObj.getInternalStatus() != 25 &&
		  caseObj.getInternalStatus() != 26 &&
		  caseObj.getInternalStatus() != 27) {
			RxLogWriter.writeLogMsg("Linked content of Cloud case (" + caseObj.getCaseId() + ") was missing. Repopulating now...");
			resetCloudCaseContents(caseObj);
			resetCloudCase3dContents(caseObj);
	  }
	  
	  ArrayList<Integer> image2dIDs = caseObj.getImageIDs2d();
	  ArrayList<Integer> image3dIDs = caseObj.getImageIDs3d();
	  ArrayList<Integer> binaryIDs = caseObj.getImageIDsBinary();
	  ArrayList<Integer> orthoIDs = caseObj.getImageIDsOrthoCase();
	  ArrayList<Integer> cadCamIDs = caseObj.getImageIDsCADCAMcase();
	  ArrayList<Integer> smileDesignIDs = caseObj.getImageIDsSmileDesignCase();
	  ArrayList<Integer> stlIDs = caseObj.getImageIDsSTL();
	  
	  // The 2D flag is cleared first and set again below only when 2D IDs exist.
	  caseObj.setIs2dCase(false);
	  
	  // Clear the image, attachment and surface model lists when their sizes
	  // no longer match the id lists, so that they are populated again
	  if (caseObj.getInternalStatus() != 0 &&
			  caseObj.getInternalStatus() != 21) { 
		  // Outside statuses 0 and 21, a list whose size no longer matches its ID list is cleared
		  // so it is filled again below.
		  if (caseObj.getImageList() != null && image2dIDs.size() != caseObj.getImageList().size()) {
			  caseObj.setImageList(new LinkedList<CDecodedImage>());  	
		  }		  
		  if (caseObj.getAttachmentList() != null && binaryIDs.size() != caseObj.getAttachmentList().size()) {
			  caseObj.setAttachmentList(new LinkedList<CDecodedImage>());
		  }		  
		  if (caseObj.getSurfaceModels() != null && stlIDs.size() != caseObj.getSurfaceModels().size()) {
			  caseObj.setSurfaceModels(new LinkedList<CImage>());
		  }
	  }
	  
	  		  
	  // Each ID (zero skipped) is loaded as a status 1 image using the last matching info; an
	  // exception ends that kind's loop but not the others. 2D and binary entries are
	  // de-duplicated by image ID.
	  if (image2dIDs != null && !image2dIDs.isEmpty()) {
		  caseObj.setIs2dCase(true);
		  try {
			  for (Integer id : image2dIDs) {
				  if (id == 0) {
					  continue;
				  }
				  
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);
				  
				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating 2D images but list was empty");
				  }
				  
				  if (cimage != null) {
					  LinkedList<CDecodedImage> imagesOnList = caseObj.getImageList();
					  boolean isAlreadyOnList = false; 
					  if (imagesOnList != null) {
						  for (CDecodedImage cdimageOnList : imagesOnList) {
							  if (cdimageOnList.getImageID() == cimage.getImageID()) {
								  isAlreadyOnList = true;
							  }
						  }
					  }
					  
					  if (!isAlreadyOnList) {
						  CDecodedImage cdImage = new CDecodedImage(cimage);
						  caseObj.addToImageList(cdImage);
					  }
				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }	  
	  
	  if (image3dIDs != null && !image3dIDs.isEmpty()) {
		  try {
			  for (Integer id : image3dIDs) {
				  if (id == 0) {
					  continue;
				  }
				  
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating 3D images but list was empty");
				  }

				  if (cimage != null) {
					  // The case keeps a single 3D, ortho and smile design image, so with several
					  // IDs the last one loaded wins.
					  caseObj.setImage3D(cimage);
				  }			  
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }		  
	  }
	  
	  if (orthoIDs != null && !orthoIDs.isEmpty()) {
		  try {
			  for (Integer id : orthoIDs) {
				  if (id == 0) {
					  continue;
				  }
				  
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating Ortho cases but list was empty");
				  }

				  if (cimage != null) {
					  caseObj.setOrthoCase(cimage);
				  }			  
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }		  
	  }		  
	  
	  if (binaryIDs != null && !binaryIDs.isEmpty()) {
		  try {
			  for (Integer id : binaryIDs) {
				  if (id == 0) {
					  continue;
				  }
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, false);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating binary files but list was empty");
				  }

				  if (cimage != null) {
					  LinkedList<CDecodedImage> binarysOnList = caseObj.getAttachmentList();
					  boolean isAlreadyOnList = false; 
					  if (binarysOnList != null) {
						  for (CDecodedImage cdimageOnList : binarysOnList) {
							  if (cdimageOnList.getImageID() == cimage.getImageID()) {
								  isAlreadyOnList = true;
							  }
						  }
					  }

					  if (!isAlreadyOnList) {
						  CDecodedImage cdImage = new CDecodedImage(cimage);
						  caseObj.addBinaryOrAttachmentToList(cdImage);
					  }
				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }

	  }

	  if (cadCamIDs != null && !cadCamIDs.isEmpty()) {
		  try {
			  for (Integer id : cadCamIDs) {
				  if (id == 0) {
					  continue;
				  }
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, false);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating CAD/CAM cases but list was empty");
				  }

				  if (cimage != null) {

					  // For each CAD/CAM case image, its models come from the images found by
					  // cloud ID: type 8 images of the case patient whose type 625 int value
					  // equals this case image's ID, added unless already on the case.
					  CadCamCaseObj ccCaseObj = new CadCamCaseObj(cimage);
					  caseObj.setTransientCadCamCase(ccCaseObj);
					  try { 
						  LinkedList<CImage> smImages = new LinkedList<CImage>();
						  LinkedList<CImage> modelsInCase = caseObj.getSurfaceModels();

						  if (importedImagesPerCloudId != null) {
							for (CImage existingCImage : importedImagesPerCloudId) {
								if (existingCImage != null) {
									ImageInfo imageInfo = existingCImage.getImageInfo();
									

									ImageAttrib parentRefAttr = existingCImage.getAttrib(625);

									if (parentRefAttr != null && parentRefAttr.getIntValue() == cimage.getImageID() &&
											 existingCImage.getImageType() == 8 && imageInfo != null &&
											 imageInfo.getPatientID() == caseObj.getPatientId()) {
										smImages.add(new CImage(existingCImage));										
									}
								}
							}
						  }

						  if (smImages != null && !smImages.isEmpty()) {
							  for (CImage cadcamModel : smImages) {
								  boolean addTolist = true;
								  if (modelsInCase != null) {
									  for (CImage cimInCase : modelsInCase) {
										  if (cimInCase.getImageID() == cadcamModel.getImageID()) {
											  addTolist = false;
										  }
									  }
								  }

								  if (addTolist) {
									  caseObj.addSurfaceModel(cadcamModel);
								  }

							  }
						  }
					  }
					  catch (Exception e) {
						  e.printStackTrace();
					  }

				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }

	  }

	  if (smileDesignIDs != null && !smileDesignIDs.isEmpty()) {
		  try {
			  for (Integer id : smileDesignIDs) {
				  if (id == 0) {
					  continue;
				  }
				  
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);
				  
				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating SD images but list was empty");
				  }
				  
				  if (cimage != null) {
					  caseObj.setSmileDesignCase(cimage);				
				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
	  
	  if (stlIDs != null && !stlIDs.isEmpty()) {
		  try {
			  for (Integer id : stlIDs) {
				  if (id == 0) {
					  continue;
				  }
				  ImageInfo imInfoStub = new ImageInfo();
				  imInfoStub.setStatus(1);
				  imInfoStub.setImageID(id);
				  LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);

				  CImage cimage = null;
				  if (imInfos != null && !imInfos.isEmpty()) {
					  ImageInfo imInfo = imInfos.getLast();
					  cimage = m_ImagingProxy.getCImage(imInfo, false, true);
				  }
				  else {
					  RxLogWriter.writeLogMsg("Unexpected: Populating separate surfacemodels but list was empty");
				  }

				  if (cimage != null) {
					  LinkedList<CImage> surfaceModelsOnList = caseObj.getSurfaceModels();
					  boolean isAlreadyOnList = false; 
					  if (surfaceModelsOnList != null) {
						  for (CImage cimageOnList : surfaceModelsOnList) {
							  if (cimageOnList.getImageID() == cimage.getImageID()) {
								  isAlreadyOnList = true;
							  }
						  }
					  }

					  if (!isAlreadyOnList) {
						  caseObj.addSurfaceModel(cimage);	
					  }
				  }
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
  }

    private void listUnimportedData(CCloudCase cCase, ArrayList<CImage> importedImagesPerCloudId) {

        if (
                cCase == null || 
                cCase.getCaseId() == null
                )
            return;

        // Rebuilds the unimported list from scratch by comparing the package items with the images
        // stored under the case's cloud ID.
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

                for (int i = 0; i < imInfoList.size(); i++) {
                    ImageInfo imInfo = imInfoList.get(i);
                    CImagePOJOLists cImagePOJOLists = pojoLists.get(i);

                    if (cImagePOJOLists != null) {

                        String originalImageUID = cImagePOJOLists.getOriginalImageUUID();
                        String imageUID = getIncomingImageUID(cImagePOJOLists.getImageAttribs());

                        boolean matchingImageFound = false;

                        // An item counts as imported when a stored image has its UID or its
                        // original UID; for processed-image or smile design cases, the first
                        // stored image with a UID that is reached marks the item as imported.
                        for (CImage cimage : importedImagesPerCloudId) {

                            // attrib type 3: image UID
                            String dbImageUID = cimage.getStringAttrib(3);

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

                            // Kind of an unimported item: type 9 is a CAD/CAM file (subtype 130)
                            // or a binary file; type 4 is a smile design file (attribute 1112) or
                            // 2D; type 5 is listed only with subtype 2, as 2D; any other type is
                            // 2D.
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

            // For 3D content exactly one branch runs: a volume with attributes, else CAD/CAM
            // files, else separate models.
            if (
                    imInfo != null && 
                    cloudContent3D.getImageAttribs() != null && !cloudContent3D.getImageAttribs().isEmpty()
                    ) {

                String imageUID = getIncomingImageUID(cloudContent3D.getImageAttribs());
                boolean matchingImageFound = false;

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

                    // Type 12 is listed as an ortho case, type 5 with subtype 2 is not listed, and
                    // every other volume is a 3D file.
                    if (imInfo.getImageType() == 12) {
                        unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.ORTHO_CASE);
                    }
                    else if (imInfo.getImageType() == 5) {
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

                // A CAD/CAM file counts as imported when a stored image's UID equals its UUID
                // ignoring case; otherwise an existing CAD/CAM entry with that UID is updated, or
                // a new entry is added.
                for (String currUuid : cadcamFiles.keySet()) {

                    matchingImageFound = false;

                    for (CImage cimage : importedImagesPerCloudId) {

                        String dbImageUID = cimage.getStringAttrib(3);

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

                // Models are compared only when the case's model count differs from the package's;
                // a match is a substring either way on the stored original name, or the stored UID
                // inside the file name, e.g. stored "upper.stl" matches package "A17_upper.stl".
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
     * True as soon as any attribute has type 1112; a null list gives false.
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
     * Returns the first non-empty type 3 value, or null.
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

    private ArrayList<CImage> getCImagesFromDbByCloudId(String cloudId) {

        // Loads every image with a type 105 attribute holding the cloud ID in status 1, 2 or 5,
        // without pixels; each image ID is handled once even if several attributes point to it.
        ArrayList<CImage> insertedCloudImages = new ArrayList<CImage>();

        try {				

            boolean findAlsoUpdated = true;
            boolean findAlsoInactivated = true;
            LinkedList<ImageAttrib> cloudAttribs = getImageAttribsOfType(105, -1, cloudId, 0, findAlsoUpdated, findAlsoInactivated);

            for (ImageAttrib imageAttrib : cloudAttribs) {

                int imageId = imageAttrib.getImageID();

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

    private LinkedList<ImageAttrib> getImageAttribsOfType(int attribType, int imageId, String strValue, int intValue, boolean findAlsoUpdated, boolean findAlsoInactivated) {

        // Filters set only for a non-null string, positive int value and positive image ID, so -1
        // and 0 do not filter; results are appended for status 1, then 2 and 5 as flagged. Null
        // when the first query throws, a partial list when a later one does.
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

    public boolean directOpenCase(CCloudCase caseObj) {

        // Opens without the confirmation dialog; the result is logged on failure and returned.
        RxLogWriter.writeLogMsg("Opening case (" + caseObj.getCaseId() + ") that has istatus " + caseObj.getInternalStatus());

        boolean openSuccessful = openImportedCloudCase(caseObj, false);

        if (!openSuccessful) {
            RxLogWriter.writeLogMsg("Exception in 'direct case open': case istatus: " + caseObj.getInternalStatus());
        }

        return openSuccessful;
    }

    @Override
    public void onDownloadImportOpen(boolean onDownload, CCloudCase mainCaseObj) {

        // Walks the case chain in order: statuses 25, 27, 28 and 29 go through downloadImportOpen,
        // a status 31 case is only opened when not downloading, others are skipped. The patient
        // resolved for one case is passed on to the next.
        CPatient selectedPatient = mainCaseObj.getCPatient();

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

                        if (
                                caseObj.getInternalStatus() == 29 ||
                                caseObj.getInternalStatus() == 25 ||
                                caseObj.getInternalStatus() == 27 ||
                                caseObj.getInternalStatus() == 28
                                ) {

                            boolean openAfterImport = false;

                            try {
                                // Only the chain's latest case opens after import, and only when
                                // its multi-case has one sub-case and nothing was imported before
                                // it in this run.
                                if (
                                        java.util.Objects.equals(caseObj.getCaseId(), caseChain.getLatestSubCase().getCaseId()) &&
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
                                // the cloud is told too, or the case list's update clears it mid-import
                                m_CloudServices.updateCasePatient(caseObj, selectedPatient.getPerson());
                            }							

                            // A null patient ends the whole chain walk at once.
                            selectedPatient = downloadImportOpen(onDownload, caseObj, openAfterImport);

                            if (selectedPatient == null) {
                                RxLogWriter.writeLogMsg("Cloud DL/import/open aborting, no patient information available...");
                                return;
                            }

                            casesImported++;
                        }
                        else {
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
                // Without sub-cases in the chain the main case is processed alone and opened after
                // import.
                selectedPatient = downloadImportOpen(onDownload, mainCaseObj, true);	
            }
        }
        else {

            RxLogWriter.writeLogMsg("Cloud services: (" + (m_CloudServices != null) + "), multiCase Chain (" + (caseChain != null) + "). Opening main case...");

            selectedPatient = downloadImportOpen(onDownload, mainCaseObj, true);
        }
    }
    
    /**
     * Downloads, imports or opens the specified cloud case.
     * 
     * @param onDownload true if the case is to be downloaded
     * @param caseObj cloud case object
     * @param openAfterImport true if the case is opened after a successful import
     * @return the patient of the case, or null if the case object is missing
     */
    public CPatient downloadImportOpen(boolean onDownload, CCloudCase caseObj, boolean openAfterImport)
    {
        if (caseObj == null) {
            RxLogWriter.writeLogMsg("Aborting DL/import/open, case obj is missing...");
            return null;
        }
        // Modes: import when the internal status is 29, download when requested, open otherwise;
        // import and download can both be true.
        boolean onImport = caseObj.getInternalStatus() == 29;
        boolean onOpen = !onDownload && !onImport;
        RxLogWriter.writeLogMsg("Cloud case for DL(" + onDownload + ")/import(" + onImport + ")/open(" + onOpen + "): "
                + caseObj.getFileName() + " status:" + caseObj.getFileStatusStr());

        // The encrypted content XML is fetched when nothing is parsed, so the patient can be read
        // before the package is downloaded.
        if (caseObj.getContent() == null && caseObj.getContent3D() == null) {
            InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
            caseObj.setEncryptedContentXML(encCaseXMLStream);
        }
        
        boolean patientOkToContinue = false;
        boolean tryAgainAfterDl = false;
        if (caseObj.isContentParsingDone())
        {
            // No patient yet: findPatient asks the user only when not opening; for import or
            // download the patient is then found or created, while opening without a patient stops
            // here.
            if (caseObj.getPatient() == null) {
                fetchPatientFromCaseXml(onOpen, caseObj.getFileName(), caseObj); // asks the patient if already exists in database
                if (onImport || onDownload) { // for opening patient is not explicitly changed without user interaction
                    patientOkToContinue = selectOrCreateActivePatient(caseObj, true);
                } // else no explicit patient change
            } // caseObj.getPatient() != null
            else {
                CPatient currentPatient = m_App.getCurrentPatient();
                CPatient patient = caseObj.getCPatient();
                // The case patient is already open: Cancel stops, Close patient continues only if
                // closing succeeds, and Continue, like a closed dialog (-1), continues with the
                // open patient.
                boolean isCurrentlyOpen = currentPatient != null && patient != null && isSamePatient(currentPatient, patient);
                if (isCurrentlyOpen) {
                    int selection = askUserIfPatientAlreadyOpen();
                    if (selection == 0) { // cancel
                        patient = null;
                    } 
                    else if (selection == 1) { // close patient
                        boolean patientCloseOk = m_App.closePatientAndUpdatePanel();
                        if (!patientCloseOk) {
                            patient = null; // closing failed!
                        }
                    }
                } // else not current
                patientOkToContinue = patient != null;
            }
        } else { // content parsing not done
            RxLogWriter.writeLogMsg("Exception in content parsing from encrypted xml... Trying again after downloading the full package.");
            // When parsing failed the package is downloaded and imported anyway, since the import
            // reads the XML from the full package.
            tryAgainAfterDl = true;
        }
        
        if (patientOkToContinue || tryAgainAfterDl)
        {
            if (onDownload) {
                downloadAndImportCase(caseObj, onImport, openAfterImport);
            }
            else if (onImport) {
                if (caseObj.getPatient() == null && !tryAgainAfterDl) {
                    RxLogWriter.writeLogMsg("Import aborted due to lacking patient info/selection.. " + caseObj.getFileName());
                }
                else {
                    RxLogWriter.writeLogMsg("importing previously downloaded files.. " + caseObj.getFileName());
                    downloadAndImportCase(caseObj, onImport, openAfterImport);
                }
            }
            else if (caseObj.getPatient() == null || !openImportedCloudCase(caseObj, false))
            {
                // Open failed: file statuses 5 and 6 report that the case is no longer available;
                // otherwise the user may re-download, with the patient resolved and created first
                // when missing.
                if (caseObj.getFileStatus() == 5 || 
                        caseObj.getFileStatus() == 6)
                {
                    RxLogWriter.writeLogMsg("Cloud: Cloud patient no longer available in current database.");
                    JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_CASE_NO_AVAILABLE, ResBase.L_TALTALOR_ONLINE,
                            JOptionPane.ERROR_MESSAGE);
                } else
                {
                    RxLogWriter.writeLogMsg("Re-open file, status: " + caseObj.getFileStatus());
                    int opt = JOptionPane.showConfirmDialog(
                            m_MainFrame,
                            "<html>" + ResBase.MSG_CLOUD_CASE_NOT_FOUND + "<br />" + ResBase.MSG_LOAD_CLOUD_CASE_AGAIN
                                    + "?" + "</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
                    if (opt == JOptionPane.YES_OPTION) 
                    {
                        if (caseObj.getPatient() == null)
                        {
                            fetchPatientFromCaseXml(onDownload, caseObj.getFileName(), caseObj); // asks the patient if already exists in database
                            try {
                                processPatient(caseObj);
                            } catch (Exception e) {
                                RxLogWriter.writeLogMsg("Failed to process patient: " + e.getMessage());
                                RxLogWriter.writeStackTrace(e);
                            }
                        }
                        
                        RxLogWriter.writeLogMsg("Cloud: Already downloaded patient/case not found from current database. Downloading again.");
                        downloadAndImportCase(caseObj, onImport, openAfterImport); // redownload if imported earlier and opening failed
                    }
                }
            }
        }
        // The case's CPatient may be null here, and callers treat null as "stop".
        return caseObj.getCPatient();
    }

    /**
     * Selects or creates the patient of the case.
     * 
     * @return true if a patient was found or created
     */
    private boolean selectOrCreateActivePatient(CCloudCase caseObj, boolean isCloudImport)
    {
        // processPatient returns null when the user cancels the ID dialog or no stored record is
        // found; both are reported as a cancelled import, and a thrown failure shows a retry
        // message only for cloud imports.
        CPatient patient = null;
        try {
            patient = processPatient(caseObj);
            if (patient == null) { // possibly cancelled by user
                JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_IMPORT_CANCELLED, 
                        ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("Failed to process patient: " + e.getMessage());
            RxLogWriter.writeStackTrace(e);
            RxLogWriter.writeLogMsg("Cloud package import failed due to missing patient info. Package missing content? is cloud import: " + isCloudImport);
            if (isCloudImport) {
                JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_IMPORT_FAILED_PLEASE_RETRY, 
                        ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }
        return patient != null;
    }
    
    public static void main(String[] argh)
    {
        // Shows the patient-open dialog on its own; nothing else runs.
        askUserIfPatientAlreadyOpen();
    }
    
    private static int askUserIfPatientAlreadyOpen() {
        // Returns the chosen button's index: 0 Cancel, 1 Close patient, 2 Continue, or -1 when the
        // dialog is closed.
        String strMsg = "<html>" + ResBase.MSG_TARGET_PATIENT_OPEN + "<br /><br />" + 
                ResBase.MSG_PREVENT_LOSING_IMCOMING_CHANGES + "<br />" + ResBase.MSG_CAN_FORCE_CLOSE_AND_IMPORT + " " + ResApp.L_CLOSE_PATIENT + " <br />" + 
                ResBase.MSG_OTHERWISE_CONTINUE_IMPORT + " " + RxText.L_CONTINUE + "<br /><br /></html>";
        String[] ops ={RxText.L_CANCEL, ResApp.L_CLOSE_PATIENT, RxText.L_CONTINUE };
        int selection = JOptionPane.showOptionDialog(null, strMsg, ResBase.L_TALTALOR_ONLINE, 
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                null, ops, ops[0]);
        return selection;
    }

    private boolean isSamePatient(CPatient pat1, CPatient pat2)
    {
        // True only when the external IDs and both first and last names are equal, case-sensitive;
        // a null value on either side gives false.
        boolean extIdEquals = false;
        boolean nameEquals = false;
        if (pat1.getExternalID() != null && pat2.getExternalID() != null) {
            extIdEquals = pat1.getExternalID().equals(pat2.getExternalID());
        }
        if (pat1.getLastName() != null && pat2.getLastName() != null) {
            boolean isSame = pat1.getLastName().equals(pat2.getLastName());
            if (isSame && pat1.getFirstName() != null && pat2.getFirstName() != null) {
                nameEquals = pat1.getFirstName().equals(pat2.getFirstName());
            }
        }
        return extIdEquals && nameEquals;
    }

    private void fetchPatientFromCaseXml(boolean onOpen, String zipFilename, CCloudCase caseObj)
    {
        Person xmlPatient = null;
        LinkedList<ImageAttrib> imAttribs = new LinkedList<ImageAttrib>();
        
        // For a 3D package the patient comes from the 3D content, falling back to the 2D content
        // and copying it into the 3D content; attributes come from the 3D content. Otherwise the
        // patient and the attributes of every 2D item come from the 2D content.
        if (CloudTools.isCloudPackage3D(caseObj.getFileType()))
        {
            if (caseObj.getContent3D()!=null)
            {
                try {
                    xmlPatient = caseObj.getContent3D().getPatient();
                } catch (Exception e) {
                    RxLogWriter.writeLogMsg("Failed to parse patient from 3d content, looking from 2d content... " + e.getMessage());
                }
                if (xmlPatient==null) {
                    xmlPatient = caseObj.getContent().getPatient();
                    if (xmlPatient!=null && caseObj.getContent3D() != null) {
                        caseObj.getContent3D().setPatient(xmlPatient);
                    }
                }
                imAttribs = caseObj.getContent3D().getImageAttribs();
            }
        }
        else if ( caseObj.getContent() != null) {
            xmlPatient = caseObj.getContent().getPatient();
            LinkedList<CImagePOJOLists> imPOJOLists = caseObj.getContent().getImagePOJOLists();
            imAttribs = new LinkedList<ImageAttrib>();
            for (CImagePOJOLists pojoList : imPOJOLists) {
                LinkedList<ImageAttrib> pojoImAttribs = pojoList.getImageAttribs();
                if (pojoImAttribs != null && !pojoImAttribs.isEmpty()) {
                    imAttribs.addAll(pojoImAttribs);
                }
            }
        }
        
        // The cloud case ID from the first type 105 attribute is passed to findPatient as a
        // fallback key for the image search.
        String bwCompatibleCloudCaseId = lookForCloudCaseId(imAttribs);
        Person dbPatient = null;
        try {
            if (xmlPatient != null) {
                dbPatient = findPatient(xmlPatient.getFirstName(), xmlPatient.getLastName(), xmlPatient.getDateOfBirth(),
                    xmlPatient.getExternalID(), onOpen, zipFilename, bwCompatibleCloudCaseId, caseObj.getPatientUUID()); // asks the patient if already exists in database 
                // The found person, or null, is written to the case through the cloud services, so
                // the case's patient reflects this lookup.
                m_CloudServices.updateCasePatient(caseObj, dbPatient);
            } else {
                RxLogWriter.writeLogMsg("Cloud: Patient in cloud content was null");
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("Cloud: Failed to check if patient already exists: " + e.getMessage());
            RxLogWriter.writeStackTrace(e);
        }
        
    }

    private String lookForCloudCaseId(LinkedList<ImageAttrib> imAttribs)
    {
        // Returns the value of the first type 105 attribute, or the empty string when there is
        // none.
        String cloudCaseId = "";
        for (ImageAttrib imAttrib : imAttribs) {
            if (imAttrib.getAttribType() == 105) { // cloud case id attribute
                cloudCaseId = imAttrib.getStringValue();
                break;
            }
        }
        return cloudCaseId;
    }

    protected void downloadAndImportCase(CCloudCase caseObj, final boolean onImport, boolean openAfterImport)
    {
        boolean importSuccessful = false;
        final String zipFilename = caseObj.getFileName();
        
        try 
        {
            // 1. download to server if not yet there with a matching checksum
            boolean downloadOK = m_CloudServices.isFileInServerDownloadDir(caseObj.getFileName());
            if (downloadOK) {
                String md5OnServer = m_CloudServices.getFileMd5OnServer(caseObj);
                downloadOK = md5OnServer != null && md5OnServer.equalsIgnoreCase(caseObj.getChecksum());
            }
            if (!downloadOK) {
                downloadOK = downloadFileOnServer(caseObj);
            }
            if (downloadOK) {
                // Internal statuses at the server: 30 before streaming to the client, 31 after the
                // import attempt (even a failed one), 27 when the download failed.
                updateInternalStatusAtServer(caseObj, 30);
                m_CloudServices.streamFileFromServerToClient(zipFilename);
                
                // 2. import to database
                importSuccessful = processAndImportCloudContent(caseObj, true);
                updateInternalStatusAtServer(caseObj, 31);
            } else { // !downloadOK
                RxLogWriter.writeLogMsg("Cloud: download failed (caseId: " + caseObj.getCaseId() + "), case file status: " + caseObj.getFileStatus() + " and istatus: " + caseObj.getInternalStatus());
                JOptionPane.showMessageDialog(null, ResBase.MSG_DL_FAILED_FILE_NOT_IN_CLOUD, ResBase.L_TALTALOR_ONLINE,
                        JOptionPane.ERROR_MESSAGE);
                updateInternalStatusAtServer(caseObj, 27);
            }
        } catch (Exception ex)
        {
            // Exceptions are logged without details; the finally block then handles the case as a
            // failed import.
            RxLogWriter.writeLogMsg("Failure in handling the dl process at Client");
        } finally
        {
            if (importSuccessful) // remove the local content in background and case object after import
            {
                // After success, the extract folder, the client's download copy and the server
                // transfer file are deleted on a background thread; failures are only logged.
                Thread removingImportTempDataThread = new Thread() {
                    public void run()
                    {
                        // a. extracted content folder
                        if (caseObj != null) {
                            String caseExtractPath = CloudTools.getExtractFolder(caseObj.getCaseId());

                            File extractDir = new File(caseExtractPath);
                            if (extractDir.exists() && extractDir.isDirectory()) {
                                if (!FileTools.deleteAllFiles(extractDir)) {
                                    RxLogWriter.writeLogMsg("Failed to delete extracted temp files in " + caseExtractPath);
                                }
                                if (extractDir.exists()) {
                                    extractDir.delete();
                                }
                            }
                        }
                        // b. downloaded file in the client's download folder
                        File fReceived = new File(CloudTools.getDownloadFolder() + zipFilename);
                        if (fReceived.exists()) {
                            RxLogWriter.writeLogMsg("Cloud dl: Deleting file:" + fReceived.getAbsolutePath());
                            if (!fReceived.delete()) {
                                RxLogWriter.writeLogMsg("Failed to delete file on client " + zipFilename);
                            }
                        } else {
                            RxLogWriter.writeLogMsg("Cloud dl: Could not find file \"" + zipFilename + "\" for deleting!");
                        }
                        // c. server transferred case object
                        if (!m_CloudServices.deleteTransferFileFromServer(zipFilename, 2)) {
                            RxLogWriter.writeLogMsg("Failed to delete file on server (maybe removed already) " + zipFilename);
                        }
                    }
                };
                removingImportTempDataThread.start();

                if (caseObj != null) {
                    RxLogWriter.writeLogMsg("Imported successfully case " + caseObj.getCaseId());
                    
                    // update UI/List view
                    m_CloudServices.addCaseImagesToCache(caseObj);
                    
                    // After caching the case images, the case view is reopened for the chain; the
                    // case is opened with a confirmation when requested and it has data, and its
                    // caches are then cleared.
                    if (m_cloudCaseManager != null) {
                        CloudMultiCaseChain caseChain = m_CloudServices.getCloudCaseChain(caseObj);
                        m_cloudCaseManager.openCaseView(caseChain, true);
                    }
                    
                    if (openAfterImport && caseObj.hasDataOrReferences()) {
                        openImportedCloudCase(caseObj, true);
                    }
                    caseObj.cleanCaches(); // don't keep imported data cached in caseObj
                }
            } else
            {
                RxLogWriter.writeLogMsg("Failed to import case file: " + (caseObj == null ? " case obj null!" : caseObj.getCaseId()));
                // Error code: "EC52i" plus the first six characters of a case ID longer than six,
                // e.g. "abcdef123" gives "EC52iabcdef"; the internal status is reset to 29 so the
                // import can be retried.
                String errorCode = caseObj == null ? "EC51n" : "EC52i";
                if (caseObj != null && caseObj.getCaseId() != null && caseObj.getCaseId().length() > 6) {
                    errorCode += caseObj.getCaseId().substring(0, 6);
                }
                JOptionPane.showMessageDialog(null, ResBase.E_CLOUD_IMPORT_FAILED
                        + ". " + ResBase.E_COULD_NOT_RETRIEVE_CONTENT + " (" + RxText.E_ERROR + " " + errorCode + ").", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                updateInternalStatusAtServer(caseObj, 29); // reset to import to trigger a retry
            }
            if (caseObj != null) { // clean up to release memory
                // The image data is torn down in every outcome to release memory.
                caseObj.tearDownImageData();
            }
        }
    }
    
    private boolean downloadFileOnServer(CCloudCase caseObj)
    {
        boolean downloadOK = false;
        RxLogWriter.writeLogMsg("Cloud: Downloading file on server " + caseObj.getFileName());
        // Sets internal status 26 before the server download.
        updateInternalStatusAtServer(caseObj, 26);

        int nRes = m_CloudServices.importFileWS(caseObj);
        String fileMd5OnServer = m_CloudServices.getFileMd5OnServer(caseObj);
        // Success when the server file's MD5 equals the checksum, or when the case has no
        // checksum, an MD5 is reported and the response was 200 or 206. Other response codes show
        // an error dialog; 200 or 206 with a missing or different MD5 sets status 27 and fails.
        if (fileMd5OnServer != null && !fileMd5OnServer.isEmpty() && fileMd5OnServer.equalsIgnoreCase(caseObj.getChecksum()))
        {
            downloadOK = true;
        } 
        else if (caseObj.getChecksum() == null && fileMd5OnServer != null && (nRes == 200 || nRes == 206)) {
            downloadOK = true;
        } 
        else if (nRes != 200 && nRes != 206)
        {
            showCloudErrorOnImport(nRes, caseObj.getFileName());
            downloadOK = false;
        } else
        {
            updateInternalStatusAtServer(caseObj, 27);
        }
        return downloadOK;
    }

    private void showCloudErrorOnImport(int nRes, String fileNameStr)
    {
        RxLogWriter.writeLogMsg("Cloud: Import failed for file " + fileNameStr + ". Error code " + nRes);
        final String HTML_BEGIN = "<html>";
        final String HTML_END = "</html>";
        final String HTML_BR = "<br />";
        // Codes 500, 503, 417 and 204 get specific texts; any other code gets a generic download
        // error dialog.
        if (nRes == 500)
        {
            JOptionPane.showMessageDialog(
                    m_MainFrame,
                    HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR + ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" + Integer.toString(nRes)
                            + "). " + ResBase.L_TRY_AGAIN_LATER + HTML_BR, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        } else if (nRes == 503)
        {
            JOptionPane.showMessageDialog(
                    m_MainFrame,
                    HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " "
                            + Integer.toString(nRes) + ")." + HTML_BR + ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        } else if (nRes == 417)
        {
            JOptionPane.showMessageDialog(
                    m_MainFrame,
                    HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " "
                            + Integer.toString(nRes) + ")." + HTML_BR + ResBase.E_UNDER_HEAVY_TRAFFIC + " " + ResBase.L_TRY_AGAIN_LATER
                            + HTML_END, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        } else if (nRes == 204)
        {
            JOptionPane.showMessageDialog(
                    m_MainFrame,
                    HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR + ResBase.E_NO_CONTENT_RECEIVED + " (" + RxText.E_ERROR + " "
                            + Integer.toString(nRes) + ")." 
                            + HTML_BR + ResBase.L_CHECK_NETWORK_AND_PROXY + HTML_END, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        }
        else {
            RxLogWriter.writeLogMsg("Cloud: Export failed. Error " + nRes);
            JOptionPane.showMessageDialog(m_MainFrame, ResBase.ERR_DOWNLOAD_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(nRes) + ")",
                ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);

        }
    }

    public void updateInternalStatusAtServer(CCloudCase caseObj, int internalStatus)
    {
        m_CloudServices.updateInternalStatus(caseObj, internalStatus);
    }

    public void setParentView(ICloudCaseView cloudCaseView)
    {
        // Must be called before imports that may need the pick-a-patient dialog in findPatient.
        m_cloudCaseView = cloudCaseView;
    }

	
}
