/*
 * Starts the camera dialog and waits for its preview thread. It then opens a SironaBridge on a
 * free port and writes three bracketed commands over a TCP socket: freeze, save, resume. The save
 * must leave exactly one 640-pixel-wide image on the dialog and a PNG in the temporary folder,
 * which the test points at a JUnit directory for its duration.
 */
package renvitec.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bridge listener freezes, saves and resumes the camera app on <sironaCam;F|S|R>. */
class SironaBridgeTest {

	/**
	 * Binding port 0 lets the OS choose a free port; the socket is closed before returning so the
	 * port can be handed on.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void bridgeMessagesFreezeSaveAndResume(@TempDir Path temp) throws Exception {
		String tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", temp.toString());
		// A one-element array lets the lambdas run on the event thread set the dialog and the test
		// thread read it.
		IntraCamDLLDlg[] dlg = new IntraCamDLLDlg[1];
		try {
			IntraCamDLLDlg.m_RMIPort = freePort();
			SwingUtilities.invokeAndWait(() -> dlg[0] = new IntraCamDLLDlg(new JFrame(), "cam", null, null, null, 0, 0, 0));
			SwingUtilities.invokeLater(() -> dlg[0].setVisible(true));
			// the preview runs once the frames are copied
			for (int n = 0; n < 150 && (dlg[0].m_updatePixelsThread == null || !dlg[0].m_updatePixelsThread.isAlive()); n++)
				Thread.sleep(100);
			// A further half second after the update thread is alive, for frames to reach the
			// preview.
			Thread.sleep(500);

			int port = freePort();
			new Thread(new SironaBridge(port, dlg[0])).start();
			Socket socket = null;
			// Retries up to 50 times, 100 ms apart, while the bridge thread may not have bound its
			// port yet; if every try fails, socket stays null and the next line throws.
			for (int n = 0; n < 50 && socket == null; n++) {
				try {
					socket = new Socket("127.0.0.1", port);
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// writeChars sends each char as two big-endian bytes, not one byte a char.
			out.writeChars("<sironaCam;F>");
			out.flush();
			Thread.sleep(1500);
			out.writeChars("<sironaCam;S>");
			out.flush();
			for (int n = 0; n < 50 && dlg[0].getImages().isEmpty(); n++)
				Thread.sleep(100);
			assertEquals(1, dlg[0].getImages().size());
			assertEquals(640, dlg[0].getImages().get(0).getImage().getWidth());
			assertTrue(temp.resolve("PmIntraCam0.png").toFile().isFile());
			out.writeChars("<sironaCam;R>");
			out.flush();
			socket.close();
		} finally {
			System.setProperty("java.io.tmpdir", tmpDir);
			// dlg[0] stays null if construction threw; otherwise onOK runs on the event thread
			// even after a failed assertion.
			if (dlg[0] != null)
				SwingUtilities.invokeAndWait(() -> dlg[0].onOK());
		}
	}
}
