package sellemex.types;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import sellemex.typesg.RxMatrix;

/** A matrix of an image (e.g. 5 the position of a segment, 8 the rotation of the mandible) with its row. */
public class CRxMatrix4d implements Serializable {

	private static final long serialVersionUID = 1L;

	private RxMatrix m_RxMatrix;
	private Matrix4d m_Matrix;

	/** A new active matrix of the type. */
	public CRxMatrix4d(Matrix4d matrix, int matrixType) {
		m_RxMatrix = new RxMatrix();
		m_RxMatrix.setMatrixType(matrixType);
		m_RxMatrix.setStatus(1);
		m_Matrix = matrix;
	}

	public RxMatrix getRxMatrix() {
		return m_RxMatrix;
	}

	public Matrix4d getMatrix() {
		return m_Matrix;
	}

	void setMatrix(Matrix4d matrix) {
		m_Matrix = matrix;
	}

	public boolean isType(int matrixType) {
		return m_RxMatrix.getMatrixType() == matrixType;
	}
}
