package sellemex.smiledesign;

/** One row of the report's patient and clinic table: two label and value pairs. */
public class LabelValue {

	private final String m_Label1, m_Value1, m_Label2, m_Value2;

	public LabelValue(String label1, String value1, String label2, String value2) {
		m_Label1 = label1;
		m_Value1 = value1;
		m_Label2 = label2;
		m_Value2 = value2;
	}

	public String getLabel1() {
		return m_Label1;
	}

	public String getValue1() {
		return m_Value1;
	}

	public String getLabel2() {
		return m_Label2;
	}

	public String getValue2() {
		return m_Value2;
	}
}
