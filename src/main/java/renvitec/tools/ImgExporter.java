package renvitec.tools;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.tools.ExportTools;
import belsatec.tools.ImagePaintTools;
import belsatec.ui.ImageControl;
import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/**
 * Export of decoded images to image files, and the info text ([PATIENT], [IMAGE]) written beside
 * an exported image.
 */
public class ImgExporter {

	/** The image formats offered when the caller gives none. */
	public static final String[] FORMATS = { "jpg", "png", "bmp", "tif", "gif" };

	public static void writeInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, CPerson operator, String path,
			boolean anonymize, boolean anonymizeNameOnly, String description) {
		writeInfoFile(cdimage, format, cpatient, operator, path, anonymize, anonymizeNameOnly, false, null, description);
	}

	/**
	 * Writes the info text of the image exported in format to path, in the format of
	 * ExportTools.writeImageInfoFile: with anonymize the patient's ID alone, with anonymizeNameOnly
	 * no names. The [IMAGE] section also names an enhanced CT export, the other files the image was
	 * written to and the description, where given.
	 *
	 * @throws UncheckedIOException when the file cannot be written
	 */
	public static void writeInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, CPerson operator, String path,
			boolean anonymize, boolean anonymizeNameOnly, boolean enhancedCT, LinkedList<String> alternativeImagePathList,
			String description) {
		ImageInfo info = new ImageInfo(cdimage.getImageInfo());
		if (format != null)
			info.setImageFormat(format);
		CPatient patient = cpatient;
		if (anonymizeNameOnly && !anonymize) {
			patient = new CPatient(cpatient);
			patient.getPerson().setFirstName("");
			patient.getPerson().setLastName("");
		}
		try {
			ExportTools.writeImageInfoFile(cdimage.getCImage(), patient, operator, path, info, anonymize);
			StringBuilder more = new StringBuilder();
			if (enhancedCT)
				more.append("ENHANCED_CT=1\n");
			if (alternativeImagePathList != null) {
				for (String alt : alternativeImagePathList)
					more.append("ALTERNATIVE_IMAGE_PATH=").append(alt).append('\n');
			}
			if (description != null && !description.isEmpty())
				more.append("DESCRIPTION=").append(description.replace('\n', ' ')).append('\n');
			if (more.length() > 0) {
				try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8))) {
					out.write(more.toString());
				}
			}
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("ImgExporter: cannot write info file " + path, e);
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes each image as shown (cropped) to a file of the folder in the format; where folder or
	 * format is null the user picks them. Annotations and measurements are drawn on the images when
	 * asked; with writeInfo an info text goes beside each file. Files are named after the patient
	 * (its ID alone with anonymize) and never overwrite another.
	 *
	 * @return the files written, or null when the user cancelled
	 */
	public static LinkedList<File> exportImages(Component parent, CUser cuser, CPatient cpatient, IRxApplication app,
			boolean anonymize, String folder, LinkedList<CDecodedImage> images, String format, boolean writeInfo,
			boolean showAnnotations, boolean showMeasurements) {
		if (images == null || images.isEmpty())
			return new LinkedList<File>();
		if (folder == null || format == null) {
			JFileChooser chooser = new JFileChooser(folder);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle("Export images");
			JComboBox<String> formats = new JComboBox<String>(FORMATS);
			if (format != null)
				formats.setSelectedItem(format);
			chooser.setAccessory(formats);
			if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
				return null;
			folder = chooser.getSelectedFile().getAbsolutePath();
			format = (String) formats.getSelectedItem();
		}
		LinkedList<File> written = new LinkedList<File>();
		try {
			File dir = new File(folder);
			Files.createDirectories(dir.toPath());
			String base = anonymize || cpatient == null ? "patient" + (cpatient != null ? "_" + cpatient.getPersonID() : "")
					: (cpatient.getLastName() + "_" + cpatient.getFirstName()).replaceAll("[\\\\/:*?\"<>| ]", "_");
			for (CDecodedImage cd : images) {
				BufferedImage image = paintedImage(cd, showAnnotations, showMeasurements);
				if (image == null)
					continue;
				File file = new File(dir, base + "_" + cd.getImageID() + "." + format);
				for (int n = 2; file.exists(); n++)
					file = new File(dir, base + "_" + cd.getImageID() + "_" + n + "." + format);
				Files.write(file.toPath(), ImageTools.getImageAsByteArr(image, format));
				written.add(file);
				if (writeInfo && cpatient != null) {
					String path = file.getPath();
					writeInfoFile(cd, format, cpatient, cuser != null ? cuser.getCPerson() : null,
							path.substring(0, path.lastIndexOf('.')) + ".txt", anonymize, false, null);
				}
			}
		} catch (IOException | UncheckedIOException e) {
			RxLogWriter.writeLogMsg("ImgExporter: export failed", e);
			JOptionPane.showMessageDialog(parent, "Export failed: " + e.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
		}
		return written;
	}

	/** The image as an image control paints it, with the asked annotations and measurements only. */
	private static BufferedImage paintedImage(CDecodedImage cd, boolean showAnnotations, boolean showMeasurements) {
		ImageControl control = new ImageControl(null, cd);
		LinkedList<CAnnotation> hidden = new LinkedList<CAnnotation>();
		for (CAnnotation ann : cd.getCImage().getActiveCAnnotations()) {
			boolean measurement = ann.isMeasurementAnnotation() || ann.isMeasurementText();
			if (measurement ? !showMeasurements : !showAnnotations)
				hidden.add(ann);
		}
		control.setAnnotationsVisible(hidden, false);
		return ImagePaintTools.getPaintedImage(cd, control.getImageView());
	}
}
