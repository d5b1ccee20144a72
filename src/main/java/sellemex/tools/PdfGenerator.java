package sellemex.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRTemplate;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.xml.JRXmlTemplateLoader;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

/** PDF reports from JasperReports templates kept in the server's system files. */
public class PdfGenerator {

	/** The report styles among the server's system files. */
	static final String STYLES_FILE = "ReportStyles.jrtx";

	protected IBaseProxy m_BaseProxy;
	private JRTemplate m_Styles;

	public PdfGenerator(IBaseProxy baseProxy) {
		m_BaseProxy = baseProxy;
	}

	/** Loads the report styles from the server, when it has them. */
	public void loadStyles() {
		if (m_BaseProxy == null || m_Styles != null)
			return;
		try {
			byte[] styles = m_BaseProxy.getSysFile(STYLES_FILE);
			if (styles != null && styles.length > 0)
				m_Styles = JRXmlTemplateLoader.load(new ByteArrayInputStream(styles));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("report styles not loaded: " + e.getMessage());
		}
	}

	/** Japanese when any text of the report is Chinese, Japanese or Korean, else the default locale. */
	public static Locale getLocaleForReport(Map<String, Object> params) {
		for (Object value : params.values()) {
			if (value instanceof String && StringUtils.isAnyStringCJK((String) value))
				return Locale.JAPANESE;
		}
		return Locale.getDefault();
	}

	/** Lets the reports fall back to the JVM's fonts where a template names a font that is not installed. */
	public static void loadJasperLibraries() {
		DefaultJasperReportsContext.getInstance().setProperty("net.sf.jasperreports.awt.ignore.missing.font", "true");
	}

	/**
	 * Fills the server's template {@code templateName}.jrxml with the parameters, one detail row a
	 * record, and writes it as PDF to the file (a temporary file when null); null when that fails.
	 */
	public File generatePDF(Map<String, Object> params, Collection<?> records, String templateName, File pdfFile, boolean cjk) {
		try {
			loadJasperLibraries();
			loadStyles();
			JasperReport report = JasperCompileManager.compileReport(new ByteArrayInputStream(m_BaseProxy.getSysFile(templateName + ".jrxml")));
			if (m_Styles != null)
				params.put(JRParameter.REPORT_TEMPLATES, List.of(m_Styles));
			params.put(JRParameter.REPORT_LOCALE, cjk ? Locale.JAPANESE : getLocaleForReport(params));
			JasperPrint print = JasperFillManager.fillReport(report, params, new JRBeanCollectionDataSource(records));
			if (pdfFile == null)
				pdfFile = File.createTempFile(templateName, ".pdf");
			JasperExportManager.exportReportToPdfFile(print, pdfFile.getAbsolutePath());
			return pdfFile;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("pdf not generated from " + templateName + ": " + e.getMessage());
			return null;
		}
	}
}
