package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one attribute of a saved 3D view. */
public class ViewAttrib implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_AttribType;
	private String m_StringValue;

	public ViewAttrib() {
	}

	public ViewAttrib(int attribType, String stringValue) {
		m_AttribType = attribType;
		m_StringValue = stringValue;
	}

	public int getAttribType() {
		return m_AttribType;
	}

	public String getStringValue() {
		return m_StringValue;
	}
}
