package com.lansazo.network;

import static org.junit.jupiter.api.Assertions.*;
import static valroro.service.DicomFixtures.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.pacs.StorageCommitmentSCP;
import valroro.pmnetwork.PMAssociationFactory;

/** Storage commitment requests to a peer that holds some of the instances, on one or two associations. */
class PMStorageCommitmentSOPClassSCUTest {

	private static final String CT = "1.2.840.10008.5.1.4.1.1.2";

	@TempDir
	Path m_Dir;
	private StorageCommitmentSCP m_Peer;

	/** Opens an association to a peer holding instance 1.2.3.1 that reports on the given event port (0: on the same association). */
	private Association connect(int eventPort) throws Exception {
		File held = m_Dir.toFile();
		Files.writeString(held.toPath().resolve("1.2.3.1"), "");
		int port = freePort();
		m_Peer = new StorageCommitmentSCP(port, "PACS", held, eventPort);
		new Thread(m_Peer).start();
		return PMAssociationFactory.createNewAssociationInitiator(ae("PACS", "127.0.0.1", port), "OURAE",
				PresentationContextListFactory.createNewPresentationContextList(Collections.singleton("1.2.840.10008.1.20.1"), 0, false, true, false,
						new String[] { "1.2.840.10008.1.2.1", "1.2.840.10008.1.2" }), null, Optional.empty(), Optional.empty());
	}

	@AfterEach
	void stop() throws Exception {
		m_Peer.close();
	}

	@Test
	void reportsCommittedInstances() throws Exception {
		PMStorageCommitmentSOPClassSCU scu = new PMStorageCommitmentSOPClassSCU(connect(0), "OURAE", CT, new String[] { "1.2.3.1" }, false, 0, 0, Optional.empty(), null);
		assertEquals(0, scu.getCommitmentStatus(5));
		assertFalse(scu.getTransactionUID().isEmpty());
	}

	@Test
	void reportsAnInstanceThePeerDoesNotHold() throws Exception {
		PMStorageCommitmentSOPClassSCU scu = new PMStorageCommitmentSOPClassSCU(connect(0), "OURAE", CT, new String[] { "1.2.3.1", "1.2.3.2" }, false, 0, 0,
				Optional.empty(), null);
		assertEquals(1, scu.getCommitmentStatus(5));
	}

	@Test
	void takesTheReportOnASecondAssociation() throws Exception {
		int eventPort = freePort();
		// The same free port goes to the peer and to the SCU, so both sides agree where the
		// report's second association is made.
		Association association = connect(eventPort);
		PMStorageCommitmentSOPClassSCU scu = new PMStorageCommitmentSOPClassSCU(association, "OURAE", CT, new String[] { "1.2.3.1" }, true, eventPort, 0,
				Optional.empty(), null);
		assertEquals(0, scu.getCommitmentStatus(5));
		association.release();
	}
}
