/*
 * Implements the IBaseProxy server interface inside the viewer process. The only state is the
 * ViewerData given at construction, which the three local-setting methods read from and write to.
 * Usage-tracking and telemetry calls are accepted and ignored. A few queries return fixed answers:
 * empty lists, null, true or false. Most other operations print a marker line to standard output
 * and then throw UnsupportedOperationException, so a caller written against a full server has to
 * be ready for that unchecked exception on global settings, server paths, system files, tasks,
 * certificates, receiving facilities and keystore writes.
 */
package telravex.proxy;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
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

/**
 * Holds no connection of its own. Every answer is either computed from constants here or delegated
 * to the ViewerData reference.
 */
public class BaseProxyAdapter implements IBaseProxy {

	/**
	 * Read only by selectLocalSettings, insertLocalSetting and updateLocalSetting. If it is null,
	 * those three calls fail with a NullPointerException while every other method still works.
	 */
	private ViewerData m_ViewerData;

	/**
	 * The reference is stored as given, without a null check, so settings changes made through
	 * this adapter act on the caller's ViewerData instance.
	 */
	public BaseProxyAdapter(ViewerData viewerData) {
		m_ViewerData = viewerData;
	}



	/**
	 * Empty body: the event is discarded and nothing is thrown, even though the signature allows
	 * RemoteException and Exception.
	 */
	@Override
	public void trackedEvent(String eventMessage) throws RemoteException,
			Exception {
		
	}




	@Override
	public void trackedEvent(String eventMessage, String msg)
			throws RemoteException, Exception {
		
	}




	/**
	 * Module and sub-module tracking are discarded in the same way as the tracked events above.
	 */
	@Override
	public void trackModule(String module) throws RemoteException, Exception {
		
	}




	@Override
	public void trackSubModule(String module) throws RemoteException,
			Exception {
		
	}




	/**
	 * Session start and end notifications are ignored, so no per-patient or per-user state is kept
	 * here.
	 */
	@Override
	public void trackPatientSession(boolean isPatient) throws RemoteException,
			Exception {
		
	}




	@Override
	public void trackUserSession(boolean isUser, String userName)
			throws RemoteException, Exception {
		
	}
	
	public void trackPageView(String pageName)
			throws RemoteException, Exception {
		
	}



	/**
	 * The flag is not stored, so a later is_usageTrackingOn call is unaffected by this one.
	 */
	@Override
	public void set_usageTrackingOn(boolean m_usageTrackingOn)
			throws RemoteException, Exception {
		
	}




	@Override
	public boolean is_usageTrackingOn() throws RemoteException, Exception {
		// Fixed false, whatever was passed to set_usageTrackingOn. Callers that check this before
		// tracking will skip tracking.
		return false;
	}




	@Override
	public void createTelemetry() throws RemoteException, Exception {
		
	}




	/**
	 * The marker line is printed before the throw, so the attempted call shows on the console even
	 * when the caller catches the exception.
	 */
	@Override
	public LinkedList<GlobalSetting> selectGlobalSettings()
			throws RemoteException, Exception{
		System.out.println("---___---BaseProxyAdapter: selectGlobalSettings");
		throw new UnsupportedOperationException();
	}




	@Override
	public LinkedList<GlobalSetting> saveGlobalSettings(
			LinkedList<GlobalSetting> old_settings,
			LinkedList<GlobalSetting> new_settings) throws Exception {
		
		System.out.println("---___---BaseProxyAdapter: saveGlobalSettings");
		throw new UnsupportedOperationException();
	}




	/**
	 * Unlike the other global-setting methods, this one throws without printing, so a call here
	 * leaves no console trace.
	 */
	@Override
	public LinkedList<GlobalSetting> upsertGlobalSettings(
			LinkedList<GlobalSetting> oldSettings,
			LinkedList<GlobalSetting> newSettings, int updaterID)
			throws Exception {
		throw new UnsupportedOperationException();
	}




	@Override
	public GlobalSetting replaceGlobalSettingValue(
			GlobalSetting globalSetting) throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: replaceGlobalSettingValue");
		throw new UnsupportedOperationException();
	}




	@Override
	public GlobalSetting insertGlobalSettingValue(GlobalSetting globalSetting)
			throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: insertGlobalSettingValue");
		throw new UnsupportedOperationException();
	}




	/**
	 * Server path lookups and updates are both refused, whatever the path id.
	 */
	@Override
	public String getServerPath(int pathId) throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: getServerPath");
		throw new UnsupportedOperationException();
	}




	@Override
	public void setServerPath(int pathId, String newPath)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: setServerPath");
		throw new UnsupportedOperationException();
	}




	/**
	 * The print is unconditional here, while selectLaunchTargets prints only in debug mode. The
	 * result is whatever ViewerData returns for the given filter.
	 */
	@Override
	public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting)
			throws RemoteException, Exception{
		System.out.println("---___---BaseProxyAdapter: selectLocalSettings");
		return m_ViewerData.selectLocalSettings(setting);

	}




	/**
	 * Passes the setting straight to ViewerData and returns its result unchanged.
	 */
	@Override
	public LocalSetting insertLocalSetting(LocalSetting setting)
			throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: insertLocalSetting");
		return m_ViewerData.insertLocalSetting(setting);

	}




	/**
	 * Both the old and the new setting are forwarded, so any matching on the old value happens in
	 * ViewerData.
	 */
	@Override
	public LocalSetting updateLocalSetting(LocalSetting old_setting,
			LocalSetting new_setting) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: updateLocalSetting");
		return m_ViewerData.updateLocalSetting(old_setting, new_setting);

	}




	/**
	 * The suppression covers the raw LinkedList construction below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget target)
			throws RemoteException, Exception {
		// Gated on the viewer's debug flag, so normal runs stay quiet for this frequent call.
		if (RxViewer.isDebug()){
			System.out.println("---___---BaseProxyAdapter: selectLaunchTargets");
		}
		
		// A new empty list is built on each call, so a caller that adds to it does not change what
		// later calls return.
		LinkedList<LaunchTarget> launch_target = new LinkedList();
		return launch_target;
	}


	/**
	 * Launch targets cannot be inserted or updated, even though selection succeeds with an empty
	 * list.
	 */
	@Override
	public LaunchTarget insertLaunchTarget(LaunchTarget target)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: insertLaunchTarget");
		throw new UnsupportedOperationException();
	}




	@Override
	public LaunchTarget updateLaunchTarget(LaunchTarget oldTarget,
			LaunchTarget newTarget) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: updateLaunchTarget");
		throw new UnsupportedOperationException();
	}

	@Override
	public RomexisVersion getServerVersion() throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: getServerVersion");
		throw new UnsupportedOperationException();
	}




	@Override
	public ClinicCareVersion getServerClinicCareVersion()
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: getServerClinicCareVersion");
		throw new UnsupportedOperationException();
	}




	@Override
	public RxDateTime getServerTime() throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: getServerTime");
		throw new UnsupportedOperationException();
	}




	/**
	 * Neither argument is read, so any name or address, including null, gives true.
	 */
	@Override
	public boolean isServerWorkstation(String clientName,
			String clientIp) throws RemoteException, Exception {
		// every workstation is treated as a server workstation
		return true;
	}




	/**
	 * Both getSysFile overloads print the same text, so the console does not show which overload
	 * was called.
	 */
	@Override
	public byte[] getSysFile(String fileName) throws RemoteException,
			Exception {
		
		System.out.println("---___---BaseProxyAdapter: getSysFile");
		throw new UnsupportedOperationException();
	}




	@Override
	public byte[] getSysFile(String folder, String fileName)
			throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getSysFile");
		throw new UnsupportedOperationException();
	}




	/**
	 * Saving a system file is refused before the data array is looked at.
	 */
	@Override
	public void saveSysFile(String fileName, byte[] data) throws RemoteException,
			Exception {
		
		System.out.println("---___---BaseProxyAdapter: saveSysFile");
		throw new UnsupportedOperationException();
	}

	/**
	 * All three DIDAPI configuration methods throw. A caller that first asks
	 * shouldReplicateDIDAPIConfigsToServer gets the exception there, before it reaches the
	 * checksum or extract step.
	 */
	@Override
	public void extractDIDAPIConfigFiles(int workstationId, String checksum) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: extractDIDAPIConfigFiles");
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public String getDIDAPIConfigFilesChecksum(int workstationId) throws RemoteException, Exception {	
		System.out.println("---___---BaseProxyAdapter: getDIDAPIConfigFilesChecksum");
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean shouldReplicateDIDAPIConfigsToServer() throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: shouldReplicateDIDAPIConfigsToServer");
		throw new UnsupportedOperationException();
	}




	/**
	 * The viewer type is ignored, and each call returns a new empty list.
	 */
	@Override
	public LinkedList<String> getViewerFileNames(int viewerType)
			throws RemoteException, Exception {
		
		return new LinkedList<String> ();

	}




	/**
	 * Burner and manual file name queries return new empty lists too, so callers iterating them
	 * just do nothing.
	 */
	@Override
	public LinkedList<String> getBurnerFileNames() throws RemoteException,
			Exception {

		return new LinkedList<String> ();
	}




	@Override
	public LinkedList<String> getManualFileNames() throws RemoteException,
			Exception {
		return new LinkedList<String> ();
	}



	/**
	 * Returns null for every language, so callers must check for null before using the manual.
	 */
	@Override
	public Manual getManual(String language) throws RemoteException,
			Exception {
		return null;
	}




	/**
	 * Every task query and change is refused, reads as well as writes.
	 */
	@Override
	public LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: getTasks");
		throw new UnsupportedOperationException();
	}




	@Override
	public LinkedList<TaskResult> getTaskResults() throws RemoteException,
			Exception {
		
		System.out.println("---___---BaseProxyAdapter: getTaskResults");
		throw new UnsupportedOperationException();
	}




	@Override
	public CTaskConfig updateTask(CTaskConfig oldTask, CTaskConfig newTask)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: updateTask");
		throw new UnsupportedOperationException();
	}




	@Override
	public CTaskConfig insertTask(CTaskConfig task) throws RemoteException,
			Exception {
		
		System.out.println("---___---BaseProxyAdapter: insertTask");
		throw new UnsupportedOperationException();
	}




	/**
	 * Analysis-type listing, file reads, MD5 lookup and saving all throw. The file name argument
	 * is never examined.
	 */
	@Override
	public File[] getAnalysisTypes() throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: getAnalysisTypes");
		throw new UnsupportedOperationException();
	}




	@Override
	public byte[] getAnalysisTypeFile(String fileName)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: getAnalysisTypeFile");
		throw new UnsupportedOperationException();
	}




	@Override
	public String getAnalysisTypeFileMD5(String fileName)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: getAnalysisTypeFileMD5");
		throw new UnsupportedOperationException();
	}




	@Override
	public void saveAnalysisTypeFile(String fileName, byte[] data)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: saveAnalysisTypeFile");
		throw new UnsupportedOperationException();
	}




	/**
	 * Deleting is refused, so the named file is left as it is.
	 */
	@Override
	public void deleteSmileDesignFile(String fileName)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: deleteSmileDesignFile");
		throw new UnsupportedOperationException();
	}




	/**
	 * Both getServerConstants overloads throw. The keyed one adds "key" to its marker so the two
	 * can be told apart on the console.
	 */
	@Override
	public Map<String, Object> getServerConstants() throws RemoteException,
			Exception {
		
		System.out.println("---___---BaseProxyAdapter: getServerConstants");
		throw new UnsupportedOperationException();
	}




	@Override
	public Object getServerConstants(String key) throws RemoteException,
			Exception {
		
		System.out.println("---___---BaseProxyAdapter: getServerConstants key");
		throw new UnsupportedOperationException();
	}


	/**
	 * Every receiving-facility read and write is refused in the same print-then-throw way.
	 */
	@Override
	public ArrayList<CReceivingFacility> selectReceivingFacilities()
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: selectReceivingFacilities");
		throw new UnsupportedOperationException();
	}




	@Override
	public CReceivingFacility selectReceivingFacility(ReceivingFacility rf)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: selectReceivingFacility rf");
		throw new UnsupportedOperationException();
	}




	@Override
	public CReceivingFacility insertReceivingFacility(CReceivingFacility crf)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: insertReceivingFacility crf");
		throw new UnsupportedOperationException();
	}




	@Override
	public CReceivingFacility updateReceivingFacility(
			CReceivingFacility old_crf, CReceivingFacility new_crf)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: updateReceivingFacility old_crf, new_crf");
		throw new UnsupportedOperationException();
	}




	/**
	 * Actor removal is refused without reading the actor argument.
	 */
	@Override
	public void removeActor(CIHEActor cActor) throws RemoteException,
			Exception {
		
		System.out.println("---___---BaseProxyAdapter: removeActor cActor");
		throw new UnsupportedOperationException();
	}




	@Override
	public void removeReceivingFacility(CReceivingFacility crf)
			throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: removeReceivingFacility crf");
		throw new UnsupportedOperationException();
	}




	/**
	 * The declared exceptions are only RemoteException and SQLException. Throwing
	 * UnsupportedOperationException is still allowed because it is unchecked.
	 */
	@Override
	public int insertCertificate(CCertificate certificate) throws RemoteException,
			SQLException {
		System.out.println("---___---BaseProxyAdapter: insertCertificate certificate");
		throw new UnsupportedOperationException();
	}




	@Override
	public int updateCertificate(CCertificate old_certificate,
			CCertificate new_certificate) throws RemoteException, Exception {
		
		System.out.println("---___---BaseProxyAdapter: updateCertificate old_certificate new_certificate");
		throw new UnsupportedOperationException();
	}




	/**
	 * Certificate selection, listing and deletion throw in the same way as insert and update.
	 */
	@Override
	public LinkedList<CCertificate> selectCertificate(
			Certificate certificate) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: selectCertificate certificate");
		throw new UnsupportedOperationException();
	}




	@Override
	public ArrayList<CCertificate> selectCertificates()
			throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: selectCertificates");
		throw new UnsupportedOperationException();
	}




	@Override
	public int deleteCertificates(LinkedList<Integer> certificateIds)
			throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: deleteCertificates certificateIds");
		throw new UnsupportedOperationException();
	}




	/**
	 * Logs through RxLogWriter instead of standard output, so this marker goes to the application
	 * log rather than the console.
	 */
	@Override
	public LinkedList<String> getKeyStoreAliases()
			throws RemoteException, SQLException {
		RxLogWriter.writeLogMsg("---___---BaseProxyAdapter: getKeyStoreAliases");
		throw new UnsupportedOperationException();
	}




	/**
	 * Returns null for any alias without printing or throwing, unlike the other keystore methods,
	 * so a lookup simply finds nothing.
	 */
	@Override
	public CKeyStoreEntry getKeyStoreEntry(String alias)
			throws RemoteException, SQLException, RomexisKeyStoreException {
		return null;
	}

	/**
	 * The property map is not read, and the event is dropped.
	 */
	@Override
	public void trackedEvent(String eventMessage, Map<String, String> props)
			throws RemoteException, Exception {
		
	}


	/**
	 * Properties and metrics are both ignored, matching the other trackedEvent overloads.
	 */
	@Override
	public void trackedEvent(String eventMessage, Map<String, String> props,
			Map<String, Double> metrics) throws RemoteException, Exception {
		
	}

	/**
	 * Always true without contacting anything, so liveness checks against this adapter pass.
	 */
	@Override
	public boolean isAlive() throws RemoteException {
		return true;
	}

	/**
	 * Keystore inserts, deletes and full listings throw, while the single-entry lookup above
	 * returns null.
	 */
	@Override
	public CKeyStoreEntry insertKeystoreEntry(CKeyStoreEntry entry) throws RemoteException, SQLException {
		System.out.println("---___---BaseProxyAdapter: insertKeystoreEntry");
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteKeyStoreEntry(CKeyStoreEntry entry) throws RemoteException, SQLException {
		System.out.println("---___---BaseProxyAdapter: deleteKeyStoreEntry");
		throw new UnsupportedOperationException();
	}

	@Override
	public java.util.List<CKeyStoreEntry> getKeysStoreEntries() throws RemoteException, SQLException {
		System.out.println("---___---BaseProxyAdapter: getKeysStoreEntries");
		throw new UnsupportedOperationException();
	}
}
