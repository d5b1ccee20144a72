package valroro.pmdicom;

import java.util.ArrayList;
import java.util.List;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;

import romexis_lib_resource.types.CPatient;

import sellemex.tools.DicomTools;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/** The Encapsulated STL object (SOP class 1.2.840.10008.5.1.4.1.1.104.3): a surface model in a DICOM file. */
public class PMEncapsulatedSTLIOD {

	/** A surface model image (type 8, format STL) of the patient holding the STL bytes, with the object's UIDs and dates. */
	public static CImage parseCImageFromBytes(AttributeList list, byte[] stlData, CPatient cpatient) throws DicomException {
		CImage cimage = StorageMsgIn.cimageFromAttribList(list, stlData);
		cimage.getImageInfo().setImageType(8);
		cimage.getImageInfo().setImageFormat("STL");
		cimage.getImageInfo().setImageSize(stlData != null ? stlData.length : 0);
		if (cpatient != null)
			cimage.getImageInfo().setPatientID(cpatient.getPersonID());
		return cimage;
	}

	/** Gives the image its instance, study and series UIDs (attributes 3, 4 and 16) where they are missing. */
	public static void populateNecessaryUIDs(CImage cimage) {
		populateNecessaryUIDs(cimage, new ArrayList<ImageAttrib>());
	}

	/** As above; the attributes made are added to newAttributes. Returns whether any was made. */
	public static boolean populateNecessaryUIDs(CImage cimage, List<ImageAttrib> newAttributes) {
		boolean made = false;
		for (int attribType : new int[] { 3, 4, 16 }) {
			String uid = cimage.getStringAttrib(attribType);
			if (uid == null || uid.isEmpty()) {
				cimage.replaceAttribute(attribType, DicomTools.generateUID(cimage.getImageID()));
				ImageAttrib attrib = cimage.getAttrib(attribType);
				attrib.setImageID(cimage.getImageID());
				newAttributes.add(attrib);
				made = true;
			}
		}
		return made;
	}
}
