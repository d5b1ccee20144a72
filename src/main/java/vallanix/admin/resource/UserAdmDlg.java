/*
 * Compares two users by the set of group IDs in their group memberships.
 */
package vallanix.admin.resource;

import java.util.HashSet;
import java.util.LinkedList;

import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.GroupMembership;

/** The user administration view. */
public class UserAdmDlg {

	/** Whether the two users belong to the same groups. */
	public static boolean areMembershipsEqual(CUser user1, CUser user2) {
		// Set equality ignores order and repeats, so memberships with IDs 1, 2, 2 and 2, 1 compare
		// equal.
		return groupIDs(user1).equals(groupIDs(user2));
	}

	private static HashSet<Integer> groupIDs(CUser cuser) {
		HashSet<Integer> ids = new HashSet<Integer>();
		LinkedList<GroupMembership> memberships = cuser.getGroupMemberships();
		// A null list is treated as no groups.
		if (memberships != null) {
			for (GroupMembership gm : memberships)
				ids.add(gm.getGroupID());
		}
		return ids;
	}
}
