package valroro.pmdicom;

import romexis_lib_resource.types.CPatient;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageContent;
import sellemex.tools.CloudContent;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/** Builds image values from the metadata that arrives with an imported image. */
public class DicomAttributeConstructUtil {

	/**
	 * Takes the image attributes of the content XML (the 3D content of CloudContent.toXml) into the
	 * image and stores each on the server. An image without a patient gets the given patient's ID.
	 */
	public static void updateImageFromXMLData(IImagingProxy imagingProxy, byte[] xmlData, CImage cimage, CPatient cpatient) throws Exception {
		if (xmlData == null || cimage == null)
			return;
		if (cpatient != null && cimage.getImageInfo().getPatientID() == 0)
			cimage.getImageInfo().setPatientID(cpatient.getPersonID());
		Object content = CloudContent.fromXml(xmlData)[1];
		if (!(content instanceof CImageContent))
			return;
		for (ImageAttrib attrib : ((CImageContent) content).getImageAttribs()) {
			ImageAttrib newAttrib = new ImageAttrib(attrib);
			newAttrib.setImageID(cimage.getImageID());
			ImageAttrib oldAttrib = cimage.getAttrib(attrib.getAttribType());
			if (oldAttrib != null)
				newAttrib.setAttribID(oldAttrib.getAttribID());
			if (imagingProxy != null && cimage.getImageID() > 0)
				newAttrib = imagingProxy.updateImageAttrib(oldAttrib, newAttrib);
			cimage.replaceAttribute(newAttrib);
		}
	}
}
