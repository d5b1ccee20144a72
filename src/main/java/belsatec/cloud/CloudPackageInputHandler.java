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

/**
 * Imports cloud case packages into the patient's imaging data. It reads case content from the
 * package xml, resolves the patient and the case creator, and then hands 2D and 3D content to
 * their own import steps.
 */
public class CloudPackageInputHandler implements ICloudPackageInputHandler {

    private IRxApplication m_App;
    private IResourceProxy m_ResourceProxy;
    private IImagingProxy m_ImagingProxy;

    private CloudServicesProxyFacade m_CloudServices;
    private IImagingServices m_ImagingServices;
    private I3DImagingServices m_ImagingServices3D;
    private ICadCamServices m_CadCamServices;
    private ISmileDesignServices m_SmileDesignServices;

    CUser m_currentUser;

    private final Frame m_MainFrame;

    private ICloudCaseView m_cloudCaseView;
    private CloudCaseManager m_cloudCaseManager;

    /**
     * The current user and the service providers are looked up once here, while the proxies and
     * the case manager are kept as passed in.
     */
    public CloudPackageInputHandler(Frame mainFrame, IRxApplication app, IResourceProxy resourceProxy,
                                    IImagingProxy imagingProxy, CloudCaseManager cloudCaseManager) {
        m_MainFrame = mainFrame;
        m_App = app;
        m_ResourceProxy = resourceProxy;
        m_ImagingProxy = imagingProxy;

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
        // A missing path or a non-regular file such as a directory aborts before any dialog is
        // shown, and null tells the caller that no case was created.
        if (zipFile == null || !zipFile.isFile()) {
            RxLogWriter.writeLogMsg("ERROR: No file was found to import: " + (zipFile != null ? zipFile.getPath() : "null"));
            return null;
        }
        String caseFileName = zipFile.getName();
        CCloudCase cCase = new CCloudCase(null, true,
                CloudServicesProxyFacade.STATUS_LABELS_MAP);
        cCase.setFileName(caseFileName);
        // The base of the file name becomes the case id, which later also names the extract
        // folder.
        String caseId = FileTools.getFilenameBase(caseFileName);
        RxLogWriter.writeLogMsg("importing case with id: " + caseId);
        cCase.setCaseId(caseId);
        if (cpatient != null) {
            cCase.setCPatient(cpatient);
        }
        cCase.setEncMethod(3);
        // The password is asked for only when the zip is protected. Cancel or blank input aborts
        // silently, and because the input is trimmed, leading or trailing spaces never reach the
        // password.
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
        // The path is built by plain concatenation, so the download folder string has to end with
        // a separator.
        File newFileLocation = new File(dlFolder + caseFileName);
        try {
            FileTools.copyFile(zipFile, newFileLocation);
        } catch (Exception e1) {
            RxLogWriter.writeStackTrace(e1);
        }

        String targetCaseName = cCase.getCaseId();
        // Extraction is given only the file name, not the original path, so it works on the copy
        // in the download folder.
        boolean extractSuccessful = CloudTools.extractZipFile(
                cCase.getFileName(),
                cCase.getTrasientCasePwd(),
                cCase.getCaseParams(),
                targetCaseName);

        // A failed extraction is reported but does not stop the import; any xml already in the
        // extract folder is still tried, and the failure dialog below follows if nothing imports.
        if (!extractSuccessful) {
            RxLogWriter.writeLogMsg("WARN Cloud package extraction failed.");
            JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_EXTRACTIO_FAILED_CHECK_PW,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        }

        String strExtractFolder = CloudTools.getExtractFolder(targetCaseName);
        LinkedList<File> xmlFilesInPackage = FileTools.findFilesFromFolder(
                new File(strExtractFolder), "xml", false);

        boolean importSuccessful = false;
        for (File xmlFile : xmlFilesInPackage) {
            try {
                cCase.setCaseId(targetCaseName);
                byte[] xmlBytes = null;
                try {
                    xmlBytes = FileTools.readAsBytes(xmlFile);
                } catch (IOException e) {
                    RxLogWriter.writeStackTrace(e);
                }
                // If reading fails, the bytes stay null and are still handed to the parser; any
                // exception is caught per file, so one bad xml does not stop the rest.
                cCase.populateContentDataFromXml(xmlBytes);

                // An xml with neither 2D nor 3D content is skipped.
                if (cCase.getContent() == null
                        && cCase.getContent3D() == null) {
                    RxLogWriter.writeLogMsg("No Cloud contents found from '" + xmlFile.getName() + "' - continuing...");
                    continue;
                }

                // The patient is resolved only while none is set, so every later xml in the
                // package imports to the same patient.
                if (cCase.getPatient() == null) {
                    fetchPatientFromCaseXml(true,cCase.getFileName(),cCase);
                    selectOrCreateActivePatient(cCase, false);
                }

                // The call comes before the OR so that every xml is processed even after an
                // earlier one succeeded, and one success is enough for the whole package.
                importSuccessful = processAndImportCloudContent(cCase, false) || importSuccessful;
            } catch (Exception e) {
                RxLogWriter.writeStackTrace(e);
            }
        }

        // Copied and extracted files are removed only on success; after a failure they stay in the
        // download and extract folders.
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
        // For a smile design import only 2D content is opened; otherwise 3D takes precedence when
        // the case has both.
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

    /**
     * With isCloudImport the creator is resolved and the zip extracted here; otherwise the package
     * is expected to be extracted already. Returns true when 2D or 3D content was imported.
     */
    public boolean processAndImportCloudContent(CCloudCase caseObj, boolean isCloudImport) {
        boolean isImportSuccessful = false;
        // For a local import this starts false, which skips the reload from the named xml path
        // below and leads to the scan of the extract folder instead.
        boolean extractSuccessful = isCloudImport;

        if (isCloudImport) {
            String userTrailId = caseObj.getCloudTrailId();
            // A null creator is still set on the case, and the import goes on.
            CUser externalUser = processExternalUser(userTrailId, caseObj.getSenderEmail());
            if (externalUser == null) {
                RxLogWriter.writeLogMsg("Exception: external user trail info NOT available in import.");
            }
            caseObj.setCaseCreator(externalUser);

            extractSuccessful = CloudTools.extractZipFile(caseObj.getFileName(), caseObj.getTrasientCasePwd(), caseObj.getCaseParams(), caseObj.getCaseId());
            // A failed extraction for data type 2 is not shown to the user.
            if (!extractSuccessful && caseObj.getDataType() != 2) {
                RxLogWriter.writeLogMsg("WARN Cloud package extraction failed.");
                JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_EXTRACTIO_FAILED,
                        ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            }
        }

        CloudContent cCont2D = caseObj.getContent();
        CloudContent3D cCont3D = caseObj.getContent3D();
        // Content is reloaded when none was parsed or parsing is not finished.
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

            // Second attempt: a cloud import fetches the encrypted content xml, while a local
            // import scans the extract folder recursively.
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
                    for (Iterator<File> xmlIterator = files.iterator();
                         xmlIterator.hasNext() && caseObj.getContent() == null && caseObj.getContent3D() == null; ) {
                        // The loop stops at the first xml that yields any 2D or 3D content.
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

            // Without content there is no patient lookup, and the import ends here.
            if ((cCont2D == null && cCont3D == null) || !caseObj.isContentParsingDone()) {
                if (isCloudImport)
                    RxLogWriter.writeLogMsg("Cloud case zip extraction failed... cannot continue import process.");
                else
                    RxLogWriter.writeLogMsg("No content found in current XML.");
                return false;
            }

            // The patient is resolved only within this reload path; a case whose content was
            // already parsed must bring its own patient, or the check below aborts.
            if (caseObj.getPatient() == null) {
                fetchPatientFromCaseXml(false,caseObj.getFileName(),caseObj);
                selectOrCreateActivePatient(caseObj, isCloudImport);
            }
        }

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
                // The 2D and 3D parts are imported independently, and either one succeeding counts
                // as success.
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
                    // The case is switched to the open patient object so later use sees the
                    // reloaded data.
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
                // Any exception leaves the result false.
                RxLogWriter.writeStackTrace(ex);
                RxLogWriter.writeLogMsg("Cloud: process import error: " + ex.getMessage());
            }
        }

        return isImportSuccessful;
    }

    // Finds the user with the given cloud trail ID (attrib type 320) or creates an external user for it
    private CUser processExternalUser(String userTrailId, String userEmail) {
        // A missing trail id is replaced by the MD5 of the sender email, so the same email finds
        // the same user on later imports. A null email ends in the catch with the id unchanged.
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
        personAttrib.setAttribType(320);
        personAttrib.setStringValue(userTrailId);
        LinkedList<PersonAttrib> personAttribs = null;
        try {
            personAttribs = m_ResourceProxy.selectPersonAttrib(personAttrib);
        } catch (Exception e1) {
            RxLogWriter.writeStackTrace(e1);
        }

        if (personAttribs != null && !personAttribs.isEmpty()) {
            // When several users carry the id, the last match is used.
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
            RxLogWriter.writeLogMsg("No user found for given cloud trail ID. Generating external User entry "
                    + userTrailId);
            // The new user is recorded as updated by the logged-in user, read here rather than
            // from the field.
            int currentUserPersonId = m_App.getCurrentUser().getPersonID();

            PersonAttrib personCloudTrailAttrib = new PersonAttrib();
            personCloudTrailAttrib.setAttribType(320);
            personCloudTrailAttrib.setStringValue(userTrailId);
            personCloudTrailAttrib.setUpdatedBy(currentUserPersonId);

            Person newCloudPerson = new Person();
            // The trail id is stored both as the external id and as an attribute of type 320, so
            // the lookup above finds this user next time.
            newCloudPerson.setExternalID(userTrailId);
            // The sender email serves as both first name and username.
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
                // If the insert fails, the error is logged and null is returned.
                externalCloudUser = m_ResourceProxy.insertUser(newCloudCUser);
            } catch (Exception e) {
                RxLogWriter.writeStackTrace(e);
            }
            RxLogWriter.writeLogMsg("External Cloud user generated.");
        }
        return externalCloudUser;
    }

    /**
     * An imageId of zero or less, or a null strValue, leaves that filter unset so any value
     * matches; status is always set to 1. Returns null if the query fails.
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
     * A patientId or imageId of zero or less leaves that filter unset. Returns null if the query
     * fails.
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
}
