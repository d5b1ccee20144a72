/*
 * Holds one tooth's number, width, height, ratio and shade as text, each read and written through
 * its own getter and setter with no checks or conversion.
 */
package sellemex.smiledesign;

/** One row of the report's tooth table. */
public class ToothMeasurements {

	/**
	 * Each field starts as an empty string, so a getter returns null only after its setter was
	 * given null.
	 */
	private String m_ToothNumber = "";
	private String m_ToothWidth = "";
	private String m_ToothHeight = "";
	private String m_ToothRatio = "";
	private String m_ToothShade = "";

	public String getToothNumber() {
		return m_ToothNumber;
	}

	public void setToothNumber(String value) {
		m_ToothNumber = value;
	}

	public String getToothWidth() {
		return m_ToothWidth;
	}

	public void setToothWidth(String value) {
		m_ToothWidth = value;
	}

	public String getToothHeight() {
		return m_ToothHeight;
	}

	public void setToothHeight(String value) {
		m_ToothHeight = value;
	}

	public String getToothRatio() {
		return m_ToothRatio;
	}

	public void setToothRatio(String value) {
		m_ToothRatio = value;
	}

	public String getToothShade() {
		return m_ToothShade;
	}

	public void setToothShade(String value) {
		m_ToothShade = value;
	}
}
