package sellemex.surgery;

import java.util.ArrayList;

import javax.vecmath.Matrix4d;

import sellemex.types.CBoneSegment;

/**
 * Segments turned together (e.g. the mandible around its hinge axis): each turn is taken from the
 * places (type 5 matrices) the segments had when the entity was made.
 */
public class SegmentRotationEntity {

	private static final int SEGMENT_MATRIX = 5;

	private final ArrayList<CBoneSegment> m_Segments;
	private final ArrayList<Matrix4d> m_StartMatrices = new ArrayList<Matrix4d>();

	public SegmentRotationEntity(ArrayList<CBoneSegment> segments) {
		m_Segments = segments;
		for (CBoneSegment segment : segments) {
			Matrix4d m = segment != null ? segment.getMatrixOfType(SEGMENT_MATRIX) : null;
			if (m == null) {
				m = new Matrix4d();
				m.setIdentity();
			}
			m_StartMatrices.add(new Matrix4d(m));
		}
	}

	/** Places each segment at the rotation applied to its start place. */
	public void rotateAroundAxis(Matrix4d rotation) {
		for (int i = 0; i < m_Segments.size(); i++) {
			CBoneSegment segment = m_Segments.get(i);
			if (segment == null)
				continue;
			Matrix4d m = new Matrix4d(rotation);
			m.mul(m_StartMatrices.get(i));
			segment.setMatrixOfType(m, SEGMENT_MATRIX);
		}
	}
}
