/*
 * Holds one attribute row of a person: the row's own id, the id of the person it belongs to, a
 * type number, a status, an int slot and a string slot for the value, and who last updated it.
 * This class does not decide which value slot an attribute uses.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of one person attribute: its number (type) and an int or string value, with a status (1 = active). */
public class PersonAttrib implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_AttribID;
	private int m_PersonID;
	private int m_AttribType;
	private int m_Status;
	private int m_IntValue;
	private String m_StringValue;
	private int m_UpdatedBy;

	public PersonAttrib() {
	}

	/**
	 * Copies all seven fields one by one, so the copy can be given a new id, person or status
	 * without touching the source row.
	 */
	public PersonAttrib(PersonAttrib other) {
		m_AttribID = other.m_AttribID;
		m_PersonID = other.m_PersonID;
		m_AttribType = other.m_AttribType;
		m_Status = other.m_Status;
		m_IntValue = other.m_IntValue;
		m_StringValue = other.m_StringValue;
		m_UpdatedBy = other.m_UpdatedBy;
	}

	public int getAttribID() { return m_AttribID; }
	public void setAttribID(int attribID) { m_AttribID = attribID; }
	public int getPersonID() { return m_PersonID; }
	public void setPersonID(int personID) { m_PersonID = personID; }
	public int getAttribType() { return m_AttribType; }
	public void setAttribType(int attribType) { m_AttribType = attribType; }
	public void setStatus(int status) { m_Status = status; }
	public int getIntValue() { return m_IntValue; }
	public void setIntValue(int intValue) { m_IntValue = intValue; }
	public String getStringValue() { return m_StringValue; }
	public void setStringValue(String stringValue) { m_StringValue = stringValue; }
	public void setUpdatedBy(int updatedBy) { m_UpdatedBy = updatedBy; }
}
