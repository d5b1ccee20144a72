package romexis_lib_resource.types;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/**
 * A person who is a patient, with the client's cache of the patient's image list and decoded
 * images (kept on the client only).
 */
public class CPatient extends CPerson {

	private static final long serialVersionUID = 1L;

	private String m_AccessReason;
	private transient LinkedList<ImageInfo> m_ImageList;
	private transient Hashtable<Integer, CDecodedImage> m_CDImages;

	public CPatient(Person person, LinkedList<PersonAttrib> attribs, LinkedList<Address> addresses) {
		super(person, attribs, addresses);
	}

	public CPatient(Person person, Address address) {
		super(person, null, null);
		if (address != null)
			m_Addresses.add(address);
	}

	/** The patient view of a person read from the server. */
	public CPatient(CPerson cperson) {
		super(cperson);
	}

	/** The ID to show and send: kind 0 gives the external ID, 1 the other ID, any other the person ID. */
	public String getDispID(int kind) {
		if (kind == 0)
			return m_Person.getExternalID();
		if (kind == 1)
			return m_Person.getOtherID();
		return Integer.toString(m_Person.getPersonID());
	}

	/** The reason given for opening this patient, logged with the access event. */
	public String getAccessReason() { return m_AccessReason; }

	/** The cached image list; empty until set. */
	public synchronized List<ImageInfo> getImageList() {
		if (m_ImageList == null)
			m_ImageList = new LinkedList<ImageInfo>();
		return m_ImageList;
	}

	public synchronized void setImageList(LinkedList<ImageInfo> imageList) {
		m_ImageList = imageList;
	}

	private synchronized Hashtable<Integer, CDecodedImage> cdImages() {
		if (m_CDImages == null)
			m_CDImages = new Hashtable<Integer, CDecodedImage>();
		return m_CDImages;
	}

	public void addCDecodedImage(int imageID, CDecodedImage cdimage) {
		cdImages().put(imageID, cdimage);
	}

	public void removeCDecodedImage(int imageID) {
		cdImages().remove(imageID);
	}

	/** A copy of the decoded-image cache by image ID, safe to go through while loading goes on. */
	public Hashtable<Integer, CDecodedImage> getCDImageHashtableCopy() {
		Hashtable<Integer, CDecodedImage> images = cdImages();
		synchronized (images) {
			return new Hashtable<Integer, CDecodedImage>(images);
		}
	}
}
