/*
 * Builds a smile design PDF report for a seeded patient and stores it through AttachmentPanel. The
 * stored image is then read back by its ID to check its type, its patient, two attribute values
 * and its exact bytes. The client is built on the EDT but never shown, and login goes through
 * LoginModule directly.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvitec.ui.AttachmentPanel;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.SmileDesignReportGenerator;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import vallanix.module.LoginModule;

/** The smile design PDF report made from the client's server and stored as the patient's attachment. */
class RxClientSmileDesignReportTest {

	@TempDir
	Path m_Dir;

	@Test
	void reportIsStoredAsThePatientsAttachment() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n");
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		int port = freePort();
		Registry registry = server.start(port);
		// A one-slot array lets the EDT lambda hand the client back, since a lambda can only read
		// effectively final locals.
		RxClient[] client = new RxClient[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					client[0] = new RxClient("127.0.0.1", Integer.toString(port));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			RxClient app = client[0];
			CPatient patient = app.getResourceProxy().selectCPatient("P-1001", 1).get(0);
			onEdt(() -> {
				// LoginModule.login runs with the seeded credentials and its result goes to
				// loginDone, so no login dialog is involved.
				app.loginDone(LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), "alice", "secret"));
				app.setActivePatient(patient);
				return null;
			});

			SmileDesignReportData data = new SmileDesignReportData();
			data.setPatientName("Doe, John");
			SmileDesignReportGenerator generator = new SmileDesignReportGenerator();
			generator.init(app.getBaseProxy());
			generator.setReport(data);
			generator.generate();
			// The report is written into the temporary folder. Its file name,
			// SmileDesignReport.pdf, is the value expected at attribute 623.
			File pdf = generator.exportToPdf(m_Dir.resolve("SmileDesignReport.pdf").toString(), false);
			CImage stored = AttachmentPanel.insertAttachment(app, pdf, "Smile Design Report", "CUSTOM");

			ImageInfo query = new ImageInfo();
			query.setImageID(stored.getImageID());
			// The image is read back from the server by ID, so the checks see what was stored
			// rather than the object insertAttachment returned.
			CImage back = app.getImagingProxy().getCImage(query, true, false);
			assertEquals(9, back.getImageType());
			assertEquals(patient.getPersonID(), back.getImageInfo().getPatientID());
			assertEquals("Smile Design Report", back.getAttrib(2).getStringValue());
			assertEquals("SmileDesignReport.pdf", back.getAttrib(623).getStringValue());
			assertArrayEquals(Files.readAllBytes(pdf.toPath()), back.getArrImage());
		} finally {
			// Every window is disposed and the registry forcibly unexported even when an assertion
			// failed, so no window or exported registry is left for later tests.
			SwingUtilities.invokeAndWait(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					w.dispose();
			});
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
