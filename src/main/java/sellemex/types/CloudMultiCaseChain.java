package sellemex.types;

import java.util.ArrayList;
import java.util.Collections;

import romexis_lib_resource.types.CPatient;

/**
 * A chain of multicases of one patient: each multicase answers the one before it (its first sub
 * case names the latest sub case of the previous multicase as prior case). Kept oldest first.
 */
public class CloudMultiCaseChain {

	private final ArrayList<CCloudMultiCase> m_MultiCases = new ArrayList<CCloudMultiCase>();
	/** Whether the chain passed the last filter of the case list. */
	private boolean m_VisibleOnList = true;

	public CloudMultiCaseChain() {
	}

	/** The multicases in chain order, oldest first. */
	public CloudMultiCaseChain(ArrayList<CCloudMultiCase> multiCases) {
		m_MultiCases.addAll(multiCases);
	}

	public CloudMultiCaseChain(CCloudMultiCase multiCase) {
		m_MultiCases.add(multiCase);
	}

	/** Appends a multicase as the latest of the chain. */
	public void addMultiCaseArrangedList(CCloudMultiCase multiCase) {
		if (multiCase != null && !m_MultiCases.contains(multiCase))
			m_MultiCases.add(multiCase);
	}

	/** The multicases, oldest first, or latest first when reversed. */
	public ArrayList<CCloudMultiCase> getOrderedMultiCaseList(boolean reversed) {
		ArrayList<CCloudMultiCase> list = new ArrayList<CCloudMultiCase>(m_MultiCases);
		if (reversed)
			Collections.reverse(list);
		return list;
	}

	/** All sub cases of all multicases, oldest first. */
	public ArrayList<CCloudCase> getAllSubCases() {
		ArrayList<CCloudCase> cases = new ArrayList<CCloudCase>();
		for (CCloudMultiCase multiCase : m_MultiCases)
			cases.addAll(multiCase.getSubCases());
		return cases;
	}

	public CCloudMultiCase getLatestMulticase() {
		return m_MultiCases.isEmpty() ? null : m_MultiCases.get(m_MultiCases.size() - 1);
	}

	public CCloudCase getOldestSubCase() {
		return m_MultiCases.isEmpty() ? null : m_MultiCases.get(0).getFirstSubCase();
	}

	public CCloudCase getLatestSubCase() {
		CCloudMultiCase latest = getLatestMulticase();
		return latest != null ? latest.getLatestSubCase() : null;
	}

	/** The latest sub case of the latest multicase that is not being built on this client. */
	public CCloudCase getLatestExistingSubCase() {
		for (int i = m_MultiCases.size() - 1; i >= 0; i--) {
			if (!m_MultiCases.get(i).isBeingBuilt())
				return m_MultiCases.get(i).getLatestSubCase();
		}
		return null;
	}

	/** The patient of the chain: that of the first multicase that has one. */
	public CPatient getCPatient() {
		for (CCloudMultiCase multiCase : m_MultiCases) {
			CPatient cpatient = multiCase.getCPatient();
			if (cpatient != null)
				return cpatient;
		}
		return null;
	}

	public boolean hasFileName(String fileName) {
		for (CCloudCase subCase : getAllSubCases()) {
			if (subCase.getFileName() != null && subCase.getFileName().equalsIgnoreCase(fileName))
				return true;
		}
		return false;
	}

	/** Drops the latest multicase when it is still being built, freeing its image data if asked. */
	public void removeUnfinishedCase(boolean tearDown) {
		CCloudMultiCase latest = getLatestMulticase();
		if (latest != null && latest.isBeingBuilt()) {
			m_MultiCases.remove(latest);
			if (tearDown)
				latest.tearDownImageData();
		}
	}

	public boolean isVisibleOnList() {
		return m_VisibleOnList;
	}

	public void setVisibleOnList(boolean visibleOnList) {
		m_VisibleOnList = visibleOnList;
	}
}
