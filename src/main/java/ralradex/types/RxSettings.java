package ralradex.types;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ralradex.iserver.IBaseProxy;
import ralradex.typesg.GlobalSetting;

/**
 * The global settings by number, as the server holds them; the client fills them once it is
 * connected. A setting that is not there gives the caller's default.
 */
public class RxSettings {

	/** Length of the part of a multi-row value that one setting row holds. */
	public static final int MULTI_ROW_LENGTH = 250;

	private static final Map<Long, GlobalSetting> m_Settings = new HashMap<Long, GlobalSetting>();

	private static long key(int settingID, int personID) {
		return ((long) personID << 32) | (settingID & 0xffffffffL);
	}

	/** Replaces the held settings with the ones read from the server. */
	public static synchronized void setGlobalSettings(Collection<GlobalSetting> settings) {
		m_Settings.clear();
		for (GlobalSetting gs : settings)
			m_Settings.put(key(gs.getSettingID(), gs.getPersonID()), gs);
	}

	public static synchronized GlobalSetting getGlobalSetting(int settingID) {
		return m_Settings.get(key(settingID, 0));
	}

	public static int getGN(int settingID, int defaultValue) {
		GlobalSetting gs = getGlobalSetting(settingID);
		return gs != null ? gs.getIntValue() : defaultValue;
	}

	public static String getGS(int settingID, String defaultValue) {
		GlobalSetting gs = getGlobalSetting(settingID);
		return gs != null && gs.getStringValue() != null ? gs.getStringValue() : defaultValue;
	}

	/** A long value of one person kept in parts over the given setting numbers, joined in their order. */
	public static synchronized String getMultiRowGlobalSetting(Collection<Integer> settingIDs, int personID) {
		StringBuilder sb = new StringBuilder();
		for (int id : settingIDs) {
			GlobalSetting gs = m_Settings.get(key(id, personID));
			if (gs != null && gs.getStringValue() != null)
				sb.append(gs.getStringValue());
		}
		return sb.toString();
	}

	/** Splits the value over the setting numbers and stores the rows on the server and here. */
	public static synchronized void upsertMultiRowGlobalSetting(IBaseProxy baseProxy, Collection<Integer> settingIDs, String value,
			int personID, int updaterID) throws Exception {
		LinkedList<GlobalSetting> oldSettings = new LinkedList<GlobalSetting>();
		LinkedList<GlobalSetting> newSettings = new LinkedList<GlobalSetting>();
		int pos = 0;
		for (int id : settingIDs) {
			String part = value.substring(Math.min(pos, value.length()), Math.min(pos + MULTI_ROW_LENGTH, value.length()));
			pos += MULTI_ROW_LENGTH;
			GlobalSetting old = m_Settings.get(key(id, personID));
			if (old != null)
				oldSettings.add(old);
			GlobalSetting gs = new GlobalSetting(id, personID, 0, part);
			gs.setUpdaterID(updaterID);
			newSettings.add(gs);
		}
		if (pos < value.length())
			throw new IllegalArgumentException("Value does not fit in " + settingIDs.size() + " setting rows");
		List<GlobalSetting> stored = baseProxy.upsertGlobalSettings(oldSettings, newSettings, updaterID);
		for (GlobalSetting gs : stored != null ? stored : newSettings)
			m_Settings.put(key(gs.getSettingID(), gs.getPersonID()), gs);
	}
}
