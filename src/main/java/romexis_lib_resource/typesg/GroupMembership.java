package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a user's membership in a group. */
public class GroupMembership implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_GroupID;

	public void setGroupID(int groupID) { m_GroupID = groupID; }
}
