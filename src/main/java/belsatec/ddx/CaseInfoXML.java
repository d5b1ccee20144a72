package belsatec.ddx;

import java.util.List;

/** The cases a dialog knows of. */
public class CaseInfoXML {

	private List<CaseXML> m_CaseList;

	public void setCaseList(List<CaseXML> caseList) {
		m_CaseList = caseList;
	}
}
