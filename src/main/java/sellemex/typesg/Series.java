/*
 * Pairs a series instance UID with its modality. The UID is fixed at construction, while the
 * modality can be replaced later through its setter.
 */
package sellemex.typesg;

import java.io.Serializable;

/** A series of a capture: its DICOM instance UID and modality. */
public class Series implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_SeriesInstanceUID;
	private String m_Modality;

	/**
	 * Neither argument is checked, so a null is stored as given.
	 */
	public Series(String seriesInstanceUID, String modality) {
		m_SeriesInstanceUID = seriesInstanceUID;
		m_Modality = modality;
	}

	public String getSeriesInstanceUID() {
		return m_SeriesInstanceUID;
	}

	public String getModality() {
		return m_Modality;
	}

	public void setModality(String modality) {
		m_Modality = modality;
	}
}
