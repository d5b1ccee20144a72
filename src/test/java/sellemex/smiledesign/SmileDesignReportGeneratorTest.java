package sellemex.smiledesign;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import ralradex.iserver.IBaseProxy;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import standin.StandInServer;

/** The smile design PDF report from the server's template. */
class SmileDesignReportGeneratorTest {

	@TempDir
	Path m_Dir;

	/**
	 * Encodes a 40x30 image of one colour as PNG bytes; each picture slot gets a different colour.
	 */
	private static byte[] png(Color color) throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static SmileDesignReportData data() throws Exception {
		SmileDesignReportData data = new SmileDesignReportData();
		data.setDocumentTitle("Smile Design Report");
		data.setPatientName("Doe, John");
		data.setLabelPatientName("Name");
		data.setReferringClinic("Bright Smiles Clinic");
		data.setLabelToothNumber("Tooth (FDI)");
		data.setDocumentComments("Whitening before veneers");
		// Six pictures, one per image setter; the first test expects exactly six image objects in
		// the PDF.
		data.setBeforeImage(png(Color.RED));
		data.setAfterImage(png(Color.GREEN));
		data.setSmileImage(png(Color.BLUE));
		data.setTeethImage(png(Color.YELLOW));
		data.setAnnotationsImage(png(Color.CYAN));
		data.setIntraOralImage(png(Color.MAGENTA));
		ArrayList<ToothMeasurements> teeth = new ArrayList<>();
		// Two tooth rows with the same width string, so the table's text can be searched for one
		// tooth number and one width.
		for (String n : new String[] { "11", "21" }) {
			ToothMeasurements t = new ToothMeasurements();
			t.setToothNumber(n);
			t.setToothWidth("8.61 mm");
			teeth.add(t);
		}
		data.setToothMeasurements(teeth);
		return data;
	}

	@Test
	void reportFromTheServersTemplateHoldsTextImagesAndToothTable() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		// The server keeps its data under the temporary folder, which is removed after the test.
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		IBaseProxy base = server.getSession("test").getBaseProxy();
		SmileDesignReportGenerator generator = new SmileDesignReportGenerator();
		// The test calls init, setReport, generate and exportToPdf in this order.
		generator.init(base);
		generator.setReport(data());
		generator.generate();
		File pdf = generator.exportToPdf(m_Dir.resolve("report.pdf").toString(), false);
		assertNotNull(pdf);

		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		StringBuilder text = new StringBuilder();
		int images = 0;
		// PdfReader numbers pages from 1, so the loop runs from 1 up to getNumberOfPages
		// inclusive.
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(p));
			// Pictures are counted as XObject entries in each page's resources; a page with none
			// has no such dictionary and adds 0.
			PdfDictionary xobjects = reader.getPageN(p).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
			images += xobjects == null ? 0 : xobjects.size();
		}
		for (String s : new String[] { "Smile Design Report", "Doe, John", "Bright Smiles Clinic", "Tooth (FDI)", "21", "8.61 mm", "Whitening before veneers" })
			assertTrue(text.indexOf(s) >= 0, s + " is in the report");
		assertEquals(6, images, "the six pictures are in the report");
	}

	/** Every parameter that the shipped template shows is filled by the generator. */
	@Test
	void generatorFillsEveryParameterOfTheTemplate() throws Exception {
		JasperReport report;
		try (InputStream in = getClass().getResourceAsStream("/SmileDesignReport.jrxml")) {
			report = JasperCompileManager.compileReport(in);
		}
		// fillReport runs on a fresh generator that was never given a proxy, so the check covers
		// only the mapping of data to parameters.
		Map<String, Object> params = new SmileDesignReportGenerator().fillReport(data());
		for (JRParameter p : report.getParameters()) {
			// System-defined parameters are supplied by JasperReports itself and are skipped.
			if (!p.isSystemDefined())
				assertTrue(params.containsKey(p.getName()), p.getName() + " is filled");
		}
	}
}
