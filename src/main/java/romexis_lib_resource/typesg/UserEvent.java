package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a user event (1 login, 3 password change, 4/5 patient access, 6 lockout) at a workstation. */
public class UserEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_UserID;
	private int m_EventType;
	private int m_EventDate;
	private int m_EventTime;
	private int m_ClientWsID;
	private int m_PatientID;
	private String m_EventParam;

	public void setUserID(int userID) { m_UserID = userID; }
	public void setEventType(int eventType) { m_EventType = eventType; }
	public void setEventDate(int eventDate) { m_EventDate = eventDate; }
	public void setEventTime(int eventTime) { m_EventTime = eventTime; }
	public void setClientWsID(int clientWsID) { m_ClientWsID = clientWsID; }
	public void setPatientID(int patientID) { m_PatientID = patientID; }
	public void setEventParam(String eventParam) { m_EventParam = eventParam; }
}
