/*
 * Answers the resource-proxy interface inside the viewer process instead of forwarding to a
 * server. The current user, the selected patient, person lookup and patient insertion are passed
 * on to the shared ViewerData object. The workstation Device is built once and cached. A few
 * queries answer with fixed values or fresh empty lists, and the other operations throw
 * UnsupportedOperationException, which is unchecked, so callers get it even though only
 * RemoteException and Exception are declared. User and patient state live in ViewerData rather
 * than here, so any other holder of the same ViewerData sees what this adapter sets.
 */
package telravex.proxy;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.types.MWLQueryIdentifierDataset;
import ralradex.types.QRQueryIdentifierDataSet;

import romexis_lib_resource.iserver.IResourceProxy;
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

public class ResourceProxyAdapter implements IResourceProxy {

    /**
     * Model that receives every delegated call; it is assigned once in the constructor and never
     * changed, and the methods that only throw do not touch it.
     */
    private ViewerData m_ViewerData;

    /**
     * Null until the first getClientPC call fills it; from then on the same Device instance is
     * handed to every caller, so a change one caller makes to it is seen by all later callers.
     */
    private Device m_workstation = null;

    /**
     * Stores the given reference as is, with no null check and no copy, so the adapter and its
     * creator share one ViewerData.
     */
    public ResourceProxyAdapter(ViewerData viewerData) {
        m_ViewerData = viewerData;
    }

    /**
     * Reports true without printing a trace or consulting ViewerData, so a liveness probe against
     * this adapter never fails and never throws, whatever the declared RemoteException suggests.
     */
    @Override
    public boolean isAlive() throws RemoteException {
        return true;
    }
    
    @Override
    public Device setClientName(String clientName) throws RemoteException, Exception {
        // The debug flag is asked for on each call rather than cached here, and the trace goes
        // straight to standard output; the same check opens almost every method below.
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: setClientName");
        }
        // Does not create, rename or replace the cached workstation; the trace prints first and
        // then the call fails, so no Device ever comes back from here.
        throw new UnsupportedOperationException();
    }

    /**
     * Lazy single creation: the first call builds the Device and later calls skip the null test
     * and return the stored one.
     */
    @Override
    public Device getClientPC() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getClientPC");
        }
        if (m_workstation == null) {
            // Only the device type is set on the new Device; every other field keeps whatever
            // default the Device constructor gives it.
            m_workstation = new Device();
            // The value 1 is set and never changed afterwards, so every caller sees the same
            // device type.
            m_workstation.setDeviceType(1);
        }
        return m_workstation;
    }
    
    /**
     * Pure pass-through: the user, null included, is handed to ViewerData unchanged, and nothing
     * is validated or kept in this class.
     */
    @Override
    public void setCurrentUser(CUser cuser) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: setCurrentUser");
        }
        m_ViewerData.setCurrentUser(cuser);
    }

    /**
     * Reads back whatever ViewerData currently holds, so it reflects the latest setCurrentUser
     * call made through any holder of the same ViewerData.
     */
    @Override
    public CUser getCurrentUser() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCurrentUser");
        }
        return m_ViewerData.getCurrentUser();
    }

    /**
     * Forwards with checkIfSelected set to false and drops the boolean result, so both overloads
     * end in the same ViewerData store.
     */
    @Override
    public void setSelectedPatient(CPatient cpatient) throws RemoteException,
            Exception {
        setSelectedPatient(cpatient, false);
    }

    /**
     * The checkIfSelected flag is never read; the patient is stored even if it is already the
     * selected one, and the result is true in every case.
     */
    @Override
    public boolean setSelectedPatient(CPatient cpatient, boolean checkIfSelected) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: setSelectedPatient");
        }
        // Replaces the stored selection without comparing it with the previous one, so selecting
        // the same patient twice is not detected here.
        m_ViewerData.setSelectedPatient(cpatient);
        return true;
    }

    /**
     * Returns the patient last stored through either setSelectedPatient overload or by another
     * holder of the shared ViewerData.
     */
    @Override
    public CPatient getSelectedPatient() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getSelectedPatient");
        }
        return m_ViewerData.getSelectedPatient();
    }

    /**
     * Returns the constant 1 without counting anything, so callers see a single active person
     * whatever users or patients ViewerData holds.
     */
    @Override
    public int getActivePersonCount() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getActivePersonCount");
        }
        return 1;
    }

    /**
     * No session list is ever built; the call fails after the optional trace.
     */
    @Override
    public LinkedList<CSessionData> getSessions() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getSessions");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public CUser getCUser(User quser) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCUser");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Besides RemoteException and Exception, IncorrectUserException is declared, but the body can
     * only end with UnsupportedOperationException.
     */
    @Override
    public User getUser(User quser) throws RemoteException, Exception, IncorrectUserException {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUser");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Neither this method nor selectAllCUsers looks at ViewerData, so users stored through
     * setCurrentUser cannot be found by these queries.
     */
    @Override
    public LinkedList<User> selectUser(User quser) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectUser");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectAllCUsers");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The user is not passed on to ViewerData, so inserting a user here changes no state, unlike
     * insertCPatient.
     */
    @Override
    public CUser insertUser(CUser cuser) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertUser");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public CUser updateUser(CUser cuser_old, CUser cuser_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateUser");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * User events are neither recorded nor read back: this method and both getUserEvents overloads
     * end by throwing.
     */
    @Override
    public UserEvent insertUserEvent(UserEvent userEvent) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertUserEvent");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<UserEvent> getUserEvents(UserEvent userEvent) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUserEvents ");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * The date bounds are not read, so this overload fails in the same way as the one-argument
     * form, whatever range is passed.
     */
    @Override
    public LinkedList<UserEvent> getUserEvents(UserEvent userEvent, int lowDate, int highDate) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUserEvents ");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * Every group query and change in this block fails with the unchecked exception, so no group
     * data is available through this adapter.
     */
    @Override
    public LinkedList<CGroup> selectCGroups() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCGroups");
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<Group> selectGroup(Group qgroup) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectGroup");
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CGroup insertGroup(CGroup group) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertGroup");
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CGroup updateGroup(CGroup cgroup_old, CGroup cgroup_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateGroup");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * No permission set is computed from the memberships; callers that need one get the exception
     * instead of an empty set.
     */
    @Override
    public HashSet<Integer> getPermissions(LinkedList<GroupMembership> groupMemberships) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getPermissions");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * The query person goes to ViewerData unchanged and the list ViewerData returns is handed back
     * as is, so its size and contents depend only on ViewerData.
     */
    @Override
    public LinkedList<Person> selectPerson(Person qperson) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectPerson");
        }
        return m_ViewerData.selectPerson(qperson);
    }
    
    /**
     * The query person is ignored and a new empty list is made on each call, so a caller may add
     * to the result without affecting any other caller.
     */
    @Override
    public LinkedList<Person> searchPerson(Person qperson) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCPatient");
        }
        return new LinkedList<Person>();
    }

    /**
     * Returns a new empty list whatever the arguments; by contrast the overloads taking a max
     * count or a search string throw.
     */
    @Override
    public ArrayList<CPatient> selectCPatient(Person qperson, boolean caseSensitive, String strPhoneNumber) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCPatient");
        }
        return new ArrayList<CPatient>();
    }

    @Override
    public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectAssignedPatients");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The no-argument form answers with a new empty list, while getCPatients(int) throws, so code
     * that switches between the two changes behaviour.
     */
    @Override
    public ArrayList<CPatient> getCPatients() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCPatients");
        }
        return new ArrayList<CPatient>();
    }

    /**
     * Neither deleted nor inactivated patients are listed; the flag is never read before the
     * throw.
     */
    @Override
    public ArrayList<CPatient> getDeletedPatients(boolean inactivated) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getDeletedPatients");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<PostalCode> selectPostalCodes() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectPostalCodes");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Person inserts and updates here do not reach ViewerData; only insertCPatient does.
     */
    @Override
    public int insertCPerson(CPerson cperson) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertCPerson");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public CPerson updateCPerson(CPerson cperson_old, CPerson cperson_new) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateCPerson");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The patient goes to ViewerData and ViewerData's return value is passed back unchanged.
     */
    @Override
    public CPatient insertCPatient(CPatient cpatient) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertCPatient");
        }
        // Whatever ViewerData returns becomes the result; this class adds no id or check.
        return m_ViewerData.insertCPatient(cpatient);
    }

    /**
     * A patient added with insertCPatient cannot be changed through this adapter, because the
     * update path throws before reading either argument.
     */
    @Override
    public CPatient updateCPatient(CPatient cpatient_old, CPatient cpatient_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateCPatient");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Person updatePerson(Person person_old, Person person_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updatePerson");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Person attributes are neither stored nor searched; insert, update and select of them all
     * throw.
     */
    @Override
    public PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertPersonAttrib");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updatePersonAttrib");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib attrib) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectPersonAttrib");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * Both identifier strings are ignored; lookup by external id is not served here, nor is lookup
     * by name and birth date below.
     */
    @Override
    public LinkedList<Person> findPersonByExtID(String externalID, String otherID) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: findPersonByExtID");
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<Person> findPersonByNameAndBirthDate(Person person) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: findPersonByNameAndBirthDate");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * No existence test is made against ViewerData, so callers cannot use this to avoid duplicate
     * inserts.
     */
    @Override
    public boolean personExists(Person person) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: personExists");
        }
        throw new UnsupportedOperationException();
    }
    
    public boolean reactivatePatient(int patientPersonID, int userPersonID) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: reactivatePatient");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Assignments cannot be created, changed, listed or removed through this adapter; each of
     * these methods throws after the trace.
     */
    @Override
    public Assignment insertAssignment(Assignment assignment) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertAssignment");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Assignment updateAssignment(Assignment old_assignment, Assignment new_assignment) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateAssignment");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<Assignment> selectAssignments(Assignment assignment) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectAssignments");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void deletePatientsAssignments(int personID) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: deletePatientsAssignments");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The bGetContactInfo flag is never read; provider lookup fails in every case.
     */
    @Override
    public LinkedList<CProvider> selectCProviders(Person qperson, boolean bGetContactInfo) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCProviders");
        }
        throw new UnsupportedOperationException();
    }

    public int insertCProvider(CProvider cprovider) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertCProvider");
        }
        throw new UnsupportedOperationException();
    }

    public void updateCProvider(CProvider cprovider_old, CProvider cprovider_new) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateCProvider");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Clinic name filtering, updates and inserts are all refused; none of the three reads its
     * arguments.
     */
    @Override
    public LinkedList<Clinic> selectClinics(String strName) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectClinics");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateClinic(Clinic clinicOld, Clinic clinicNew) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateClinic");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public int insertClinic(Clinic clinic) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertClinic");
        }
        throw new UnsupportedOperationException();
    }

    public LinkedList<Integer> getErgoEventDates(int patient) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getErgoEventDates");
        }
        throw new UnsupportedOperationException();
    }

    public LinkedList<Integer> getErgoEventProviders(int patient, int reqdate) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getErgoEventProviders");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * Declares SQLException rather than the broad Exception, yet the only failure it produces is
     * the unchecked exception.
     */
    @Override
    public LinkedList<Device> getDevices(Device device) throws RemoteException, SQLException {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getDevices");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * Device updates, inactivation, reactivation and deletion leave the cached workstation
     * untouched and fail before reading any argument.
     */
    @Override
    public Device updateDevice(Device device_old, Device device_new)
            throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateDevice");
        }
        throw new UnsupportedOperationException();
    }

    
    @Override
    public Device inactivateDevice(Device dev) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: inactivateDevice");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Device reactivateDevice(Device dev, boolean replaceExisting) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: reactivateDevice");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDevice(Device dev) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: deleteDevice");
        }
        throw new UnsupportedOperationException();
    }
    
    public LinkedList<CPerson> selectDeviceAlertListeners(Person qperson) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectDeviceAlertListeners");
        }
        throw new UnsupportedOperationException();
    }
    
    public boolean floorPlanImageExists(int nImage) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: floorPlanImageExists");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * No database information string is ever produced; the call fails after the optional trace.
     */
    @Override
    public String getFirebirdDBInfo() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getFirebirdBDinfo");
        }
        throw new UnsupportedOperationException();
    }
    
    public byte[] getFloorPlanImage(int nImage) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getFloorPlanImage");
        }
        throw new UnsupportedOperationException();
    }

    public String getFloorPlanName(int nImage) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getFloorPlanName");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Declares Exception before RemoteException; the order has no effect on callers, and the body
     * only throws.
     */
    @Override
    public GroupAttrib updateGroupAttrib(GroupAttrib oldAttrib, GroupAttrib newAttrib) throws Exception, RemoteException {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateGroupAttrib");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib selAttrib) throws Exception, RemoteException {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getGroupAttrib");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * A device passed here is not stored and gets no id; the cached workstation stays the only
     * Device this adapter knows.
     */
    @Override
    public int insertDevice(Device device) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertDevice");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * Declares no checked exceptions, so the unchecked throw is its only way to fail; it does not
     * compare the device with the cached workstation.
     */
    @Override
    public boolean isPCOnline(Device dev) {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: isPCOnline");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Filtering persons by attribute and mapping a person to a user are both refused before either
     * argument is read.
     */
    @Override
    public LinkedList<CPerson> selectCPersonWithAttrib(Person qperson, PersonAttrib attrib) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCPersonWithAttrib");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public CUser selectCUser(Person person) throws RemoteException,
            Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCUser");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * No duplicate search runs; the list of index codes is ignored.
     */
    @Override
    public List<List<Person>> getDuplicatePatients(List<Short> searchIndexes) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getDuplicatePatients");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * This search-string overload throws, unlike the three-argument selectCPatient, which answers
     * with an empty list.
     */
    @Override
    public ArrayList<CPatient> selectCPatient(String search, int max) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCPatient");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * The bActiveOnly flag does not change the outcome; this fails just like the one-argument
     * selectAssignments.
     */
    @Override
    public LinkedList<Assignment> selectAssignments(Assignment assignment, boolean bActiveOnly) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectAssignments");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * Lookup by numeric person id is refused even though selectPerson can reach ViewerData.
     */
    @Override
    public CPerson selectCPerson(int personID) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCPerson");
        }
        throw new UnsupportedOperationException();
    }
    
    /**
     * Adding the max argument switches behaviour: this overload throws while the one without max
     * returns an empty list.
     */
    @Override
    public ArrayList<CPatient> selectCPatient(Person qperson, boolean caseSensitive, String strPhoneNumber, int max) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCPatient");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Throws for any max, zero or negative included, while the no-argument form returns an empty
     * list.
     */
    @Override
    public ArrayList<CPatient> getCPatients(int max) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCPatients");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Group lookup by example fails in the same way as selectCGroups.
     */
    @Override
    public LinkedList<CGroup> selectCGroup(Group group) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCGroup");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Patient search by query identifiers is refused without reading the dataset.
     */
    @Override
    public LinkedList<Person> qrPatientSearch(QRQueryIdentifierDataSet identifier) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: qrPatientSearch");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * No trace is printed here, unlike the other methods.
     */
    @Override
    public LinkedList<WorklistEntry> searchWorklistEntries(
            MWLQueryIdentifierDataset ide) throws RemoteException, Exception {
        // The result is null rather than an empty list, so callers must test for null before
        // iterating.
        return null;
    }

}
