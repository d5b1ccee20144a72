/*
 * Checks that a worklist C-FIND through PMFindSOPClassSCU hands each matching entry, and only
 * those, to the IdentifierHandler. Three entries are written as text dumps, converted with
 * dump2dcm into a directory named for the called AE, and served by wlmscpfs on a free port. The
 * query filters the scheduled step on modality CT, so P-1001 and P-1002 should come back and
 * P-1003 (MR) should not.
 */
package com.lansazo.network;

import static org.junit.jupiter.api.Assertions.*;
import static valroro.service.DicomFixtures.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeFactory;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;

/** A worklist query against dcmtk's worklist SCP. */
class PMFindSOPClassSCUTest {

	@TempDir
	Path m_Dir;

	/**
	 * With a null value the attribute stays empty, which in a C-FIND identifier asks the peer to
	 * return that field without matching on it.
	 */
	private static void put(AttributeList list, com.pixelmed.dicom.AttributeTag tag, String value) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		if (value != null)
			a.addValue(value);
		list.put(a);
	}

	@Test
	void handsEachMatchToTheIdentifierHandler() throws Exception {
		// WLM is also the called AE title passed to ae(...) below; the peer, pointed at m_Dir with
		// -dfp, serves this subdirectory's files to that AE.
		File aeDir = m_Dir.resolve("WLM").toFile();
		aeDir.mkdirs();
		Files.writeString(aeDir.toPath().resolve("lockfile"), "");
		for (String[] p : new String[][] { { "Doe^John", "P-1001", "CT" }, { "Roe^Jane", "P-1002", "CT" }, { "Poe^Ann", "P-1003", "MR" } }) {
			File dump = m_Dir.resolve(p[1] + ".txt").toFile();
			// The study UID takes the ID without its first two characters, e.g. "P-1001" gives
			// "1.2.3.1001". The SQ line and the three (fffe,...) lines open and close one
			// scheduled step item, and the trailing empty string ends the dump with a newline.
			Files.writeString(dump.toPath(), String.join("\n", "(0008,0050) SH [ACC-" + p[1] + "]", "(0010,0010) PN [" + p[0] + "]",
					"(0010,0020) LO [" + p[1] + "]", "(0020,000d) UI [1.2.3." + p[1].substring(2) + "]", "(0040,0100) SQ", "(fffe,e000) -",
					"(0008,0060) CS [" + p[2] + "]", "(0040,0001) AE [OURAE]", "(0040,0002) DA [20240131]", "(0040,0003) TM [1000]",
					"(0040,0006) PN [Smith]", "(0040,0007) LO [CBCT]", "(0040,0009) SH [SPS-" + p[1] + "]", "(fffe,e00d) -", "(fffe,e0dd) -",
					"(0040,1001) SH [RP-" + p[1] + "]", "(0032,1060) LO [CBCT scan]", ""));
			run("dump2dcm", dump.getPath(), new File(aeDir, p[1] + ".wl").getPath());
		}
		int port = freePort();
		Process peer = startPeer(port, "wlmscpfs", "-dfp", m_Dir.toString(), Integer.toString(port));
		try {
			AttributeList identifier = new AttributeList();
			put(identifier, TagFromName.PatientName, null);
			put(identifier, TagFromName.PatientID, null);
			AttributeList step = new AttributeList();
			put(step, TagFromName.Modality, "CT");
			// Same tag as the SQ in the dumps; its single item carries only Modality CT, so the
			// match depends on the step's modality.
			com.lansazo.dicom.SequenceAttribute steps = new com.lansazo.dicom.SequenceAttribute(new com.pixelmed.dicom.AttributeTag(0x0040, 0x0100));
			steps.addItem(step);
			identifier.put(steps);

			List<AttributeList> received = new LinkedList<AttributeList>();
			// The constructor runs the whole query; the asserts below expect every match to have
			// reached the handler by the time it returns.
			new PMFindSOPClassSCU(ae("WLM", "127.0.0.1", port), "OURAE", "1.2.840.10008.5.1.4.31", identifier, new IdentifierHandler() {
				public void doSomethingWithIdentifier(AttributeList list) {
					received.add(list);
				}
			}, 0, null);

			List<String> patients = new LinkedList<String>();
			for (AttributeList list : received) {
				if (list.get(TagFromName.PatientID) != null)
					patients.add(list.get(TagFromName.PatientID).getSingleStringValueOrEmptyString());
			}
			// Replies may arrive in any order, so the IDs are sorted in natural order before
			// comparing.
			patients.sort(null);
			assertEquals(List.of("P-1001", "P-1002"), patients);
			// only the matches, no response command sets
			assertEquals(2, received.size());
		} finally {
			peer.destroy();
		}
	}
}
