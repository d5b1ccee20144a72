package sellemex.tools;

import java.io.Serializable;

import sellemex.types.CImageOp;

/** An image operation of a 2D image as it travels in a cloud case's content XML. */
public class CImageOpPOJO implements Serializable {

	private static final long serialVersionUID = 1L;

	private CImageOp m_ImageOp;

	public CImageOpPOJO(CImageOp imageOp) {
		m_ImageOp = imageOp;
	}

	public CImageOp getImageOp() {
		return m_ImageOp;
	}
}
