package belsatec.uikit;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/** A file chooser filter by file name extensions, ignoring case; folders always show. */
public class RxFileFilter extends FileFilter {

	private final Set<String> m_Extensions = new LinkedHashSet<String>();
	private String m_Description = null;

	public RxFileFilter() {
	}

	public RxFileFilter(String[] extensions) {
		for (String ext : extensions)
			addExtension(ext);
	}

	/** The extension without its dot, e.g. "dcm". */
	public void addExtension(String extension) {
		m_Extensions.add(extension.toLowerCase(Locale.ROOT));
	}

	public void setDescription(String description) {
		m_Description = description;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 && m_Extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	/** The description followed by the extensions, e.g. "Certificates (*.jks, *.p12)". */
	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		for (String ext : m_Extensions)
			sb.append(sb.length() == 0 ? "" : ", ").append("*.").append(ext);
		return m_Description == null ? sb.toString() : m_Description + " (" + sb + ")";
	}
}
