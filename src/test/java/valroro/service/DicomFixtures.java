package valroro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

/** DICOM test files made with dcmtk, dcmtk peers on free loopback ports, and peer AEs. */
public class DicomFixtures {

	public static final int SIZE = 256;

	/** The value of pixel (x, y) of the test images. */
	public static short pixel(int x, int y) {
		return (short) ((x * 13 + y * 7) % 4096);
	}

	/**
	 * A SIZE x SIZE 12-bit CT image of patient Doe^John (P-1001) in explicit VR little endian, made by
	 * dump2dcm.
	 */
	public static File ctImage(File dir, String name, String sopInstanceUID) throws Exception {
		ByteBuffer pixels = ByteBuffer.allocate(SIZE * SIZE * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				pixels.putShort(pixel(x, y));
		File raw = new File(dir, name + ".raw");
		Files.write(raw.toPath(), pixels.array());
		File dump = new File(dir, name + ".txt");
		Files.writeString(dump.toPath(), String.join("\n", "(0002,0010) UI =LittleEndianExplicit", "(0008,0016) UI =CTImageStorage",
				"(0008,0018) UI [" + sopInstanceUID + "]", "(0008,0020) DA [20240131]", "(0008,0030) TM [101530]", "(0008,0060) CS [CT]",
				"(0010,0010) PN [Doe^John]", "(0010,0020) LO [P-1001]", "(0010,0030) DA [19800115]", "(0010,0040) CS [M]",
				"(0020,000d) UI [1.2.826.0.1.3680043.2.1125.9.1]", "(0020,000e) UI [1.2.826.0.1.3680043.2.1125.9.1.1]", "(0020,0010) SH [1]",
				"(0020,0011) IS [1]", "(0020,0013) IS [1]", "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0010) US " + SIZE,
				"(0028,0011) US " + SIZE, "(0028,0030) DS [0.2\\0.2]", "(0028,0100) US 16", "(0028,0101) US 12", "(0028,0102) US 11",
				"(0028,0103) US 0", "(7fe0,0010) OW =" + raw.getAbsolutePath(), ""));
		File file = new File(dir, name);
		run("dump2dcm", dump.getAbsolutePath(), file.getAbsolutePath());
		raw.delete();
		dump.delete();
		return file;
	}

	/** Runs the command to its end; fails unless it exits with 0. */
	public static void run(String... command) throws Exception {
		assertEquals(0, exitCode(command), String.join(" ", command));
	}

	public static int exitCode(String... command) throws Exception {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	/** The values of the tag (gggg,eeee) as dcmdump prints them, e.g. "Doe^John". */
	public static String dump(File file, String tag) throws Exception {
		Process p = new ProcessBuilder("dcmdump", "-q", "-Un", "+P", tag, file.getAbsolutePath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		int open = out.indexOf('[');
		return open >= 0 ? out.substring(open + 1, out.indexOf(']', open)) : out.replaceAll("^\\S+ \\S+ ", "").replaceAll("\\s+#.*$", "");
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts a peer and waits until it listens on the loopback port. */
	public static Process startPeer(int port, String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			waitForPort(port);
		} catch (IOException e) {
			p.destroy();
			throw e;
		}
		return p;
	}

	/** Waits until something listens on the loopback port. */
	public static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("Nothing listens on port " + port);
	}

	/** A peer AE as the server would hand it out. */
	public static CDicomAe ae(String title, String host, int port) throws Exception {
		DicomAe ae = new DicomAe();
		set(ae, "m_AeTitle", title);
		set(ae, "m_HostName", host);
		set(ae, "m_PortNumber", port);
		CDicomAe cae = new CDicomAe();
		set(cae, "m_Ae", ae);
		return cae;
	}

	private static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}
}
