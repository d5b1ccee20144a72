// Stand-in for the program's server: the data it keeps, in memory and in its data folder.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.Group;
import romexis_lib_resource.typesg.GroupAttrib;
import romexis_lib_resource.typesg.User;
import romexis_lib_resource.typesg.UserEvent;
import sellemex.types.CDicomActivity;
import sellemex.types.CImage;
import sellemex.types.CLogEntry;
import sellemex.types.CStudy;
import sellemex.typesg.Overlay;
import sellemex.typesg.PlanImage;
import sellemex.typesg.StudyImage;

/** Everything the stand-in stores, saved to standin.ser in the data folder after each change. */
class StandInData implements Serializable {

	private static final long serialVersionUID = 1L;

	int m_NextID = 1;
	/** Persons with their attributes: users and patients. */
	final Map<Integer, CPerson> m_Persons = new LinkedHashMap<Integer, CPerson>();
	final Set<Integer> m_Patients = new HashSet<Integer>();
	final Map<Integer, User> m_Users = new LinkedHashMap<Integer, User>();
	/** The person of each user. */
	final Map<Integer, Integer> m_UserPersons = new HashMap<Integer, Integer>();
	final Map<Integer, Group> m_Groups = new LinkedHashMap<Integer, Group>();
	final LinkedList<GroupAttrib> m_GroupAttribs = new LinkedList<GroupAttrib>();
	final Map<Integer, Set<Integer>> m_GroupPermissions = new HashMap<Integer, Set<Integer>>();
	/** The groups of each user. */
	final Map<Integer, Set<Integer>> m_Memberships = new HashMap<Integer, Set<Integer>>();
	final LinkedList<UserEvent> m_UserEvents = new LinkedList<UserEvent>();
	final LinkedList<GlobalSetting> m_GlobalSettings = new LinkedList<GlobalSetting>();
	final Map<String, Device> m_Devices = new HashMap<String, Device>();
	final LinkedList<CDicomActivity> m_DicomActivities = new LinkedList<CDicomActivity>();
	final LinkedList<CLogEntry> m_DicomLog = new LinkedList<CLogEntry>();
	// 2D images: rows with attributes, annotations and operations (files in images/, thumbnails in thumbs/), studies
	Map<Integer, CImage> m_Images = new LinkedHashMap<Integer, CImage>();
	LinkedList<CStudy> m_Studies = new LinkedList<CStudy>();
	// security settings: trust store certificates and key store entries
	final LinkedList<CCertificate> m_Certificates = new LinkedList<CCertificate>();
	final LinkedList<CKeyStoreEntry> m_KeyStoreEntries = new LinkedList<CKeyStoreEntry>();
	// usage tracking: events, module and sub-module page views, session changes received
	final LinkedList<TrackedEvent> m_TrackedEvents = new LinkedList<TrackedEvent>();
	// cloud: the accounts of the stand-in's cloud by lower-case e-mail, with their contacts and cases
	Map<String, CloudService.Account> m_CloudAccounts = new LinkedHashMap<String, CloudService.Account>();
	// cameras and x-ray capture: images placed in study slots, exposures of imaging plans by ID
	LinkedList<StudyImage> m_StudyImages = new LinkedList<StudyImage>();
	Map<Integer, PlanImage> m_PlanImages = new LinkedHashMap<Integer, PlanImage>();
	// 3D: overlays that place surface scans (e.g. face scans) on volumes
	LinkedList<Overlay> m_Overlays = new LinkedList<Overlay>();
	// DIDAPI configuration replication: the checksum last extracted, by workstation
	final Map<Integer, String> m_DidapiChecksums = new HashMap<Integer, String>();
	// 3D: the workstations' own settings (e.g. the reconstruction host, the export dialog's choices)
	LinkedList<LocalSetting> m_LocalSettings = new LinkedList<LocalSetting>();
	// launch: the external programs started with an exported image (e.g. the CAD/CAM design program)
	LinkedList<LaunchTarget> m_LaunchTargets = new LinkedList<LaunchTarget>();

	private transient File m_Folder;

	int nextID() {
		return m_NextID++;
	}

	File getFolder() {
		return m_Folder;
	}

	/** The data saved in the folder, or a new store when there is none. */
	static StandInData load(File folder) throws IOException, ClassNotFoundException {
		folder.mkdirs();
		File file = new File(folder, "standin.ser");
		StandInData data;
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				data = (StandInData) in.readObject();
			}
		} else {
			data = new StandInData();
		}
		data.m_Folder = folder;
		if (data.m_Images == null)
			data.m_Images = new LinkedHashMap<Integer, CImage>();
		if (data.m_Studies == null)
			data.m_Studies = new LinkedList<CStudy>();
		if (data.m_Overlays == null)
			data.m_Overlays = new LinkedList<Overlay>();
		if (data.m_LocalSettings == null)
			data.m_LocalSettings = new LinkedList<LocalSetting>();
		if (data.m_LaunchTargets == null)
			data.m_LaunchTargets = new LinkedList<LaunchTarget>();
		if (data.m_CloudAccounts == null)
			data.m_CloudAccounts = new LinkedHashMap<String, CloudService.Account>();
		if (data.m_StudyImages == null)
			data.m_StudyImages = new LinkedList<StudyImage>();
		if (data.m_PlanImages == null)
			data.m_PlanImages = new LinkedHashMap<Integer, PlanImage>();
		return data;
	}

	synchronized void save() throws IOException {
		File tmp = new File(m_Folder, "standin.ser.tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(this);
		}
		Files.move(tmp.toPath(), new File(m_Folder, "standin.ser").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
