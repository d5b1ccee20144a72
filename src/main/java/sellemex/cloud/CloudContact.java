package sellemex.cloud;

import java.io.Serializable;

/** An entry of a cloud user's contact list: another cloud user cases can be sent to. */
public class CloudContact implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_Id;
	private String m_AltName;
	private String m_AltEmail;
	private String m_AltCompany;
	private String m_AltCity;
	/** 3 = removed from the list. */
	private int m_Status;
	private boolean m_AcceptReversed;
	/** Changed on the client and not yet saved in the cloud. */
	private boolean m_Dirty;

	public CloudContact(int id, String name, String email, String company, String city, int status, boolean acceptReversed) {
		m_Id = id;
		m_AltName = name;
		m_AltEmail = email;
		m_AltCompany = company;
		m_AltCity = city;
		m_Status = status;
		m_AcceptReversed = acceptReversed;
	}

	public int getId() {
		return m_Id;
	}

	public String getAltName() {
		return m_AltName;
	}

	public String getAltEmail() {
		return m_AltEmail;
	}

	public String getAltCompany() {
		return m_AltCompany;
	}

	public String getAltCity() {
		return m_AltCity;
	}

	public int getStatus() {
		return m_Status;
	}

	public boolean isAcceptReversed() {
		return m_AcceptReversed;
	}

	public boolean isDirty() {
		return m_Dirty;
	}
}
