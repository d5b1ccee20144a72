/*
 * Starts a real child JVM through StreamAppStarter and checks what reaches it. The first test
 * packs StreamAppChild into a jar with a Main-Class manifest, points the starter at it and reads
 * back the JVM options and program arguments the child reports. The second test points the starter
 * at a jar that was never created and expects a single startFailed call. Both tests poll with
 * bounded sleeps, because the report or the failure may arrive after start returns.
 */
package ralradex.tools.process_starter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taltalor.romexis.solanna.camera.StreamSource;

import ralradex.tools.RxRes;

class StreamAppStarterTest {

	@TempDir
	Path m_Dir;

	@Test
	void startsTheStreamJarWithVmParametersAndStreamCommandLine() throws Exception {
		Path jar = m_Dir.resolve("StreamApp.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, StreamAppChild.class.getName());
		// Turns the binary name into a jar entry path, e.g.
		// ralradex.tools.process_starter.StreamAppChild becomes
		// ralradex/tools/process_starter/StreamAppChild.class. Only this one class goes into the
		// jar, which is enough because the child uses JDK classes alone.
		String entry = StreamAppChild.class.getName().replace('.', '/') + ".class";
		try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest);
				InputStream in = StreamAppChild.class.getResourceAsStream("/" + entry)) {
			jarOut.putNextEntry(new JarEntry(entry));
			in.transferTo(jarOut);
		}
		Path report = m_Dir.resolve("child.txt");
		List<Exception> failures = new ArrayList<>();

		// The property is set only around the constructor and cleared in finally, so the starter
		// has to take the jar path from it during construction, and later tests don't see it.
		System.setProperty(StreamAppStarter.SOLANNA_STREAM_APPLICATION_JAR_PROPERTY, jar.toString());
		StreamAppStarter starter;
		try {
			starter = new StreamAppStarter(new ProcessStarter.Listener() {
				public void startComplete(ProcessStarter sender) {
				}

				public void startFailed(ProcessStarter sender, Exception e) {
					failures.add(e);
				}

				public void processEnded(ProcessStarter sender, int exitCode) {
				}
			});
		} finally {
			System.clearProperty(StreamAppStarter.SOLANNA_STREAM_APPLICATION_JAR_PROPERTY);
		}
		StreamAppStarter.Config config = new StreamAppStarter.Config();
		// The report path reaches the child as a system property among the VM parameters, which
		// also shows that those parameters land on the child's command line.
		config.vmParameters = new ArrayList<>(Arrays.asList("-Dchild.report=" + report));
		config.port = 5600;
		config.selfCheckPort = 5610;
		config.showWindow = false;
		starter.setConfig(config);
		starter.start(new StreamSource() {
			public String getName() {
				return "cam";
			}

			public List<String> getStreamUrls() {
				return Arrays.asList("rtsp://127.0.0.1:8554/live");
			}

			public List<String> getSnapshotUrls() {
				return Arrays.asList("http://127.0.0.1:8080/snap.jpg");
			}

			public String getSerialNumber() {
				return "S1";
			}
		});

		// Waits up to 300 × 100 ms = 30 s; the child moves the report into place only after
		// writing it, so once it exists it is complete.
		for (int i = 0; i < 300 && !Files.exists(report); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of(), failures);
		List<String> lines = Files.readAllLines(report);
		// -Xmx2000m is not among the configured VM parameters, so the starter adds it to the
		// child's JVM options itself.
		assertTrue(lines.get(0).contains("-Xmx2000m"), lines.get(0));
		assertEquals(Arrays.asList("--streamUrls", "rtsp://127.0.0.1:8554/live", "--snapshotUrls", "http://127.0.0.1:8080/snap.jpg",
				"--port", "5600", "--self-check-port", "5610", "--showWindow", "false", "--language", RxRes.getLanguage()),
				lines.subList(1, lines.size()));
	}

	@Test
	void missingJarIsReportedAsStartFailure() throws Exception {
		List<Exception> failures = new ArrayList<>();
		StreamAppStarter starter = new StreamAppStarter(new ProcessStarter.Listener() {
			public void startComplete(ProcessStarter sender) {
			}

			public synchronized void startFailed(ProcessStarter sender, Exception e) {
				failures.add(e);
			}

			public void processEnded(ProcessStarter sender, int exitCode) {
			}
		});
		// setJarFileName replaces the jar path after construction, here with a file that does not
		// exist.
		starter.setJarFileName(m_Dir.resolve("absent.jar").toString());
		starter.start(new StreamCommandLine(null, null));
		// Waits up to 100 × 50 ms = 5 s for the failure report.
		for (int i = 0; i < 100 && failures.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, failures.size());
		assertTrue(failures.get(0).getMessage().startsWith("File not found: "));
	}
}

/** The stream application the test starts: reports its JVM options and arguments. */
class StreamAppChild {
	/**
	 * Writes the JVM options as one line and then each program argument on its own line to a temp
	 * file, then moves that file to the report path, so the polling parent never reads a
	 * half-written report.
	 */
	public static void main(String[] args) throws Exception {
		List<String> lines = new ArrayList<>();
		lines.add(ManagementFactory.getRuntimeMXBean().getInputArguments().toString());
		lines.addAll(Arrays.asList(args));
		Path tmp = Paths.get(System.getProperty("child.report") + ".tmp");
		Files.write(tmp, lines);
		Files.move(tmp, Paths.get(System.getProperty("child.report")));
	}
}
