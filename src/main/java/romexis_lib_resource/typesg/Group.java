package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a user group. */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_GroupID;

	public int getGroupID() { return m_GroupID; }
}
