/*
 * Exercises the image exporter in a temporary folder. writeInfoFile is checked by reading back the
 * text file it writes, and exportImages by decoding the written images and probing single pixels.
 * Both tests build their input from the same helpers: a patient with ID 42 and an external ID, and
 * a 60x40 gray image carrying a green annotation of type 2 on row 10 and a red one of type 20 on
 * row 30. Probes at x=30 lie between the vertex x values 5 and 55, so each probe hits its line
 * when that line is drawn and gray when it is not.
 */
package renvitec.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.typesg.Person;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

class ImgExporterTest {

	/**
	 * JUnit creates this folder afresh for each test and deletes it afterwards, so files from one
	 * test never meet another's.
	 */
	@TempDir
	Path m_Dir;

	private static CPatient patient() {
		Person person = new Person();
		person.setPersonID(42);
		person.setFirstName("Anna");
		person.setLastName("Berg");
		person.setExternalID("EXT-7");
		return new CPatient(person, null);
	}

	/** A gray 60x40 image with a green line (drawing) at y=10 and a red measurement at y=30. */
	private static CDecodedImage image() {
		ImageInfo info = new ImageInfo();
		info.setImageID(5);
		info.setImageFormat("dcm");
		// Image ID 5 reappears in the info file and in exported file names; "dcm" is the format
		// the image itself reports, which the info file is expected to override with the export
		// format.
		CDecodedImage cd = new CDecodedImage(new CImage(info, null));
		BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 60; x++)
				img.setRGB(x, y, Color.GRAY.getRGB());
		// Processed and display image share one buffer, so the exporter finds the same gray pixels
		// whichever of the two it reads.
		cd.setProcessedImage(img);
		cd.setDisplayImage(img);
		cd.getCImage().addAnnotation(line(2, 10, Color.GREEN));
		cd.getCImage().addAnnotation(line(20, 30, Color.RED));
		return cd;
	}

	/**
	 * Builds a horizontal two-vertex annotation from x=5 to x=55 on the given row; its type
	 * decides which export flag must be set for it to be drawn.
	 */
	private static CAnnotation line(int type, int y, Color color) {
		CAnnotation ann = new CAnnotation(5, type);
		ann.setColor(color);
		ann.addVertex(5, y, 0, 0);
		ann.addVertex(55, y, 0, 0);
		return ann;
	}

	@Test
	void infoFileKeepsTheExportFormatAndHidesNamesWhenAsked() throws Exception {
		File file = m_Dir.resolve("a.txt").toFile();
		CPerson operator = new CPerson(new Person(), null, null);
		operator.getPerson().setFirstName("Olli");
		operator.getPerson().setLastName("Op");
		// The export format "jpg" differs from the image's own "dcm", so the IMAGE_FORMAT line
		// shows which one is written; the flags here hide names only, so name keys stay with empty
		// values while both IDs remain.
		ImgExporter.writeInfoFile(image(), "jpg", patient(), operator, file.getPath(), false, true, true,
				new LinkedList<String>(Arrays.asList("b/a.dcm")), "Case one");
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		assertEquals("[PATIENT]", lines.get(0));
		assertTrue(lines.contains("PATIENT_ID=42"));
		assertTrue(lines.contains("EXTERNAL_ID=EXT-7"), "name only: the external ID stays");
		assertTrue(lines.contains("FIRST_NAME=") && lines.contains("FAMILYNAME="), lines.toString());
		assertTrue(lines.indexOf("[IMAGE]") < lines.indexOf("IMAGE_FORMAT=jpg"));
		assertTrue(lines.contains("IMAGE_ID=5") && lines.contains("OPERATOR=Op, Olli"));
		assertTrue(lines.contains("ENHANCED_CT=1") && lines.contains("ALTERNATIVE_IMAGE_PATH=b/a.dcm") && lines.contains("DESCRIPTION=Case one"));

		// The shorter overload with full anonymization writes to the same path; the ENHANCED_CT
		// line from the first call must then be gone, proving the file is replaced rather than
		// extended.
		ImgExporter.writeInfoFile(image(), "dcm", patient(), null, file.getPath(), true, false, null);
		lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.contains("PATIENT_ID=42") && lines.contains("IMAGE_FORMAT=dcm"));
		assertFalse(String.join("\n", lines).contains("Berg") || String.join("\n", lines).contains("EXT-7"), "anonymized: the ID alone");
		assertFalse(lines.contains("ENHANCED_CT=1"), "rewritten, not appended");
	}

	@Test
	void exportWritesEachImageWithTheAskedOverlaysAndItsInfo() throws Exception {
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>(Arrays.asList(image(), image()));
		// Both images have the same patient and image ID, so the second must still get its own
		// file; this call asks for annotations, leaves out measurements and writes an info file
		// beside each image.
		LinkedList<File> files = ImgExporter.exportImages(null, null, patient(), null, false, m_Dir.toString(), images, "png", true, true, false);
		assertEquals(2, files.size());
		assertNotEquals(files.get(0), files.get(1), "no file overwrites another");
		BufferedImage out = ImageIO.read(files.get(0));
		assertEquals(60, out.getWidth());
		// Row 20 lies between both lines, so it checks that the background comes through PNG
		// unchanged.
		assertEquals(Color.GRAY.getRGB(), out.getRGB(30, 20));
		assertEquals(Color.GREEN.getRGB(), out.getRGB(30, 10), "annotation drawn");
		assertEquals(Color.GRAY.getRGB(), out.getRGB(30, 30), "measurement left out");
		assertTrue(files.get(0).getName().startsWith("Berg_Anna_5"));
		// The info file is expected next to the image, with the same base name and a .txt ending.
		File info = new File(files.get(0).getPath().replace(".png", ".txt"));
		assertTrue(Files.readAllLines(info.toPath()).contains("IMAGE_FORMAT=png"));

		// The second export goes to a jpg subfolder, anonymized, with the flags reversed:
		// measurements on, annotations and info file off. JPEG is lossy, so colours are compared
		// by margins rather than exactly.
		files = ImgExporter.exportImages(null, null, patient(), null, true, m_Dir.resolve("jpg").toString(), images, "jpg", false, false, true);
		out = ImageIO.read(files.get(0));
		Color measured = new Color(out.getRGB(30, 30));
		// Red must clearly lead green: a decoded pixel near (230, 30, 30) passes, while gray at
		// about (128, 128, 128) fails.
		assertTrue(measured.getRed() > measured.getGreen() + 80, "measurement drawn: " + measured);
		// A green line would read near 255 in the green channel and gray about 128, so a value
		// below 180 means the line was left out.
		assertTrue(new Color(out.getRGB(30, 10)).getGreen() < 180, "annotation left out");
		// Anonymized names start from patient ID 42 instead of the name, followed by image ID 5.
		assertTrue(files.get(0).getName().startsWith("patient_42_5"), "anonymized name");
		assertEquals(0, files.get(0).getParentFile().list((d, n) -> n.endsWith(".txt")).length, "no info without writeInfo");
	}
}
