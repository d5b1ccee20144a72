package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a device, such as a client workstation (type 1). */
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_DeviceID;
	private int m_DeviceType;

	public int getDeviceID() { return m_DeviceID; }
	public void setDeviceType(int deviceType) { m_DeviceType = deviceType; }
}
