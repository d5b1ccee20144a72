package ralradex.tools;

import java.io.File;

/**
 * Result of obfuscating one file: 0 written, 1 not readable, 2 no backup, 3 not compressed,
 * 4 failed, 5 skipped, 6 not verified.
 */
public class STATUS {

	public File file;
	public int status;
	public String message;
	public long filesize_original;
	public long filesize_final;
	public String file_output;

	public static STATUS create(File file, int status, String message) {
		STATUS s = new STATUS();
		s.file = file;
		s.status = status;
		s.message = message;
		return s;
	}

	@Override
	public String toString() {
		String str = "Status: " + status + " File: " + file.getAbsolutePath() + " " + message;
		if (file_output != null) {
			str += " Size: " + filesize_original + " -> " + filesize_final;
		}
		return str;
	}
}
