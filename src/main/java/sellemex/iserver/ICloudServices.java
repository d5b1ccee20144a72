/*
 * Declares the remote calls a client makes on one cloud user's session kept by the server: login
 * state and keys, contacts, the case list, creating cases and moving case files. Because it
 * extends Remote, each call crosses the RMI connection and may throw RemoteException, and
 * arguments and results that are not remote objects travel as serialized copies. An upload runs in
 * two steps: moveFileFromClientToServer, then exportFileWS with the server path it returned. A
 * download runs the other way, with importFileWS filling the server's download folder.
 * moveFileFromClientToServer takes the whole file as one byte array, so the file is held in memory
 * in full on both ends of that call.
 */
package sellemex.iserver;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.cloud.ICloudCaselistWorker;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.ITransferInfo;
import romexis_lib_resource.typesg.Person;
import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CImage;
import sellemex.types.SerializableCloudCaseList;

/** One cloud user's services on the server: account, contacts, cases and their transfers. */
public interface ICloudServices extends Remote {

	/**
	 * Takes a user name, so it can be asked about a user other than the one getCurrentUser
	 * returns.
	 */
	boolean isAuthenticated(String cloudUsername) throws RemoteException;

	CloudResponseCarrier getAuthenticationResponse() throws RemoteException;

	/** The cloud user (e-mail) these services are for. */
	String getCurrentUser() throws RemoteException;

	void setPrivKey(String privKey) throws RemoteException;

	void setPubKey(String pubKey) throws RemoteException;

	String getUsersPublicKey(String cloudUsername) throws RemoteException;

	/**
	 * Takes the same argument as getUsersPublicKey but answers with a CloudResponseCarrier rather
	 * than a bare String.
	 */
	CloudResponseCarrier getUsersPublicKeyInResponse(String cloudUsername) throws RemoteException;

	/** Stores the user's public key in the cloud; the HTTP status. */
	int setUsersPublicKey(String keyString, String cloudUsername) throws RemoteException;

	/** The HTTP status of the cloud's test request (200 = alive). */
	int testConnection() throws RemoteException;

	String getKonakartId() throws RemoteException;

	String getSendersKonakartId(String caseFileName) throws RemoteException;

	CloudAccountInfo getCloudAccountInformation(String accountEmail) throws RemoteException;

	List<CloudContact> getContactList() throws RemoteException;

	List<CloudContact> searchContacts(String firstName, String lastName, String sendAddress, String company, String city) throws RemoteException;

	void setOrUpdateContact(String name, String sendAddress, String company, String city, int status) throws RemoteException;

	List<CloudContact> getCaseReceiversList(String caseId) throws RemoteException;

	SerializableCloudCaseList getCloudCasesList() throws RemoteException;

	/**
	 * Cases are found here by their file name, as in updateInternalStatus and updateCasePatient,
	 * while getCaseReceiversList takes a case ID.
	 */
	CCloudCaseBase getCloudCaseListObj(String fileName) throws RemoteException;

	void addToCloudCasesList(CCloudCaseBase caseObj) throws RemoteException;

	/** Reads the case list from the cloud again and tells the case-list workers. */
	void updateCloudCases() throws RemoteException;

	void updateInternalStatus(String fileName, int internalStatus) throws RemoteException;

	void updateCasePatient(String fileName, Person patient) throws RemoteException;

	void setCasesDateFrom(int casesDateFrom) throws RemoteException;

	int getCasesDateFrom() throws RemoteException;

	String getNewCloudCaseId() throws RemoteException;

	String getNewPatientUUID() throws RemoteException;

	CloudCaseParams getCloudCaseParams(String receiverEmail) throws RemoteException;

	/**
	 * Arguments are positional: seventeen parameters, eight of them Strings and seven booleans, so
	 * two swapped values of the same type still compile and land in the wrong field of the case.
	 */
	CloudResponseCarrier createCase(String caseFilename, String receiverEmail, int fileType, String caseId, CloudCaseParams encParams,
			String casePw, String patientName, String description, boolean isReverseCharged, boolean isSmileDesignExport,
			boolean isProcessed2dImages, String priorCaseId, boolean isMasterCase, String patientUUID, boolean isCadCamExport,
			boolean isBwCompatibleSelected, boolean anonymize) throws RemoteException;

	CloudResponseCarrier addReceiverData(String caseFilename, String receiverEmail, CloudCaseParams encParams, String casePw) throws RemoteException;

	boolean isFileOnServer(String fileName) throws RemoteException;

	/**
	 * A File crosses RMI as a serialized copy holding only its path; the client's file itself is
	 * not sent.
	 */
	boolean isFileOnServer(File file) throws RemoteException;

	/** Stores the bytes in the server's upload folder; the path there. */
	String moveFileFromClientToServer(byte[] data, String fileName) throws RemoteException;

	/**
	 * Pairs a case file name with an XML file already on the server; getXMLFileAsStream takes the
	 * same case file name.
	 */
	int setXMLFile(String caseFileName, String xmlFilePathOnServer) throws RemoteException;

	/** Uploads the case file to the cloud; the HTTP status. */
	int exportFileWS(String filenameOnServer, int fileType, ITransferInfo trInfo, boolean emailLinkPackage, String receiverEmail,
			String casePwd, boolean isLastCasePart, boolean isBwCompatible, int dataType) throws RemoteException;

	void retryUpload(CCloudCaseBase caseObj, long uploadRetryDelay, boolean manual) throws RemoteException;

	boolean hookListenerToUpload(String fileName, ITransferInfo trInfo) throws RemoteException;

	/** Downloads the case file from the cloud to the server's download folder; the HTTP status. */
	int importFileWS(String fileName, int startingByte, ITransferInfo trInfo) throws RemoteException;

	boolean hookListenerToDownload(String fileName, ITransferInfo trInfo) throws RemoteException;

	boolean isFileInDownloadDir(String fileName) throws RemoteException;

	String getFileMd5OnServerDlFolder(String fileName) throws RemoteException;

	SerializableRmiInputStream streamFileFromServerToClient(String fileName) throws RemoteException;

	SerializableRmiInputStream getXMLFileAsStream(String caseFileName) throws RemoteException;

	boolean deleteTransferFile(String caseFileName, int transferType) throws RemoteException;

	/**
	 * deleteTransferFile answers with a boolean and deleteFile with an int, so the two report
	 * their outcome differently.
	 */
	int deleteFile(String caseFile) throws RemoteException;

	void addImageListToCache(CImage cimage, boolean b1, boolean b2) throws RemoteException;

	/**
	 * The workers added here are those that updateCloudCases tells; removeCaselistWorker takes the
	 * same worker object back out.
	 */
	void addCaselistWorker(ICloudCaselistWorker worker) throws RemoteException;

	void removeCaselistWorker(ICloudCaselistWorker worker) throws RemoteException;
}
