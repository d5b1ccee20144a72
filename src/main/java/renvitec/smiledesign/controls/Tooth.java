package renvitec.smiledesign.controls;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import renvitec.smiledesign.interfaces.IControl;

/**
 * One tooth of a teeth holder: its outline points are local to its location, its position is the
 * index in the row from the patient's right second molar (0) to the left second molar (13).
 */
public class Tooth extends ControlWithPoints {

	private TeethHolder m_Holder;
	private int m_Position;
	private String m_ShadeName = "";
	private Point2D m_Center = new Point2D.Double();

	public Tooth(IControl parent) {
		super(parent);
		if (parent instanceof TeethHolder)
			m_Holder = (TeethHolder) parent;
		m_Color = new Color(245, 242, 230);
		m_OutlineColor = Color.WHITE;
	}

	@Override
	public Tooth copy() {
		Tooth t = new Tooth(m_Parent);
		copyTo(t);
		t.m_Holder = m_Holder;
		t.m_Position = m_Position;
		t.m_ShadeName = m_ShadeName;
		t.m_Center = (Point2D) m_Center.clone();
		return t;
	}

	public void setControlsHolder(TeethHolder th) {
		m_Holder = th;
		m_Parent = th;
	}

	public TeethHolder getControlsHolder() {
		return m_Holder;
	}

	public int getPosition() {
		return m_Position;
	}

	public void setPosition(int position) {
		m_Position = position;
	}

	/** FDI (17..11, 21..27) or, for "ADA", the universal number (2..15) of the tooth's position. */
	public int getToothNumber(String standard) {
		if ("ADA".equals(standard))
			return m_Position + 2;
		return m_Position < 7 ? 17 - m_Position : 21 + m_Position - 7;
	}

	public Color getShade() {
		return m_Color;
	}

	public void setShade(Color shade) {
		if (shade != null)
			m_Color = shade;
	}

	public String getShadeName() {
		return m_ShadeName;
	}

	public void setShadeName(String name) {
		m_ShadeName = name == null ? "" : name;
	}

	/** A closed outline sampled along the smooth curve through some points. */
	public static class Contour {
		private final Point2D[] m_Points;

		Contour(Point2D[] points) {
			m_Points = points;
		}

		public Point2D[] getContourPoints() {
			return m_Points;
		}
	}

	/** The outline points in image pixels. */
	public Point2D[] getSplinePoints2() {
		Point2D[] p = new Point2D[Points.length];
		getTransform().transform(Points, 0, p, 0, p.length);
		return p;
	}

	/** The closed smooth curve through points (as the tooth is drawn), eight samples per point. */
	public Contour createContour(Point2D[] points) {
		int n = points.length, steps = 8;
		Point2D[] out = new Point2D[n * steps];
		for (int i = 0; i < n; i++) {
			Point2D p0 = points[(i + n - 1) % n], p1 = points[i], p2 = points[(i + 1) % n], p3 = points[(i + 2) % n];
			for (int k = 0; k < steps; k++) {
				double t = k / (double) steps, t2 = t * t, t3 = t2 * t;
				double x = 0.5 * (2 * p1.getX() + (p2.getX() - p0.getX()) * t + (2 * p0.getX() - 5 * p1.getX() + 4 * p2.getX() - p3.getX()) * t2
						+ (3 * p1.getX() - p0.getX() - 3 * p2.getX() + p3.getX()) * t3);
				double y = 0.5 * (2 * p1.getY() + (p2.getY() - p0.getY()) * t + (2 * p0.getY() - 5 * p1.getY() + 4 * p2.getY() - p3.getY()) * t2
						+ (3 * p1.getY() - p0.getY() - 3 * p2.getY() + p3.getY()) * t3);
				out[i * steps + k] = new Point2D.Double(x, y);
			}
		}
		return new Contour(out);
	}

	/** Recomputes the tooth's centre in image coordinates. */
	public void updateCenter() {
		Rectangle2D b = getBounds2D();
		m_Center = b.isEmpty() ? (Point2D) m_Location.clone() : new Point2D.Double(b.getCenterX(), b.getCenterY());
	}

	public Point2D getCenter() {
		return m_Center;
	}

	@Override
	public void updatePoints() {
		super.updatePoints();
		updateCenter();
	}

	/** Visible width in image pixels. */
	public double getToothWidth() {
		return getBounds2D().getWidth();
	}

	/** Width of the tooth's box in millimetres. */
	public double getBoxWidth() {
		return getBounds2D().getWidth() * m_Caliber;
	}

	public double getBoxHeight() {
		return getBounds2D().getHeight() * m_Caliber;
	}

	public boolean isGoldenRatioOn() {
		return m_Holder != null && m_Holder.getGoldenRatioMode();
	}

	/**
	 * In golden ratio mode the width of this tooth over the width of its neighbour towards the
	 * back (about 1.618 between central and lateral incisor); otherwise width in percent of height.
	 */
	public double getBoxRatio() {
		if (isGoldenRatioOn()) {
			int next = m_Position < 7 ? m_Position - 1 : m_Position + 1;
			Tooth n = m_Holder.getTooth(next);
			if (n != null && n.getBoxWidth() > 0)
				return getBoxWidth() / n.getBoxWidth();
			return 0;
		}
		double h = getBoxHeight();
		return h > 0 ? 100.0 * getBoxWidth() / h : 0;
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		if (!m_Visible || Points.length == 0)
			return;
		g.setColor(withTransparency(m_Color, m_Transparency));
		g.fill(getShape());
		g.setColor(m_OutlineColor);
		g.setStroke(new BasicStroke((float) (m_Stroke / (scale > 0 ? scale : 1.0))));
		g.draw(getShape());
	}
}
