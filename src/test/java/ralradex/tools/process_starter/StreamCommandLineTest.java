/*
 * Builds a StreamCommandLine from URL lists and checks the argument list it produces with defaults
 * and after the setters. It then parses that list back and expects the same list and values, so
 * building and parsing stay in step.
 */
package ralradex.tools.process_starter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StreamCommandLineTest {

	@Test
	void buildsTheStreamAppArgumentsAndReadsThemBack() {
		StreamCommandLine line = new StreamCommandLine(Arrays.asList("rtsp://cam/a", "rtsp://cam/b"), Arrays.asList("http://cam/snap"));
		assertEquals(Arrays.asList("--streamUrls", "rtsp://cam/a", "rtsp://cam/b", "--snapshotUrls", "http://cam/snap", "--port", "0",
				"--self-check-port", "6908", "--showWindow", "true"), line.toCommandLine());

		line.setPort(560);
		line.setSelfCheckPort(561);
		line.setShowWindow(false);
		line.setLanguage("fi");
		List<String> args = line.toCommandLine();
		// The URL part takes five entries (two flags and three URLs), so the rest starts at index
		// 5. --language appears only once a language is set; the default list has none.
		assertEquals(Arrays.asList("--port", "560", "--self-check-port", "561", "--showWindow", "false", "--language", "fi"),
				args.subList(5, args.size()));

		StreamCommandLine parsed = new StreamCommandLine(args.toArray(new String[0]));
		assertEquals(args, parsed.toCommandLine());
		assertEquals(Arrays.asList("rtsp://cam/a", "rtsp://cam/b"), parsed.getStreamUrls());
		assertEquals(560, parsed.getPort());
		assertEquals(561, parsed.getSelfCheckPort());
		assertFalse(parsed.getShowWindow());
		assertEquals("fi", parsed.getLanguage());
	}
}
