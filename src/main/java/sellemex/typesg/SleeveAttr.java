package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one attribute of a sleeve placed in a plan. */
public class SleeveAttr implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_AttribType;
	private int m_Status;
	private int m_IntValue;
	private double m_DoubleValue;
	private String m_StringValue;

	public void setAttribType(int value) {
		m_AttribType = value;
	}

	public void setStatus(int value) {
		m_Status = value;
	}

	public void setIntValue(int value) {
		m_IntValue = value;
	}

	public void setDoubleValue(double value) {
		m_DoubleValue = value;
	}

	public void setStringValue(String value) {
		m_StringValue = value;
	}
}
