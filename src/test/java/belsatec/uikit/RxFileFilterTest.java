/*
 * Checks RxFileFilter's extension matching and description. Case is ignored, and a leading dot or
 * no dot means no extension. Folders are accepted so the user can browse.
 */
package belsatec.uikit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RxFileFilterTest {

	@Test
	void matchesExtensionsIgnoringCaseAndKeepsFolders(@TempDir Path dir) {
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("DCM");
		filter.addExtension("stl");
		assertTrue(filter.accept(new File("scan.dcm")));
		assertTrue(filter.accept(new File("jaw.STL")));
		assertFalse(filter.accept(new File("notes.txt")));
		assertFalse(filter.accept(new File("dcm")), "a name without a dot has no extension");
		assertFalse(filter.accept(new File(".dcm")), "a hidden name is not an extension");
		assertTrue(filter.accept(dir.toFile()), "folders stay to browse through");

		// Without a description, the text lists the lower-cased patterns; once one is set, the
		// patterns follow it in parentheses.
		assertEquals("*.jks, *.p12", new RxFileFilter(new String[] { "jks", "P12" }).getDescription());
		filter.setDescription("Models");
		assertEquals("Models (*.dcm, *.stl)", filter.getDescription());
	}
}
