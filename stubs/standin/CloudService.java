// Stand-in for the cloud behind the program's server (a case-exchange service that can't be had): its accounts, contacts, cases and files.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.cloud.ICloudCaselistWorker;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.ITransferInfo;
import ralradex.tools.RxTimeTools;
import romexis_lib_resource.typesg.Person;
import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.iserver.ICloudConnectionProxy;
import sellemex.iserver.ICloudServices;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CImage;
import sellemex.types.SerializableCloudCaseList;

/**
 * The cloud of the stand-in server: accounts (e-mail, password, public key, quota), their
 * contacts and case lists, and the case files, kept in the stand-in's data and its folder
 * "cloud". Users of one stand-in send cases to each other: an uploaded case shows up in each
 * receiver's list as downloadable (status 25), and their case-list workers are told.
 */
class CloudService {

	/** A cloud account with its contacts and its list of sent and received cases. */
	static class Account implements Serializable {
		private static final long serialVersionUID = 1L;
		String m_Email;
		String m_Password;
		String m_PublicKey;
		long m_QuotaBytes;
		int m_OrderStatus = 1;
		String m_KonakartId;
		int m_CasesDateFrom;
		final LinkedHashMap<String, CloudContact> m_Contacts = new LinkedHashMap<String, CloudContact>();
		/** By file name. */
		final LinkedHashMap<String, CCloudCaseBase> m_Cases = new LinkedHashMap<String, CCloudCaseBase>();
		/** The case passwords encrypted with a receiver's public key: of sent cases by "file name|receiver", of received ones (and the sender's own copy of sent ones) by file name. */
		LinkedHashMap<String, String> m_CasePws = new LinkedHashMap<String, String>();

		LinkedHashMap<String, String> casePws() {
			if (m_CasePws == null)
				m_CasePws = new LinkedHashMap<String, String>();
			return m_CasePws;
		}
	}

	private final StandInData m_Data;
	/** The logged-in services of each account, made once (one remote object per account). */
	private final Map<String, ICloudServices> m_Services = new HashMap<String, ICloudServices>();
	private final Map<String, UserServices> m_UserServices = new HashMap<String, UserServices>();
	private final Map<String, List<ICloudCaselistWorker>> m_Workers = new HashMap<String, List<ICloudCaselistWorker>>();

	CloudService(StandInData data) {
		m_Data = data;
	}

	private static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase();
	}

	Account account(String email) {
		return m_Data.m_CloudAccounts.get(key(email));
	}

	/** Adds an account unless there is one for the e-mail. */
	void addAccount(String email, String password, long quotaBytes) {
		if (account(email) != null)
			return;
		Account account = new Account();
		account.m_Email = email.trim();
		account.m_Password = password;
		account.m_QuotaBytes = quotaBytes;
		account.m_KonakartId = String.valueOf(m_Data.nextID());
		account.m_CasesDateFrom = RxTimeTools.getDateInt(60);
		m_Data.m_CloudAccounts.put(key(email), account);
	}

	/** The account's plan: its quota and whether its order is active (1) or not (0). */
	void setPlan(String email, long quotaBytes, int orderStatus) {
		Account account = account(email);
		if (account == null)
			throw new IllegalArgumentException("No cloud account " + email);
		account.m_QuotaBytes = quotaBytes;
		account.m_OrderStatus = orderStatus;
	}

	private File folder(String name) {
		File folder = new File(m_Data.getFolder(), "cloud" + File.separator + name);
		folder.mkdirs();
		return folder;
	}

	/** A new connection to the cloud, for one client session. */
	ICloudConnectionProxy connect() throws RemoteException {
		return StandInProxy.export(ICloudConnectionProxy.class, new Connection(), m_Data);
	}

	/** Tells each worker of the account, on its own thread (the worker may call back). */
	private void notifyWorkers(String email, String fileName) {
		List<ICloudCaselistWorker> workers = m_Workers.get(key(email));
		if (workers == null)
			return;
		for (ICloudCaselistWorker worker : new ArrayList<ICloudCaselistWorker>(workers)) {
			new Thread(() -> {
				try {
					if (fileName != null)
						worker.updateCloudCase(fileName);
					else
						worker.updateCloudCases();
				} catch (RemoteException e) {
					synchronized (m_Data) {
						workers.remove(worker);
					}
				}
			}).start();
		}
	}

	/** One session's way to the cloud. */
	public class Connection {

		private ICloudServices m_Last;

		public ICloudServices getCloudServices() {
			return m_Last;
		}

		public ICloudServices getCloudServicesForUser(String username, String password, String privKey, String pubKey) throws RemoteException {
			Account account = account(username);
			if (account == null || password == null || !password.equals(account.m_Password)) {
				m_Last = StandInProxy.export(ICloudServices.class, new Refused(username), m_Data);
				return m_Last;
			}
			ICloudServices services = m_Services.get(key(username));
			if (services == null) {
				UserServices userServices = new UserServices(account.m_Email);
				services = StandInProxy.export(ICloudServices.class, userServices, m_Data);
				m_Services.put(key(username), services);
				m_UserServices.put(key(username), userServices);
			}
			if (privKey != null)
				m_UserServices.get(key(username)).setPrivKey(privKey);
			m_Last = services;
			return services;
		}

		public CloudResponseCarrier setAuthenticated(String username, String password, String privKey, String pubKey) throws RemoteException {
			getCloudServicesForUser(username, password, privKey, pubKey);
			Account account = account(username);
			return new CloudResponseCarrier(account != null && account.m_Password.equals(password) ? 200 : 401, null);
		}

		public boolean isAlive() {
			return true;
		}
	}

	/** What a refused login gets: it tells who it is for and that it is not logged in. */
	public class Refused {

		private final String m_User;

		Refused(String user) {
			m_User = user;
		}

		public boolean isAuthenticated(String cloudUsername) {
			return false;
		}

		public CloudResponseCarrier getAuthenticationResponse() {
			return new CloudResponseCarrier(401, null);
		}

		public String getCurrentUser() {
			return m_User;
		}

		public void addCaselistWorker(ICloudCaselistWorker worker) {
		}

		public void removeCaselistWorker(ICloudCaselistWorker worker) {
		}
	}

	/** The services of one logged-in account. */
	public class UserServices {

		private final String m_Email;
		private String m_PrivKey;
		private String m_PubKey;

		UserServices(String email) {
			m_Email = email;
		}

		private Account me() {
			return account(m_Email);
		}

		private File downloadFolder() {
			return folder("download" + File.separator + key(m_Email));
		}

		public boolean isAuthenticated(String cloudUsername) {
			return key(cloudUsername).equals(key(m_Email));
		}

		/** Cloud actions (sending) are enabled while the account's order is active. */
		public CloudResponseCarrier getAuthenticationResponse() {
			return new CloudResponseCarrier(200, new String[][] { { "Actions_Enabled", String.valueOf(me() != null && me().m_OrderStatus == 1) } });
		}

		public String getCurrentUser() {
			return m_Email;
		}

		public void setPrivKey(String privKey) {
			m_PrivKey = privKey;
		}

		public void setPubKey(String pubKey) {
			m_PubKey = pubKey;
		}

		public String getUsersPublicKey(String cloudUsername) {
			Account account = account(cloudUsername);
			return account != null ? account.m_PublicKey : null;
		}

		public CloudResponseCarrier getUsersPublicKeyInResponse(String cloudUsername) {
			Account account = account(cloudUsername);
			if (account == null)
				return new CloudResponseCarrier(404, null);
			return new CloudResponseCarrier(200, new String[][] { { "Public_Key", account.m_PublicKey } });
		}

		/** Only the own key can be set. */
		public int setUsersPublicKey(String keyString, String cloudUsername) {
			if (!isAuthenticated(cloudUsername))
				return 403;
			me().m_PublicKey = keyString;
			return 200;
		}

		public int testConnection() {
			return 200;
		}

		public String getKonakartId() {
			return me().m_KonakartId;
		}

		public String getSendersKonakartId(String caseFileName) {
			CCloudCaseBase caseObj = me().m_Cases.get(caseFileName);
			Account sender = caseObj != null ? account(caseObj.getSenderEmail()) : null;
			return sender != null ? sender.m_KonakartId : null;
		}

		/** Used space (the packages the account sent that the cloud holds) and quota, in KB as the client reads them. */
		public CloudAccountInfo getCloudAccountInformation(String accountEmail) {
			Account account = accountEmail != null ? account(accountEmail) : me();
			if (account == null)
				return null;
			long used = 0;
			for (CCloudCaseBase caseObj : account.m_Cases.values()) {
				if (caseObj.isSentCase() && new File(folder("files"), caseObj.getFileName()).isFile())
					used += caseObj.getPackageSizeBytes();
			}
			return new CloudAccountInfo(used / 1024, account.m_QuotaBytes / 1024, account.m_OrderStatus);
		}

		public List<CloudContact> getContactList() {
			return new ArrayList<CloudContact>(me().m_Contacts.values());
		}

		/** The other accounts whose e-mail holds each of the texts given (empty texts match all). */
		public List<CloudContact> searchContacts(String firstName, String lastName, String sendAddress, String company, String city) {
			List<CloudContact> found = new ArrayList<CloudContact>();
			for (Account account : m_Data.m_CloudAccounts.values()) {
				String email = account.m_Email.toLowerCase();
				if (account != me() && (sendAddress == null || email.contains(sendAddress.toLowerCase()))
						&& (firstName == null || email.contains(firstName.toLowerCase()))
						&& (lastName == null || email.contains(lastName.toLowerCase())))
					found.add(new CloudContact(account.m_KonakartId.hashCode(), account.m_Email, account.m_Email, company, city, 1, false));
			}
			return found;
		}

		public void setOrUpdateContact(String name, String sendAddress, String company, String city, int status) {
			CloudContact old = me().m_Contacts.get(key(sendAddress));
			int id = old != null ? old.getId() : m_Data.nextID();
			me().m_Contacts.put(key(sendAddress), new CloudContact(id, name, sendAddress, company, city, status, false));
		}

		/** The receivers of the own case with the id. */
		public List<CloudContact> getCaseReceiversList(String caseId) {
			List<CloudContact> receivers = new ArrayList<CloudContact>();
			for (CCloudCaseBase caseObj : me().m_Cases.values()) {
				if (caseId != null && caseId.equals(caseObj.getCaseId()) && caseObj.getCaseReceivers() != null) {
					for (String email : caseObj.getCaseReceivers().keySet()) {
						CloudContact contact = me().m_Contacts.get(key(email));
						receivers.add(contact != null ? contact : new CloudContact(0, email, email, null, null, 1, false));
					}
				}
			}
			return receivers;
		}

		/** The own cases made since the "from" date. */
		public SerializableCloudCaseList getCloudCasesList() {
			SerializableCloudCaseList list = new SerializableCloudCaseList();
			for (CCloudCaseBase caseObj : me().m_Cases.values()) {
				if (caseObj.getCreateDate() >= me().m_CasesDateFrom)
					list.add(withPassword(caseObj));
			}
			return list;
		}

		public CCloudCaseBase getCloudCaseListObj(String fileName) {
			CCloudCaseBase caseObj = me().m_Cases.get(fileName);
			return caseObj != null ? withPassword(caseObj) : null;
		}

		/** A case as handed to its receiver or sender: with the case password decrypted by the user's private key. */
		private CCloudCaseBase withPassword(CCloudCaseBase caseObj) {
			String encPw = me().casePws().get(caseObj.getFileName());
			if (encPw == null || encPw.isEmpty() || m_PrivKey == null)
				return caseObj;
			CCloudCaseBase copy = new CCloudCaseBase();
			copy.setValues(caseObj);
			try {
				PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(m_PrivKey)));
				Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
				cipher.init(Cipher.DECRYPT_MODE, key);
				copy.setCasePassword(new String(cipher.doFinal(Base64.getDecoder().decode(encPw)), StandardCharsets.UTF_8));
			} catch (Exception e) {
				System.out.println("Case password of " + caseObj.getFileName() + " not decrypted: " + e);
			}
			return copy;
		}

		/** Takes the client's record of its case; the receivers the cloud already knows stay when the record has none. */
		public void addToCloudCasesList(CCloudCaseBase caseObj) throws IOException {
			CCloudCaseBase kept = new CCloudCaseBase();
			kept.setValues(caseObj);
			CCloudCaseBase old = me().m_Cases.get(caseObj.getFileName());
			if (old != null && old.getCaseReceivers() != null && (kept.getCaseReceivers() == null || kept.getCaseReceivers().isEmpty()))
				kept.setCaseReceivers(old.getCaseReceivers());
			me().m_Cases.put(caseObj.getFileName(), kept);
			m_Data.save();
		}

		public void updateCloudCases() {
			notifyWorkers(m_Email, null);
		}

		public void updateInternalStatus(String fileName, int internalStatus) throws IOException {
			CCloudCaseBase caseObj = me().m_Cases.get(fileName);
			if (caseObj != null) {
				caseObj.setInternalStatus(internalStatus);
				m_Data.save();
				notifyWorkers(m_Email, fileName);
			}
		}

		public void updateCasePatient(String fileName, Person patient) {
			CCloudCaseBase caseObj = me().m_Cases.get(fileName);
			if (caseObj != null)
				caseObj.setPatient(patient);
		}

		public void setCasesDateFrom(int casesDateFrom) {
			me().m_CasesDateFrom = casesDateFrom;
		}

		public int getCasesDateFrom() {
			return me().m_CasesDateFrom;
		}

		public String getNewCloudCaseId() {
			return UUID.randomUUID().toString();
		}

		public String getNewPatientUUID() {
			return UUID.randomUUID().toString();
		}

		public CloudCaseParams getCloudCaseParams(String receiverEmail) {
			return new CloudCaseParams(1);
		}

		/** A new case of this sender, status 21 (created); the answer carries its time stamp. */
		public CloudResponseCarrier createCase(String caseFilename, String receiverEmail, int fileType, String caseId, CloudCaseParams encParams,
				String casePw, String patientName, String description, boolean isReverseCharged, boolean isSmileDesignExport,
				boolean isProcessed2dImages, String priorCaseId, boolean isMasterCase, String patientUUID, boolean isCadCamExport,
				boolean isBwCompatibleSelected, boolean anonymize) throws IOException {
			long now = System.currentTimeMillis();
			CCloudCaseBase caseObj = new CCloudCaseBase();
			caseObj.setFileName(caseFilename);
			caseObj.setReceiverEmail(receiverEmail);
			caseObj.setSenderEmail(m_Email);
			caseObj.setFileType(fileType);
			caseObj.setCaseId(caseId);
			caseObj.setPatientName(patientName);
			caseObj.setCaseDescription(description);
			caseObj.setSmileDesignCase(isSmileDesignExport);
			caseObj.setPriorCaseId(priorCaseId);
			caseObj.setMasterCase(isMasterCase);
			caseObj.setPatientUUID(patientUUID);
			caseObj.setBwCompatible(isBwCompatibleSelected);
			caseObj.setEncMethod(encParams != null ? encParams.getEncryptionMethod() : 0);
			caseObj.setCreateDate(RxTimeTools.getDateInt());
			caseObj.setCreateTime(RxTimeTools.getTimeInt());
			caseObj.setCreateTimestamp(now);
			caseObj.setUpdTimestamp(now);
			caseObj.setKonakartId(me().m_KonakartId);
			caseObj.setShowOnList(true);
			caseObj.setInternalStatus(21);
			HashMap<String, String> receivers = new HashMap<String, String>();
			if (receiverEmail != null && !receiverEmail.isEmpty())
				receivers.put(receiverEmail, String.valueOf(contactId(receiverEmail)));
			caseObj.setCaseReceivers(receivers);
			me().m_Cases.put(caseFilename, caseObj);
			if (receiverEmail != null && casePw != null)
				me().casePws().put(caseFilename + "|" + key(receiverEmail), casePw);
			m_Data.save();
			return new CloudResponseCarrier(200, new String[][] { { "Case_Timestamp", String.valueOf(now) } });
		}

		private int contactId(String email) {
			CloudContact contact = me().m_Contacts.get(key(email));
			return contact != null ? contact.getId() : 0;
		}

		public CloudResponseCarrier addReceiverData(String caseFilename, String receiverEmail, CloudCaseParams encParams, String casePw) throws IOException {
			CCloudCaseBase caseObj = me().m_Cases.get(caseFilename);
			if (caseObj == null)
				return new CloudResponseCarrier(404, null);
			HashMap<String, String> receivers = caseObj.getCaseReceivers() != null ? caseObj.getCaseReceivers() : new HashMap<String, String>();
			receivers.put(receiverEmail, String.valueOf(contactId(receiverEmail)));
			caseObj.setCaseReceivers(receivers);
			if (casePw != null)
				me().casePws().put(caseFilename + "|" + key(receiverEmail), casePw);
			m_Data.save();
			return new CloudResponseCarrier(200, null);
		}

		public boolean isFileOnServer(String fileName) {
			return new File(folder("upload"), fileName).isFile();
		}

		/** The client's file is reachable under its own path (client on this machine). */
		public boolean isFileOnServer(File file) {
			return file.isFile();
		}

		public String moveFileFromClientToServer(byte[] data, String fileName) throws IOException {
			File file = new File(folder("upload"), new File(fileName).getName());
			Files.write(file.toPath(), data);
			return file.getAbsolutePath();
		}

		public int setXMLFile(String caseFileName, String xmlFilePathOnServer) throws IOException {
			File xml = new File(xmlFilePathOnServer);
			if (!xml.isFile())
				return 404;
			Files.copy(xml.toPath(), new File(folder("xml"), caseFileName + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
			return 200;
		}

		/**
		 * Puts the case file in the cloud (status 23 for the sender, 24 when that fails) and the
		 * case in each receiver's list as downloadable. An account whose used space exceeds its
		 * quota (the client's test before a send) takes no more uploads.
		 */
		public int exportFileWS(String filenameOnServer, int fileType, ITransferInfo trInfo, boolean emailLinkPackage, String receiverEmail,
				String casePwd, boolean isLastCasePart, boolean isBwCompatible, int dataType) throws IOException {
			File source = new File(filenameOnServer);
			CCloudCaseBase caseObj = me().m_Cases.get(source.getName());
			if (caseObj == null || !source.isFile()) {
				if (caseObj != null)
					caseObj.setInternalStatus(24);
				return 404;
			}
			// the sender's own copy of the case password, encrypted with her public key
			if (casePwd != null && me().m_PublicKey != null)
				me().casePws().put(caseObj.getFileName(), CloudTools.encryptPassword(casePwd, me().m_PublicKey));
			CloudAccountInfo info = getCloudAccountInformation(null);
			if (info.getUsedSpaceBytes() <= info.getMaxSpaceBytes()) {
				File target = new File(folder("files"), source.getName());
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (trInfo != null) {
					try {
						trInfo.transferred(target.length());
					} catch (IOException e) {
						// the client's progress is not needed for the upload
					}
				}
				caseObj.setPackageSizeBytes(target.length());
				caseObj.setLastCasePart(isLastCasePart);
				caseObj.setBwCompatible(isBwCompatible);
				caseObj.setInternalStatus(23);
			} else {
				caseObj.setInternalStatus(24);
				m_Data.save();
				return 413;
			}
			deliver(caseObj);
			m_Data.save();
			notifyWorkers(m_Email, caseObj.getFileName());
			return 200;
		}

		/** A receiving copy of the case in each receiver's list, status 25. */
		private void deliver(CCloudCaseBase sent) {
			if (sent.getCaseReceivers() == null)
				return;
			for (String email : sent.getCaseReceivers().keySet()) {
				Account receiver = account(email);
				if (receiver == null || receiver.m_Cases.containsKey(sent.getFileName()))
					continue;
				CCloudCaseBase received = new CCloudCaseBase();
				received.setValues(new CCloudCase(sent, true, null));
				received.setInternalStatus(25);
				received.setPatient(null);
				receiver.m_Cases.put(sent.getFileName(), received);
				String encPw = me().casePws().get(sent.getFileName() + "|" + key(email));
				if (encPw != null)
					receiver.casePws().put(sent.getFileName(), encPw);
				notifyWorkers(email, sent.getFileName());
			}
		}

		/** Uploads again the file left in the server's upload folder; a failed retry waits for the next (status 35). */
		public void retryUpload(CCloudCaseBase caseObj, long uploadRetryDelay, boolean manual) throws IOException {
			File file = new File(folder("upload"), caseObj.getFileName());
			if (exportFileWS(file.getAbsolutePath(), caseObj.getFileType(), null, false, caseObj.getReceiverEmail(), null, caseObj.isLastCasePart(), caseObj.isBwCompatible(),
					caseObj.getDataType()) != 200) {
				updateInternalStatus(caseObj.getFileName(), 35);
			}
		}

		/** Transfers here end before the call returns: none is left to listen to. */
		public boolean hookListenerToUpload(String fileName, ITransferInfo trInfo) {
			return false;
		}

		public boolean hookListenerToDownload(String fileName, ITransferInfo trInfo) {
			return false;
		}

		/** Fetches the case file from the cloud to the account's download folder. */
		public int importFileWS(String fileName, int startingByte, ITransferInfo trInfo) throws IOException {
			File source = new File(folder("files"), fileName);
			if (!source.isFile() || !me().m_Cases.containsKey(fileName))
				return 404;
			File target = new File(downloadFolder(), fileName);
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (trInfo != null) {
				try {
					trInfo.downloaded(target.length());
				} catch (IOException e) {
					// the client's progress is not needed for the download
				}
			}
			return 200;
		}

		public boolean isFileInDownloadDir(String fileName) {
			return new File(downloadFolder(), fileName).isFile();
		}

		public String getFileMd5OnServerDlFolder(String fileName) throws Exception {
			File file = new File(downloadFolder(), fileName);
			if (!file.isFile())
				return null;
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}

		public SerializableRmiInputStream streamFileFromServerToClient(String fileName) throws IOException {
			return new SerializableRmiInputStream(Files.readAllBytes(new File(downloadFolder(), fileName).toPath()));
		}

		public SerializableRmiInputStream getXMLFileAsStream(String caseFileName) throws IOException {
			File xml = new File(folder("xml"), caseFileName + ".xml");
			return xml.isFile() ? new SerializableRmiInputStream(Files.readAllBytes(xml.toPath())) : null;
		}

		/** Type 2: the downloaded file; otherwise the uploaded one. */
		public boolean deleteTransferFile(String caseFileName, int transferType) {
			return new File(transferType == 2 ? downloadFolder() : folder("upload"), caseFileName).delete();
		}

		/** Removes the case file from the cloud: status 33 (deleted in the cloud) for the sender. */
		public int deleteFile(String caseFile) {
			CCloudCaseBase caseObj = me().m_Cases.get(caseFile);
			if (caseObj == null)
				return 404;
			new File(folder("files"), caseFile).delete();
			caseObj.setInternalStatus(33);
			return 200;
		}

		/** The server keeps no image cache here: the client sends the case files themselves. */
		public void addImageListToCache(CImage cimage, boolean b1, boolean b2) {
		}

		public void addCaselistWorker(ICloudCaselistWorker worker) {
			m_Workers.computeIfAbsent(key(m_Email), k -> new LinkedList<ICloudCaselistWorker>()).add(worker);
		}

		public void removeCaselistWorker(ICloudCaselistWorker worker) {
			List<ICloudCaselistWorker> workers = m_Workers.get(key(m_Email));
			if (workers != null)
				workers.remove(worker);
		}
	}
}
