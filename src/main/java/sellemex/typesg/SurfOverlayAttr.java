package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one attribute of a surface overlay. */
public class SurfOverlayAttr implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_AttribType;
	private int m_IntValue;

	public int getAttribType() {
		return m_AttribType;
	}

	public void setIntValue(int value) {
		m_IntValue = value;
	}
}
