/*
 * Declares the calls a client makes on the server for settings, server paths, launch targets,
 * system and analysis type files, tasks, receiving facilities, certificates, the key store and
 * usage tracking. As a Remote interface it can be reached through RMI, and every method declares
 * RemoteException or its supertype Exception. Most also declare Exception, so callers must catch
 * it; the certificate insert and the key store calls narrow that to SQLException and the listed
 * key exceptions, and isAlive to RemoteException alone. Over RMI, an argument or result that is
 * not itself a remote object arrives as a serialized copy.
 */
package ralradex.iserver;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ralradex.tools.RxDateTime;
import ralradex.types.CCertificate;
import ralradex.types.CIHEActor;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.CReceivingFacility;
import ralradex.types.CTaskConfig;
import ralradex.types.ClinicCareVersion;
import ralradex.types.Manual;
import ralradex.types.RomexisKeyStoreException;
import ralradex.types.RomexisVersion;
import ralradex.typesg.Certificate;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;
import ralradex.typesg.ReceivingFacility;
import ralradex.typesg.TaskResult;

/** The server's base services: settings, paths, launch targets, system files, certificates and key store, usage tracking. */
public interface IBaseProxy extends Remote {

	/**
	 * Four overloads share the name trackedEvent: a message alone, a message with a second string,
	 * and, further below, a message with a string property map, with or without a map of Double
	 * metrics.
	 */
	void trackedEvent(String eventMessage) throws RemoteException, Exception;

	void trackedEvent(String eventMessage, String msg) throws RemoteException, Exception;

	void trackModule(String module) throws RemoteException, Exception;

	void trackSubModule(String module) throws RemoteException, Exception;

	/**
	 * The session calls take a flag, and trackUserSession also takes the user's name.
	 */
	void trackPatientSession(boolean isPatient) throws RemoteException, Exception;

	void trackUserSession(boolean isUser, String userName) throws RemoteException, Exception;

	void set_usageTrackingOn(boolean m_usageTrackingOn) throws RemoteException, Exception;

	boolean is_usageTrackingOn() throws RemoteException, Exception;

	void createTelemetry() throws RemoteException, Exception;

	LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception;

	/**
	 * saveGlobalSettings and upsertGlobalSettings both take the old and the new lists and return a
	 * list, and the upsert also takes an updaterID. Both declare Exception alone, which covers
	 * RemoteException.
	 */
	LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> old_settings, LinkedList<GlobalSetting> new_settings) throws Exception;

	LinkedList<GlobalSetting> upsertGlobalSettings(LinkedList<GlobalSetting> oldSettings, LinkedList<GlobalSetting> newSettings, int updaterID) throws Exception;

	GlobalSetting replaceGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception;

	GlobalSetting insertGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception;

	/**
	 * Server paths are looked up and set by an integer ID, not by name.
	 */
	String getServerPath(int pathId) throws RemoteException, Exception;

	void setServerPath(int pathId, String newPath) throws RemoteException, Exception;

	LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) throws RemoteException, Exception;

	LocalSetting insertLocalSetting(LocalSetting setting) throws RemoteException, Exception;

	/**
	 * Like the other update calls here, updateLocalSetting takes both the old and the new value
	 * and returns the type it took.
	 */
	LocalSetting updateLocalSetting(LocalSetting old_setting, LocalSetting new_setting) throws RemoteException, Exception;

	LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget target) throws RemoteException, Exception;

	LaunchTarget insertLaunchTarget(LaunchTarget target) throws RemoteException, Exception;

	LaunchTarget updateLaunchTarget(LaunchTarget oldTarget, LaunchTarget newTarget) throws RemoteException, Exception;

	RomexisVersion getServerVersion() throws RemoteException, Exception;

	ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception;

	RxDateTime getServerTime() throws RemoteException, Exception;

	boolean isServerWorkstation(String clientName, String clientIp) throws RemoteException, Exception;

	/**
	 * System files travel whole as byte arrays and can be read with or without a folder name;
	 * saveSysFile takes one the same way.
	 */
	byte[] getSysFile(String fileName) throws RemoteException, Exception;

	byte[] getSysFile(String folder, String fileName) throws RemoteException, Exception;

	void saveSysFile(String fileName, byte[] data) throws RemoteException, Exception;

	void extractDIDAPIConfigFiles(int workstationId, String checksum) throws RemoteException, Exception;

	String getDIDAPIConfigFilesChecksum(int workstationId) throws RemoteException, Exception;

	boolean shouldReplicateDIDAPIConfigsToServer() throws RemoteException, Exception;

	LinkedList<String> getViewerFileNames(int viewerType) throws RemoteException, Exception;

	LinkedList<String> getBurnerFileNames() throws RemoteException, Exception;

	LinkedList<String> getManualFileNames() throws RemoteException, Exception;

	Manual getManual(String language) throws RemoteException, Exception;

	LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception;

	LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception;

	CTaskConfig updateTask(CTaskConfig oldTask, CTaskConfig newTask) throws RemoteException, Exception;

	CTaskConfig insertTask(CTaskConfig task) throws RemoteException, Exception;

	/**
	 * A java.io.File holds only a path name, not content; getAnalysisTypeFile is the call here
	 * that returns a file's bytes by name.
	 */
	File[] getAnalysisTypes() throws RemoteException, Exception;

	byte[] getAnalysisTypeFile(String fileName) throws RemoteException, Exception;

	String getAnalysisTypeFileMD5(String fileName) throws RemoteException, Exception;

	void saveAnalysisTypeFile(String fileName, byte[] data) throws RemoteException, Exception;

	void deleteSmileDesignFile(String fileName) throws RemoteException, Exception;

	Map<String, Object> getServerConstants() throws RemoteException, Exception;

	/**
	 * Results are typed Object, so callers cast them to the type they expect; the overload with no
	 * argument returns all of them in a map.
	 */
	Object getServerConstants(String key) throws RemoteException, Exception;

	ArrayList<CReceivingFacility> selectReceivingFacilities() throws RemoteException, Exception;

	CReceivingFacility selectReceivingFacility(ReceivingFacility rf) throws RemoteException, Exception;

	CReceivingFacility insertReceivingFacility(CReceivingFacility crf) throws RemoteException, Exception;

	CReceivingFacility updateReceivingFacility(CReceivingFacility old_crf, CReceivingFacility new_crf) throws RemoteException, Exception;

	void removeActor(CIHEActor cActor) throws RemoteException, Exception;

	void removeReceivingFacility(CReceivingFacility crf) throws RemoteException, Exception;

	/**
	 * Returns an int and, unlike the other certificate calls, declares only SQLException besides
	 * RemoteException.
	 */
	int insertCertificate(CCertificate certificate) throws RemoteException, SQLException;

	int updateCertificate(CCertificate old_certificate, CCertificate new_certificate) throws RemoteException, Exception;

	LinkedList<CCertificate> selectCertificate(Certificate certificate) throws RemoteException, Exception;

	ArrayList<CCertificate> selectCertificates() throws RemoteException, Exception;

	/**
	 * Takes the certificates' integer IDs rather than the certificate objects, and returns an int.
	 */
	int deleteCertificates(LinkedList<Integer> certificateIds) throws RemoteException, Exception;

	LinkedList<String> getKeyStoreAliases() throws RemoteException, SQLException;

	CKeyStoreEntry getKeyStoreEntry(String alias) throws RemoteException, SQLException, RomexisKeyStoreException;

	void trackedEvent(String eventMessage, Map<String, String> props) throws RemoteException, Exception;

	void trackedEvent(String eventMessage, Map<String, String> props, Map<String, Double> metrics) throws RemoteException, Exception;

	/**
	 * Declares only RemoteException, so a caller probing the server needs to handle nothing else.
	 */
	boolean isAlive() throws RemoteException;

	/**
	 * This is the only call here that declares NoSuchAlgorithmException and
	 * InvalidKeySpecException, alongside SQLException and RomexisKeyStoreException.
	 */
	CKeyStoreEntry insertKeystoreEntry(CKeyStoreEntry entry)
			throws RemoteException, SQLException, NoSuchAlgorithmException, InvalidKeySpecException, RomexisKeyStoreException;

	void deleteKeyStoreEntry(CKeyStoreEntry entry) throws RemoteException, SQLException;

	/**
	 * Returns a List, while the other list calls here return a LinkedList or an ArrayList.
	 */
	List<CKeyStoreEntry> getKeysStoreEntries() throws RemoteException, SQLException;
}
