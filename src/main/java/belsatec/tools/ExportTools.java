package belsatec.tools;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * Helpers of image exports: the folder of a viewer bundle that holds the images, and the info
 * text written beside an exported image.
 */
public class ExportTools {

	/** Folder of a viewer bundle (relative to its root) that holds the exported images. */
	public static final String VIEWER_EXPORT_IMAGE_FOLDER = "data" + java.io.File.separator + "images";

	public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, String path, boolean anonymize) throws IOException {
		writeImageInfoFile(cimage, cpatient, operator, path, cimage.getImageInfo(), anonymize);
	}

	/**
	 * Writes the info text of an exported image to path: a [PATIENT] section (the patient's ID,
	 * names and external ID; with anonymize only the ID) and an [IMAGE] section (date, type,
	 * subtype and format from info, which may differ from the image's own, e.g. the format the
	 * image was exported in, and the operator).
	 */
	public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, String path, ImageInfo info, boolean anonymize) throws IOException {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))) {
			out.write("[PATIENT]\n");
			out.write("PATIENT_ID=" + cpatient.getPersonID() + "\n");
			if (!anonymize) {
				out.write("FIRST_NAME=" + nz(cpatient.getFirstName()) + "\n");
				out.write("FAMILYNAME=" + nz(cpatient.getLastName()) + "\n");
				out.write("EXTERNAL_ID=" + nz(cpatient.getExternalID()) + "\n");
			}
			out.write("\n[IMAGE]\n");
			out.write("IMAGE_ID=" + cimage.getImageID() + "\n");
			out.write("DATE=" + info.getImageDate() + "\n");
			out.write("IMAGE_TYPE=" + info.getImageType() + "\n");
			out.write("IMAGE_SUBTYPE=" + info.getImageSubType() + "\n");
			out.write("IMAGE_FORMAT=" + nz(info.getImageFormat()) + "\n");
			if (operator != null)
				out.write("OPERATOR=" + operator.getName(0) + "\n");
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
