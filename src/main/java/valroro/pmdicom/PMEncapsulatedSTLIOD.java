package valroro.pmdicom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3f;

import com.pixelmed.dicom.AttributeTag;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeFactory;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import ralradex.tools.RxLogWriter;
import com.lansazo.dicom.TagFromName;

import romexis_lib_resource.types.CPatient;

import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.DicomTools;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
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

	static final String SOP_CLASS = "1.2.840.10008.5.1.4.1.1.104.3";

	/** Whether the image is a surface model that can go into this object: an STL or PLY model (type 8). */
	public static boolean isDICOMSupportedSurfaceObj(CImage cimage) {
		String format = cimage.getImageInfo().getImageFormat();
		return cimage.getImageType() == 8 && ("stl".equalsIgnoreCase(format) || "ply".equalsIgnoreCase(format));
	}

	private static CSurfaceOverlay mesh(CImage cimage) {
		for (CSurfaceOverlay overlay : cimage.getActiveCSurfaceOverlays()) {
			if (overlay.getVerticesAsPoint3f() != null && overlay.getAllIndices() != null)
				return overlay;
		}
		return null;
	}

	/** The binary STL of the image's (first loaded) model, null without one. */
	public static byte[] createSTLBytes(CImage cimage) {
		CSurfaceOverlay overlay = mesh(cimage);
		try {
			return overlay == null ? null : StlFileWriter.writeSTLtoBytes(overlay.getVerticesAsPoint3f(), null, overlay.getAllIndices());
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("Failed to write the STL of image " + cimage.getImageID() + ": " + e);
			return null;
		}
	}

	/** The ASCII PLY of the image's (first loaded) model, null without one. */
	public static byte[] createPLYBytes(CImage cimage) {
		CSurfaceOverlay overlay = mesh(cimage);
		if (overlay == null)
			return null;
		Point3f[] vertices = overlay.getVerticesAsPoint3f();
		int[] indices = overlay.getAllIndices();
		StringBuilder b = new StringBuilder("ply\nformat ascii 1.0\nelement vertex " + vertices.length
				+ "\nproperty float x\nproperty float y\nproperty float z\nelement face " + indices.length / 3
				+ "\nproperty list uchar int vertex_indices\nend_header\n");
		for (Point3f p : vertices)
			b.append(String.format(Locale.US, "%f %f %f\n", p.x, p.y, p.z));
		for (int t = 0; t + 2 < indices.length; t += 3)
			b.append("3 ").append(indices[t]).append(' ').append(indices[t + 1]).append(' ').append(indices[t + 2]).append('\n');
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Gives the image the UIDs it lacks and stores them through the server. */
	public static void updateNecessaryUIDs(IImagingProxy imagingProxy, CImage cimage) {
		LinkedList<ImageAttrib> made = new LinkedList<ImageAttrib>();
		populateNecessaryUIDs(cimage, made);
		try {
			for (ImageAttrib attrib : made)
				cimage.replaceAttribute(imagingProxy.updateImageAttrib(null, attrib));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to store the UIDs of image " + cimage.getImageID() + ": " + e);
		}
	}

	/**
	 * The DICOM object (one list) of the model data: patient (anonymized when asked), the image's
	 * study and series, this SOP class and the data as encapsulated document of the MIME type; null
	 * (logged) when it can't be made.
	 */
	public static AttributeList[] getAttributeLists(CPatient cpatient, CStudy cstudy, String seriesDescription, String institution,
			CImage cimage, boolean anonymize, String documentTitle, String mimeType, byte[] data) {
		try {
			return new AttributeList[] { attributeList(cpatient, cimage, anonymize, mimeType, data) };
		} catch (DicomException e) {
			RxLogWriter.writeLogMsg("Failed to make the DICOM object of image " + cimage.getImageID() + ": " + e);
			return null;
		}
	}

	private static AttributeList attributeList(CPatient cpatient, CImage cimage, boolean anonymize, String mimeType, byte[] data) throws DicomException {
		AttributeList list = new AttributeList();
		put(list, TagFromName.PatientName, anonymize || cpatient == null ? "ANONYMOUS" : cpatient.getLastName() + "^" + cpatient.getFirstName());
		put(list, TagFromName.PatientID, anonymize || cpatient == null ? "ANON" : cpatient.getDispID(0));
		put(list, TagFromName.StudyInstanceUID, cimage.getStringAttrib(4, DicomTools.generateUID(cimage.getImageID())));
		put(list, TagFromName.SeriesInstanceUID, cimage.getStringAttrib(16, DicomTools.generateUID(cimage.getImageID())));
		put(list, TagFromName.SOPClassUID, SOP_CLASS);
		put(list, TagFromName.SOPInstanceUID, cimage.getStringAttrib(3, DicomTools.generateUID(cimage.getImageID())));
		put(list, TagFromName.Modality, "M3D");
		put(list, TagFromName.InstanceNumber, "1");
		put(list, TagFromName.MIMETypeOfEncapsulatedDocument, mimeType);
		Attribute document = AttributeFactory.newAttribute(TagFromName.EncapsulatedDocument);
		document.setValues(data.length % 2 == 0 ? data : Arrays.copyOf(data, data.length + 1));
		list.put(document);
		return list;
	}

	private static void put(AttributeList list, AttributeTag tag, String value) throws DicomException {
		Attribute a = AttributeFactory.newAttribute(tag);
		if (value != null && !value.isEmpty())
			a.addValue(value);
		list.put(a);
	}
}
