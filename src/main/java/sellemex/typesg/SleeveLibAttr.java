/*
 * Holds one attribute of a library sleeve read-only: an attribute ID, the sleeve's external ID, a
 * type number, a status, and int, double and string value slots. Besides deserialization, the only
 * way to get a filled instance is the copy constructor, which duplicates all seven fields of an
 * existing row.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one attribute (offset, drill key height, drill length) of a library sleeve. */
public class SleeveLibAttr implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_AttribID;
	private int m_SleeveLibExternalID;
	/**
	 * The type number is stored as given. The three value slots are independent, and all of them
	 * can hold values.
	 */
	private int m_AttribType;
	private int m_Status;
	private int m_IntValue;
	private double m_DoubleValue;
	private String m_StringValue;

	public SleeveLibAttr() {
	}

	public SleeveLibAttr(SleeveLibAttr other) {
		m_AttribID = other.m_AttribID;
		m_SleeveLibExternalID = other.m_SleeveLibExternalID;
		m_AttribType = other.m_AttribType;
		m_Status = other.m_Status;
		m_IntValue = other.m_IntValue;
		m_DoubleValue = other.m_DoubleValue;
		m_StringValue = other.m_StringValue;
	}

	public int getAttribID() {
		return m_AttribID;
	}

	public int getSleeveLibExternalID() {
		return m_SleeveLibExternalID;
	}

	public int getAttribType() {
		return m_AttribType;
	}

	public int getStatus() {
		return m_Status;
	}

	public int getIntValue() {
		return m_IntValue;
	}

	public double getDoubleValue() {
		return m_DoubleValue;
	}

	public String getStringValue() {
		return m_StringValue;
	}
}
