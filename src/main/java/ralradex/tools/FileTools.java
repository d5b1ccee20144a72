package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** File helpers shared by the program. */
public class FileTools {

	public static String getFileSeparator() {
		return File.separator;
	}

	/** The temporary folder, ending with a separator. */
	public static String getTempDir() {
		String dir = System.getProperty("java.io.tmpdir");
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** The user's application data folder (APPDATA on Windows, the home folder elsewhere). */
	public static String getAppDataFolder() {
		String appData = System.getenv("APPDATA");
		return appData != null ? appData : System.getProperty("user.home");
	}

	public static byte[] readAsBytes(String fileName) throws IOException {
		return readAsBytes(new File(fileName));
	}

	public static byte[] readAsBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void writeByteArr(String fileName, byte[] data, boolean bAppend) throws IOException {
		if (bAppend)
			Files.write(new File(fileName).toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		else
			Files.write(new File(fileName).toPath(), data);
	}

	public static File writeInputStreamToFile(File file, InputStream is) throws IOException {
		try (InputStream in = is) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** The lines of a UTF-8 text file; bSkipEmpty leaves out blank lines. */
	public static LinkedList<String> readTextFile(File file, boolean bSkipEmpty) throws IOException {
		LinkedList<String> lines = new LinkedList<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!bSkipEmpty || line.trim().length() > 0)
				lines.add(line);
		}
		return lines;
	}

	public static void copyFile(File source, File target) throws IOException {
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			target.mkdirs();
			String[] children = source.list();
			for (String child : children)
				copyDirectory(new File(source, child), new File(target, child));
		} else {
			copyFile(source, target);
		}
	}

	/** Deletes the folder's contents and the folder itself; true when all is gone. */
	public static boolean deleteAllFiles(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files)
				deleteAllFiles(file);
		}
		return folder.delete() || !folder.exists();
	}

	public static void deleteFolderAndContents(File folder) {
		deleteAllFiles(folder);
	}

	public static LinkedList<File> findFilesFromFolder(File folder, boolean bRecursive) {
		return findFilesFromFolder(folder, null, bRecursive);
	}

	public static LinkedList<File> findFilesFromFolder(File folder, String extension) {
		return findFilesFromFolder(folder, extension, false);
	}

	/** Files of the folder whose name ends with the extension (any case; null for all files). */
	public static LinkedList<File> findFilesFromFolder(File folder, String extension, boolean bRecursive) {
		LinkedList<File> found = new LinkedList<File>();
		File[] files = folder.listFiles();
		if (files == null)
			return found;
		for (File file : files) {
			if (file.isDirectory()) {
				if (bRecursive)
					found.addAll(findFilesFromFolder(file, extension, true));
			} else if (extension == null || file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
				found.add(file);
			}
		}
		return found;
	}

	public static LinkedList<String> findFileNamesFromFolder(File folder, String extension, boolean bRecursive) {
		LinkedList<String> names = new LinkedList<String>();
		for (File file : findFilesFromFolder(folder, extension, bRecursive))
			names.add(file.getAbsolutePath());
		return names;
	}

	/** The extension of the file name without the dot, or "" when it has none. */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** The file name without its path and extension. */
	public static String getFilenameBase(String fileName) {
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** The file "base.ext", or "base_N.ext" with the first N that is not taken yet. */
	public static File checkForIdenticalFilenames(String fileWithoutExt, String extension) {
		File file = new File(fileWithoutExt + "." + extension);
		for (int n = 1; file.exists(); n++)
			file = new File(fileWithoutExt + "_" + n + "." + extension);
		return file;
	}

	public static String getMD5Checksum(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream is = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = is.read(buffer)) > 0)
				md.update(buffer, 0, n);
		}
		return StrTools.toHex(md.digest());
	}

	public static String getMD5Checksum(byte[] data) throws Exception {
		return StrTools.toHex(MessageDigest.getInstance("MD5").digest(data));
	}

	/** Unzips the archive into the folder (which ends with a separator). */
	public static void unZipFile(String zipFileName, String targetFolder) throws IOException {
		File target = new File(targetFolder);
		String base = target.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFileName))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(target, entry.getName());
				if (!(out.getCanonicalPath() + File.separator).startsWith(base))
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					Files.copy(zis, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * The custom configuration and calibration folders that a DIDAPI ini file names (keys
	 * ConfigPath and CalibrationPath of section [Paths]) go into folders[0] and folders[1]; a
	 * missing file or key leaves them as they are.
	 */
	public static void lookForCustomFoldersInDidapiIniFile(File iniFile, String[] folders) throws IOException {
		if (!iniFile.isFile())
			return;
		RxIniReader ini = new RxIniReader(iniFile.getPath());
		folders[0] = ini.getParameter("Paths", "ConfigPath", folders[0]);
		folders[1] = ini.getParameter("Paths", "CalibrationPath", folders[1]);
	}
}
