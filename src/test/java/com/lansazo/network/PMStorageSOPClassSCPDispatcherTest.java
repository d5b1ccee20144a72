/*
 * Runs PMStorageSOPClassSCPDispatcher on a free port with called AE OURAE and MODALITY as the only
 * accepted calling AE, storing into a received folder, then sends it a test CT image with
 * storescu. Each received object is reported through the handler into m_Received as "file name
 * from caller". An accepted caller's image is stored under its instance UID, while a caller
 * outside the list gets a non-zero storescu exit and leaves both the folder and the list empty.
 */
package com.lansazo.network;

import static org.junit.jupiter.api.Assertions.*;
import static valroro.service.DicomFixtures.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellemex.types.CDicomActivity;

/** The receive service against dcmtk's storescu, with calling AE filtering. */
class PMStorageSOPClassSCPDispatcherTest {

	@TempDir
	Path m_Dir;
	private File m_Folder;
	private int m_Port;
	private PMStorageSOPClassSCPDispatcher m_Dispatcher;
	/**
	 * Written from the dispatcher's threads while the test thread polls it, hence a concurrent
	 * list.
	 */
	private final List<String> m_Received = new CopyOnWriteArrayList<String>();

	@BeforeEach
	void start() throws Exception {
		m_Folder = m_Dir.resolve("received").toFile();
		m_Folder.mkdirs();
		m_Port = freePort();
		ReceivedObjectHandler handler = new ReceivedObjectHandler() {
			public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle, CDicomActivity activity) {
				m_Received.add(new File(fileName).getName() + " from " + callingAETitle);
			}
		};
		m_Dispatcher = new PMStorageSOPClassSCPDispatcher(m_Port, "OURAE", List.of("MODALITY"), null, m_Folder, handler, null, null, null, false, null, 0, null, null);
		new Thread(m_Dispatcher).start();
		// Blocks until the port accepts connections, so storescu never connects before the
		// dispatcher listens.
		waitForPort(m_Port);
	}

	@AfterEach
	void stop() {
		m_Dispatcher.stopServerSocket();
	}

	private int storescu(String callingAE, File file) throws Exception {
		return exitCode("storescu", "-aet", callingAE, "-aec", "OURAE", "127.0.0.1", Integer.toString(m_Port), file.getPath());
	}

	@Test
	void storesWhatAnAcceptedCallerSends() throws Exception {
		File image = ctImage(m_Dir.toFile(), "image.dcm", "1.2.3.7");
		assertEquals(0, storescu("MODALITY", image));
		// The indication can arrive after storescu has exited, so the test polls for up to 50 ×
		// 100 ms = 5 s.
		for (int i = 0; i < 50 && m_Received.isEmpty(); i++)
			Thread.sleep(100);
		File stored = new File(m_Folder, "1.2.3.7");
		assertEquals("Doe^John", dump(stored, "0010,0010"));
		assertEquals(Integer.toString(SIZE), dump(stored, "0028,0010"));
		assertEquals(List.of("1.2.3.7 from MODALITY"), m_Received);
	}

	@Test
	void refusesACallerFilteredOut() throws Exception {
		File image = ctImage(m_Dir.toFile(), "image.dcm", "1.2.3.8");
		assertNotEquals(0, storescu("STRANGER", image));
		assertEquals(0, m_Folder.list().length);
		assertTrue(m_Received.isEmpty());
	}
}
