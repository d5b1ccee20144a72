package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a matrix of an image: its type and status. */
public class RxMatrix implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_MatrixType;
	private int m_Status;

	public int getMatrixType() {
		return m_MatrixType;
	}

	public void setMatrixType(int value) {
		m_MatrixType = value;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int value) {
		m_Status = value;
	}
}
