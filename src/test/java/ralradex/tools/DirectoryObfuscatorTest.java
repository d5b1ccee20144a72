package ralradex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryObfuscatorTest {

	@TempDir
	Path m_Dir;

	/**
	 * Set on the event thread inside invokeAndWait; the test thread reads it only after that call
	 * has returned.
	 */
	private DirectoryObfuscator m_Tool;

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	@Test
	void cryptButtonObfuscatesStlTreeZippedAndVerifiedAndReportsIt() throws Exception {
		// b has an upper-case .STL extension and still counts among the 3 of 3 processed, while
		// notes.txt does not match and stays as it is.
		byte[] a = stl(m_Dir.resolve("a.stl"), 1);
		byte[] b = stl(m_Dir.resolve("sub/b.STL"), 2);
		byte[] c = stl(m_Dir.resolve("sub/deeper/c.stl"), 3);
		Files.writeString(m_Dir.resolve("notes.txt"), "not a model");

		SwingUtilities.invokeAndWait(() -> {
			m_Tool = new DirectoryObfuscator();
			find(m_Tool, JTextField.class, f -> f.getText().equals(m_Tool.DIRECTORY)).setText(m_Dir.toString());
			box("Include subdirectories").setSelected(true);
			box("Compress data").setSelected(true);
			box("Verify").setSelected(true);
			find(m_Tool, JButton.class, bt -> "Crypt".equals(bt.getText())).doClick();
		});

		JDialog done = waitForDialog("Obfuscator");
		String message = onEdt(() -> (String) find(done, JOptionPane.class, p -> true).getMessage());
		assertEquals("Successuly completed without errors, files successfuly processed: 3 of 3", message);
		SwingUtilities.invokeAndWait(() -> find(done, JButton.class, bt -> "Ok".equals(bt.getText())).doClick());

		JDialog list = waitForDialog("List of processed files");
		String listed = onEdt(() -> find(list, JTextArea.class, t -> true).getText());
		// Each line reads "Status: 0 File: <input> Written Ok: <output>", where the output is the
		// input name with .STLO in place of .stl.
		assertTrue(listed.contains("Status: 0 File: " + m_Dir.resolve("sub/deeper/c.stl") + " Written Ok: "
				+ m_Dir.resolve("sub/deeper/c.STLO")), listed);
		assertTrue(listed.endsWith("Total: 3"), listed);

		// Compress data was ticked, so each output must also be smaller than its input.
		assertObfuscated(a, m_Dir.resolve("a.STLO"), true);
		assertObfuscated(b, m_Dir.resolve("sub/b.STLO"), true);
		assertObfuscated(c, m_Dir.resolve("sub/deeper/c.STLO"), true);
		assertEquals("not a model", Files.readString(m_Dir.resolve("notes.txt")));
	}

	@Test
	void outputNameFollowsExtensionInPlaceSkipAndSubfolderRules() throws Exception {
		byte[] part = stl(m_Dir.resolve("part.stl"), 4);
		byte[] kept = stl(m_Dir.resolve("kept.stl"), 6);
		Files.writeString(m_Dir.resolve("kept.STLO"), "older output");
		byte[] deep = stl(m_Dir.resolve("sub/deep.stl"), 7);
		SwingUtilities.invokeAndWait(() -> m_Tool = new DirectoryObfuscator());

		// not recursive, no overwrite, no backup
		assertTrue(m_Tool.obfuscateFiles(m_Dir.toString(), false, false, false, false, false, false, ".stl", ".STLO"));
		// waitForComplete blocks until the run started above is done, so the files checked below
		// are final.
		m_Tool.waitForComplete();
		assertObfuscated(part, m_Dir.resolve("part.STLO"), false);
		// kept.stl is skipped because kept.STLO already exists and overwrite is off; its input
		// stays untouched too.
		assertEquals("older output", Files.readString(m_Dir.resolve("kept.STLO")), "an existing output is skipped");
		assertArrayEquals(kept, Files.readAllBytes(m_Dir.resolve("kept.stl")));
		assertArrayEquals(deep, Files.readAllBytes(m_Dir.resolve("sub/deep.stl")));
		assertFalse(Files.exists(m_Dir.resolve("sub/deep.STLO")), "subfolders only when asked");

		// an extension that differs only in case: the file is rewritten in place, its .bak kept on Backup
		byte[] same = stl(m_Dir.resolve("inplace/same.STL"), 5);
		assertTrue(m_Tool.obfuscateFiles(m_Dir.resolve("inplace").toString(), false, true, false, false, true, true, ".STL", ".Stl"));
		m_Tool.waitForComplete();
		assertObfuscated(same, m_Dir.resolve("inplace/same.Stl"), false);
		// With Backup the original bytes survive in same.bak, and same.STL itself is gone,
		// replaced by same.Stl.
		assertArrayEquals(same, Files.readAllBytes(m_Dir.resolve("inplace/same.bak")));
		assertFalse(Files.exists(m_Dir.resolve("inplace/same.STL")));
	}

	@Test
	void filesFoundButAllSkippedAreReportedWithTheirList() throws Exception {
		// The only input already has an output and the check boxes are left as the window opens
		// them, so nothing is processed: the tool reports 0 of 1 and then shows a list of failed
		// files.
		stl(m_Dir.resolve("kept.stl"), 8);
		Files.writeString(m_Dir.resolve("kept.STLO"), "older output");
		SwingUtilities.invokeAndWait(() -> {
			m_Tool = new DirectoryObfuscator();
			find(m_Tool, JTextField.class, f -> f.getText().equals(m_Tool.DIRECTORY)).setText(m_Dir.toString());
			find(m_Tool, JButton.class, bt -> "Crypt".equals(bt.getText())).doClick();
		});

		JDialog done = waitForDialog("Obfescator");
		String message = onEdt(() -> (String) find(done, JOptionPane.class, p -> true).getMessage());
		assertEquals("Completed with errors, files successfuly processed: 0 of 1", message);
		SwingUtilities.invokeAndWait(() -> find(done, JButton.class, bt -> "Ok".equals(bt.getText())).doClick());
		waitForDialog("List of failed files");
	}

	/**
	 * Makes three checks: the stored bytes differ from the input, the output is smaller exactly
	 * when compression was used, and decoding gives back the input.
	 */
	private static void assertObfuscated(byte[] plain, Path out, boolean zipped) throws Exception {
		byte[] stored = Files.readAllBytes(out);
		assertFalse(java.util.Arrays.equals(plain, stored), "stored scrambled");
		assertEquals(zipped, stored.length < plain.length, "compressed");
		assertArrayEquals(plain, Obfuscator.getCryptedFileAsByteArray(out.toString(), true));
	}

	/** A binary STL of a few repeated facets. */
	private static byte[] stl(Path file, int seed) throws Exception {
		Files.createDirectories(file.getParent());
		byte[] facet = new byte[50];
		new Random(seed).nextBytes(facet);
		byte[] data = new byte[84 + 50 * 200];
		for (int i = 0; i < 200; i++) {
			System.arraycopy(facet, 0, data, 84 + 50 * i, 50);
		}
		data[80] = (byte) 200;
		Files.write(file, data);
		return data;
	}

	private JCheckBox box(String label) {
		// Each check box sits in the same panel as its label, so the label's parent is searched
		// for the first check box.
		JPanel row = (JPanel) find(m_Tool, JLabel.class, l -> label.equals(l.getText())).getParent();
		return find(row, JCheckBox.class, b -> true);
	}

	/**
	 * Looks every 100 ms, on the event thread, for a showing JDialog with that exact title, for up
	 * to 30 s.
	 */
	private static JDialog waitForDialog(String title) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
						return (JDialog) w;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Runs the callable on the event thread and hands its result back through an AtomicReference;
	 * a checked exception is wrapped so it can leave the Runnable.
	 */
	private static <T> T onEdt(java.util.concurrent.Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && match.test((T) child)) {
				return (T) child;
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
