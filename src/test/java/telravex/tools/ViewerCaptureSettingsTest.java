/*
 * Reads capture settings from two sources through one ViewerCaptureSettings. The first is an INI
 * file with a [Capture] section, read as SOURCE_EAGLESOFT. The second is a text file of "key:
 * value" lines, read as SOURCE_DOLPHIN. Each read fills named parameters and the patient, and the
 * second read on the same object replaces the patient's name and ID. A missing INI file throws. A
 * malformed birth date stays 0, and a line without a colon does not make the read fail.
 */
package telravex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerCaptureSettingsTest {

	@Test
	void readsTheIniAndTheKeyValueBridges(@TempDir Path dir) throws Exception {
		Path ini = dir.resolve("capture.ini");
		Files.writeString(ini, "[Capture]\nOutputImageFileName=out.dcm\nRecHostName=127.0.0.1\nRecPort=5000\nPatientID=P-7\n"
				+ "PatientsLastName=Doe\nPatientsFirstName=John\nBirthDate=19800115\nSex=M\n");
		ViewerCaptureSettings vcs = new ViewerCaptureSettings();
		vcs.read(ViewerCaptureSettings.SOURCE_EAGLESOFT, ini.toString());
		assertEquals("127.0.0.1", vcs.getParam(ViewerCaptureSettings.PARAM_RECO_PC_IP));
		assertEquals("5000", vcs.getParam(ViewerCaptureSettings.PARAM_RECO_PC_PORT));
		assertEquals("out.dcm", vcs.getParam(ViewerCaptureSettings.PARAM_ES_OUTPUT_FILE));
		assertEquals("P-7", vcs.getCPatient().getExternalID());
		// The last and first names are joined as "Last, First".
		assertEquals("Doe, John", vcs.getCPatient().getName(0));
		// The yyyymmdd text is kept as the int 19800115.
		assertEquals(19800115, vcs.getCPatient().getPerson().getDateOfBirth());
		assertThrows(Exception.class, () -> vcs.read(ViewerCaptureSettings.SOURCE_EAGLESOFT, dir.resolve("none.ini").toString()));

		Path txt = dir.resolve("dolphin.txt");
		// Name separates last and first name with ^. "birthday: bad" and "nocolon" cover the
		// malformed cases.
		Files.writeString(txt, "Name: Roe^Jane\nID: D-2\ntimepoint: 10:30\nbirthday: bad\nnocolon\n");
		vcs.read(ViewerCaptureSettings.SOURCE_DOLPHIN, txt.toString());
		assertEquals("Roe, Jane", vcs.getCPatient().getName(0));
		assertEquals("D-2", vcs.getCPatient().getExternalID());
		assertEquals("10:30", vcs.getParam(ViewerCaptureSettings.PARAM_DOL_TIMEPOINT));
		assertEquals(0, vcs.getCPatient().getPerson().getDateOfBirth(), "a bad birth date is left unset");
	}
}
