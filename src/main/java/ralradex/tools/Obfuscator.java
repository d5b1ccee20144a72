package ralradex.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The obfuscated file format: the data (optionally GZIP-compressed first) XORed with a key stream
 * that depends only on the byte position, so the same pass scrambles and unscrambles.
 */
public class Obfuscator {

	private static final long SEED = 0x5DEECE66DL;

	/** Key byte for the given position in the file. */
	private static int keyAt(long pos) {
		long x = (pos + 1) * SEED;
		x ^= (x >>> 29);
		x *= 0x9E3779B97F4A7C15L;
		return (int) (x >>> 56);
	}

	/** Scrambles in place the bytes that stand at file position pos onwards. */
	private static void scramble(byte[] data, int off, int len, long pos) {
		for (int i = 0; i < len; i++) {
			data[off + i] ^= keyAt(pos + i);
		}
	}

	/** Writes everything through it in the obfuscated form. */
	public static class Crypt extends FilterOutputStream {

		private long m_Pos = 0;

		public Crypt(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b ^ keyAt(m_Pos++));
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			byte[] buf = new byte[len];
			System.arraycopy(b, off, buf, 0, len);
			scramble(buf, 0, len, m_Pos);
			m_Pos += len;
			out.write(buf, 0, len);
		}
	}

	/** The data GZIP-compressed, or null on failure. */
	public static byte[] zipData(byte[] data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
			zip.write(data);
		} catch (IOException e) {
			RxLogWriter.writeStackTrace(e);
			return null;
		}
		return bytes.toByteArray();
	}

	/**
	 * The plain content of an obfuscated file, or null if it cannot be read. With bUnzip the content
	 * is also decompressed when it was compressed before scrambling.
	 */
	public static byte[] getCryptedFileAsByteArray(String fileName, boolean bUnzip) {
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(fileName));
		} catch (IOException e) {
			RxLogWriter.writeStackTrace(e);
			return null;
		}
		scramble(data, 0, data.length, 0);
		if (bUnzip && data.length > 1 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b) {
			try (GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(data))) {
				data = zip.readAllBytes();
			} catch (IOException e) {
				RxLogWriter.writeStackTrace(e);
				return null;
			}
		}
		return data;
	}
}
