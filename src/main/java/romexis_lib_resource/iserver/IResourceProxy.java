/*
 * A remote interface handed out by IRomexisSession.getResourceProxy; each call runs on the server
 * over RMI. Every method declares RemoteException, so any call can fail on the network alone, and
 * most also declare Exception. Arguments and results that are not remote objects travel
 * serialized, so the server works on copies and changes it makes to an argument are not seen by
 * the caller unless returned.
 */
package romexis_lib_resource.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ralradex.types.MWLQueryIdentifierDataset;
import ralradex.types.QRQueryIdentifierDataSet;
import romexis_lib_resource.types.CGroup;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CProvider;
import romexis_lib_resource.types.CSessionData;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.IncorrectUserException;
import romexis_lib_resource.typesg.Assignment;
import romexis_lib_resource.typesg.Clinic;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.Group;
import romexis_lib_resource.typesg.GroupAttrib;
import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.PostalCode;
import romexis_lib_resource.typesg.User;
import romexis_lib_resource.typesg.UserEvent;
import romexis_lib_resource.typesg.WorklistEntry;

/** The server's resources: the client workstation, users, groups and permissions, persons, patients, providers, clinics, devices. */
public interface IResourceProxy extends Remote {

	/**
	 * Declares only RemoteException, so a check needs no catch of Exception; a broken connection
	 * throws rather than returning false.
	 */
	boolean isAlive() throws RemoteException;

	Device setClientName(String clientName) throws RemoteException, Exception;

	Device getClientPC() throws RemoteException, Exception;

	void setCurrentUser(CUser cuser) throws RemoteException, Exception;

	CUser getCurrentUser() throws RemoteException, Exception;

	void setSelectedPatient(CPatient cpatient) throws RemoteException, Exception;

	boolean setSelectedPatient(CPatient cpatient, boolean checkIfSelected) throws RemoteException, Exception;

	/**
	 * The CPatient comes back serialized; its image list and decoded-image cache are transient, so
	 * they arrive empty and fill on the client.
	 */
	CPatient getSelectedPatient() throws RemoteException, Exception;

	int getActivePersonCount() throws RemoteException, Exception;

	LinkedList<CSessionData> getSessions() throws RemoteException, Exception;

	CUser getCUser(User quser) throws RemoteException, Exception;

	/**
	 * Declares IncorrectUserException apart from Exception; a catch of it must come ahead of a
	 * catch of Exception.
	 */
	User getUser(User quser) throws RemoteException, Exception, IncorrectUserException;

	LinkedList<User> selectUser(User quser) throws RemoteException, Exception;

	LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception;

	CUser insertUser(CUser cuser) throws RemoteException, Exception;

	/**
	 * Takes the old and the new object, as every update method here does, so a caller keeps the
	 * old object besides the edited one; for persons, CPerson's copy constructor gives an editable
	 * copy of person and attributes.
	 */
	CUser updateUser(CUser cuser_old, CUser cuser_new) throws RemoteException, Exception;

	UserEvent insertUserEvent(UserEvent userEvent) throws RemoteException, Exception;

	LinkedList<UserEvent> getUserEvents(UserEvent userEvent) throws RemoteException, Exception;

	LinkedList<UserEvent> getUserEvents(UserEvent userEvent, int lowDate, int highDate) throws RemoteException, Exception;

	LinkedList<CGroup> selectCGroups() throws RemoteException, Exception;

	LinkedList<Group> selectGroup(Group qgroup) throws RemoteException, Exception;

	CGroup insertGroup(CGroup group) throws RemoteException, Exception;

	CGroup updateGroup(CGroup cgroup_old, CGroup cgroup_new) throws RemoteException, Exception;

	/**
	 * The result is a set of ints, so a value that several memberships give appears once.
	 */
	HashSet<Integer> getPermissions(LinkedList<GroupMembership> groupMemberships) throws RemoteException, Exception;

	LinkedList<Person> selectPerson(Person qperson) throws RemoteException, Exception;

	LinkedList<Person> searchPerson(Person qperson) throws RemoteException, Exception;

	ArrayList<CPatient> selectCPatient(Person qperson, boolean caseSensitive, String strPhoneNumber) throws RemoteException, Exception;

	LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments) throws RemoteException, Exception;

	ArrayList<CPatient> getCPatients() throws RemoteException, Exception;

	ArrayList<CPatient> getDeletedPatients(boolean inactivated) throws RemoteException, Exception;

	LinkedList<PostalCode> selectPostalCodes() throws RemoteException, Exception;

	/**
	 * Returns an int while insertCPatient returns a CPatient; since arguments are copies, the
	 * caller's object does not gain what the server sets unless it is taken from the result.
	 */
	int insertCPerson(CPerson cperson) throws RemoteException, Exception;

	CPerson updateCPerson(CPerson cperson_old, CPerson cperson_new) throws RemoteException, Exception;

	/**
	 * Only the serializable state is sent; the caller's cached image list and decoded images are
	 * transient and stay behind.
	 */
	CPatient insertCPatient(CPatient cpatient) throws RemoteException, Exception;

	CPatient updateCPatient(CPatient cpatient_old, CPatient cpatient_new) throws RemoteException, Exception;

	Person updatePerson(Person person_old, Person person_new) throws RemoteException, Exception;

	PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws RemoteException, Exception;

	PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) throws RemoteException, Exception;

	LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib attrib) throws RemoteException, Exception;

	LinkedList<Person> findPersonByExtID(String externalID, String otherID) throws RemoteException, Exception;

	LinkedList<Person> findPersonByNameAndBirthDate(Person person) throws RemoteException, Exception;

	boolean personExists(Person person) throws RemoteException, Exception;

	Assignment insertAssignment(Assignment assignment) throws RemoteException, Exception;

	Assignment updateAssignment(Assignment old_assignment, Assignment new_assignment) throws RemoteException, Exception;

	/**
	 * Another selectAssignments overload adds a boolean bActiveOnly.
	 */
	LinkedList<Assignment> selectAssignments(Assignment assignment) throws RemoteException, Exception;

	void deletePatientsAssignments(int personID) throws RemoteException, Exception;

	LinkedList<CProvider> selectCProviders(Person qperson, boolean bGetContactInfo) throws RemoteException, Exception;

	LinkedList<Clinic> selectClinics(String strName) throws RemoteException, Exception;

	void updateClinic(Clinic clinicOld, Clinic clinicNew) throws RemoteException, Exception;

	int insertClinic(Clinic clinic) throws RemoteException, Exception;

	/**
	 * Declares SQLException, not Exception, so callers catch only that besides RemoteException.
	 */
	LinkedList<Device> getDevices(Device device) throws RemoteException, SQLException;

	Device updateDevice(Device device_old, Device device_new) throws RemoteException, Exception;

	Device inactivateDevice(Device dev) throws RemoteException, Exception;

	Device reactivateDevice(Device dev, boolean replaceExisting) throws RemoteException, Exception;

	void deleteDevice(Device dev) throws RemoteException, Exception;

	String getFirebirdDBInfo() throws RemoteException, Exception;

	/**
	 * Declares Exception before RemoteException; the order has no effect, since a throws clause is
	 * a set of types.
	 */
	GroupAttrib updateGroupAttrib(GroupAttrib oldAttrib, GroupAttrib newAttrib) throws Exception, RemoteException;

	LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib selAttrib) throws Exception, RemoteException;

	int insertDevice(Device device) throws RemoteException, Exception;

	/**
	 * Declares only RemoteException, like isAlive.
	 */
	boolean isPCOnline(Device dev) throws RemoteException;

	LinkedList<CPerson> selectCPersonWithAttrib(Person qperson, PersonAttrib attrib) throws RemoteException, Exception;

	CUser selectCUser(Person person) throws RemoteException, Exception;

	/**
	 * Each inner list is one group of persons, so an empty outer list means no groups were
	 * returned.
	 */
	List<List<Person>> getDuplicatePatients(List<Short> searchIndexes) throws RemoteException, Exception;

	/**
	 * One of three selectCPatient overloads; this one takes a single search string and an int max,
	 * the others a query Person with or without max.
	 */
	ArrayList<CPatient> selectCPatient(String search, int max) throws RemoteException, Exception;

	LinkedList<Assignment> selectAssignments(Assignment assignment, boolean bActiveOnly) throws RemoteException, Exception;

	CPerson selectCPerson(int personID) throws RemoteException, Exception;

	ArrayList<CPatient> selectCPatient(Person qperson, boolean caseSensitive, String strPhoneNumber, int max) throws RemoteException, Exception;

	ArrayList<CPatient> getCPatients(int max) throws RemoteException, Exception;

	LinkedList<CGroup> selectCGroup(Group group) throws RemoteException, Exception;

	LinkedList<Person> qrPatientSearch(QRQueryIdentifierDataSet identifier) throws RemoteException, Exception;

	LinkedList<WorklistEntry> searchWorklistEntries(MWLQueryIdentifierDataset ide) throws RemoteException, Exception;
}
