package valroro.pmdicom;

import java.net.InetAddress;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import valroro.types.CWorklistEntry;

/** DICOM values that images take from the worklist, the workstation and the user on saving. */
public class PMDcmTools {

	/** Image attributes: study instance UID and accession number (as StorageMsgOut sends them). */
	private static final int AT_STUDY_UID = 4;
	private static final int AT_ACCESSION_NUMBER = 5;
	/** The station name of the workstation that made the image. */
	private static final int AT_STATION_NAME = 18;
	/** The person for whom the image is to be sent to the autostorage AE. */
	private static final int AT_AUTOSTORAGE = 19;

	/** A worklist entry's patient becomes the image's patient when it has none. */
	public static void addWorklistInfo(CImage cimage, CWorklistEntry worklistEntry) {
		if (cimage == null || worklistEntry == null || worklistEntry.getCPatient() == null)
			return;
		if (cimage.getImageInfo().getPatientID() == 0)
			cimage.getImageInfo().setPatientID(worklistEntry.getCPatient().getPersonID());
	}

	/** Copies the study instance UID and accession number of one image to another. */
	public static void copyWorklistInfo(CImage from, CImage to) {
		if (from == null || to == null)
			return;
		for (int type : new int[] { AT_STUDY_UID, AT_ACCESSION_NUMBER }) {
			ImageAttrib attrib = from.getAttrib(type);
			if (attrib != null && attrib.getStringValue() != null)
				to.replaceAttribute(type, attrib.getStringValue());
		}
	}

	/** The name of this workstation as the image's station name. */
	public static void addWorkstationInfo(CImage cimage) {
		if (cimage == null)
			return;
		try {
			cimage.replaceAttribute(AT_STATION_NAME, InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			cimage.replaceAttribute(AT_STATION_NAME, "localhost");
		}
	}

	/** Marks the image for the autostorage AE, on behalf of the given person. */
	public static void addAutostorageAttrib(CImage cimage, int personID) {
		if (cimage != null)
			cimage.replaceAttribute(AT_AUTOSTORAGE, personID);
	}
}
