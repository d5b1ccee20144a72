package vallanix.admin.resource;

import java.util.LinkedHashSet;
import java.util.LinkedList;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.typesg.GroupAttrib;

/** Maps directory groups to the program's user groups: a group attribute of this type names the directory group. */
public class ADGroupMap {

	public static final int ATTRIB_AD_GROUP = 1;

	/** The IDs of the program's groups that the directory groups map to; null on a server error. */
	public static LinkedHashSet<Integer> getMappedIDList(IResourceProxy resourceProxy, LinkedList<String> adGroups) {
		GroupAttrib query = new GroupAttrib();
		query.setAttribType(ATTRIB_AD_GROUP);
		LinkedList<GroupAttrib> attribs;
		try {
			attribs = resourceProxy.getGroupAttrib(query);
		} catch (Exception e) {
			return null;
		}
		LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
		for (GroupAttrib attrib : attribs) {
			for (String adGroup : adGroups) {
				if (adGroup.equalsIgnoreCase(attrib.getStringValue()))
					ids.add(attrib.getGroupID());
			}
		}
		return ids;
	}
}
