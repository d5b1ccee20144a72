/*
 * Hosts a print editor handed over by another module and prints it in one of three ways: on a
 * DICOM print peer the user types in, on a printer picked in the system dialog or, when no print
 * service is installed, into a PostScript file through a stream print service. setPrintEditor
 * swaps the center of the panel between the editor and a placeholder label and enables Print and
 * Back to match. It uses m_Panel, so createUI must have run before it. Back reselects the module
 * whose name came with the editor, and a change of patient or exiting the module drops the editor.
 */
package renvitec.module;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import renvitec.ui.ImgPrintEditor;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import valroro.service.DcmPrintScu;

/**
 * The Print module: shows the print editor another module hands it and prints it, on a printer
 * the user picks or, where no printer is installed, into a PostScript file.
 */
public class PrintModule implements IRxModule {

	public static final String NAME = "Print";

	private IRxApplication m_App;
	private JPanel m_Panel;
	/**
	 * Sits in the center whenever no editor is set.
	 */
	private final JLabel m_Empty = new JLabel("Nothing to print: open the print layout from a module.", SwingConstants.CENTER);
	private final JButton m_Print = new JButton("Print...");
	private final JButton m_Back = new JButton("Back");
	private ImgPrintEditor m_Editor;
	/**
	 * The module Back selects; when null, Back is disabled.
	 */
	private String m_Source;

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
	}

	@Override
	public void loadServices() {
	}

	@Override
	public void createUI() {
		m_Panel = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(m_Print);
		buttons.add(m_Back);
		m_Print.addActionListener(e -> print());
		m_Back.addActionListener(e -> m_App.setSelectedModule(m_Source, true));
		m_Panel.add(buttons, BorderLayout.NORTH);
		// Starts on the placeholder with both buttons disabled.
		setPrintEditor(null, null);
	}

	/** Shows the editor (none: the empty page) of the source module, to which Back returns. */
	public void setPrintEditor(ImgPrintEditor editor, String source) {
		// The center holds either the editor or the placeholder, and that one is removed before
		// the new one is added.
		if (m_Editor != null)
			m_Panel.remove(m_Editor);
		else
			m_Panel.remove(m_Empty);
		m_Editor = editor;
		m_Source = source;
		m_Panel.add(editor != null ? editor : m_Empty, BorderLayout.CENTER);
		m_Print.setEnabled(editor != null);
		m_Back.setEnabled(source != null);
		// The components are swapped after the panel may already be showing, so its layout and
		// painting are redone.
		m_Panel.revalidate();
		m_Panel.repaint();
	}

	/** Prints the editor on a printer the user picks; with no printer installed, into a file. */
	private void print() {
		if (m_Editor == null)
			return;
		if (m_Editor.isDicomPrint()) {
			// The last accepted peer is offered as the default; Cancel gives null, which ends the
			// method without a message.
			String answer = (String) JOptionPane.showInputDialog(m_Panel, "Print AE (AE title@host:port)", NAME, JOptionPane.QUESTION_MESSAGE, null, null,
					m_LastPrintAE);
			// For "PRN@printhost:104", at is 3 and colon is the last ':', giving title "PRN", host
			// "printhost" and port 104. The title must not be empty, and the port must be all
			// digits once trimmed.
			int at = answer == null ? -1 : answer.indexOf('@'), colon = answer == null ? -1 : answer.lastIndexOf(':');
			if (at > 0 && colon > at && answer.substring(colon + 1).trim().matches("\\d+")) {
				// Remembered only once the answer has parsed.
				m_LastPrintAE = answer;
				printDicom(new CDicomAe(new DicomAe(answer.substring(0, at), answer.substring(at + 1, colon), Integer.parseInt(answer.substring(colon + 1).trim()))));
			} else if (answer != null)
				JOptionPane.showMessageDialog(m_Panel, "Not AE title@host:port: " + answer, NAME, JOptionPane.WARNING_MESSAGE);
			// A DICOM print never falls through to the local printer path.
			return;
		}
		try {
			PrinterJob job = PrinterJob.getPrinterJob();
			// The file route is taken only when no print service at all is installed.
			if (PrinterJob.lookupPrintServices().length > 0) {
				job.setPrintable(m_Editor, m_Editor.getPageFormat(job.defaultPage()));
				// Printing runs only if the user confirms the dialog; Cancel returns silently.
				if (job.printDialog())
					job.print();
				return;
			}
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("No printer installed: print to a PostScript file");
			chooser.setFileFilter(new FileNameExtensionFilter("PostScript", "ps"));
			// Offered as the default name in the chooser's current directory.
			chooser.setSelectedFile(new File("print.ps"));
			if (chooser.showSaveDialog(m_Panel) == JFileChooser.APPROVE_OPTION)
				printToFile(chooser.getSelectedFile());
		} catch (PrinterException | IOException e) {
			RxLogWriter.writeLogMsg("PrintModule: printing failed", e);
			JOptionPane.showMessageDialog(m_Panel, "Printing failed: " + e.getMessage(), NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The last accepted DICOM print peer; it starts empty.
	 */
	private String m_LastPrintAE = "";

	/** Prints the editor's pages on the DICOM printer of the AE, a film (2048 x 2560 pixels) each. */
	public void printDicom(CDicomAe ae) {
		try {
			// Each page is rendered as one 2048 x 2560 image and printed as one film, so the count
			// in the message is the number of pages.
			LinkedList<BufferedImage> pages = m_Editor.getPageImages(2048, 2560);
			// The calling AE title comes from the local settings of this workstation's device ID.
			DcmPrintScu.print(ae, CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID()), pages);
			JOptionPane.showMessageDialog(m_Panel, pages.size() + " film(s) printed on " + ae.getAe().getAeTitle(), NAME, JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("PrintModule: DICOM printing failed", e);
			JOptionPane.showMessageDialog(m_Panel, "DICOM printing failed: " + e.getMessage(), NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Prints the editor into a PostScript file through the JDK's stream print service. */
	public void printToFile(File file) throws PrinterException, IOException {
		// Looks for a factory that turns a Printable job into PostScript; when there is none, the
		// PrinterException goes to print, which reports it like any other failure.
		StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType());
		if (factories.length == 0)
			throw new PrinterException("No PostScript print service");
		// try-with-resources closes the file even when printing throws; service.dispose runs only
		// after a successful print.
		try (OutputStream out = new FileOutputStream(file)) {
			StreamPrintService service = factories[0].getPrintService(out);
			PrinterJob job = PrinterJob.getPrinterJob();
			// Binding the job to the stream service sends its output into the file instead of to a
			// printer.
			job.setPrintService(service);
			job.setPrintable(m_Editor, m_Editor.getPageFormat(job.defaultPage()));
			job.print();
			service.dispose();
		}
	}

	@Override
	public boolean createUIDone() {
		// True once createUI has built the panel.
		return m_Panel != null;
	}

	@Override
	public void exitModule() {
		// Leaves the placeholder showing, with Print and Back disabled.
		setPrintEditor(null, null);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	@Override
	public void setSelected() {
	}

	@Override
	public JComponent getMainPanel() {
		return m_Panel;
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	@Override
	public boolean canClose() {
		return true;
	}

	/** A print layout belongs to its patient: another patient drops it. */
	@Override
	public void setPatient(CPatient cpatient) {
		// Before createUI, m_Panel is null and setPrintEditor would fail on it.
		if (m_Panel != null)
			setPrintEditor(null, null);
	}

	@Override
	public void setUser(CUser cuser) {
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}
}
