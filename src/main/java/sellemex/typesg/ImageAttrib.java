/*
 * Holds one image attribute as a serializable row: an attribute ID, the owning image, a type
 * number and a status, plus int, double and string value slots that are set independently. The
 * copy constructor duplicates a row field by field, so editing the copy leaves the source
 * unchanged.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one image attribute: its number (type) and an int, double or string value. */
public class ImageAttrib implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_AttribID;
	private int m_ImageID;
	/**
	 * The type number is stored as given. Nothing in this class ties it to which value slot is
	 * filled, so all three slots can hold values at once.
	 */
	private int m_AttribType;
	private int m_Status;
	private int m_IntValue;
	private double m_DoubleValue;
	private String m_StringValue;
	/**
	 * Can be set but not read back through this class; the copy constructor still carries it over.
	 */
	private int m_UpdatedBy;

	public ImageAttrib() {
	}

	/**
	 * Copies all eight fields. The string value is shared by reference, which is harmless because
	 * Java strings are immutable.
	 */
	public ImageAttrib(ImageAttrib other) {
		m_AttribID = other.m_AttribID;
		m_ImageID = other.m_ImageID;
		m_AttribType = other.m_AttribType;
		m_Status = other.m_Status;
		m_IntValue = other.m_IntValue;
		m_DoubleValue = other.m_DoubleValue;
		m_StringValue = other.m_StringValue;
		m_UpdatedBy = other.m_UpdatedBy;
	}

	public int getAttribID() {
		return m_AttribID;
	}

	public void setAttribID(int value) {
		m_AttribID = value;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int value) {
		m_ImageID = value;
	}

	public int getAttribType() {
		return m_AttribType;
	}

	public void setAttribType(int value) {
		m_AttribType = value;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int value) {
		m_Status = value;
	}

	public int getIntValue() {
		return m_IntValue;
	}

	public void setIntValue(int value) {
		m_IntValue = value;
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

	public void setUpdatedBy(int value) {
		m_UpdatedBy = value;
	}
}
