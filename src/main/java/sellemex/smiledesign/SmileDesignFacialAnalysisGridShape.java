package sellemex.smiledesign;

import java.awt.geom.Point2D;

/**
 * The facial analysis grid on a face photo: the eye line through both eyes and the midline down
 * through the nose tip; it completes the face features that detection left open.
 */
public class SmileDesignFacialAnalysisGridShape {

	private final Point2D m_RightEye, m_LeftEye;
	private SmileDesignFacialAnalysisFeatureData m_Features;
	private int m_Width, m_Height;

	/** The eyes as found on the photo (right eye first, as seen on the image's left). */
	public SmileDesignFacialAnalysisGridShape(double rightX, double rightY, double leftX, double leftY) {
		m_RightEye = new Point2D.Double(rightX, rightY);
		m_LeftEye = new Point2D.Double(leftX, leftY);
	}

	public void setFacialAnalysisFeatures(SmileDesignFacialAnalysisFeatureData features) {
		m_Features = features;
	}

	public SmileDesignFacialAnalysisFeatureData getFacialAnalysisFeatures() {
		return m_Features;
	}

	public void setImageSize(int width, int height) {
		m_Width = width;
		m_Height = height;
	}

	/**
	 * Completes the features: the eyes from the grid's own when missing, the nose tip on the
	 * midline 0.9 eye distances below the eyes when missing.
	 */
	public void createGrid2() {
		if (m_Features == null)
			m_Features = new SmileDesignFacialAnalysisFeatureData();
		if (m_Features.getLeftEyePosition() == null || m_Features.getRightEyePosition() == null)
			m_Features.setEyePosition(m_LeftEye, m_RightEye);
		if (m_Features.getNosePointPosition() == null) {
			Point2D m = m_Features.getEyeMiddlePointPosition();
			double d = m_Features.getEyeWidth() * 0.9;
			double y = m.getY() + d;
			if (m_Height > 0)
				y = Math.min(y, m_Height - 1);
			m_Features.setNosePointPosition(new Point2D.Double(m.getX(), y));
		}
	}
}
