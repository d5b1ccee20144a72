package romexis_lib_resource.types;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;

import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.User;

/** A user: the person, the account, the group memberships and the permissions they give. */
public class CUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private CPerson m_CPerson;
	private User m_User;
	private LinkedList<GroupMembership> m_GroupMemberships;
	private HashSet<Integer> m_Permissions;

	/** Null memberships stand for none; null permissions for not yet known. */
	public CUser(CPerson cperson, User user, LinkedList<GroupMembership> groupMemberships, HashSet<Integer> permissions) {
		m_CPerson = cperson;
		m_User = user;
		m_GroupMemberships = groupMemberships != null ? groupMemberships : new LinkedList<GroupMembership>();
		m_Permissions = permissions;
	}

	/** Takes over everything of the other user. */
	public void updateContents(CUser other) {
		m_CPerson = other.m_CPerson;
		m_User = other.m_User;
		m_GroupMemberships = other.m_GroupMemberships;
		m_Permissions = other.m_Permissions;
	}

	public CPerson getCPerson() { return m_CPerson; }
	public User getUser() { return m_User; }
	public int getPersonID() { return m_CPerson.getPersonID(); }
	public String getName() { return m_CPerson.getName(0); }
	public LinkedList<GroupMembership> getGroupMemberships() { return m_GroupMemberships; }
	public void setPermissions(HashSet<Integer> permissions) { m_Permissions = permissions; }

	/** True when one of the user's groups gives the permission; false while the permissions are not known. */
	public boolean hasPermission(int permission) {
		return m_Permissions != null && m_Permissions.contains(permission);
	}

	/**
	 * The check asked for explicitly granted permissions only (e.g. exemption from password
	 * expiry). The permissions hold only what the groups grant, so it is the same check.
	 */
	public boolean hasPermission(int permission, boolean bExplicit) {
		return hasPermission(permission);
	}
}
