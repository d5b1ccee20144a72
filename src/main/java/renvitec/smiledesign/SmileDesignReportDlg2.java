package renvitec.smiledesign;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;

import ralradex.iserver.IBaseProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iserver.IImagingProxy;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.SmileDesignReportGenerator;

/**
 * The report dialog of the workspace: clinic, comments and the PDF file; Save asks the provider
 * for the report's content, adds clinic and comments and writes the PDF (return value 0).
 */
public class SmileDesignReportDlg2 extends SmileDesignReportDlg {

	private static final long serialVersionUID = 1L;

	private final IBaseProxy m_BaseProxy;
	private ReportDataProvider m_Provider;
	private File m_File;

	public SmileDesignReportDlg2(Frame frame, IImagingProxy imagingProxy, IBaseProxy baseProxy, CPatient patient, CUser user) {
		super(frame, "Smile design report", true);
		m_BaseProxy = baseProxy;
	}

	public void setReportDataProvider(ReportDataProvider provider) {
		m_Provider = provider;
	}

	/** The written PDF, or null. */
	public File getFile() {
		return m_File;
	}

	@Override
	protected void onOK() {
		super.onOK();
		m_File = null;
		if (m_Provider == null)
			return;
		String name = getFolder();
		if (name == null || name.isEmpty())
			return;
		if (!name.toLowerCase().endsWith(".pdf"))
			name += ".pdf";
		SmileDesignReportData data = m_Provider.getReportData();
		data.setReferringClinic(getClinic());
		data.setDocumentComments(getComments());
		SmileDesignReportGenerator generator = new SmileDesignReportGenerator();
		generator.init(m_BaseProxy);
		generator.setReport(data);
		generator.generate();
		m_File = generator.exportToPdf(name, false);
		if (m_File == null || !m_File.exists())
			JOptionPane.showMessageDialog(getOwner(), "The report could not be written to " + name);
	}
}
