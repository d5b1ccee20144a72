/*
 * Holds one user group as a serializable pair of values, its numeric id and its name, each read
 * and set through a plain getter and setter.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a user group. */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_GroupID;
	private String m_Name;

	public int getGroupID() { return m_GroupID; }
	public void setGroupID(int groupID) { m_GroupID = groupID; }
	public String getName() { return m_Name; }
	public void setName(String name) { m_Name = name; }
}
