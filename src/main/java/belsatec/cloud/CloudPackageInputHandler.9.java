package belsatec.cloud;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;

import ralradex.res.RxText;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.tools.CImagePOJOLists;
import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;
import sellemex.typesg.ImageAttrib;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

public class CloudPackageInputHandler implements ICloudPackageInputHandler
{
    /** Main application. */
    private IRxApplication   m_App;
    private CloudServicesProxyFacade m_CloudServices;
    private final Frame      m_MainFrame;
    private ICloudCaseView   m_cloudCaseView;
    private CloudCaseManager m_cloudCaseManager;
    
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
        // A case with internal status 29 is treated as an import. Open mode applies only when the
        // caller did not ask for a download and the case is not in import state. Download and
        // import can both be true; the download branch below then takes precedence.
        boolean onImport = caseObj.getInternalStatus() == 29;
        boolean onOpen = !onDownload && !onImport;
        RxLogWriter.writeLogMsg("Cloud case for DL(" + onDownload + ")/import(" + onImport + ")/open(" + onOpen + "): "
                + caseObj.getFileName() + " status:" + caseObj.getFileStatusStr());

        // The encrypted content XML is fetched only when neither 2D nor 3D content is present yet,
        // so already parsed content is not fetched again.
        if (caseObj.getContent() == null && caseObj.getContent3D() == null) {
            InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
            caseObj.setEncryptedContentXML(encCaseXMLStream);
        }
        
        boolean patientOkToContinue = false;
        boolean tryAgainAfterDl = false;
        if (caseObj.isContentParsingDone())
        {
            if (caseObj.getPatient() == null) {
                fetchPatientFromCaseXml(onOpen, caseObj.getFileName(), caseObj); // asks the patient if already exists in database
                if (onImport || onDownload) { // for opening patient is not explicitly changed without user interaction
                    patientOkToContinue = selectOrCreateActivePatient(caseObj, true);
                } // else no explicit patient change
            } // caseObj.getPatient() != null
            else {
                CPatient currentPatient = m_App.getCurrentPatient();
                CPatient patient = caseObj.getCPatient();
                // A prompt is shown only when the case patient matches the open patient on both
                // external ID and full name.
                boolean isCurrentlyOpen = currentPatient != null && patient != null && isSamePatient(currentPatient, patient);
                if (isCurrentlyOpen) {
                    int selection = askUserIfPatientAlreadyOpen();
                    // Any other value keeps the patient and continues: Continue (2), or closing
                    // the dialog (-1).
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
            // If parsing failed, the flow still continues without a patient so that the full
            // package can be downloaded and handled.
            RxLogWriter.writeLogMsg("Exception in content parsing from encrypted xml... Trying again after downloading the full package.");
            tryAgainAfterDl = true;
        }
        
        if (patientOkToContinue || tryAgainAfterDl)
        {
            if (onDownload) {
                downloadAndImportCase(caseObj, onImport, openAfterImport);
            }
            else if (onImport) {
                // An import without a patient is aborted unless it is the retry after a failed
                // content parse.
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
                // For file statuses 5 and 6 the user only gets an error, with no offer to download
                // again.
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
                                // A failure here is only logged. The download below still runs.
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
        // This can be null on any path that ends without a patient, not only when the case object
        // is missing.
        return caseObj.getCPatient();
    }

    /**
     * Selects or creates the patient of the case.
     * 
     * @return true if a patient was found or created
     */
    private boolean selectOrCreateActivePatient(CCloudCase caseObj, boolean isCloudImport)
    {
        CPatient patient = null;
        try {
            patient = processPatient(caseObj);
            // A null result is treated as a user cancel. An exception means the package lacked
            // usable patient data, and the user is told only for a cloud import.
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
        // Shows the patient-open dialog on its own, outside the application.
        askUserIfPatientAlreadyOpen();
    }
    
    /**
     * Returns the index of the chosen button in ops: 0 Cancel, 1 Close patient, 2 Continue. It
     * returns -1 if the dialog is closed. Cancel is the default button.
     */
    private static int askUserIfPatientAlreadyOpen() {
        String strMsg = "<html>" + ResBase.MSG_TARGET_PATIENT_OPEN + "<br /><br />" + 
                ResBase.MSG_PREVENT_LOSING_IMCOMING_CHANGES + "<br />" + ResBase.MSG_CAN_FORCE_CLOSE_AND_IMPORT + " " + ResApp.L_CLOSE_PATIENT + " <br />" + 
                ResBase.MSG_OTHERWISE_CONTINUE_IMPORT + " " + RxText.L_CONTINUE + "<br /><br /></html>";
        String[] ops ={RxText.L_CANCEL, ResApp.L_CLOSE_PATIENT, RxText.L_CONTINUE };
        int selection = JOptionPane.showOptionDialog(null, strMsg, ResBase.L_TALTALOR_ONLINE, 
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                null, ops, ops[0]);
        return selection;
    }

    /**
     * Both the external ID and the first and last names must be non-null and equal
     * (case-sensitive). Any null field makes the patients count as different.
     */
    private boolean isSamePatient(CPatient pat1, CPatient pat2)
    {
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
        
        // For 3D packages the patient is read from the 3D content first. If that fails, the 2D
        // content is used and the patient is copied into the 3D content. If there is no 3D
        // content, no patient is read and the attribute list stays empty.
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
            // 2D packages spread attributes over several lists. They are merged into one list, and
            // null or empty lists are skipped.
            for (CImagePOJOLists pojoList : imPOJOLists) {
                LinkedList<ImageAttrib> pojoImAttribs = pojoList.getImageAttribs();
                if (pojoImAttribs != null && !pojoImAttribs.isEmpty()) {
                    imAttribs.addAll(pojoImAttribs);
                }
            }
        }
        
        String bwCompatibleCloudCaseId = lookForCloudCaseId(imAttribs);
        Person dbPatient = null;
        try {
            // The lookup result replaces the case patient even when it is null. On an exception
            // the case patient is left unchanged.
            if (xmlPatient != null) {
                dbPatient = findPatient(xmlPatient.getFirstName(), xmlPatient.getLastName(), xmlPatient.getDateOfBirth(),
                    xmlPatient.getExternalID(), onOpen, zipFilename, bwCompatibleCloudCaseId, caseObj.getPatientUUID()); // asks the patient if already exists in database 
                caseObj.setPatient(dbPatient);
            } else {
                RxLogWriter.writeLogMsg("Cloud: Patient in cloud content was null");
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("Cloud: Failed to check if patient already exists: " + e.getMessage());
            RxLogWriter.writeStackTrace(e);
        }
        
    }

    /**
     * Returns the value of the first matching attribute, or "" if there is none.
     */
    private String lookForCloudCaseId(LinkedList<ImageAttrib> imAttribs)
    {
        String cloudCaseId = "";
        for (ImageAttrib imAttrib : imAttribs) {
            if (imAttrib.getAttribType() == 105) { // cloud case id attribute
                cloudCaseId = imAttrib.getStringValue();
                break;
            }
        }
        return cloudCaseId;
    }

    /**
     * Order: make sure the server holds a copy whose checksum matches, then stream it to the
     * client, then import. A failed download leaves status 27 and a failed import leaves status
     * 31, but the finally block then sets status 29 in both cases.
     */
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
                // The checksum is compared case-insensitively. A missing server checksum forces a
                // new server-side download.
                downloadOK = md5OnServer != null && md5OnServer.equalsIgnoreCase(caseObj.getChecksum());
            }
            if (!downloadOK) {
                downloadOK = downloadFileOnServer(caseObj);
            }
            if (downloadOK) {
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
            RxLogWriter.writeLogMsg("Failure in handling the dl process at Client");
        } finally
        {
            if (importSuccessful) // remove the local content in background and case object after import
            {
                // Temporary data is removed on a separate thread while the UI update below runs.
                // The thread only reads the case ID and file name from the case, not its caches.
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
                                // File.delete on a directory succeeds only when it is empty, so
                                // this removes the folder only if all files were deleted.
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
                    
                    if (m_cloudCaseManager != null) {
                        CloudMultiCaseChain caseChain = m_CloudServices.getCloudCaseChain(caseObj);
                        m_cloudCaseManager.openCaseView(caseChain, true);
                    }
                    
                    // The case is opened only when requested and when it actually has data or
                    // references.
                    if (openAfterImport && caseObj.hasDataOrReferences()) {
                        openImportedCloudCase(caseObj, true);
                    }
                    caseObj.cleanCaches(); // don't keep imported data cached in caseObj
                }
            } else
            {
                RxLogWriter.writeLogMsg("Failed to import case file: " + (caseObj == null ? " case obj null!" : caseObj.getCaseId()));
                // Example: case ID "abcdef123" gives "EC52iabcdef". IDs of six characters or fewer
                // get no suffix.
                String errorCode = caseObj == null ? "EC51n" : "EC52i";
                if (caseObj != null && caseObj.getCaseId() != null && caseObj.getCaseId().length() > 6) {
                    errorCode += caseObj.getCaseId().substring(0, 6);
                }
                JOptionPane.showMessageDialog(null, ResBase.E_CLOUD_IMPORT_FAILED
                        + ". " + ResBase.E_COULD_NOT_RETRIEVE_CONTENT + " (" + RxText.E_ERROR + " " + errorCode + ").", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                updateInternalStatusAtServer(caseObj, 29); // reset to import to trigger a retry
            }
            // This runs after every attempt, successful or not, so image data is never kept after
            // this method.
            if (caseObj != null) { // clean up to release memory
                caseObj.tearDownImageData();
            }
        }
    }
    
    /**
     * Status 26 is set before the server-side request. Success requires a server checksum that
     * matches the case checksum. If the case has no checksum, any server checksum is accepted
     * together with result 200 or 206. With 200 or 206 but a mismatching checksum, status 27 is
     * set and false is returned without showing a dialog.
     */
    private boolean downloadFileOnServer(CCloudCase caseObj)
    {
        boolean downloadOK = false;
        RxLogWriter.writeLogMsg("Cloud: Downloading file on server " + caseObj.getFileName());
        updateInternalStatusAtServer(caseObj, 26);

        int nRes = m_CloudServices.importFileWS(caseObj);
        String fileMd5OnServer = m_CloudServices.getFileMd5OnServer(caseObj);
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
        // Result codes 500, 503, 417 and 204 get their own messages. Every other code gets the
        // generic download-failed dialog.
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
        m_cloudCaseView = cloudCaseView;
    }
}
