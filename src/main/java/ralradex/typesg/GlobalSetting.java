/*
 * Carries one global setting row with both an int and a string value; RxSettings keys such rows by
 * setting ID and person ID and reads whichever value a setting needs. Person 0 means the setting
 * applies to everyone.
 */
package ralradex.typesg;

import java.io.Serializable;

/** A stored global setting: a numbered value, for everyone (person 0) or for one person. */
public class GlobalSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_SettingID;
	private int m_PersonID;
	private int m_IntValue;
	private String m_StringValue;
	private int m_UpdaterID;

	/**
	 * Leaves every number 0 and the string null, which places the row under person 0 until
	 * setPersonID changes it.
	 */
	public GlobalSetting() {
	}

	/**
	 * The updater ID is not an argument here and stays 0 until setUpdaterID is called.
	 */
	public GlobalSetting(int settingID, int personID, int intValue, String stringValue) {
		m_SettingID = settingID;
		m_PersonID = personID;
		m_IntValue = intValue;
		m_StringValue = stringValue;
	}

	public int getSettingID() { return m_SettingID; }
	public void setSettingID(int settingID) { m_SettingID = settingID; }
	public int getPersonID() { return m_PersonID; }
	public void setPersonID(int personID) { m_PersonID = personID; }
	public int getIntValue() { return m_IntValue; }
	public void setIntValue(int intValue) { m_IntValue = intValue; }
	public String getStringValue() { return m_StringValue; }
	public void setStringValue(String stringValue) { m_StringValue = stringValue; }
	public void setUpdaterID(int updaterID) { m_UpdaterID = updaterID; }
}
