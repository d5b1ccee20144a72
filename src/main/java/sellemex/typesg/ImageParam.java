/*
 * Holds one numbered image parameter as a serializable row with a double and a string value slot.
 * The image ID can be set but not read back through this class.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one image parameter (exposure values and the like) by number. */
public class ImageParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_ImageID;
	/**
	 * The number is stored as given. The two value slots are independent, so one row can carry a
	 * double and a string together.
	 */
	private int m_ParamNumber;
	private double m_DoubleValue;
	private String m_StringValue;

	public void setImageID(int value) {
		m_ImageID = value;
	}

	public int getParamNumber() {
		return m_ParamNumber;
	}

	public void setParamNumber(int value) {
		m_ParamNumber = value;
	}

	public double getDoubleValue() {
		return m_DoubleValue;
	}

	public void setDoubleValue(double value) {
		m_DoubleValue = value;
	}

	public String getStringValue() {
		return m_StringValue;
	}

	public void setStringValue(String value) {
		m_StringValue = value;
	}
}
