/*
 * Holds one group attribute as three plain values: the id of the group it belongs to, a type
 * number and a string value, each with its own getter and setter.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of one group attribute. */
public class GroupAttrib implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_GroupID;
	private int m_AttribType;
	private String m_StringValue;

	public int getGroupID() { return m_GroupID; }
	public void setGroupID(int groupID) { m_GroupID = groupID; }
	public int getAttribType() { return m_AttribType; }
	public void setAttribType(int attribType) { m_AttribType = attribType; }
	public String getStringValue() { return m_StringValue; }
	public void setStringValue(String stringValue) { m_StringValue = stringValue; }
}
