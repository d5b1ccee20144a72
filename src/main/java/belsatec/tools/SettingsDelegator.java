package belsatec.tools;

import java.util.LinkedList;

import belsatec.imodule.IRxApplication;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

/**
 * Answers a module's setting queries: the row that the server keeps for this workstation
 * (local setting) where there is one, else the global setting of the same number. The
 * workstation's rows are read once, when the delegator is made.
 */
public class SettingsDelegator {

	private final LinkedList<LocalSetting> m_LocalSettings = new LinkedList<LocalSetting>();

	public SettingsDelegator(IRxApplication app) {
		try {
			LocalSetting filter = new LocalSetting();
			filter.setDeviceID(app.getClientWorkstation() != null ? app.getClientWorkstation().getDeviceID() : 0);
			LinkedList<LocalSetting> rows = app.getBaseProxy().selectLocalSettings(filter);
			if (rows != null)
				m_LocalSettings.addAll(rows);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SettingsDelegator: workstation settings could not be read", e);
		}
	}

	private LocalSetting getLocal(int settingID) {
		for (LocalSetting s : m_LocalSettings) {
			if (s.getSettingID() == settingID)
				return s;
		}
		return null;
	}

	/** The int value of the setting; -1 when neither the workstation nor the global settings have it. */
	public int getIntVal(int settingID) {
		LocalSetting local = getLocal(settingID);
		if (local != null)
			return local.getIntValue();
		GlobalSetting global = RxSettings.getGlobalSetting(settingID);
		return global != null ? global.getIntValue() : -1;
	}

	/**
	 * The text value of the setting, null when there is none; with globalToo the global setting
	 * answers when the workstation has no row.
	 */
	public String getStringVal(int settingID, boolean globalToo) {
		LocalSetting local = getLocal(settingID);
		if (local != null)
			return local.getStringValue();
		if (!globalToo)
			return null;
		GlobalSetting global = RxSettings.getGlobalSetting(settingID);
		return global != null ? global.getStringValue() : null;
	}
}
