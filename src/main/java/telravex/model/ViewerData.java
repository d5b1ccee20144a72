package telravex.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.LinkedList;

import ralradex.typesg.LocalSetting;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * What the stand-alone viewer serves in place of the server: the current user, the patients and
 * images of the opened bundle with the selected patient, and the local settings, which are kept
 * in a settings file.
 */
public class ViewerData {

	private final File m_SettingsFile;
	private LinkedList<LocalSetting> m_LocalSettings = new LinkedList<LocalSetting>();
	private final LinkedList<CPatient> m_Patients = new LinkedList<CPatient>();
	private final LinkedList<CImage> m_Images = new LinkedList<CImage>();
	private CUser m_CurrentUser;
	private CPatient m_SelectedPatient;

	/** Reads the local settings from the file, when it is there. */
	@SuppressWarnings("unchecked")
	public ViewerData(File settingsFile) throws IOException, ClassNotFoundException {
		m_SettingsFile = settingsFile;
		if (settingsFile.isFile()) {
			try (FileInputStream fin = new FileInputStream(settingsFile); ObjectInputStream in = new ObjectInputStream(fin)) {
				m_LocalSettings = (LinkedList<LocalSetting>) in.readObject();
			}
		}
	}

	private void saveLocalSettings() throws IOException {
		try (FileOutputStream fout = new FileOutputStream(m_SettingsFile); ObjectOutputStream out = new ObjectOutputStream(fout)) {
			out.writeObject(m_LocalSettings);
		}
	}

	/** The settings of the query's workstation; of its setting number only, when that is set. */
	public synchronized LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) {
		LinkedList<LocalSetting> found = new LinkedList<LocalSetting>();
		for (LocalSetting s : m_LocalSettings) {
			if (s.getDeviceID() == setting.getDeviceID() && (setting.getSettingID() == 0 || s.getSettingID() == setting.getSettingID()))
				found.add(s);
		}
		return found;
	}

	/** Adds the setting in place of the stored one of its workstation and number. */
	public synchronized LocalSetting insertLocalSetting(LocalSetting setting) throws IOException {
		m_LocalSettings.removeIf(s -> s.getDeviceID() == setting.getDeviceID() && s.getSettingID() == setting.getSettingID());
		m_LocalSettings.add(setting);
		saveLocalSettings();
		return setting;
	}

	/** Puts the new setting in place of the stored one of the old setting's workstation and number. */
	public synchronized LocalSetting updateLocalSetting(LocalSetting oldSetting, LocalSetting newSetting) throws IOException {
		m_LocalSettings.removeIf(s -> s.getDeviceID() == oldSetting.getDeviceID() && s.getSettingID() == oldSetting.getSettingID());
		m_LocalSettings.add(newSetting);
		saveLocalSettings();
		return newSetting;
	}

	public CUser getCurrentUser() {
		return m_CurrentUser;
	}

	public void setCurrentUser(CUser cuser) {
		m_CurrentUser = cuser;
	}

	public CPatient getSelectedPatient() {
		return m_SelectedPatient;
	}

	public void setSelectedPatient(CPatient cpatient) {
		m_SelectedPatient = cpatient;
	}

	/** Adds a patient of the bundle. */
	public synchronized CPatient insertCPatient(CPatient cpatient) {
		m_Patients.add(cpatient);
		return cpatient;
	}

	/** The patients with the query's person ID, or its external ID when the query has no person ID. */
	public synchronized LinkedList<Person> selectPerson(Person qperson) {
		LinkedList<Person> found = new LinkedList<Person>();
		for (CPatient p : m_Patients) {
			Person person = p.getPerson();
			if (qperson.getPersonID() != 0 ? person.getPersonID() == qperson.getPersonID()
					: qperson.getExternalID() != null && qperson.getExternalID().equals(person.getExternalID()))
				found.add(person);
		}
		return found;
	}

	/** Adds an image of the bundle; its attribute 1 names its file. */
	public synchronized CImage insertCImage(CImage cimage) {
		m_Images.add(cimage);
		return cimage;
	}

	/** The images of the query's patient; of its image type only, when that is set. */
	public synchronized LinkedList<ImageInfo> getImageInfos(ImageInfo query) {
		LinkedList<ImageInfo> found = new LinkedList<ImageInfo>();
		for (CImage cimage : m_Images) {
			ImageInfo info = cimage.getImageInfo();
			if (info.getPatientID() == query.getPatientID() && (query.getImageType() == 0 || query.getImageType() == info.getImageType()))
				found.add(info);
		}
		return found;
	}

	/** A copy of the image; with pixels, the bytes of its file. */
	public synchronized CImage getCImage(ImageInfo info, boolean pixels) throws IOException {
		for (CImage stored : m_Images) {
			if (stored.getImageID() == info.getImageID()) {
				CImage cimage = new CImage(stored);
				if (pixels)
					cimage.setArrImage(Files.readAllBytes(new File(stored.getAttrib(1).getStringValue()).toPath()));
				return cimage;
			}
		}
		throw new IOException("No image " + info.getImageID() + " in the bundle");
	}
}
