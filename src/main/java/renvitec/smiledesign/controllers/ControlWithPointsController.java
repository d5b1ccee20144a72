/*
 * Hooks itself onto the image view's mouse events when made. On a press, the control's points are
 * mapped into image coordinates and compared with the mouse; a hit picks that point, and otherwise
 * a press inside the shape starts a move. A drag either stores the point back in the control's own
 * coordinates or shifts the control's location. Either way it then marks the control modified,
 * updates its points and repaints. draw paints the outline and point handles, and unregister
 * unhooks the controller.
 */
package renvitec.smiledesign.controllers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

import belsatec.ui.ImageControl;
import renvitec.smiledesign.controls.ControlWithPoints;
import renvitec.smiledesign.interfaces.IController;
import sellemex.tools.ImageView;

/**
 * Edits a control with points (the smile area) on an image control: dragging one of its points
 * reshapes it, dragging inside it moves it.
 */
public class ControlWithPointsController extends MouseAdapter implements IController {

	protected final ImageControl m_ImageControl;
	protected final ControlWithPoints m_Control;
	protected double m_ViewScale = 1.0;
	protected double m_DotScale = 1.0;
	private int m_DragPoint = -1;
	private boolean m_Moving;
	private Point2D m_Press, m_PressLocation;

	public ControlWithPointsController(ImageControl imageControl, ControlWithPoints control) {
		m_ImageControl = imageControl;
		m_Control = control;
		// Without an image view the controller hears no mouse events.
		if (getView() != null) {
			getView().addMouseListener(this);
			getView().addMouseMotionListener(this);
		}
	}

	protected JComponent getView() {
		return m_ImageControl != null ? m_ImageControl.getImageView() : null;
	}

	/** The image point under a mouse point of the view. */
	protected Point2D toImage(Point p) {
		// View offset is removed and the zoom divided out; e.g. offset (100, 50), zoom 2 and mouse
		// (300, 250) give (100, 100).
		ImageView v = m_ImageControl.getImageView();
		Point o = v.getOffset();
		double z = v.getZoomFactor();
		return new Point2D.Double((p.x - o.x) / z, (p.y - o.y) / z);
	}

	protected double getHandleRadius() {
		// Six screen pixels times the dot scale, in image units; e.g. view scale 2 and dot scale
		// 1.5 give a radius of 4.5.
		return 6.0 * m_DotScale / m_ViewScale;
	}

	protected void repaint() {
		if (m_ImageControl != null)
			m_ImageControl.repaint();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		Point2D p = toImage(e.getPoint());
		m_DragPoint = -1;
		m_Moving = false;
		Point2D[] pts = new Point2D[m_Control.Points.length];
		// Points are kept in the control's own coordinates; its transform maps them to image
		// points so that they can be compared with the mouse.
		m_Control.getTransform().transform(m_Control.Points, 0, pts, 0, pts.length);
		for (int i = 0; i < pts.length; i++)
			if (pts[i].distance(p) <= getHandleRadius())
				m_DragPoint = i;
		// A point hit wins over a move, so the move starts only on a press inside the shape away
		// from every handle.
		if (m_DragPoint < 0 && m_Control.getShape().contains(p)) {
			m_Moving = true;
			m_Press = p;
			m_PressLocation = m_Control.getLocation();
		}
		// The event is marked consumed only when this controller takes it, so other listeners can
		// tell.
		if (m_DragPoint >= 0 || m_Moving)
			e.consume();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		Point2D p = toImage(e.getPoint());
		if (m_DragPoint >= 0) {
			try {
				// The inverse transform brings the image point back into the control's
				// coordinates; if the transform cannot be inverted, this drag step changes
				// nothing.
				m_Control.Points[m_DragPoint] = m_Control.getTransform().inverseTransform(p, null);
			} catch (NoninvertibleTransformException ex) {
				return;
			}
		} else if (m_Moving)
			m_Control.setLocation(m_PressLocation.getX() + p.getX() - m_Press.getX(), m_PressLocation.getY() + p.getY() - m_Press.getY());
		else
			return;
		// Marking the control modified and updating its points only happens after a real change,
		// never for drags that hit nothing.
		m_Control.setModified();
		m_Control.updatePoints();
		e.consume();
		repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		m_DragPoint = -1;
		m_Moving = false;
	}

	/** Takes over the control's scale. */
	public void setScale(double scale) {
		m_Control.setScale(scale);
	}

	public void setCaliber(double caliber) {
		m_Control.setCaliber(caliber);
	}

	/** Sizes the point handles (1 normal). */
	public void setDotScale(double scale) {
		m_DotScale = scale;
	}

	@Override
	public void setViewScale(double scale) {
		// Scales of zero or below are ignored, so the handle radius and stroke never divide by
		// zero.
		if (scale > 0)
			m_ViewScale = scale;
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		setViewScale(scale);
		if (!m_Control.isVisible())
			return;
		Point2D[] pts = new Point2D[m_Control.Points.length];
		m_Control.getTransform().transform(m_Control.Points, 0, pts, 0, pts.length);
		double r = getHandleRadius();
		// Dividing by the view scale keeps the outline one screen pixel wide as the drawing is
		// scaled.
		g.setStroke(new BasicStroke((float) (1.0 / m_ViewScale)));
		g.setColor(Color.YELLOW);
		g.draw(m_Control.getShape());
		for (Point2D p : pts) {
			Ellipse2D dot = new Ellipse2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r);
			g.setColor(Color.WHITE);
			g.fill(dot);
			g.setColor(Color.DARK_GRAY);
			g.draw(dot);
		}
	}

	@Override
	public void unregister() {
		if (getView() != null) {
			getView().removeMouseListener(this);
			getView().removeMouseMotionListener(this);
		}
	}
}
