/*
 * Captures about a second of tracking from JawTrackingPMIIAlgorithmAdapter through
 * JawTrackingController and turns it into a Record. The record and three surface measurements go
 * to JTReportGenerator, built on a base proxy from a StandInServer session. The resulting PDF is
 * parsed with PdfReader and PdfTextExtractor. Its text must carry the patient, clinic, title,
 * record name and measurement names. The pages must hold eight image XObjects in all. The distance
 * and angle summary lines must show plausible minimum and maximum values.
 */
package torrotor.jawtracking;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import sellemex.types.Record;
import standin.StandInServer;

/** A recording captured with the jaw tracker, its poses applied to points on the jaws, in the PDF report. */
class JTReportGeneratorTest {

	@TempDir
	Path m_Dir;

	/**
	 * Jaw IDs that measurement points are attached to. LOWER is also passed to the generator.
	 */
	private static final int UPPER = 3, LOWER = 7;

	@Test
	void reportOfACapturedRecordingShowsTheJawOpening() throws Exception {
		JawTrackingPMIIAlgorithmAdapter device = new JawTrackingPMIIAlgorithmAdapter();
		ArrayList<Point3d> upper = new ArrayList<Point3d>(), lower = new ArrayList<Point3d>();
		for (int i = 0; i < 5; i++) {
			// Five marker spheres per jaw, 10 apart in x, the upper row at y = -10 and the lower
			// at y = 30.
			upper.add(new Point3d(-20 + 10 * i, -10, 5));
			lower.add(new Point3d(-20 + 10 * i, 30, 5));
		}
		device.setMarkerPositions(upper, lower);
		JawTrackingController controller = new JawTrackingController(null);
		assertTrue(controller.startTracking(device));
		// About 1.1 s of tracking, enough for the record to hold more than ten frames.
		Thread.sleep(1100);
		controller.stopTracking();
		Record record = controller.createRecord("Opening and closing");
		assertTrue(record.getFrameCount() > 10);

		SurfaceMeasurement incisor = new SurfaceMeasurement("Lower incisor");
		// A single point on the lower jaw. Its line in the report is found through the text "Lower
		// incisor X".
		incisor.addPoint(new Point3d(0, 50, -1), LOWER);
		SurfaceMeasurement opening = new SurfaceMeasurement("Incisal opening");
		// The same x and y on both jaws, 1 apart in z, so the distance starts at 1.
		opening.addPoint(new Point3d(0, 50, 0), UPPER);
		opening.addPoint(new Point3d(0, 50, -1), LOWER);
		SurfaceMeasurement angle = new SurfaceMeasurement("Jaw angle");
		// Two upper points and one lower point. Only the lower one moves as the jaw opens.
		angle.addPoint(new Point3d(0, 50, 0), UPPER);
		angle.addPoint(new Point3d(0, 0, 0), UPPER);
		angle.addPoint(new Point3d(0, 50, 0), LOWER);
		ArrayList<SurfaceMeasurement> annotations = new ArrayList<SurfaceMeasurement>();
		annotations.add(incisor);
		annotations.add(opening);
		annotations.add(angle);
		ArrayList<Record> records = new ArrayList<Record>();
		records.add(record);

		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		JTReportGenerator generator = new JTReportGenerator(server.getSession("test").getBaseProxy(), LOWER);
		generator.setSelectedRecords(records);
		generator.setSelectedAnnotations(annotations);
		generator.setCurrentPatient("Doe, Jane", "P-17", "41", "F");
		File pdf = generator.generateReportPdf("Bruxism check", "Bright Smiles Clinic", "a@b.c", "Dr. Who");
		assertNotNull(pdf);

		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		StringBuilder text = new StringBuilder();
		int images = 0;
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
			// Counts each page's XObject resources. A page without an XObject dictionary adds 0.
			PdfDictionary xobjects = reader.getPageN(p).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
			images += xobjects == null ? 0 : xobjects.size();
		}
		for (String s : new String[] { "Doe, Jane", "Bright Smiles Clinic", "Bruxism check", "Opening and closing", "Lower incisor X" })
			assertTrue(text.indexOf(s) >= 0, s + " is in the report:\n" + text);
		assertEquals(8, images, "the time, plane, distance and angle plots");
		// the lower jaw opened by up to 20 degrees about the hinge: the incisors part by up to 17 mm
		Matcher distance = Pattern.compile("Incisal opening: min ([\\d.]+) mm, max ([\\d.]+) mm").matcher(text);
		assertTrue(distance.find(), text.toString());
		// The pair starts 1 apart (z 0 against -1), so the minimum is at most about 1.
		assertTrue(Double.parseDouble(distance.group(1)) <= 1.01, distance.group());
		assertTrue(Double.parseDouble(distance.group(2)) > 8, distance.group());
		Matcher deg = Pattern.compile("Jaw angle: min ([\\d.]+) deg, max ([\\d.]+) deg").matcher(text);
		assertTrue(deg.find(), text.toString());
		// Above 10 degrees, with 20.5 leaving room for rounding over the 20 degree limit.
		assertTrue(Double.parseDouble(deg.group(2)) > 10 && Double.parseDouble(deg.group(2)) <= 20.5, deg.group());
	}
}
