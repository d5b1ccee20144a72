/*
 * Binds the root response element of a case reply for import: the case ID, its patient element and
 * the file entries inside files; missing parts keep their defaults, an empty ID, a blank
 * PatientXML and an empty list.
 */
package belsatec.ddx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** A case response read for import: its ID, patient and files. */
@Root(name = "response", strict = false)
public class CaseXMLImport {

	@Element(name = "id", required = false)
	private String m_id = "";
	@Element(name = "patient", required = false)
	private PatientXML m_Patient = new PatientXML();
	/**
	 * Read as a files wrapper holding file entries; with required false, a reply without files
	 * leaves the empty list in place.
	 */
	@ElementList(name = "files", entry = "file", required = false)
	private List<CaseFileXMLImport> m_FileList = new ArrayList<CaseFileXMLImport>();

	public String getId() { return m_id; }
	public PatientXML getPatient() { return m_Patient; }
	public List<CaseFileXMLImport> getFileList() { return m_FileList; }
}
