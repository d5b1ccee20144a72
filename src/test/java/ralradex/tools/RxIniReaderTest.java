/*
 * Writes a small INI file into a temporary folder, reads it with RxIniReader, changes it, saves it
 * and reads it again, so lookups, additions and the round trip through saveIni are all checked
 * against one file. Lines starting with ';' or '#' sit between the entries to show that parsing
 * steps over them.
 */
package ralradex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RxIniReaderTest {

	@Test
	void readsSectionsChangesAndSaves(@TempDir Path dir) throws Exception {
		File ini = dir.resolve("Intracam.ini").toFile();
		Files.writeString(ini.toPath(), "; comment\n[General]\nCurDeviceName = USB Video Device\nUseNativeApp=0\n"
				+ "[Intracam_USB Video Device]\nWidth=640\n# other\n");
		RxIniReader reader = new RxIniReader(ini.getPath());
		// Lowercase names still match the General section and the CurDeviceName key, and the
		// spaces around '=' are not part of the value.
		assertEquals("USB Video Device", reader.getParameter("general", "curdevicename", "-"));
		assertEquals("640", reader.getParameter(null, "Width", null), "a null section searches all");
		assertNull(reader.getParameter("General", "Width", null));

		reader.setParameter("Intracam_USB Video Device", "Height", "480");
		// No NativeApp section exists yet, so setParameter has to create it for the reread to find
		// it.
		reader.setParameter("NativeApp", "Path", "/opt/cam");
		reader.saveIni();
		RxIniReader again = new RxIniReader(ini.getPath());
		assertEquals("480", again.getParameter("Intracam_USB Video Device", "Height", null));
		assertEquals("/opt/cam", again.getParameter("NativeApp", "Path", null));
		assertEquals("0", again.getParameter("General", "UseNativeApp", null));

		assertThrows(Exception.class, () -> new RxIniReader(dir.resolve("missing.ini").toString()));
	}
}
