package ralradex.tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini file: "[section]" lines, then "key=value" lines; lines starting with ';' or '#' are
 * comments. Section and key names are matched without regard to case.
 */
public class RxIniReader {

	private final File m_File;
	/** Sections by lower-case name; keys before the first section are in section "". */
	private final Map<String, Section> m_Sections = new LinkedHashMap<String, Section>();

	private static class Section {
		final String name;
		final Map<String, String[]> entries = new LinkedHashMap<String, String[]>();

		Section(String name) {
			this.name = name;
		}
	}

	/** Reads the file; throws when it cannot be read. */
	public RxIniReader(String fileName) throws IOException {
		m_File = new File(fileName);
		Section section = getSection("", true);
		for (String line : Files.readAllLines(m_File.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				section = getSection(line.substring(1, line.length() - 1).trim(), true);
			} else {
				int eq = line.indexOf('=');
				if (eq > 0) {
					String key = line.substring(0, eq).trim();
					section.entries.put(key.toLowerCase(), new String[] { key, line.substring(eq + 1).trim() });
				}
			}
		}
	}

	private Section getSection(String name, boolean bCreate) {
		Section section = m_Sections.get(name.toLowerCase());
		if (section == null && bCreate) {
			section = new Section(name);
			m_Sections.put(name.toLowerCase(), section);
		}
		return section;
	}

	/** The value of the key in the section; a null section searches every section. */
	public String getParameter(String section, String key, String defaultValue) {
		for (Section s : m_Sections.values()) {
			if (section != null && !s.name.equalsIgnoreCase(section))
				continue;
			String[] entry = s.entries.get(key.toLowerCase());
			if (entry != null)
				return entry[1];
		}
		return defaultValue;
	}

	public void setParameter(String section, String key, String value) {
		getSection(section, true).entries.put(key.toLowerCase(), new String[] { key, value });
	}

	/** Writes the settings back to the file they were read from; a failure is logged. */
	public void saveIni() {
		try (PrintWriter pw = new PrintWriter(m_File, StandardCharsets.UTF_8.name())) {
			for (Section s : m_Sections.values()) {
				if (s.entries.isEmpty())
					continue;
				if (!s.name.isEmpty())
					pw.println("[" + s.name + "]");
				for (String[] entry : s.entries.values())
					pw.println(entry[0] + "=" + entry[1]);
			}
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("Cannot write " + m_File + ": " + e);
		}
	}
}
