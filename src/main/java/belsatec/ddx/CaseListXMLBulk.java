/*
 * Maps a case list response and ignores the elements it does not declare.
 */
package belsatec.ddx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** A case list response: response/cases/case, one page of cases. */
@Root(name = "response", strict = false)
public class CaseListXMLBulk {

	/**
	 * Starts as an empty list, so getCaseList returns a list before anything is read.
	 */
	@ElementList(name = "cases", entry = "case", required = false)
	private List<CaseXMLBulk> m_CaseList = new ArrayList<CaseXMLBulk>();

	public List<CaseXMLBulk> getCaseList() {
		return m_CaseList;
	}
}
