package renvitec.smiledesign.controls;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import renvitec.smiledesign.interfaces.IControl;
import sellemex.tools.ImageView;

/**
 * The opening between the lips: the teeth are shown inside it only. A new smile area has a
 * default lip outline 100 pixels wide around its location.
 */
public class SmileArea extends ControlWithPoints {

	private int m_Whitening = 0;
	private boolean m_EditMode = false;
	private ImageView m_ImageView;

	public SmileArea(IControl parent) {
		super(parent);
		m_Color = new Color(255, 255, 255);
		m_OutlineColor = new Color(255, 120, 120);
		m_Transparency = 100;
		int n = 12;
		Points = new Point2D[n];
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			// the upper lip line is flatter than the lower one
			double ry = Math.sin(a) < 0 ? 10 : 22;
			Points[i] = new Point2D.Double(50 * Math.cos(a), ry * Math.sin(a));
		}
		updatePoints();
	}

	@Override
	public SmileArea copy() {
		SmileArea sa = new SmileArea(m_Parent);
		copyTo(sa);
		sa.m_Whitening = m_Whitening;
		sa.m_EditMode = m_EditMode;
		sa.m_ImageView = m_ImageView;
		return sa;
	}

	/** Whitening of the teeth seen inside the area, 0..100. */
	public int getWhiteningValue() {
		return m_Whitening;
	}

	public void setWhiteningValue(int value) {
		m_Whitening = value;
	}

	/** The view of the photo the area lies on. */
	public void setImage(ImageView view) {
		m_ImageView = view;
	}

	public ImageView getImage() {
		return m_ImageView;
	}

	public void setEditModeOn(boolean on) {
		m_EditMode = on;
	}

	public void clearCacheBufferes() {
		updatePoints();
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		if (!m_Visible || Points.length < 2)
			return;
		setViewScale(scale);
		if (m_Transparency < 100) {
			g.setColor(withTransparency(m_Color, m_Transparency));
			g.fill(getShape());
		}
		if (m_EditMode || m_Selected) {
			g.setColor(m_OutlineColor);
			g.setStroke(new BasicStroke((float) (m_Stroke / m_ViewScale)));
			g.draw(getShape());
		}
	}
}
