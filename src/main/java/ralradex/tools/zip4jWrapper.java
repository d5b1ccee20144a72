package ralradex.tools;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;

/** A zip file, handled by zip4j. */
public class zip4jWrapper {

	private final ZipFile m_ZipFile;

	/** bCreate starts a new zip file in place of an existing one. */
	public zip4jWrapper(String zipFileName, boolean bCreate) {
		File file = new File(zipFileName);
		if (bCreate && file.exists())
			file.delete();
		m_ZipFile = new ZipFile(file);
	}

	public void extractAllFiles(String targetFolder) throws IOException {
		m_ZipFile.extractAll(targetFolder);
	}
}
