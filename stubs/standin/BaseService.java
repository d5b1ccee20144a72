// Stand-in for the program's server: its base services (IBaseProxy).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.RomexisKeyStoreException;
import ralradex.typesg.Certificate;
import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

/** Global settings, system files, certificates, key store entries and usage tracking, kept in the stand-in's store and data folder. */
public class BaseService {

	private final StandInData m_Data;

	BaseService(StandInData data) {
		m_Data = data;
	}

	public LinkedList<GlobalSetting> selectGlobalSettings() {
		return m_Data.m_GlobalSettings;
	}

	/** Puts each new setting in place of the stored one of the same number and person. */
	public LinkedList<GlobalSetting> upsertGlobalSettings(LinkedList<GlobalSetting> oldSettings, LinkedList<GlobalSetting> newSettings, int updaterID) {
		for (GlobalSetting gs : newSettings) {
			m_Data.m_GlobalSettings.removeIf(s -> s.getSettingID() == gs.getSettingID() && s.getPersonID() == gs.getPersonID());
			gs.setUpdaterID(updaterID);
			m_Data.m_GlobalSettings.add(gs);
		}
		return newSettings;
	}

	private File sysFile(String fileName) {
		return new File(new File(m_Data.getFolder(), "sysfiles"), new File(fileName).getName());
	}

	/** The system file's bytes (from the data folder, else the one installed on the class path, such as the report templates), or null when there is no such file. */
	public byte[] getSysFile(String fileName) throws IOException {
		File file = sysFile(fileName);
		if (file.isFile())
			return Files.readAllBytes(file.toPath());
		try (java.io.InputStream in = BaseService.class.getResourceAsStream("/" + file.getName())) {
			return in != null ? in.readAllBytes() : null;
		}
	}

	public void saveSysFile(String fileName, byte[] data) throws IOException {
		File file = sysFile(fileName);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** Stores a trust store certificate as a new row; gives its ID. */
	public int insertCertificate(CCertificate certificate) {
		certificate.getCertificate().setCertificateID(m_Data.nextID());
		certificate.getCertificate().setClean();
		m_Data.m_Certificates.add(certificate);
		return certificate.getCertificate().getCertificateID();
	}

	/** The stored certificates of the query's type. */
	public LinkedList<CCertificate> selectCertificate(Certificate certificate) {
		LinkedList<CCertificate> found = new LinkedList<CCertificate>();
		for (CCertificate c : m_Data.m_Certificates) {
			if (c.getCertificate().getCertificateType() == certificate.getCertificateType())
				found.add(c);
		}
		return found;
	}

	/** Deletes the certificates of the IDs; gives how many there were. */
	public int deleteCertificates(LinkedList<Integer> certificateIds) {
		int before = m_Data.m_Certificates.size();
		m_Data.m_Certificates.removeIf(c -> certificateIds.contains(c.getCertificate().getCertificateID()));
		return before - m_Data.m_Certificates.size();
	}

	/** Stores a key store entry under a new ID; an alias that is stored already (in any case) is refused. */
	public CKeyStoreEntry insertKeystoreEntry(CKeyStoreEntry entry) throws RomexisKeyStoreException {
		for (CKeyStoreEntry e : m_Data.m_KeyStoreEntries) {
			if (e.getAlias().equalsIgnoreCase(entry.getAlias()))
				throw new RomexisKeyStoreException();
		}
		entry.getKeystoreEntry().setEntryID(m_Data.nextID());
		m_Data.m_KeyStoreEntries.add(entry);
		return entry;
	}

	public void deleteKeyStoreEntry(CKeyStoreEntry entry) {
		m_Data.m_KeyStoreEntries.removeIf(e -> e.getKeystoreEntry().getEntryID() == entry.getKeystoreEntry().getEntryID());
	}

	public List<CKeyStoreEntry> getKeysStoreEntries() {
		return new ArrayList<CKeyStoreEntry>(m_Data.m_KeyStoreEntries);
	}

	private void track(String kind, String name, String detail, Map<String, String> properties) throws IOException {
		TrackedEvent row = new TrackedEvent(kind, name, detail, properties);
		m_Data.m_TrackedEvents.add(row);
		System.out.println("Tracked " + row);
		m_Data.save();
	}

	public void trackedEvent(String eventMessage) throws IOException {
		track("event", eventMessage, null, null);
	}

	public void trackedEvent(String eventMessage, String msg) throws IOException {
		track("event", eventMessage, msg, null);
	}

	public void trackedEvent(String eventMessage, Map<String, String> props) throws IOException {
		track("event", eventMessage, null, props);
	}

	public void trackModule(String module) throws IOException {
		track("module", module, null, null);
	}

	public void trackSubModule(String module) throws IOException {
		track("submodule", module, null, null);
	}

	public void trackPatientSession(boolean isPatient) throws IOException {
		track("patient session", Boolean.toString(isPatient), null, null);
	}

	public void trackUserSession(boolean isUser, String userName) throws IOException {
		track("user session", Boolean.toString(isUser), userName, null);
	}

	/** The checksum of the workstation's DIDAPI configuration last extracted, or null. */
	public String getDIDAPIConfigFilesChecksum(int workstationId) {
		return m_Data.m_DidapiChecksums.get(workstationId);
	}

	/**
	 * Unpacks the workstation's uploaded system file workstation_<id>_DIDAPIConfigs.zip: each zip
	 * in it into a folder of its name under didapi/workstation_<id> of the data folder; keeps the
	 * checksum.
	 */
	public void extractDIDAPIConfigFiles(int workstationId, String checksum) throws IOException {
		File zip = sysFile("workstation_" + workstationId + "_DIDAPIConfigs.zip");
		if (!zip.isFile())
			throw new IOException("No DIDAPI configuration uploaded for workstation " + workstationId);
		File folder = new File(new File(m_Data.getFolder(), "didapi"), "workstation_" + workstationId);
		FileTools.deleteFolderAndContents(folder);
		File parts = new File(folder, "zips");
		FileTools.unZipFile(zip.getPath(), parts.getPath());
		for (File part : FileTools.findFilesFromFolder(parts, "zip", true))
			FileTools.unZipFile(part.getPath(), new File(folder, FileTools.getFilenameBase(part.getName())).getPath());
		FileTools.deleteFolderAndContents(parts);
		m_Data.m_DidapiChecksums.put(workstationId, checksum);
		m_Data.save();
	}

	// ---- the workstations' own settings

	/** The settings of the filter's workstation (device ID), of its number too when one is set. */
	public LinkedList<LocalSetting> selectLocalSettings(LocalSetting filter) {
		LinkedList<LocalSetting> found = new LinkedList<LocalSetting>();
		for (LocalSetting s : m_Data.m_LocalSettings) {
			if (s.getDeviceID() == filter.getDeviceID() && (filter.getSettingID() == 0 || s.getSettingID() == filter.getSettingID()))
				found.add(s);
		}
		return found;
	}

	public LocalSetting insertLocalSetting(LocalSetting setting) {
		m_Data.m_LocalSettings.removeIf(s -> s.getDeviceID() == setting.getDeviceID() && s.getSettingID() == setting.getSettingID());
		m_Data.m_LocalSettings.add(setting);
		return setting;
	}

	public LocalSetting updateLocalSetting(LocalSetting oldSetting, LocalSetting newSetting) {
		return insertLocalSetting(newSetting);
	}

	// ---- launch targets

	/** The stored launch targets called as the filter's name, all of them for no filter or name. */
	public LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget filter) {
		LinkedList<LaunchTarget> found = new LinkedList<LaunchTarget>();
		for (LaunchTarget t : m_Data.m_LaunchTargets) {
			if (filter == null || filter.getName() == null || filter.getName().equals(t.getName()))
				found.add(t);
		}
		return found;
	}

	/** The server's clock (the CAD/CAM import stamps its cases with it). */
	public RxDateTime getServerTime() {
		java.time.LocalDateTime now = java.time.LocalDateTime.now();
		RxDateTime time = new RxDateTime(now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth(), now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond());
		time.m_Millis = System.currentTimeMillis();
		return time;
	}
}
