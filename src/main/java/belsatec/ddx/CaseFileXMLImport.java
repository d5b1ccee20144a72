/*
 * Maps one file element of a case response with Simple XML; with strict = false unknown elements
 * are skipped, and src, description and mime type stay empty when they are missing.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** A file of a case response (response/files/file). */
@Root(name = "file", strict = false)
public class CaseFileXMLImport {

	@Element(name = "src", required = false)
	private String m_src = "";
	@Element(name = "description", required = false)
	private String m_description = "";
	@Element(name = "mime_type", required = false)
	private String m_mime_type = "";

	public String getSrc() { return m_src; }
	public String getDescription() { return m_description; }
	public String getMime_type() { return m_mime_type; }
}
