package vallanix.tools;

import java.util.LinkedList;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.typesg.Person;

/** Helpers over the server's person data. */
public class ResTools {

	/** The person with the external (or other) ID, or null when there is none or no ID is given. */
	public static Person findPersonByExtID(IResourceProxy resourceProxy, String externalID, String otherID) throws Exception {
		if ((externalID == null || externalID.isEmpty()) && (otherID == null || otherID.isEmpty()))
			return null;
		LinkedList<Person> persons = resourceProxy.findPersonByExtID(externalID, otherID);
		return persons == null || persons.isEmpty() ? null : persons.getFirst();
	}
}
