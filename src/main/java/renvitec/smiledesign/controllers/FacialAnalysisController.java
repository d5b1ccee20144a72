package renvitec.smiledesign.controllers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import belsatec.ui.ImageControl;
import renvitec.smiledesign.Shell;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * Aligns and crops the face photo by hand: handles on both eyes and on the nose tip; a double
 * click levels the eyes (operation 14), crops the face around them (operation 15) and keeps the
 * face features, in the levelled photo's pixels, for placing the teeth.
 */
public class FacialAnalysisController extends AlignController {

	private final ArrayList<ActionListener> m_UnregisterListeners = new ArrayList<>();
	private SmileDesignFacialAnalysisFeatureData m_Features;
	private boolean m_Applied = false;

	public FacialAnalysisController(ImageControl imageControl, Shell shell) {
		super(imageControl, shell);
		if (m_Face != null) {
			CDecodedImage cd = m_Face.getDecodedImage();
			m_Handles.add(new Point2D.Double(cd.getWidth() * 0.5, cd.getHeight() * 0.55));
		}
	}

	/** Starts the handles at the features found before. */
	public void setFacialAnalysisDataStorage(SmileDesignFacialAnalysisFeatureData data) {
		if (data == null || data.getLeftEyePosition() == null || data.getRightEyePosition() == null || data.getNosePointPosition() == null)
			return;
		m_Handles.set(0, (Point2D) data.getRightEyePosition().clone());
		m_Handles.set(1, (Point2D) data.getLeftEyePosition().clone());
		m_Handles.set(2, (Point2D) data.getNosePointPosition().clone());
	}

	public void addUnregisterListener(ActionListener listener) {
		m_UnregisterListeners.add(listener);
	}

	/** The features of the done alignment, or null before it. */
	public SmileDesignFacialAnalysisFeatureData getFacialAnalysisFeatures() {
		return m_Features;
	}

	@Override
	protected void apply() {
		super.apply();
		Point2D m = eyeMiddle();
		AffineTransform rot = AffineTransform.getRotateInstance(m_Angle, m.getX(), m.getY());
		Point2D r = rot.transform(rightEye(), null), l = rot.transform(leftEye(), null), n = rot.transform(m_Handles.get(2), null);
		double d = r.distance(l);
		// the face: 1.4 eye distances to each side, from 1.2 above the eyes to 2.4 below them
		Rectangle crop = new Rectangle((int) (m.getX() - 1.4 * d), (int) (m.getY() - 1.2 * d), (int) (2.8 * d), (int) (3.6 * d));
		CDecodedImage cd = m_Face.getDecodedImage();
		crop = crop.intersection(new Rectangle(0, 0, cd.getWidth(), cd.getHeight()));
		CImageOp op = new CImageOp(15);
		op.setCrop(crop.x, crop.y, crop.width, crop.height, 2);
		cd.getCImage().replaceImageOp(op);
		cd.setImageCropEnabled(true);
		cd.regenerateImage();
		m_Features = new SmileDesignFacialAnalysisFeatureData();
		m_Features.setEyePosition(new Point2D.Double(l.getX() - crop.x, l.getY() - crop.y), new Point2D.Double(r.getX() - crop.x, r.getY() - crop.y));
		m_Features.setNosePointPosition(new Point2D.Double(n.getX() - crop.x, n.getY() - crop.y));
		m_Applied = true;
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		super.draw(g, rect, scale);
		if (m_Handles.size() < 3)
			return;
		double r = 8 / m_ViewScale;
		Point2D n = m_Handles.get(2), m = eyeMiddle();
		g.setColor(Color.ORANGE);
		g.draw(new Line2D.Double(m, n));
		g.draw(new Ellipse2D.Double(n.getX() - r, n.getY() - r, 2 * r, 2 * r));
	}

	@Override
	public void unregister() {
		super.unregister();
		if (m_Applied) {
			m_Applied = false;
			fire(m_UnregisterListeners, 1);
		}
	}
}
