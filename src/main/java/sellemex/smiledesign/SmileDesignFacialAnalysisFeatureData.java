package sellemex.smiledesign;

import java.awt.geom.Point2D;

/**
 * Face features found on a levelled face photo (eyes, nose tip) and the teeth placement derived
 * from average proportions: the incisal line lies below the nose by half the eyes-to-nose
 * distance, a central incisor is about an eighth of the distance between the eyes wide.
 */
public class SmileDesignFacialAnalysisFeatureData {

	private Point2D m_LeftEye, m_RightEye, m_Nose;

	public void setEyePosition(Point2D left, Point2D right) {
		m_LeftEye = left;
		m_RightEye = right;
	}

	public void setNosePointPosition(Point2D nose) {
		m_Nose = nose;
	}

	public Point2D getLeftEyePosition() {
		return m_LeftEye;
	}

	public Point2D getRightEyePosition() {
		return m_RightEye;
	}

	public Point2D getNosePointPosition() {
		return m_Nose;
	}

	public Point2D getEyeMiddlePointPosition() {
		if (m_LeftEye == null || m_RightEye == null)
			return null;
		return new Point2D.Double((m_LeftEye.getX() + m_RightEye.getX()) / 2, (m_LeftEye.getY() + m_RightEye.getY()) / 2);
	}

	/** Distance between the eyes in pixels. */
	public double getEyeWidth() {
		return m_LeftEye == null || m_RightEye == null ? 0 : m_LeftEye.distance(m_RightEye);
	}

	/** Angle (radians) of the face's midline against the vertical. */
	public double getVerticalAngle() {
		Point2D m = getEyeMiddlePointPosition();
		if (m == null || m_Nose == null)
			return 0;
		return Math.atan2(m_Nose.getX() - m.getX(), m_Nose.getY() - m.getY());
	}

	/** Width of a central incisor in pixels. */
	public double getToothWidth() {
		return getEyeWidth() / 7.4;
	}

	/** The middle of the incisal line. */
	public Point2D getTeethHolderPosition() {
		Point2D m = getEyeMiddlePointPosition();
		if (m == null || m_Nose == null)
			return null;
		return new Point2D.Double(m_Nose.getX() + (m_Nose.getX() - m.getX()) * 0.5, m_Nose.getY() + (m_Nose.getY() - m.getY()) * 0.5);
	}

	/** The centre of the front teeth, half a central incisor's height above the incisal line. */
	public Point2D getTeethCenter() {
		Point2D p = getTeethHolderPosition();
		if (p == null)
			return null;
		double a = getVerticalAngle(), d = getToothWidth() * 0.6;
		return new Point2D.Double(p.getX() - Math.sin(a) * d, p.getY() - Math.cos(a) * d);
	}
}
