package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The application info response: the account (parent) that an application key belongs to and its
 * role (PRACTICE, LAB); the registration name and keys are set by the caller.
 */
@Root(name = "response", strict = false)
public class PracticeInfoXML {

	@Element(name = "id", required = false)
	private String m_id = "";
	@Element(name = "parent_id", required = false)
	private String m_parent_id = "";
	@Element(name = "role", required = false)
	private String m_role = "";
	@Element(name = "name", required = false)
	private String m_name = "";

	private String m_RegName = "";
	private String m_PubKey = "";
	private String m_PrvKey = "";

	public String getParentID() { return m_parent_id; }
	public String getRole() { return m_role; }
	public String getName() { return m_name; }
	public String getRegName() { return m_RegName; }
	public void setRegName(String regName) { m_RegName = regName; }
	public String getPubKey() { return m_PubKey; }
	public void setPubKey(String pubKey) { m_PubKey = pubKey; }
	public String getPrvKey() { return m_PrvKey; }
	public void setPrvKey(String prvKey) { m_PrvKey = prvKey; }
}
