package ralradex.tools;

import java.io.Serializable;

/** A date (yyyyMMdd) and a time (HHmmss) as the database stores them. */
public class RxDateTime implements Serializable {

	private static final long serialVersionUID = 1L;

	public int m_Date;
	public int m_Time;
	/** The same moment in milliseconds since 1970 (0 when not known). */
	public long m_Millis;

	public RxDateTime(int date, int time) {
		m_Date = date;
		m_Time = time;
	}
}
