/*
 * Holds one setting of one workstation, given by a device ID and a setting number, with both an
 * int and a string value. The fields stay 0 and null until set.
 */
package ralradex.typesg;

import java.io.Serializable;

/** A stored setting of one workstation. */
public class LocalSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_DeviceID;
	private int m_SettingID;
	private int m_IntValue;
	private String m_StringValue;

	public int getDeviceID() { return m_DeviceID; }
	public void setDeviceID(int deviceID) { m_DeviceID = deviceID; }
	public int getSettingID() { return m_SettingID; }
	public void setSettingID(int settingID) { m_SettingID = settingID; }
	public int getIntValue() { return m_IntValue; }
	public void setIntValue(int intValue) { m_IntValue = intValue; }
	public String getStringValue() { return m_StringValue; }
	public void setStringValue(String stringValue) { m_StringValue = stringValue; }
}
