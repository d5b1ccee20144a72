/*
 * Reads a notices resource through LegalNotices and checks that each notice is followed by a
 * divider line, the last one included. A missing file yields a fixed message.
 */
package belsatec.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LegalNoticesTest {

	private static final String DIVIDER = ">--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->";

	@Test
	void splitsAtDividerAndReportsMissingFile() {
		String text = LegalNotices.fromLocalJarFile("belsatec/tools/test_notices.txt").toString();
		assertEquals("First notice\nline two\n" + DIVIDER + "\nSecond notice\n" + DIVIDER, text);
		// An unreadable path gives this text, not an exception.
		assertEquals("(Unable to read legal notices file)", LegalNotices.fromLocalJarFile("no/such/file.txt").toString());
	}
}
