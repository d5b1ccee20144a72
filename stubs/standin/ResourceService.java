// Stand-in for the program's server: its resource services (IResourceProxy).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import romexis_lib_resource.types.CGroup;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.IncorrectUserException;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.Group;
import romexis_lib_resource.typesg.GroupAttrib;
import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.User;
import romexis_lib_resource.typesg.UserEvent;

/** Workstations, users, groups and permissions, persons and patients, kept in the stand-in's store. */
public class ResourceService {

	private final StandInData m_Data;

	ResourceService(StandInData data) {
		m_Data = data;
	}

	/** This workstation's row, made on its first connection. */
	public Device setClientName(String clientName) {
		Device device = m_Data.m_Devices.get(clientName);
		if (device == null) {
			device = new Device();
			device.setDeviceID(m_Data.nextID());
			device.setName(clientName);
			m_Data.m_Devices.put(clientName, device);
		}
		return device;
	}

	/** The stored user with the query's ID, else its user name, else its directory account name. */
	public User getUser(User query) throws IncorrectUserException {
		for (User user : m_Data.m_Users.values()) {
			if (query.getUserID() > 0 ? user.getUserID() == query.getUserID()
					: query.getUsername() != null && !query.getUsername().isEmpty() ? query.getUsername().equalsIgnoreCase(user.getUsername())
							: query.getAduserName() != null && query.getAduserName().equalsIgnoreCase(user.getAduserName()))
				return user;
		}
		throw new IncorrectUserException("Unknown user");
	}

	public LinkedList<User> selectUser(User query) {
		LinkedList<User> users = new LinkedList<User>();
		for (User user : m_Data.m_Users.values()) {
			if (query.getUsername() == null || query.getUsername().equalsIgnoreCase(user.getUsername()))
				users.add(user);
		}
		return users;
	}

	public CUser getCUser(User user) throws IncorrectUserException {
		User stored = getUser(user);
		LinkedList<GroupMembership> memberships = new LinkedList<GroupMembership>();
		for (int groupID : m_Data.m_Memberships.getOrDefault(stored.getUserID(), new HashSet<Integer>())) {
			GroupMembership gm = new GroupMembership();
			gm.setGroupID(groupID);
			memberships.add(gm);
		}
		return new CUser(m_Data.m_Persons.get(m_Data.m_UserPersons.get(stored.getUserID())), stored, memberships, getPermissions(memberships));
	}

	/** The user of the person with the query's person ID. */
	public CUser selectCUser(Person person) throws IncorrectUserException {
		for (Map.Entry<Integer, Integer> e : m_Data.m_UserPersons.entrySet()) {
			if (e.getValue() == person.getPersonID())
				return getCUser(m_Data.m_Users.get(e.getKey()));
		}
		throw new IncorrectUserException("No user of person " + person.getPersonID());
	}

	public HashSet<Integer> getPermissions(LinkedList<GroupMembership> memberships) {
		HashSet<Integer> permissions = new HashSet<Integer>();
		for (GroupMembership gm : memberships)
			permissions.addAll(m_Data.m_GroupPermissions.getOrDefault(gm.getGroupID(), new HashSet<Integer>()));
		return permissions;
	}

	/** Stores a new user with its person and group memberships. */
	public CUser insertUser(CUser cuser) throws Exception {
		for (User user : m_Data.m_Users.values()) {
			if (user.getUsername().equalsIgnoreCase(cuser.getUser().getUsername()))
				throw new Exception("User " + user.getUsername() + " exists");
		}
		int personID = insertCPerson(cuser.getCPerson());
		User user = cuser.getUser();
		user.setUserID(m_Data.nextID());
		m_Data.m_Users.put(user.getUserID(), user);
		m_Data.m_UserPersons.put(user.getUserID(), personID);
		storeMemberships(user.getUserID(), cuser.getGroupMemberships());
		return getCUser(user);
	}

	/** Stores the new user data, person and memberships in place of the old. */
	public CUser updateUser(CUser oldCUser, CUser newCUser) throws Exception {
		User user = newCUser.getUser();
		user.setUserID(oldCUser.getUser().getUserID());
		m_Data.m_Users.put(user.getUserID(), user);
		updateCPerson(oldCUser.getCPerson(), newCUser.getCPerson());
		storeMemberships(user.getUserID(), newCUser.getGroupMemberships());
		return getCUser(user);
	}

	private void storeMemberships(int userID, LinkedList<GroupMembership> memberships) {
		Set<Integer> groups = new HashSet<Integer>();
		if (memberships != null) {
			for (GroupMembership gm : memberships)
				groups.add(gm.getGroupID());
		}
		m_Data.m_Memberships.put(userID, groups);
	}

	public int insertCPerson(CPerson cperson) {
		cperson.setPersonID(m_Data.nextID());
		m_Data.m_Persons.put(cperson.getPersonID(), new CPerson(cperson));
		return cperson.getPersonID();
	}

	public CPerson updateCPerson(CPerson oldCPerson, CPerson newCPerson) {
		newCPerson.setPersonID(oldCPerson.getPersonID());
		m_Data.m_Persons.put(newCPerson.getPersonID(), new CPerson(newCPerson));
		return newCPerson;
	}

	public CPerson selectCPerson(int personID) {
		return m_Data.m_Persons.get(personID);
	}

	public CPatient insertCPatient(CPatient cpatient) {
		insertCPerson(cpatient);
		m_Data.m_Patients.add(cpatient.getPersonID());
		return cpatient;
	}

	/** The patients whose name or IDs contain the search text, at most max. */
	public ArrayList<CPatient> selectCPatient(String search, int max) {
		ArrayList<CPatient> found = new ArrayList<CPatient>();
		String text = search.toLowerCase();
		for (int personID : m_Data.m_Patients) {
			Person p = m_Data.m_Persons.get(personID).getPerson();
			String all = (p.getLastName() + " " + p.getFirstName() + " " + p.getExternalID() + " " + p.getOtherID()).toLowerCase();
			if (all.contains(text) && found.size() < max)
				found.add(new CPatient(m_Data.m_Persons.get(personID)));
		}
		return found;
	}

	/** The patients matching each name and ID that the query person holds, and its date of birth when above 0. */
	public ArrayList<CPatient> selectCPatient(Person query, boolean caseSensitive, String phoneNumber) {
		ArrayList<CPatient> found = new ArrayList<CPatient>();
		for (int personID : m_Data.m_Patients) {
			Person p = m_Data.m_Persons.get(personID).getPerson();
			if (same(query.getExternalID(), p.getExternalID(), caseSensitive) && same(query.getLastName(), p.getLastName(), caseSensitive)
					&& same(query.getFirstName(), p.getFirstName(), caseSensitive)
					&& (query.getDateOfBirth() <= 0 || query.getDateOfBirth() == p.getDateOfBirth()))
				found.add(new CPatient(m_Data.m_Persons.get(personID)));
		}
		return found;
	}

	private static boolean same(String query, String value, boolean caseSensitive) {
		return query == null || query.isEmpty() || (caseSensitive ? query.equals(value) : query.equalsIgnoreCase(value));
	}

	/** The persons matching each name and ID that the query holds (its person ID when above 0). */
	public LinkedList<Person> selectPerson(Person query) {
		LinkedList<Person> found = new LinkedList<Person>();
		for (CPerson cperson : m_Data.m_Persons.values()) {
			Person p = cperson.getPerson();
			if ((query.getPersonID() <= 0 || query.getPersonID() == p.getPersonID()) && same(query.getExternalID(), p.getExternalID(), false)
					&& same(query.getLastName(), p.getLastName(), false) && same(query.getFirstName(), p.getFirstName(), false))
				found.add(new Person(p));
		}
		return found;
	}

	/** Adds the attribute to its person (a new ID); returns it. */
	public PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws Exception {
		CPerson cperson = m_Data.m_Persons.get(attrib.getPersonID());
		if (cperson == null)
			throw new Exception("No person " + attrib.getPersonID());
		attrib.setAttribID(m_Data.nextID());
		cperson.replaceAttrib(new PersonAttrib(attrib));
		return attrib;
	}

	public PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) throws Exception {
		CPerson cperson = m_Data.m_Persons.get(newAttrib.getPersonID());
		if (cperson == null)
			throw new Exception("No person " + newAttrib.getPersonID());
		if (newAttrib.getAttribID() == 0)
			newAttrib.setAttribID(oldAttrib != null && oldAttrib.getAttribID() != 0 ? oldAttrib.getAttribID() : m_Data.nextID());
		cperson.replaceAttrib(new PersonAttrib(newAttrib));
		return newAttrib;
	}

	/** The attributes of the query's type (of its person when set; with its text when set). */
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib query) {
		LinkedList<PersonAttrib> found = new LinkedList<PersonAttrib>();
		for (CPerson cperson : m_Data.m_Persons.values()) {
			PersonAttrib attrib = cperson.getAttrib(query.getAttribType());
			if (attrib != null && (query.getPersonID() <= 0 || query.getPersonID() == cperson.getPersonID())
					&& (query.getStringValue() == null || query.getStringValue().equals(attrib.getStringValue()))) {
				// an attribute made with its person carries the person's ID once stored
				PersonAttrib copy = new PersonAttrib(attrib);
				copy.setPersonID(cperson.getPersonID());
				found.add(copy);
			}
		}
		return found;
	}

	public LinkedList<Person> findPersonByExtID(String externalID, String otherID) {
		LinkedList<Person> found = new LinkedList<Person>();
		for (CPerson cperson : m_Data.m_Persons.values()) {
			Person p = cperson.getPerson();
			if ((externalID != null && externalID.equals(p.getExternalID())) || (otherID != null && otherID.equals(p.getOtherID())))
				found.add(p);
		}
		return found;
	}

	public UserEvent insertUserEvent(UserEvent userEvent) {
		m_Data.m_UserEvents.add(userEvent);
		return userEvent;
	}

	/** The events of the query's user, of its type when one is given. */
	public LinkedList<UserEvent> getUserEvents(UserEvent query) {
		LinkedList<UserEvent> found = new LinkedList<UserEvent>();
		for (UserEvent event : m_Data.m_UserEvents) {
			if (event.getUserID() == query.getUserID() && (query.getEventType() == 0 || event.getEventType() == query.getEventType()))
				found.add(event);
		}
		return found;
	}

	public LinkedList<CGroup> selectCGroups() {
		LinkedList<CGroup> groups = new LinkedList<CGroup>();
		for (Group group : m_Data.m_Groups.values())
			groups.add(new CGroup(group));
		return groups;
	}

	/** The group attributes of the query's type (all types for 0). */
	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib query) {
		LinkedList<GroupAttrib> found = new LinkedList<GroupAttrib>();
		for (GroupAttrib attrib : m_Data.m_GroupAttribs) {
			if (query.getAttribType() == 0 || attrib.getAttribType() == query.getAttribType())
				found.add(attrib);
		}
		return found;
	}
}
