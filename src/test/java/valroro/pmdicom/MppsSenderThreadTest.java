/*
 * Checks MppsSenderThread against an MppsSCP peer on a free loopback port. An N_CREATE stores a
 * step in progress with the patient's name and the modality, an N_SET completes it with the
 * performed series, and a later N_SET carrying a discontinuation code leaves it completed. All
 * three senders get the same step list, into which the create writes the SOP instance UID used to
 * look the step up.
 */
package valroro.pmdicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import sellemex.types.CDicomAe;
import sellemex.types.CSeries;
import sellemex.typesg.Series;
import standin.pacs.MppsSCP;
import valroro.service.DcmMppsScu;
import valroro.service.DicomFixtures;

/** The performed procedure step of a capture: created in progress, then completed, at the peer. */
class MppsSenderThreadTest {

	/**
	 * This is Performed Procedure Step Status in the DICOM standard, the attribute read from the
	 * peer's stored step.
	 */
	private static final AttributeTag STATUS = new AttributeTag(0x0040, 0x0252);

	@Test
	void stepIsCreatedThenCompletedAndNotSetTwice(@TempDir Path folder) throws Exception {
		int port;
		// Port 0 makes the system pick a free port; the socket is closed again at once so the peer
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		MppsSCP peer = new MppsSCP(port, "MPPS", folder.toFile());
		// The peer serves on its own thread; the finally block closes it even when an assertion
		// fails.
		new Thread(peer).start();
		try {
			CDicomAe ae = DicomFixtures.ae("MPPS", "127.0.0.1", port);
			Person person = new Person();
			person.setFirstName("Ann");
			person.setLastName("Lee");
			person.setExternalID("P-1");
			CPatient patient = new CPatient(person, null, null);
			CSeries series = new CSeries(new Series("1.2.3.4", "IO"));
			AttributeList step = new AttributeList();

			MppsSenderThread create = new MppsSenderThread(DcmMppsScu.N_CREATE, null, step, patient, null, null, series, 1, ae);
			create.startThread(null);
			assertTrue(create.getCreateOK());
			String uid = Attribute.getSingleStringValueOrEmptyString(step, TagFromName.SOPInstanceUID);
			AttributeList stored = peer.getStep(uid);
			assertEquals("IN PROGRESS", Attribute.getSingleStringValueOrEmptyString(stored, STATUS));
			// A DICOM person name gives the last name, then the first name, split by ^.
			assertEquals("Lee^Ann", Attribute.getSingleStringValueOrEmptyString(stored, TagFromName.PatientName));
			assertEquals("IO", Attribute.getSingleStringValueOrEmptyString(stored, TagFromName.Modality));

			MppsSenderThread set = new MppsSenderThread(DcmMppsScu.N_SET, null, step, patient, null, null, series, 1, ae);
			set.startThread(null);
			assertFalse(set.getCreateOK());
			stored = peer.getStep(uid);
			assertEquals("COMPLETED", Attribute.getSingleStringValueOrEmptyString(stored, STATUS));
			// This is Performed Series Sequence in the DICOM standard; its first item holds the
			// UID of the series passed to the sender.
			SequenceAttribute performed = (SequenceAttribute) stored.get(new AttributeTag(0x0040, 0x0340));
			assertEquals("1.2.3.4", Attribute.getSingleStringValueOrEmptyString(performed.getItem(0).getAttributeList(), TagFromName.SeriesInstanceUID));

			// a completed step takes no discontinuation
			MppsSenderThread discontinue = new MppsSenderThread(DcmMppsScu.N_SET, "110514", step, patient, null, null, series, 1, ae);
			discontinue.startThread(null);
			discontinue.getCreateOK();
			assertEquals("COMPLETED", Attribute.getSingleStringValueOrEmptyString(peer.getStep(uid), STATUS));
		} finally {
			peer.close();
		}
	}
}
