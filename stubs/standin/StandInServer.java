// Stand-in for the program's server (the RMI server the client connects to); not the real server.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import belsatec.tools.RxCr;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.CloudTools;
import ralradex.types.PmBridgeDynPort;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;
import ralradex.typesg.LaunchTarget;
import romexis_lib_proxy.iserver.IRomexisServer;
import romexis_lib_proxy.iserver.IRomexisSession;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CLicenseInfo;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.LicenseUser;
import romexis_lib_resource.typesg.Group;
import romexis_lib_resource.typesg.GroupAttrib;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.User;
import sellemex.iserver.ICloudConnectionProxy;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CLogEntry;
import vallanix.admin.resource.ADGroupMap;
import valroro.iserver.IDicomProxy;

/**
 * Serves the program's server interface over RMI (with the program's SSL socket factories),
 * bound as "RomexisServer", on data kept in a data folder. Its licence answers always refuse.
 * A seed file adds groups, users, patients and settings that are not there yet.
 */
public class StandInServer implements IRomexisServer {

	private final StandInData m_Data;
	private final IResourceProxy m_ResourceProxy;
	private final IBaseProxy m_BaseProxy;
	private final IImagingProxy m_ImagingProxy;
	private final ImagingService m_Imaging;
	private final IDicomProxy m_DicomProxy;
	private final CloudService m_Cloud;
	private final Set<IRomexisSession> m_Sessions = new HashSet<IRomexisSession>();
	private final Map<Integer, String> m_PmBridgePorts = new TreeMap<Integer, String>();
	private int m_NextSessionID = 1;

	public StandInServer(File dataFolder) throws Exception {
		m_Data = StandInData.load(dataFolder);
		m_ResourceProxy = StandInProxy.export(IResourceProxy.class, new ResourceService(m_Data), m_Data);
		m_BaseProxy = StandInProxy.export(IBaseProxy.class, new BaseService(m_Data), m_Data);
		ImagingService imagingService = m_Imaging = new ImagingService(m_Data);
		m_ImagingProxy = StandInProxy.export(IImagingProxy.class, imagingService, m_Data);
		m_DicomProxy = StandInProxy.export(IDicomProxy.class, imagingService, m_Data);
		m_Cloud = new CloudService(m_Data);
	}

	/** Starts the server on the port and binds it in a new registry there. */
	public Registry start(int port) throws RemoteException {
		Registry registry = LocateRegistry.createRegistry(port, RMISSLClientSocketFactory.getInstance(), RMISSLServerSocketFactory.getInstance());
		registry.rebind("RomexisServer", StandInProxy.export(IRomexisServer.class, this, m_Data));
		return registry;
	}

	/**
	 * Adds what the seed file names and the store lacks. Lines, fields separated by '|':
	 * group|name|permission numbers separated by ','[|directory group] ;
	 * user|user name|password|group|first name|last name ;
	 * patient|last name|first name|external ID|date of birth yyyyMMdd ;
	 * setting|number|int value[|text value] ;
	 * image|patient external ID|image file (relative to the seed file's folder)[|image type, default 1] ;
	 * cloud|user name|e-mail|cloud password|quota MB[|password stored with the user, if another] ;
	 * cloudplan|e-mail|quota MB|order status (1 active, 0 inactive), set again on each seed ;
	 * study|patient external ID|template description|slots separated by ',', each image type:orientation:tooth mask ;
	 * launch|name|program (relative to the seed file's folder)|command line|module ID.
	 * Lines starting with '#' are comments.
	 */
	public void seed(File seedFile) throws Exception {
		synchronized (m_Data) {
			for (String line : Files.readAllLines(seedFile.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.trim().split("\\|", -1);
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				switch (f[0]) {
				case "group":
					seedGroup(f);
					break;
				case "user":
					seedUser(f);
					break;
				case "patient":
					seedPatient(f);
					break;
				case "image":
					m_Imaging.seedImage(f, seedFile.getAbsoluteFile().getParentFile());
					break;
				case "cloud":
					seedCloudAccount(f);
					break;
				case "cloudplan":
					m_Cloud.setPlan(f[1], (long) (Double.parseDouble(f[2]) * 1024 * 1024), Integer.parseInt(f[3]));
					break;
				case "study":
					m_Imaging.seedStudy(f);
					break;
				case "launch":
					seedLaunchTarget(f, seedFile.getAbsoluteFile().getParentFile());
					break;
				case "setting":
					if (f.length > 4) {
						// a workstation's own setting, the workstation named as the client names itself
						LocalSetting local = new LocalSetting();
						local.setDeviceID(new ResourceService(m_Data).setClientName(f[4]).getDeviceID());
						local.setSettingID(Integer.parseInt(f[1]));
						local.setIntValue(Integer.parseInt(f[2]));
						local.setStringValue(f[3]);
						new BaseService(m_Data).insertLocalSetting(local);
						break;
					}
					m_Data.m_GlobalSettings.removeIf(s -> s.getSettingID() == Integer.parseInt(f[1]) && s.getPersonID() == 0);
					m_Data.m_GlobalSettings.add(new GlobalSetting(Integer.parseInt(f[1]), 0, Integer.parseInt(f[2]), f.length > 3 ? f[3] : null));
					break;
				default:
					throw new IllegalArgumentException("Unknown seed line: " + line);
				}
			}
			m_Data.save();
		}
	}

	/** A launch target of the name replaces the one stored; a relative program path is taken from the seed's folder. */
	private void seedLaunchTarget(String[] f, File seedFolder) {
		File program = new File(f[2]);
		if (!program.isAbsolute())
			program = new File(seedFolder, f[2]);
		m_Data.m_LaunchTargets.removeIf(t -> t.getName().equals(f[1]));
		m_Data.m_LaunchTargets.add(new LaunchTarget(f[1], program.getPath(), f[3], Integer.parseInt(f[4])));
	}

	private Group findGroup(String name) {
		for (Group group : m_Data.m_Groups.values()) {
			if (group.getName().equals(name))
				return group;
		}
		return null;
	}

	private void seedGroup(String[] f) {
		if (findGroup(f[1]) != null)
			return;
		Group group = new Group();
		group.setGroupID(m_Data.nextID());
		group.setName(f[1]);
		m_Data.m_Groups.put(group.getGroupID(), group);
		Set<Integer> permissions = new HashSet<Integer>();
		for (String p : f[2].split(","))
			if (!p.trim().isEmpty())
				permissions.add(Integer.parseInt(p.trim()));
		m_Data.m_GroupPermissions.put(group.getGroupID(), permissions);
		if (f.length > 3 && !f[3].isEmpty()) {
			GroupAttrib attrib = new GroupAttrib();
			attrib.setGroupID(group.getGroupID());
			attrib.setAttribType(ADGroupMap.ATTRIB_AD_GROUP);
			attrib.setStringValue(f[3]);
			m_Data.m_GroupAttribs.add(attrib);
		}
	}

	private void seedUser(String[] f) {
		for (User user : m_Data.m_Users.values()) {
			if (user.getUsername().equalsIgnoreCase(f[1]))
				return;
		}
		Person person = new Person();
		person.setPersonID(m_Data.nextID());
		person.setFirstName(f[4]);
		person.setLastName(f[5]);
		m_Data.m_Persons.put(person.getPersonID(), new CPerson(person, null, null));
		User user = new User();
		user.setUserID(m_Data.nextID());
		user.setUsername(f[1]);
		user.setPassword(RxCr.crypt(f[2]));
		m_Data.m_Users.put(user.getUserID(), user);
		m_Data.m_UserPersons.put(user.getUserID(), person.getPersonID());
		Set<Integer> groups = new HashSet<Integer>();
		Group group = findGroup(f[3]);
		if (group != null)
			groups.add(group.getGroupID());
		m_Data.m_Memberships.put(user.getUserID(), groups);
	}

	/** The cloud account, and its e-mail and (encrypted) password stored with the user's person. */
	private void seedCloudAccount(String[] f) throws Exception {
		m_Cloud.addAccount(f[2], f[3], Long.parseLong(f[4]) * 1024 * 1024);
		for (User user : m_Data.m_Users.values()) {
			if (user.getUsername().equalsIgnoreCase(f[1])) {
				CPerson person = m_Data.m_Persons.get(m_Data.m_UserPersons.get(user.getUserID()));
				if (person.getCloudUserName() == null) {
					person.setCloudUserName(f[2]);
					person.setCloudPassword(CloudTools.encryptCloudUserPassword(f.length > 5 ? f[5] : f[3]));
				}
			}
		}
	}

	private void seedPatient(String[] f) {
		for (int id : m_Data.m_Patients) {
			if (f[3].equals(m_Data.m_Persons.get(id).getExternalID()))
				return;
		}
		Person person = new Person();
		person.setPersonID(m_Data.nextID());
		person.setLastName(f[1]);
		person.setFirstName(f[2]);
		person.setExternalID(f[3]);
		person.setDateOfBirth(Integer.parseInt(f[4]));
		m_Data.m_Persons.put(person.getPersonID(), new CPatient(person, null, null));
		m_Data.m_Patients.add(person.getPersonID());
	}

	public IRomexisSession getSession(String clientName) throws RemoteException {
		Session session;
		synchronized (this) {
			session = new Session(m_NextSessionID++);
		}
		session.m_Remote = StandInProxy.export(IRomexisSession.class, session, m_Data);
		synchronized (m_Sessions) {
			m_Sessions.add(session.m_Remote);
		}
		return session.m_Remote;
	}

	/** One client's session: it hands out the proxies; its licence answers refuse. */
	public class Session {

		private final int m_SessionID;
		private IRomexisSession m_Remote;

		Session(int sessionID) {
			m_SessionID = sessionID;
		}

		public void connectDB() {
		}

		public void closeConnection() {
			synchronized (m_Sessions) {
				m_Sessions.remove(m_Remote);
			}
		}

		public int getSessionID() {
			return m_SessionID;
		}

		public int getResourcesListSize() {
			synchronized (m_Sessions) {
				return m_Sessions.size();
			}
		}

		public int getLicenseNumber() {
			return 0;
		}

		public String getLicenseOwnerEmail() {
			return "";
		}

		public String getLicenseOwnerName() {
			return "";
		}

		public String getActivationKey() {
			return "";
		}

		public void initTrialPeriod() throws Exception {
			throw new Exception("No trial period is available");
		}

		public IResourceProxy getResourceProxy() {
			return m_ResourceProxy;
		}

		public IBaseProxy getBaseProxy() {
			return m_BaseProxy;
		}

		public IImagingProxy getImagingProxy() {
			return m_ImagingProxy;
		}

		public IDicomProxy getDicomProxy() {
			return m_DicomProxy;
		}

		public ICloudConnectionProxy getCloudConnectionProxy() throws RemoteException {
			return m_Cloud.connect();
		}
	}

	/** The DICOM log rows stored so far. */
	public LinkedList<CLogEntry> getDicomLog() {
		synchronized (m_Data) {
			return new LinkedList<CLogEntry>(m_Data.m_DicomLog);
		}
	}

	/** The usage tracking rows received so far. */
	public LinkedList<TrackedEvent> getTrackedEvents() {
		synchronized (m_Data) {
			return new LinkedList<TrackedEvent>(m_Data.m_TrackedEvents);
		}
	}

	public void reloadLicense() {
	}

	/** A licence with no features. */
	public Object getLicenseInformation() {
		return new CLicenseInfo();
	}

	public boolean dropSession(LicenseUser licUser) {
		return false;
	}

	/** The first port from nBasePort to nMaxPort that is neither given out nor excluded. */
	public synchronized int getFreePmBridgePort(int nBasePort, String hostName, int nMaxPort, Set<Integer> notThesePorts) throws Exception {
		for (int port = nBasePort; port <= nMaxPort; port++) {
			if (!m_PmBridgePorts.containsKey(port) && (notThesePorts == null || !notThesePorts.contains(port))) {
				m_PmBridgePorts.put(port, hostName);
				return port;
			}
		}
		throw new Exception("No free port between " + nBasePort + " and " + nMaxPort);
	}

	public synchronized void releasePmBridgePort(int nPmBridgePort) {
		m_PmBridgePorts.remove(nPmBridgePort);
	}

	/** The ports given out, with the hosts they went to. */
	public synchronized Object getPortMap() {
		LinkedList<PmBridgeDynPort> ports = new LinkedList<PmBridgeDynPort>();
		for (Map.Entry<Integer, String> entry : m_PmBridgePorts.entrySet())
			ports.add(new PmBridgeDynPort(entry.getKey(), entry.getValue()));
		return ports;
	}

	public synchronized void clearPmBridgePortMap() {
		m_PmBridgePorts.clear();
	}

	/** Arguments: port, data folder [, seed file]. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Arguments: port dataFolder [seedFile]");
			return;
		}
		StandInServer server = new StandInServer(new File(args[1]));
		if (args.length > 2)
			server.seed(new File(args[2]));
		server.start(Integer.parseInt(args[0]));
		System.out.println("Stand-in server ready on port " + args[0] + ", data in " + new File(args[1]).getAbsolutePath());
	}
}
