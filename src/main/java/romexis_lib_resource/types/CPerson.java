package romexis_lib_resource.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * A person with the attributes (by number) and addresses stored for it, and the cloud and DDX
 * account values of a user.
 */
public class CPerson implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Person m_Person;
	protected LinkedList<PersonAttrib> m_Attribs;
	protected LinkedList<Address> m_Addresses;
	private String m_CloudUserName;
	private String m_CloudPassword;
	private String m_PrivateKey;
	private String m_PublicKey;
	private String m_DDXPublicKey;
	private String m_DDXPrivateKey;

	/** Null lists stand for none. */
	public CPerson(Person person, LinkedList<PersonAttrib> attribs, LinkedList<Address> addresses) {
		m_Person = person;
		m_Attribs = attribs != null ? attribs : new LinkedList<PersonAttrib>();
		m_Addresses = addresses != null ? addresses : new LinkedList<Address>();
	}

	/** A copy whose person and attributes can be changed without changing the original. */
	public CPerson(CPerson other) {
		m_Person = other.m_Person != null ? new Person(other.m_Person) : null;
		m_Attribs = new LinkedList<PersonAttrib>();
		for (PersonAttrib attrib : other.m_Attribs)
			m_Attribs.add(new PersonAttrib(attrib));
		m_Addresses = new LinkedList<Address>(other.m_Addresses);
		m_CloudUserName = other.m_CloudUserName;
		m_CloudPassword = other.m_CloudPassword;
		m_PrivateKey = other.m_PrivateKey;
		m_PublicKey = other.m_PublicKey;
		m_DDXPublicKey = other.m_DDXPublicKey;
		m_DDXPrivateKey = other.m_DDXPrivateKey;
	}

	@Override
	public CPerson clone() {
		return new CPerson(this);
	}

	public Person getPerson() { return m_Person; }
	public int getPersonID() { return m_Person.getPersonID(); }
	public void setPersonID(int personID) { m_Person.setPersonID(personID); }
	public String getFirstName() { return m_Person.getFirstName(); }
	public String getLastName() { return m_Person.getLastName(); }
	public String getExternalID() { return m_Person.getExternalID(); }
	public String getGender() { return m_Person.getGender(); }

	/** The name to show: format 0 gives "Last, First", any other "First Last". */
	public String getName(int format) {
		String first = m_Person.getFirstName() != null ? m_Person.getFirstName().trim() : "";
		String last = m_Person.getLastName() != null ? m_Person.getLastName().trim() : "";
		if (first.isEmpty() || last.isEmpty())
			return last + first;
		return format == 0 ? last + ", " + first : first + " " + last;
	}

	/** The attribute of the given number, or null when the person has none. */
	public PersonAttrib getAttrib(int attribType) {
		for (PersonAttrib attrib : m_Attribs) {
			if (attrib.getAttribType() == attribType)
				return attrib;
		}
		return null;
	}

	/** The string value of the attribute, or null when there is none. */
	public String getAttribString(int attribType) {
		PersonAttrib attrib = getAttrib(attribType);
		return attrib != null ? attrib.getStringValue() : null;
	}

	/** The int value of the attribute, or 0 when there is none. */
	public int getAttribInteger(int attribType) {
		PersonAttrib attrib = getAttrib(attribType);
		return attrib != null ? attrib.getIntValue() : 0;
	}

	public void setAttrib(int attribType, int value) {
		getOrAddAttrib(attribType).setIntValue(value);
	}

	public void setAttrib(int attribType, String value) {
		getOrAddAttrib(attribType).setStringValue(value);
	}

	private PersonAttrib getOrAddAttrib(int attribType) {
		PersonAttrib attrib = getAttrib(attribType);
		if (attrib == null) {
			attrib = new PersonAttrib();
			attrib.setPersonID(m_Person.getPersonID());
			attrib.setAttribType(attribType);
			attrib.setStatus(1);
			m_Attribs.add(attrib);
		}
		return attrib;
	}

	public void addAttrib(PersonAttrib attrib) {
		m_Attribs.add(attrib);
	}

	/** Puts the attribute in place of the one of the same number, or adds it if there is none. */
	public void replaceAttrib(PersonAttrib attrib) {
		PersonAttrib old = getAttrib(attrib.getAttribType());
		if (old != null)
			m_Attribs.set(m_Attribs.indexOf(old), attrib);
		else
			m_Attribs.add(attrib);
	}

	public String getCloudUserName() { return m_CloudUserName; }
	/** The cloud password, encrypted. */
	public String getCloudPassword() { return m_CloudPassword; }
	public String getPrivateKey() { return m_PrivateKey; }
	public String getPublicKey() { return m_PublicKey; }
	public void setCloudUserName(String cloudUserName) { m_CloudUserName = cloudUserName; }
	public void setCloudPassword(String cloudPassword) { m_CloudPassword = cloudPassword; }
	public void setPrivateKey(String privateKey) { m_PrivateKey = privateKey; }
	public void setPublicKey(String publicKey) { m_PublicKey = publicKey; }
	public String getDDXPublicKey() { return m_DDXPublicKey; }
	public String getDDXPrivateKey() { return m_DDXPrivateKey; }
}
