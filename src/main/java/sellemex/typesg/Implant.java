/*
 * Exposes an implant's manufacturer and status read-only. No constructor or setter here fills
 * them, so they keep their defaults unless a deserialized row carried values.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of an implant. */
public class Implant implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_Manufacturer;
	private int m_Status;

	public String getManufacturer() {
		return m_Manufacturer;
	}

	public int getStatus() {
		return m_Status;
	}
}
