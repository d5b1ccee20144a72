// Stand-in for the program's server: its imaging services (IImagingProxy), also served as the DICOM proxy (IDicomProxy).
package standin;

import sellemex.types.CDicomActivity;
import sellemex.types.CLogEntry;

/** DICOM activities and the DICOM log, kept in the stand-in's store. */
public class ImagingService {

	private final StandInData m_Data;

	ImagingService(StandInData data) {
		m_Data = data;
	}

	public CDicomActivity insertCDicomActivity(CDicomActivity activity) {
		activity.getRawActivity().setActivityID(m_Data.nextID());
		m_Data.m_DicomActivities.add(activity);
		return activity;
	}

	/** Puts the activity in place of the stored one of its ID. */
	public void updateCDicomActivity(CDicomActivity activity) throws Exception {
		int id = activity.getRawActivity().getActivityID();
		if (!m_Data.m_DicomActivities.removeIf(a -> a.getRawActivity().getActivityID() == id))
			throw new Exception("No DICOM activity " + id);
		m_Data.m_DicomActivities.add(activity);
	}

	public void insertCDicomLog(CLogEntry log) {
		m_Data.m_DicomLog.add(log);
	}
}
