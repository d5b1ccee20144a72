package valroro.types;

import java.io.Serializable;

import romexis_lib_resource.types.CPatient;

/** A DICOM worklist entry: the patient an examination is scheduled for. */
public class CWorklistEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private CPatient m_CPatient;

	public CPatient getCPatient() {
		return m_CPatient;
	}
}
