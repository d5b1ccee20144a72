/*
 * Holds a closed outline as local points and maps them into the image by location plus offset,
 * turn and scale. It then builds a smooth closed curve through them for drawing, hit tests and
 * bounds. Scaling works on a remembered base: preScale stores the scale that later scale(factor)
 * calls multiply. Subclasses supply copy and the drawing, and reuse copyTo for the shared state.
 */
package renvitec.smiledesign.controls;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.UUID;

import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import sellemex.types.CAnnotation;

/**
 * A control shaped by a closed smooth curve through its points. The points are local: the curve
 * lies at location + offset, turned by the total angle (radians) and scaled by the scale.
 */
public abstract class ControlWithPoints implements IControl {

	/**
	 * Local coordinates, before the transform of getTransform.
	 */
	public Point2D[] Points = new Point2D[0];
	/**
	 * Image coordinates, set by updatePoints to the top middle of the curve's bounds.
	 */
	public Point2D ControlPoint = new Point2D.Double();
	public Color m_Color = Color.WHITE;
	public Color m_OutlineColor = Color.WHITE;
	/**
	 * 0 opaque to 100 invisible; withTransparency clamps it to that range.
	 */
	public int m_Transparency = 0;
	public float m_Stroke = 1.5f;

	protected IControl m_Parent;
	protected IController m_Controller;
	protected Point2D m_Location = new Point2D.Double();
	protected double m_OffsetX, m_OffsetY;
	protected double m_Scale = 1.0;
	/**
	 * The scale that scale(factor) multiplies, set by preScale.
	 */
	protected double m_PreScale = 1.0;
	protected double m_InitScale = 1.0;
	protected double m_Caliber = 0.1;
	protected double m_ViewScale = 1.0;
	protected double m_AngleTotal = 0.0;
	protected boolean m_Visible = true;
	protected boolean m_Selected = false;
	protected boolean m_Modified = false;
	protected CAnnotation m_Annotation;
	protected UUID m_UUID = UUID.randomUUID();
	protected String m_Id = "";

	protected ControlWithPoints(IControl parent) {
		m_Parent = parent;
	}

	public abstract ControlWithPoints copy();

	/** Copies the state of this control into c (points and locations as new objects). */
	protected void copyTo(ControlWithPoints c) {
		// Points and locations are cloned, so moving the copy leaves this control as it is.
		// Parent, annotation and UUID are shared, so the copy keeps the same identity. The
		// target's controller is left untouched.
		c.Points = new Point2D[Points.length];
		for (int i = 0; i < Points.length; i++)
			c.Points[i] = (Point2D) Points[i].clone();
		c.ControlPoint = (Point2D) ControlPoint.clone();
		c.m_Color = m_Color;
		c.m_OutlineColor = m_OutlineColor;
		c.m_Transparency = m_Transparency;
		c.m_Stroke = m_Stroke;
		c.m_Parent = m_Parent;
		c.m_Location = (Point2D) m_Location.clone();
		c.m_OffsetX = m_OffsetX;
		c.m_OffsetY = m_OffsetY;
		c.m_Scale = m_Scale;
		c.m_PreScale = m_PreScale;
		c.m_InitScale = m_InitScale;
		c.m_Caliber = m_Caliber;
		c.m_ViewScale = m_ViewScale;
		c.m_AngleTotal = m_AngleTotal;
		c.m_Visible = m_Visible;
		c.m_Selected = m_Selected;
		c.m_Modified = m_Modified;
		c.m_Annotation = m_Annotation;
		c.m_UUID = m_UUID;
		c.m_Id = m_Id;
	}

	/** Maps local points to image coordinates. */
	public AffineTransform getTransform() {
		AffineTransform at = new AffineTransform();
		at.translate(m_Location.getX() + m_OffsetX, m_Location.getY() + m_OffsetY);
		at.rotate(m_AngleTotal);
		// Points are scaled first, then turned, then moved: local (10, 0) with scale 2, angle π/2,
		// location (100, 100) and offset (5, 0) lands at (105, 120).
		at.scale(m_Scale, m_Scale);
		return at;
	}

	/** The closed smooth curve (Catmull-Rom through the points) in image coordinates. */
	public Path2D getShape() {
		Path2D.Double path = new Path2D.Double();
		int n = Points.length;
		if (n == 0)
			return path;
		Point2D[] p = new Point2D[n];
		getTransform().transform(Points, 0, p, 0, n);
		path.moveTo(p[0].getX(), p[0].getY());
		// Segment i runs from p[i] to p[i+1], with indices wrapping by modulo, so the last segment
		// closes the loop back to p[0]. Each Bezier's control points are p1 + (p2 - p0)/6 and p2 -
		// (p3 - p1)/6.
		for (int i = 0; i < n && n > 2; i++) {
			Point2D p0 = p[(i + n - 1) % n], p1 = p[i], p2 = p[(i + 1) % n], p3 = p[(i + 2) % n];
			path.curveTo(p1.getX() + (p2.getX() - p0.getX()) / 6, p1.getY() + (p2.getY() - p0.getY()) / 6,
					p2.getX() - (p3.getX() - p1.getX()) / 6, p2.getY() - (p3.getY() - p1.getY()) / 6, p2.getX(), p2.getY());
		}
		// With two points the outline is a straight line; with one it is a single point.
		if (n <= 2)
			for (int i = 1; i < n; i++)
				path.lineTo(p[i].getX(), p[i].getY());
		path.closePath();
		return path;
	}

	public Rectangle2D getBounds2D() {
		return getShape().getBounds2D();
	}

	/** Colour c with the control's transparency (0 opaque .. 100 invisible) as alpha. */
	protected Color withTransparency(Color c, int transparency) {
		// Clamped to 0..100, then mapped to alpha: 25 gives round(255 * 75 / 100) = 191, 0 gives
		// 255 and 100 gives 0.
		int a = (int) Math.round(255 * (100 - Math.max(0, Math.min(100, transparency))) / 100.0);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
	}

	public void setPoints(Point2D[] points) {
		// The array itself is kept, so later changes to it show in the shape.
		Points = points;
	}

	/** Keeps the control point on the top of the curve. */
	public void updatePoints() {
		Rectangle2D b = getBounds2D();
		// Empty bounds, as with no points, leave the control point where it was.
		if (!b.isEmpty())
			ControlPoint = new Point2D.Double(b.getCenterX(), b.getMinY());
	}

	public Point2D getLocation() {
		// Returns a copy, so callers cannot move the control through it.
		return (Point2D) m_Location.clone();
	}

	public void setLocation(Point2D p) {
		if (p != null)
			setLocation(p.getX(), p.getY());
	}

	public void setLocation(double x, double y) {
		m_Location = new Point2D.Double(x, y);
	}

	public double getOffsetX() {
		return m_OffsetX;
	}

	public double getOffsetY() {
		return m_OffsetY;
	}

	public void setOffsetX(double x) {
		m_OffsetX = x;
	}

	public void setOffsetY(double y) {
		m_OffsetY = y;
	}

	public double getScale() {
		return m_Scale;
	}

	public void setScale(double scale) {
		m_Scale = scale;
	}

	public double getInitScale() {
		return m_InitScale;
	}

	public void setInitialScale(double scale) {
		m_InitScale = scale;
	}

	/** Remembers the scale that the next scale(factor) multiplies. */
	public void preScale() {
		m_PreScale = m_Scale;
	}

	public void scale(double factor) {
		// Multiplies the remembered base, not the current scale, so calls do not compound: with a
		// base of 2, scale(1.5) gives 3 however often it is called.
		m_Scale = m_PreScale * factor;
		m_Modified = true;
	}

	/** Millimetres per image pixel. */
	public double getCaliber() {
		return m_Caliber;
	}

	public void setCaliber(double caliber) {
		m_Caliber = caliber;
	}

	public double getAngleTotal() {
		return m_AngleTotal;
	}

	public void setAngleTotal(double angle) {
		m_AngleTotal = angle;
	}

	public int getTransparency() {
		return m_Transparency;
	}

	@Override
	public void setTransparency(int transparency) {
		m_Transparency = transparency;
	}

	@Override
	public void setViewScale(double scale) {
		// Non-positive scales are ignored, so divisions by the view scale stay finite.
		if (scale > 0)
			m_ViewScale = scale;
	}

	@Override
	public boolean isVisible() {
		return m_Visible;
	}

	@Override
	public void setVisible(boolean visible) {
		m_Visible = visible;
	}

	@Override
	public boolean isSelected() {
		return m_Selected;
	}

	@Override
	public void setSelected(boolean selected) {
		m_Selected = selected;
	}

	public void setContoller(IController controller) {
		m_Controller = controller;
	}

	public CAnnotation getAnnotation() {
		return m_Annotation;
	}

	public void setAnnotation(CAnnotation annotation) {
		m_Annotation = annotation;
	}

	public UUID getUUID() {
		return m_UUID;
	}

	public void setUUID(UUID uuid) {
		m_UUID = uuid;
	}

	public String getId() {
		return m_Id;
	}

	public void setId(String id) {
		m_Id = id;
	}

	public boolean isModified() {
		return m_Modified;
	}

	public void setModified() {
		m_Modified = true;
	}

	public void clearModified() {
		m_Modified = false;
	}

	@Override
	public void cleanup() {
		// Drops the links to the controller and the annotation; the points and other state stay.
		m_Controller = null;
		m_Annotation = null;
	}
}
