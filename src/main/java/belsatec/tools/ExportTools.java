package belsatec.tools;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.ProgressMonitor;

import belsatec.imodule.IRxApplication;
import ralradex.tools.RxLogWriter;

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

	/** Platforms of the viewer bundle. */
	public static final int VIEWER_WINDOWS = 0;

	/**
	 * Makes folder (which already holds the exported images under VIEWER_EXPORT_IMAGE_FOLDER) a
	 * viewer bundle: viewer.ini names the images, the viewer's language and platform, and with
	 * autoStart autorun.inf starts the viewer from a disc. The viewer program itself is not part of
	 * this source. The monitor, when given, goes from progressFrom to progressTo.
	 */
	public static void exportWithViewer(Component parent, String folder, IRxApplication app, ProgressMonitor pm, int progressFrom,
			int progressTo, int platform, boolean autoStart, String language) throws IOException {
		writeViewerBundle(folder, pm, progressTo, platform, autoStart, language, true);
	}

	private static void writeViewerBundle(String folder, ProgressMonitor pm, int progressTo, int platform, boolean autoStart, String language,
			boolean withImages) throws IOException {
		File root = new File(folder);
		root.mkdirs();
		File images = new File(root, VIEWER_EXPORT_IMAGE_FOLDER);
		StringBuilder ini = new StringBuilder("[Viewer]\r\nLanguage=" + language + "\r\nPlatform=" + platform + "\r\n[Images]\r\n");
		String[] names = images.list();
		if (names != null && withImages) {
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++)
				ini.append("Image").append(i + 1).append('=').append(VIEWER_EXPORT_IMAGE_FOLDER).append(File.separator).append(names[i]).append("\r\n");
		}
		Files.write(new File(root, "viewer.ini").toPath(), ini.toString().getBytes(StandardCharsets.UTF_8));
		if (autoStart)
			Files.write(new File(root, "autorun.inf").toPath(),
					("[autorun]\r\nopen=" + (platform == VIEWER_WINDOWS ? "viewer.exe" : "viewer") + " viewer.ini\r\n").getBytes(StandardCharsets.UTF_8));
		if (pm != null)
			pm.setProgress(progressTo);
	}

	/**
	 * As above; withImages false leaves the image list out (the images are added to the bundle
	 * later). Its caller (the cloud's viewer bundle) handles no exception: a failure is logged.
	 */
	public static void exportWithViewer(Component parent, String folder, IRxApplication app, ProgressMonitor pm, int progressFrom,
			int progressTo, int platform, boolean autoStart, String language, boolean withImages) {
		try {
			writeViewerBundle(folder, pm, progressTo, platform, autoStart, language, withImages);
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("Viewer bundle not written to " + folder, e);
		}
	}

	/** The bundle (or the images alone) as an ISO 9660 image file, made by xorriso. */
	public static void exportWithViewerToISO(Component parent, String isoFile, String folder, IRxApplication app, ProgressMonitor pm,
			int progressFrom, int progressTo, boolean withViewer, int platform, boolean autoStart, String language) throws IOException {
		if (withViewer)
			writeViewerBundle(folder, pm, (progressFrom + progressTo) / 2, platform, autoStart, language, true);
		run("ISO image not made", "xorriso", "-as", "mkisofs", "-J", "-R", "-o", isoFile, folder);
		if (pm != null)
			pm.setProgress(progressTo);
	}

	private static void run(String failure, String... command) throws IOException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		try {
			byte[] out = p.getInputStream().readAllBytes();
			if (p.waitFor() != 0)
				throw new IOException(failure + ": " + new String(out, StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The bundle (or the images alone) burnt on a CD or DVD at the speed given, by xorriso on the
	 * first drive, or on the drive of system property rx.cd.drive (e.g. stdio:disc.iso, xorriso's
	 * file that stands in for a drive).
	 */
	public static void exportWithViewerAndBurn(Component parent, String folder, IRxApplication app, ProgressMonitor pm, int progressFrom,
			int progressTo, boolean withViewer, int platform, boolean autoStart, String language, int speed) throws IOException {
		File iso = File.createTempFile("export", ".iso");
		try {
			exportWithViewerToISO(parent, iso.getPath(), folder, app, pm, progressFrom, (progressFrom + progressTo) / 2, withViewer, platform,
					autoStart, language);
			String drive = System.getProperty("rx.cd.drive");
			if (drive == null)
				run("Disc not written", "xorriso", "-as", "cdrecord", "-v", "speed=" + Math.max(1, speed), iso.getPath());
			else
				run("Disc not written", "xorriso", "-as", "cdrecord", "-v", "dev=" + drive, "speed=" + Math.max(1, speed), iso.getPath());
		} finally {
			iso.delete();
		}
		if (pm != null)
			pm.setProgress(progressTo);
	}
}
