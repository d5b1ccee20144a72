/*
 * Drives SmileDesignReportDlg through its buttons and its file chooser. The first test runs wholly
 * on the event thread: Save Report must hide the dialog with return value 0 and keep the clinic,
 * and Cancel must give 2. The second test calls chooseFile from a later event-thread task. The
 * test thread polls the open windows for the shown JFileChooser, checks its PDF filter and
 * approves a file. chooseFile must then return that file's absolute path.
 */
package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmileDesignReportDlgTest {

	@TempDir
	Path m_Dir;

	/**
	 * Depth-first search through nested containers for the first button whose text matches
	 * exactly; null if there is none.
	 */
	static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			if (child instanceof Container) {
				JButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void saveGivesZeroAndCancelTwo() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			SmileDesignReportDlg dlg = new SmileDesignReportDlg(frame, "Smile Design Report", false);
			dlg.setClinic("Clinic A");
			dlg.setVisible(true);
			// setVisible above must have returned for this click to run on the same thread.
			button(dlg, "Save Report").doClick();
			assertEquals(0, dlg.getReturnValue());
			assertFalse(dlg.isVisible());
			assertEquals("Clinic A", dlg.getClinic());

			dlg.setVisible(true);
			button(dlg, "Cancel").doClick();
			assertEquals(2, dlg.getReturnValue());
			dlg.dispose();
			frame.dispose();
		});
	}

	/**
	 * Same depth-first search as button, except the root itself may be the chooser.
	 */
	private static JFileChooser findChooser(Component c) {
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JFileChooser found = findChooser(child);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	void chooserOffersFoldersAndPdfFilesAndGivesThePickedPath() throws Exception {
		CompletableFuture<SmileDesignReportDlg> dlg = new CompletableFuture<>();
		SwingUtilities.invokeAndWait(() -> dlg.complete(new SmileDesignReportDlg(null, "Smile Design Report", true)));
		SmileDesignReportDlg report = dlg.get();
		CompletableFuture<String> chosen = new CompletableFuture<>();
		// invokeLater, not invokeAndWait: chooseFile only completes the future once the chooser
		// closes, so the test thread must stay free to find and answer it.
		SwingUtilities.invokeLater(() -> chosen.complete(report.chooseFile(m_Dir.toString())));

		JFileChooser chooser = null;
		// Polls for up to five seconds for a showing JDialog that holds a JFileChooser.
		for (int n = 0; n < 50 && chooser == null; n++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && chooser == null)
					chooser = findChooser(w);
		}
		assertNotNull(chooser);
		FileFilter pdf = null;
		for (FileFilter f : chooser.getChoosableFileFilters())
			if (f.getDescription().contains("PDF"))
				pdf = f;
		// Folders must pass the filter so the user can move into them; report.PDF passing shows
		// that the extension check ignores case.
		assertTrue(pdf.accept(m_Dir.toFile()), "folders are shown, to go into them");
		assertTrue(pdf.accept(new File(m_Dir.toFile(), "report.PDF")));
		assertFalse(pdf.accept(new File(m_Dir.toFile(), "report.txt")));

		File picked = new File(m_Dir.toFile(), "report.pdf");
		JFileChooser c = chooser;
		// The selection is set and approved on the event thread; approving closes the chooser and
		// lets chooseFile return.
		SwingUtilities.invokeAndWait(() -> {
			c.setSelectedFile(picked);
			c.approveSelection();
		});
		// Waits at most ten seconds for chooseFile's result.
		assertEquals(picked.getAbsolutePath(), chosen.get(10, TimeUnit.SECONDS));
	}
}
