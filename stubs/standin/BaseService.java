// Stand-in for the program's server: its base services (IBaseProxy).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;

import ralradex.typesg.GlobalSetting;

/** Global settings and system files, kept in the stand-in's store and data folder. */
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

	/** The system file's bytes, or null when there is no such file. */
	public byte[] getSysFile(String fileName) throws IOException {
		File file = sysFile(fileName);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	public void saveSysFile(String fileName, byte[] data) throws IOException {
		File file = sysFile(fileName);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}
}
