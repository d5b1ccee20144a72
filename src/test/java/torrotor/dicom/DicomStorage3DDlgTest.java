/*
 * Sends a three-slice volume through DicomStorage3DDlg to a dcmtk storescp process listening on a
 * free local port, and checks that three files arrive in its output folder. The dialog is built
 * and its Send button clicked on the Swing event thread. The test then polls until three files
 * exist and Send is enabled again, for about ten seconds at most. IRxApplication is a dynamic
 * proxy that answers getMainFrame with a frame and every other call with null.
 */
package torrotor.dicom;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxApplication;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;

class DicomStorage3DDlgTest {

	/**
	 * Depth-first search of the component tree for a button by its label. Returns null when none
	 * matches.
	 */
	private static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			if (k instanceof Container) {
				JButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** A volume of three slices arrives at a storage SCP (dcmtk's storescp) as three objects. */
	@Test
	void volumeIsStoredSliceBySlice() throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket is closed right away so storescp can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File folder = Files.createTempDirectory("storescp").toFile();
		// -od sets storescp's output folder. Each received object becomes one file there.
		Process scp = new ProcessBuilder("storescp", "-od", folder.getPath(), Integer.toString(port)).start();
		try {
			// Gives storescp time to start listening before the dialog connects.
			Thread.sleep(500);
			Person person = new Person();
			person.setLastName("Doe");
			person.setFirstName("Jane");
			person.setExternalID("P-1");
			ImageInfo info = new ImageInfo();
			info.setImageID(42);
			info.setImageType(5);
			info.setPixelSize(200);
			info.setImageDate(20261217);
			CImage volume = new CImage(info, null);
			// 16x16 pixels in 3 slices of 256 shorts each (16*16), all zero.
			volume.setRawImage(new RawImage(16, 16, 3, new short[3][256], null));
			LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
			images.add(new CDecodedImage(volume));
			CDicomAe ae = new CDicomAe(new DicomAe("STORESCP", "127.0.0.1", port));
			JFrame frame = new JFrame();
			IRxApplication app = (IRxApplication) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IRxApplication.class }, (o, m, a) -> m.getName().equals("getMainFrame") ? frame : null);

			DicomStorage3DDlg[] dlg = new DicomStorage3DDlg[1];
			// The dialog is created and clicked on the event thread, and invokeAndWait returns
			// once both are done.
			SwingUtilities.invokeAndWait(() -> {
				dlg[0] = new DicomStorage3DDlg(app, null, null, null, new CPatient(person, null, null), null, ae, "RXCLIENT", images, null);
				button(dlg[0].getContentPane(), "Send").doClick();
			});
			// Up to 100 polls of 100 ms. The loop ends early once three files are present and Send
			// is enabled again.
			for (int i = 0; i < 100 && (folder.list().length < 3 || !button(dlg[0].getContentPane(), "Send").isEnabled()); i++)
				Thread.sleep(100);
			assertEquals(3, folder.list().length);
			SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
			frame.dispose();
		} finally {
			// Runs even when an assertion fails, so the storescp process never outlives the test.
			// It then waits up to five seconds for it to exit.
			scp.destroy();
			scp.waitFor(5, TimeUnit.SECONDS);
		}
	}
}
