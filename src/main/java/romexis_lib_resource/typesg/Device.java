package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a device, such as a client workstation (type 1). */
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_DeviceID;
	private int m_DeviceType;
	private String m_Name;

	public int getDeviceID() { return m_DeviceID; }
	public void setDeviceID(int deviceID) { m_DeviceID = deviceID; }
	public void setDeviceType(int deviceType) { m_DeviceType = deviceType; }
	public String getName() { return m_Name; }
	public void setName(String name) { m_Name = name; }
}
