/*
 * Builds a folder holding a DICOM image, a DICOMDIR indexing it, a JPEG-LS copy made with dcmtk's
 * dcmcjpls, and a non-DICOM file, then runs DcmReader.main on it. The expected output is one .txt
 * per DICOM input, named after its base name, with [PATIENT] and [IMAGE] sections. The PDF gets no
 * text, and an existing text is left untouched. Both argument forms, with and without the
 * -dcmreader flag, are run.
 */
package telravex.tools;

import static org.junit.jupiter.api.Assertions.*;
import static valroro.service.DicomFixtures.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Info texts of the DICOM files and DICOMDIR of a folder. */
class DcmReaderTest {

	@TempDir
	Path m_Dir;

	private File source() throws Exception {
		File src = m_Dir.resolve("src").toFile();
		src.mkdirs();
		ctImage(src, "IMG1", "1.2.3.1");
		// +D names the DICOMDIR to write and +id the folder that IMG1 is resolved in.
		run("dcmmkdir", "+I", "+D", new File(src, "DICOMDIR").getPath(), "+id", src.getPath(), "IMG1");
		// A compressed copy under another name, so scan.txt is read from a JPEG-LS file.
		run("dcmcjpls", new File(src, "IMG1").getPath(), new File(src, "scan.dcm").getPath());
		// Not DICOM, so no notes.txt may appear.
		Files.writeString(src.toPath().resolve("notes.pdf"), "not DICOM");
		return src;
	}

	@Test
	void writesOneInfoTextPerDicomFileAndDicomdir() throws Exception {
		File src = source();
		Path info = m_Dir.resolve("info");
		// The info folder does not exist yet, so the reader is expected to create it.
		DcmReader.main(new String[] { "-dcmreader", src.getPath(), info.toString() });

		String image = Files.readString(info.resolve("scan.txt"));
		assertTrue(image.startsWith("[PATIENT]\n"), image);
		// Key=value lines, with a blank line between the patient and image sections.
		assertTrue(image.contains("FIRST_NAME=John\nFAMILYNAME=Doe\nEXTERNAL_ID=P-1001\n\n[IMAGE]\nDATE=20240131\nIMAGE_TYPE=5\n"), image);
		assertTrue(Files.readString(info.resolve("IMG1.txt")).contains("EXTERNAL_ID=P-1001"));
		String dicomdir = Files.readString(info.resolve("DICOMDIR.txt"));
		assertTrue(dicomdir.contains("FAMILYNAME=Doe\n") && dicomdir.contains("IMAGE_FORMAT=DICOMDIR\n"), dicomdir);
		assertFalse(Files.exists(info.resolve("notes.txt")));
	}

	@Test
	void leavesFilesWithAnInfoTextInTheInfoFolder() throws Exception {
		File src = source();
		Path info = m_Dir.resolve("info");
		Files.createDirectories(info);
		// A text already present for scan.dcm must survive the run.
		Files.writeString(info.resolve("scan.txt"), "kept");
		DcmReader.main(new String[] { src.getPath(), info.toString() });
		assertEquals("kept", Files.readString(info.resolve("scan.txt")));
		assertTrue(Files.exists(info.resolve("IMG1.txt")));
	}
}
