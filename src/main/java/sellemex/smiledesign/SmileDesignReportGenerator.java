/*
 * Builds a smile design report with JasperReports from a SmileDesignReportData object and either
 * shows it in a viewer or writes it to a PDF file. init stores the server proxy and creates the
 * PdfGenerator, and setReport stores the data. A template is then loaded, from the compiled
 * .jasper file unless recompilation is forced, and otherwise from the .jrxml source, which is
 * compiled in memory. generate turns the data into a parameter map and fills the template once.
 * exportToPdf and showReport reuse the cached filled report and call generate only when none
 * exists yet, so changing the data after a fill has no effect until m_jasperPrint is cleared by a
 * failed fill.
 */
package sellemex.smiledesign;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseImage;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.view.JasperViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import sellemex.tools.PdfGenerator;

/**
 * Smile design report creating class. Template: SmileDesignReport.jrxml
 */
public class SmileDesignReportGenerator {

	/**
	 * When non-null, templates are fetched through getSysFile. When null, they are read from the
	 * local file system, so relative names resolve against the working directory.
	 */
	private IBaseProxy m_baseProxy;
	private SmileDesignReportData m_data;
	/**
	 * Cached compiled template; generate loads one only while this is null, and it stays null when
	 * neither template file could be loaded.
	 */
	private JasperReport m_jasperReport; // compiled jrxml
	/**
	 * Cached filled report, shared by exportToPdf and showReport; a failed fill resets it to null.
	 */
	private JasperPrint m_jasperPrint; // filled report
	/**
	 * When true, loadJasperReport() and loadJasperReport(String) skip the .jasper file and compile
	 * the .jrxml instead.
	 */
	private boolean m_ForceRecompilation;
	private ActionListener m_progressListener;
	/**
	 * Created in init; until then it is null and loadTemplate skips loading styles.
	 */
	private PdfGenerator m_generator;

	/**
	 * Base name without extension; with the suffixes below it becomes SmileDesignReport.jasper or
	 * SmileDesignReport.jrxml.
	 */
	static final String SMILEDESIGN_REPORT = "SmileDesignReport";
	static final String SUFFIX_JASPER = ".jasper";
	static final String SUFFIX_JRXML = ".jrxml";

	/**
	 * Used as the id of every ActionEvent sent to the progress listener.
	 */
	public static final int PROGRESS_UPDATE=1;
	
	/**
	 * Call before loading a template so that templates and styles come through the proxy instead
	 * of the local disk.
	 */
	public void init(IBaseProxy baseProxy) {
		m_baseProxy = baseProxy;
		m_generator = new PdfGenerator(baseProxy); 
	}
	
	public void setReport(SmileDesignReportData report) {
		m_data = report;
	}

	/**
	 * Loads the given report (compiled jasper template or jrxml template),
	 * from the server when a proxy is set, otherwise from a local file
	 * 
	 * @param reportName
	 *            - file name without extension
	 * @return compiled report
	 */
	private JasperReport loadTemplate(String reportName, boolean bForceCompile) {
		
		// Sends the first of two progress events for a template load; the second follows both load
		// attempts.
		updateProgress();
		if (m_generator != null) {
			m_generator.loadStyles();
		}
		
		JasperReport loadedReport = null;
		ByteArrayInputStream reportJasperTemp = null;
		ByteArrayInputStream reportJrxmlTemp = null;

		// first try to load jasper report
		boolean bCanLoadJasper = false;
		boolean bCanLoadJRXml = false;
		// The compiled template is tried first because it needs no compilation; a forced compile
		// skips straight to the jrxml step.
		if (bForceCompile == false) {
			try {
				byte[] reportJasper = null;
				String jasperFileName = reportName + SUFFIX_JASPER;
				if (m_baseProxy != null) {
					reportJasper = m_baseProxy.getSysFile(jasperFileName);
				} else {
					reportJasper = Files.readAllBytes(new File(jasperFileName).toPath());
				}
				// A null or zero-length result counts as missing, so control falls through to the
				// jrxml attempt.
				if (reportJasper != null && reportJasper.length > 0) {
					reportJasperTemp = new ByteArrayInputStream(reportJasper);
					JasperReport report = (JasperReport) JRLoader.loadObject(reportJasperTemp);
					if (report != null) {
						loadedReport = report;
						System.out.println("Loaded smiledesign compiled report: " + jasperFileName);
						bCanLoadJasper = true;
					}
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("pdf main template was not found: " + reportName + SUFFIX_JASPER + " error: " + e.getMessage());
				System.out.println("pdf main template was not found: " + reportName + SUFFIX_JASPER + " error: " + e.getMessage());
			} finally {
				try {
					if (reportJasperTemp != null) {
						reportJasperTemp.close();
					}
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			}
		}

		// then try to load jrxml report
		if (loadedReport == null) {
			// Reached when compilation is forced or the .jasper load produced nothing; the
			// compiled result is kept in memory only and no .jasper file is written.
			try {

				String jrxmlFileName = reportName + SUFFIX_JRXML;
				byte[] reportJrxml = null;
				if (m_baseProxy != null) {
					reportJrxml = m_baseProxy.getSysFile(jrxmlFileName);
				} else {
					reportJrxml = Files.readAllBytes(new File(jrxmlFileName).toPath());
				}
				if (reportJrxml != null && reportJrxml.length > 0) {
					reportJrxmlTemp = new ByteArrayInputStream(reportJrxml);
					JasperReport report = JasperCompileManager.compileReport(reportJrxmlTemp);
					if (report != null) {
						loadedReport = report;
						bCanLoadJRXml = true;
						System.out.println("Loaded smildesign XML report: " + jrxmlFileName);
					}

				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("exception: " + e);
				System.out.println("pdf main template was not found: " + reportName + SUFFIX_JRXML + " error: " + e.getMessage());
			} finally {
				try {
					if (reportJrxmlTemp != null) {
						reportJrxmlTemp.close();
					}
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			}

		}
		
		updateProgress();

		// When neither attempt succeeded, a message dialog with no parent window is shown and null
		// is returned, leaving the caller's template null.
		if (bCanLoadJRXml == false && bCanLoadJasper == false) {

			if (bCanLoadJRXml == false) {
				JOptionPane.showMessageDialog(null, new String("Can't load " + reportName + SUFFIX_JRXML)); 
			}
			else {
				JOptionPane.showMessageDialog(null, new String("Can't load " + reportName + SUFFIX_JASPER));
			}
		}

		return loadedReport;
	}

	private final boolean PRINT_CONTENT = false;

	/**
	 * Maps every report value to the parameter name the template reads; JasperReports binds
	 * parameters by name, so a renamed key reaches the template as an absent parameter. Getter
	 * results are stored as returned, including nulls. Only documentDate is left out when its
	 * source is missing.
	 */
	public Map<String, Object> fillReport(SmileDesignReportData orderObj) {

		Map<String, Object> paramsMain = new HashMap<String, Object>();

		Calendar dateCal = orderObj.getDocumentDate();
		if (dateCal != null) {
			// The Calendar is converted to a Date before it goes into the map.
			Date date = dateCal.getTime();
			paramsMain.put("documentDate", date);
		}

		String tmp = new String();

		System.out.println("Creating report: " + orderObj.getDocumentTitle());


		paramsMain.put("imageLogo", orderObj.getLogoImage());
		paramsMain.put("documentTitle", orderObj.getDocumentTitle());
		
		paramsMain.put("labelPatientInformation", orderObj.getLabelPatientInformation());
		paramsMain.put("labelClinicInformation", orderObj.getLabelClinicInformation());
		paramsMain.put("labelComments", orderObj.getLabelComments());
		
		// patient/clinic
		paramsMain.put("labelReferringClinic", orderObj.getLabelRefferingClinic());
		paramsMain.put("labelContactEmail", orderObj.getLabelContactEmail());
		paramsMain.put("labelContactName", orderObj.getLabelContactName());
		paramsMain.put("labelPatientName", orderObj.getLabelPatientName());
		paramsMain.put("labelPatientId", orderObj.getLabelPatientId());
		paramsMain.put("labelPatientAge", orderObj.getLabelPatientAge());
		paramsMain.put("labelPatientGender", orderObj.getLabelPatientGender());

		paramsMain.put("referringClinic", orderObj.getReferringClinic());
		paramsMain.put("contactEmail", orderObj.getContactEmail());
		paramsMain.put("contactName", orderObj.getContactName());
		paramsMain.put("patientName", orderObj.getPatientName());
		paramsMain.put("patientId", orderObj.getPatientId());
		paramsMain.put("patientAge", orderObj.getPatientAge());
		paramsMain.put("patientGender", orderObj.getPatientGender());
		
		// Gives the template the same patient and clinic values as a four-row collection, built by
		// createPatientAndClinicInfo.
		paramsMain.put("patientAndClinicInfo", createPatientAndClinicInfo(orderObj));

		// image titles
		paramsMain.put("labelBeforeAfterImages", orderObj.getLabelBeforeAfter());
		paramsMain.put("labelSmileDesign", orderObj.getLabelSmileDesign());
		paramsMain.put("labelToothMeasurements", orderObj.getLabelToothMeasurements());
		paramsMain.put("labelAnnotations", orderObj.getLabelAnnotations());

		// images
		paramsMain.put("imageBefore", orderObj.getBeforeImage());
		paramsMain.put("imageAfter", orderObj.getAfterImage());
		paramsMain.put("imageSmile", orderObj.getSmileImage());
		paramsMain.put("imageTeeth", orderObj.getTeethImage());
		paramsMain.put("imageAnnotations", orderObj.getAnnotationsImage());
		paramsMain.put("imageIO", orderObj.getIntraOralImage());
		
		paramsMain.put("comments", orderObj.getDocumentComments());
		paramsMain.put("toothMeasurements", orderObj.getToothMeasurements());
		
		paramsMain.put("labelToothNumber", orderObj.getLabelToothNumber());
		paramsMain.put("labelToothRatio", orderObj.getLabelToothRatio());
		paramsMain.put("labelToothLength", orderObj.getLabelToothLength());
		paramsMain.put("labelToothWidth", orderObj.getLabelToothWidth());
		paramsMain.put("labelToothShade", orderObj.getLabelToothShade());

		// Works out the locale from the finished map, so it must run after every other entry is
		// added; REPORT_LOCALE controls how JasperReports formats dates and numbers.
		Locale reportLocale = PdfGenerator.getLocaleForReport(paramsMain);
		paramsMain.put(JRParameter.REPORT_LOCALE, reportLocale);
		
		return paramsMain;

	}
	
	/**
	 * Pairs each patient label and value with a clinic label and value on one row. There are four
	 * patient fields and three clinic fields, so row 4, the patient gender, gets empty strings on
	 * the clinic side; row 1 pairs patient name with referring clinic.
	 */
	private Collection<LabelValue> createPatientAndClinicInfo(SmileDesignReportData orderObj) {
		ArrayList<LabelValue> list = new ArrayList<>();
		LabelValue row1 = new LabelValue(orderObj.getLabelPatientName(), orderObj.getPatientName(), orderObj.getLabelRefferingClinic(), orderObj.getReferringClinic());
		LabelValue row2 = new LabelValue(orderObj.getLabelPatientId(), orderObj.getPatientId(), orderObj.getLabelContactName(), orderObj.getContactName());
		LabelValue row3 = new LabelValue(orderObj.getLabelPatientAge(), orderObj.getPatientAge(), orderObj.getLabelContactEmail(), orderObj.getContactEmail());
		LabelValue row4 = new LabelValue(orderObj.getLabelPatientGender(), orderObj.getPatientGender(), "", "");
		list.add(row1);
		list.add(row2);
		list.add(row3);
		list.add(row4);
		return list;
	}

	/**
	 * Diagnostic dump to standard output of every band's height and every element, with width,
	 * height, scale mode and key for image elements, plus property names for JRBaseImage elements.
	 */
	public void dumpImageElements(JasperReport report)
	{
		System.out.println("dumpImageElements >");
		for (JRBand band : report.getAllBands()) {
			System.out.println("band :" + band + " height:" + band.getHeight());

			for (JRElement el : band.getElements()) {
				System.out.println("\telement :" + el.getKey() + " " + el.getPropertyExpressions() + " :" + el);
				
				if (el instanceof JRDesignImage) {
					JRDesignImage img = (JRDesignImage) el;
					if (img != null) {
						int w = img.getWidth();
						int h = img.getHeight();
						ScaleImageEnum scale = img.getScaleImageValue();
						String key = img.getKey();
						String sizeInfo = String.format("\t size: %d,%d scale: %s key: %s", w, h, scale.getName(), key);
						System.out.println(sizeInfo);
					}					
				}
				if (el instanceof JRBaseImage) {
					JRBaseImage img = (JRBaseImage) el;
					if (img != null) {
						int w = img.getWidth();
						int h = img.getHeight();
						ScaleImageEnum scale = img.getScaleImageValue();
						String key = img.getKey();
						JRPropertiesMap map = img.getPropertiesMap();
						String sizeInfo = String.format("\t size: %d,%d scale: %s key: %s", w, h, scale.getName(), key);
						System.out.println(sizeInfo);
						
						if (map != null) {
							for (String propertyName : map.getPropertyNames()) {
								System.out.println("\t\t property:" + propertyName);
							}
						}
					}
				}
			}
		}
		System.out.println("dumpImageElements <");
	}

	
	/**
	 * Create JasperPrint object with data
	 */
	public void generate() {

		try {
			int progress=10;

			// Loads the template lazily, using the force-recompilation flag.
			if (m_jasperReport == null) {
				loadJasperReport();
			}

			updateProgress();
			
			if (m_jasperReport != null) {
				Map<String, Object> params = fillReport(m_data);
				// JREmptyDataSource(1) supplies exactly one record with no fields, so the detail
				// band is printed once and all content comes from the parameter map.
				m_jasperPrint = JasperFillManager.fillReport(m_jasperReport, params, new JREmptyDataSource(1));
				System.out.println(
						" SD Report locale: "
						+ m_jasperPrint.getLocaleCode());
			}

		} catch (JRException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("SmileDesign report fill failed: " + e.getMessage());
			m_jasperPrint = null;
		}
	}

	/**
	 * Returns the written File, or null when no filled report could be produced or any Throwable
	 * occurred during generation or export.
	 */
	public File exportToPdf(String file, boolean japanese) {
		
		File pdfFile = new File(file);
		
		try {

			// Fills lazily; a report filled earlier is exported as it is, even if the data has
			// changed since.
			if (m_jasperPrint == null) {
				generate();
			}

			updateProgress();
			
			if (m_jasperPrint != null) {
				
				JRPdfExporter exporter = new JRPdfExporter();
				exporter.setExporterInput(new SimpleExporterInput(m_jasperPrint));
				exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(pdfFile.getAbsolutePath()));
				// Sets the PDF document metadata fields and turns on compressed output.
				SimplePdfExporterConfiguration configuration = new SimplePdfExporterConfiguration();
				configuration.setMetadataAuthor("Examplesoft");
	            configuration.setMetadataCreator("Examplesoft Smile Design");
	            configuration.setMetadataSubject("Examplesoft Smile Design");
	            configuration.setMetadataTitle("Examplesoft Smile Design Report");
	            configuration.setCompressed (true);
	            exporter.setConfiguration(configuration);
				exporter.exportReport();

				System.out.println("SmileDesign report expored to pdf: " + pdfFile.getAbsolutePath());
			}
			else {
				pdfFile = null;	
			}
		} 
		catch (Throwable e) {
			e.printStackTrace();	
			pdfFile = null;	 // return null file
		} 
		
		return pdfFile;
	}

	/**
	 * Fills the report if needed and opens it in JasperViewer; the false argument keeps the JVM
	 * running when the viewer window is closed.
	 */
	public void showReport() {

		if (m_jasperPrint == null) {
			generate();
		}

		if (m_jasperPrint == null) {
			JOptionPane.showMessageDialog(null, new String("Can't create " + SMILEDESIGN_REPORT));
			return;
		}

		JasperViewer.viewReport(m_jasperPrint, false);
	}


	public void loadJasperReport() {
		m_jasperReport = loadTemplate(SMILEDESIGN_REPORT, m_ForceRecompilation);
	}

	// load by file name without extension
	public void loadJasperReport(String file) {
		m_jasperReport = loadTemplate(file, m_ForceRecompilation);
	}
	
	/**
	 * Always compiles from the jrxml source, whatever the force-recompilation flag says.
	 */
	public void loadJasperReportXml() {
		m_jasperReport = loadTemplate(SMILEDESIGN_REPORT, true); // compile from xml to regenerate jasper report 
	}

	// load by file name without extension
	public void loadJasperReportXml(String file) {
		m_jasperReport = loadTemplate(file, true); // compile from xml to regenerate jasper report 
	}


	/**
	 * Builds two sample reports from different test data and writes each to a PDF in the working
	 * directory.
	 */
	public static void runTest() {
		test_rus();
		test_japanese();
	}

	/**
	 * Shows the call order a caller needs: load libraries, set data, load template, fill, export.
	 * init is not called, so there is no proxy and the template is read from the local disk.
	 */
	public static void test_rus() {
		SmileDesignReportGenerator report = new SmileDesignReportGenerator();
		SmileDesignReportData orderData = new SmileDesignReportData();
		orderData.setTestDataRus();
		report.loadJasperLibraries();
		report.setReport(orderData);
		report.loadJasperReport("/projects/Romexis_release/sconfig/SmileDesignReport");
		report.generate();

		report.exportToPdf("test_rus.pdf", false);

		System.out.println("test_rus.pdf done");
		
		
		File pdfFile = new File("test_rus.pdf");
		System.out.println("Exported: " + pdfFile.getAbsolutePath());
		System.out.println("classpath: " + System.getProperty("java.class.path"));
		System.out.println("librarypath: " + System.getProperty("java.library.path") + "\n\n");
	}

	/**
	 * Same sequence as test_rus with the Japanese test data, writing test_jap.pdf.
	 */
	public static void test_japanese() {

		SmileDesignReportGenerator report = new SmileDesignReportGenerator();
		SmileDesignReportData orderData = new SmileDesignReportData();
		orderData.setTestDataJapan();
		report.loadJasperLibraries();
		report.setReport(orderData);
		report.loadJasperReport("/projects/Romexis_release/sconfig/SmileDesignReport");
		report.generate();

		report.exportToPdf("test_jap.pdf", true);

		
		File pdfFile = new File("test_jap.pdf");
		System.out.println("test_jap.pdf done");
		System.out.println("Exported: " + pdfFile.getAbsolutePath());
		System.out.println("classpath: " + System.getProperty("java.class.path"));
		System.out.println("librarypath: " + System.getProperty("java.library.path") + "\n\n");
	}

	public static void main(String[] args) {
		runTest();
	}

	/**
	 * Returns the cached filled report, which is null before generate succeeds.
	 */
	private JasperPrint getJasperPrint() {
		return m_jasperPrint;
	}

	/**
	 * Only affects later loads; a template that is already cached is not reloaded.
	 */
	public void forceRecompilation(boolean b) {
		m_ForceRecompilation = b;
	}

	public void setProgressListener(ActionListener listener) {
		m_progressListener = listener;
	}


	
	/**
	 * Posts the event with invokeLater so the listener runs on the Swing event thread even when
	 * progress comes from a worker thread. The event source is the anonymous Runnable, not the
	 * generator. A full export with nothing cached sends four events: two from loadTemplate, one
	 * from generate, one from exportToPdf.
	 */
	private void updateProgress() {
		if (m_progressListener == null) return;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ActionEvent e = new ActionEvent(this, PROGRESS_UPDATE, "progress_update");
				m_progressListener.actionPerformed(e);
			}
		});
	}

	/**
	 * Runs the export on a new thread but joins it at once, so the caller blocks until the PDF is
	 * written and the returned File is dropped. When called on the Swing event thread, the queued
	 * progress events are delivered only after this method returns.
	 */
	public void exportToPdfAsync(final String absolutePath) {
		Runnable export = new Runnable() {
			@Override
			public void run() {
				loadJasperLibraries();
				exportToPdf(absolutePath, false);
			}
		};
		Thread t = new Thread(export);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Static, so it is shared by all instances and the Jasper libraries are loaded at most once
	 * per class loader.
	 */
	static boolean isLoaded = false;
	public void loadJasperLibraries() {
		if (isLoaded) return;
		PdfGenerator.loadJasperLibraries();
		isLoaded = true;
	}
	
}
