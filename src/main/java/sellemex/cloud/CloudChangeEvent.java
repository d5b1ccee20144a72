package sellemex.cloud;

import java.util.EventObject;

/**
 * A change in the cloud: an action id (e.g. 6 progress, 9 case list available, 10 case updated,
 * 11 case added, 12 close open cases) with a number (e.g. a percentage) or a text (e.g. a case file name).
 */
public class CloudChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int m_Id;
	private int m_Value;
	private String m_StringValue;

	public CloudChangeEvent(Object source, int id, int value) {
		super(source);
		m_Id = id;
		m_Value = value;
	}

	public CloudChangeEvent(Object source, int id, String stringValue) {
		super(source);
		m_Id = id;
		m_StringValue = stringValue;
	}

	public int getId() {
		return m_Id;
	}

	public String getStringValue() {
		return m_StringValue;
	}
}
