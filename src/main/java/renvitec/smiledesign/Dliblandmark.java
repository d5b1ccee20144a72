package renvitec.smiledesign;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Finds a face in a photo with the native face-landmark library (68 points of the common face
 * model: eyes 36-41 and 42-47, nose tip 30) and derives the eye line, its angle and the face crop.
 */
public class Dliblandmark {

	private static final String LIBRARY = "dliblandmark";

	private Point2D m_RightEye, m_LeftEye, m_MiddleEye, m_Nose;
	private double m_Angle;
	private Rectangle m_Crop;
	private int[] m_Landmarks;

	public Dliblandmark() {
		System.loadLibrary(LIBRARY);
	}

	/** x,y pairs of the 68 landmarks of the first face in the ARGB pixels, or null if none is found. */
	private native int[] detectLandmarks(int[] argb, int width, int height);

	/** Looks for a face in img; true when found, the positions then describe it. */
	public boolean findLand(BufferedImage img, boolean debug) {
		int w = img.getWidth(), h = img.getHeight();
		int[] lm = detectLandmarks(img.getRGB(0, 0, w, h, null, 0, w), w, h);
		if (debug)
			System.out.println("Dliblandmark: " + (lm == null ? "no face" : lm.length / 2 + " landmarks") + " in " + w + "x" + h);
		if (lm == null || lm.length < 136)
			return false;
		m_Landmarks = lm;
		// the eye seen on the image's left is the subject's right eye
		m_RightEye = mean(lm, 36, 41);
		m_LeftEye = mean(lm, 42, 47);
		m_Nose = new Point2D.Double(lm[60], lm[61]);
		m_MiddleEye = new Point2D.Double((m_RightEye.getX() + m_LeftEye.getX()) / 2, (m_RightEye.getY() + m_LeftEye.getY()) / 2);
		m_Angle = -Math.atan2(m_LeftEye.getY() - m_RightEye.getY(), m_LeftEye.getX() - m_RightEye.getX());
		// the face box of the landmarks, levelled, grown by half its width and height
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		AffineTransform rot = getRotation();
		for (int i = 0; i < 68; i++) {
			Point2D p = rot.transform(new Point2D.Double(lm[2 * i], lm[2 * i + 1]), null);
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
			maxX = Math.max(maxX, p.getX());
			maxY = Math.max(maxY, p.getY());
		}
		double mw = (maxX - minX) / 2, mh = (maxY - minY) / 2;
		m_Crop = new Rectangle((int) (minX - mw), (int) (minY - mh), (int) (maxX - minX + 2 * mw), (int) (maxY - minY + 2 * mh));
		return true;
	}

	private static Point2D mean(int[] lm, int from, int to) {
		double x = 0, y = 0;
		for (int i = from; i <= to; i++) {
			x += lm[2 * i];
			y += lm[2 * i + 1];
		}
		return new Point2D.Double(x / (to - from + 1), y / (to - from + 1));
	}

	/** Levels the eye line, turning about the middle between the eyes. */
	private AffineTransform getRotation() {
		return AffineTransform.getRotateInstance(m_Angle, m_MiddleEye.getX(), m_MiddleEye.getY());
	}

	/** The angle (radians) that levels the eye line. */
	public double getAngle() {
		return m_Angle;
	}

	/** The face in the levelled image. */
	public Rectangle getCropRectangle() {
		return m_Crop;
	}

	public Point2D getLeftEyePosition() {
		return m_LeftEye;
	}

	public Point2D getRightEyePosition() {
		return m_RightEye;
	}

	public Point2D getMiddleEyePosition() {
		return m_MiddleEye;
	}

	public Point2D getLeftEyePositionRotated() {
		return getRotation().transform(m_LeftEye, null);
	}

	public Point2D getRightEyePositionRotated() {
		return getRotation().transform(m_RightEye, null);
	}

	public Point2D getNosePositionRotated() {
		return getRotation().transform(m_Nose, null);
	}
}
