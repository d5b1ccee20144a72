/*
 * Turns mouse presses, drags and releases on the image view into moves, scales and turns of a
 * teeth holder, or into moves of one tooth. A press picks the mode by hit testing in image
 * coordinates (turn handle first, then the end handles, then the teeth and the row bounds) and
 * snapshots the holder. Each drag recomputes from values remembered at the press. The release
 * refreshes the holder's points and records the before and after snapshots as one undo step.
 * Handle sizes follow the view scale that draw receives.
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
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.UUID;

import javax.swing.JComponent;

import belsatec.ui.ImageControl;
import belsatec.ui.UndoManager;
import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import sellemex.tools.ImageView;

/**
 * Edits a teeth holder on an image control: dragging the row moves it, the end handles scale it
 * about its middle point, the handle above it turns it; in tooth edit mode a tooth is dragged on
 * its own. It gets the view's mouse events once the workspace enables it (onEnableController). Once
 * the undo manager is on, each edit of any controller becomes an undo step. Without an image
 * control it only scales and turns the holder for its callers.
 */
public class TeethHolderController extends MouseAdapter implements IController {

	/**
	 * Kind of drag in progress: set by mousePressed, read by the drag and the release, and back to
	 * NONE after the release.
	 */
	private static final int NONE = 0, MOVE = 1, SCALE = 2, ROTATE = 3, TOOTH = 4;

	private final ImageControl m_ImageControl;
	private final TeethHolder m_TeethHolder;
	private double m_ViewScale = 1.0;
	private boolean m_ToothEditMode = false;
	/**
	 * Shared by every controller; while it is null no undo steps are recorded.
	 */
	private static UndoManager s_UndoManager;
	private int m_Mode = NONE;
	/**
	 * Press point in image pixels, and either the holder's middle point or the tooth's offset at
	 * that press.
	 */
	private Point2D m_Press, m_PressLocation;
	/**
	 * Angle of the last drag point about the rotation point, so each turn step is the change since
	 * the previous event.
	 */
	private double m_PressAngle;
	private Tooth m_Tooth;
	private TeethHolder m_Before;

	public TeethHolderController(ImageControl imageControl, TeethHolder th) {
		m_ImageControl = imageControl;
		m_TeethHolder = th;
		// Without an image control the view scale stays 1.
		if (getView() != null)
			m_ViewScale = imageControl.getImageView().getZoomFactor();
	}

	private JComponent getView() {
		return m_ImageControl != null ? m_ImageControl.getImageView() : null;
	}

	private Point2D toImage(Point p) {
		ImageView v = m_ImageControl.getImageView();
		Point o = v.getOffset();
		double z = v.getZoomFactor();
		// Screen to image: subtract the view offset, then divide by the zoom; offset (100, 50) at
		// zoom 2 maps a click at (300, 250) to (100, 100).
		return new Point2D.Double((p.x - o.x) / z, (p.y - o.y) / z);
	}

	private double handleRadius() {
		// Seven screen pixels at any zoom; at zoom 2 that is 3.5 image pixels.
		return 7.0 / m_ViewScale;
	}

	/** The turning handle, above the middle of the row. */
	private Point2D rotateHandle() {
		Rectangle2D b = m_TeethHolder.getBounds2D();
		// Half the row height plus 30 screen pixels out from the centre of the visible teeth.
		double d = b.getHeight() / 2 + 30.0 / m_ViewScale;
		double a = m_TeethHolder.getAngleTotal();
		Point2D c = m_TeethHolder.getTeethCenterLocation();
		// At angle 0 the handle is straight above the centre and at π/2 it is to the right, the
		// same clockwise sense that angle() measures.
		return new Point2D.Double(c.getX() + Math.sin(a) * d, c.getY() - Math.cos(a) * d);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!m_TeethHolder.isVisible())
			return;
		Point2D p = toImage(e.getPoint());
		double r = handleRadius();
		m_Press = p;
		m_Mode = NONE;
		m_Tooth = null;
		if (rotateHandle().distance(p) <= r) {
			m_Mode = ROTATE;
			// The rotation point is set to the middle point before the start angle is taken, so
			// the turn happens about that point.
			m_TeethHolder.calcRotatePoint();
			m_PressAngle = angle(p);
		} else if (m_TeethHolder.LeftPoint.distance(p) <= r || m_TeethHolder.RightPoint.distance(p) <= r) {
			m_Mode = SCALE;
			m_TeethHolder.rememberScale();
		} else {
			// When teeth overlap, the last hit tooth in the list is kept.
			for (IControl c : m_TeethHolder.getTeeth()) {
				Tooth t = (Tooth) c;
				if (t.isVisible() && t.getShape().contains(p))
					m_Tooth = t;
			}
			// A hit tooth moves on its own only in tooth edit mode; otherwise grabbing it moves
			// the whole row.
			if (m_Tooth != null && m_ToothEditMode) {
				m_Mode = TOOTH;
				m_PressLocation = new Point2D.Double(m_Tooth.getOffsetX(), m_Tooth.getOffsetY());
			} else if (m_Tooth != null || m_TeethHolder.getBounds2D().contains(p)) {
				m_Mode = MOVE;
				m_PressLocation = m_TeethHolder.getLocation();
			}
		}
		// A press that hits nothing leaves the event unconsumed and takes no snapshot, so the
		// following drags and the release do nothing.
		if (m_Mode != NONE) {
			m_Before = snapshot();
			e.consume();
		}
	}

	private double angle(Point2D p) {
		// Clockwise angle from straight up about the rotation point: a point to its right gives
		// π/2, and a point above it gives 0.
		return Math.atan2(p.getX() - m_TeethHolder.RotationPoint.getX(), m_TeethHolder.RotationPoint.getY() - p.getY());
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_Mode == NONE)
			return;
		Point2D p = toImage(e.getPoint());
		// Offsets are measured from the press point, not from the previous event, so the result
		// depends only on where the mouse is now.
		double dx = p.getX() - m_Press.getX(), dy = p.getY() - m_Press.getY();
		switch (m_Mode) {
		case MOVE:
			m_TeethHolder.setLocation(m_PressLocation.getX() + dx, m_PressLocation.getY() + dy);
			break;
		case SCALE:
			Point2D m = m_TeethHolder.getLocation();
			// Factor is the ratio of the distances from the middle point now and at the press,
			// applied to the row remembered at the press: pressed 40 pixels away and dragged to 60
			// gives 1.5, whatever the drags in between. Zero distances are skipped so nothing
			// divides by zero or collapses the row.
			double d0 = m_Press.distance(m);
			if (d0 > 0 && p.distance(m) > 0)
				m_TeethHolder.scale(p.distance(m) / d0);
			break;
		case ROTATE:
			// The row turns by the change since the last event, and that angle becomes the next
			// reference.
			double a = angle(p);
			m_TeethHolder.rotate(a - m_PressAngle);
			m_PressAngle = a;
			break;
		case TOOTH:
			m_Tooth.setOffsetX(m_PressLocation.getX() + dx);
			m_Tooth.setOffsetY(m_PressLocation.getY() + dy);
			m_Tooth.setModified();
			m_Tooth.updatePoints();
			break;
		}
		m_TeethHolder.setModified();
		m_TeethHolder.setUserModified(true);
		e.consume();
		if (m_ImageControl != null)
			m_ImageControl.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (m_Mode == NONE)
			return;
		m_TeethHolder.updatePoints();
		// Dropping the holder's remembered scale base makes the next scale start from the row as
		// it is now.
		m_TeethHolder.clearCache();
		addUndoStep(m_Before, snapshot(), m_Mode == MOVE ? "Teeth: Move" : m_Mode == SCALE ? "Teeth: Scale" : m_Mode == ROTATE ? "Teeth: Rotate" : "Teeth: Move tooth");
		m_Mode = NONE;
	}

	private TeethHolder snapshot() {
		TeethHolder th = m_TeethHolder.copy();
		// The snapshot is a separate copy with no controller set.
		th.setContoller(null);
		return th;
	}

	private void addUndoStep(TeethHolder before, TeethHolder after, String desc) {
		if (s_UndoManager == null)
			return;
		// The command carries the after state as its data and the before state as its reverse.
		UndoCommand cmd = UndoCommand.createCmd(this, "THC.CMD_EDIT", after, before);
		cmd.setDesc(desc);
		cmd.setExecutor(new IUndoCommandExecute() {
			@Override
			public void Redo(UndoCommand c) {
				restore(after);
			}

			@Override
			public void Undo(UndoCommand c) {
				restore(before);
			}

			@Override
			public void Dispose(UndoCommand c) {
			}
		});
		s_UndoManager.addCommand(cmd);
	}

	private void restore(TeethHolder state) {
		// Restores from a fresh copy, so the stored snapshot stays unchanged and later undo and
		// redo can apply it again.
		m_TeethHolder.set(state.copy());
		m_TeethHolder.setContoller(this);
		if (m_ImageControl != null)
			m_ImageControl.repaint();
	}

	/** Records each following edit, of this and later controllers, in the smile design undo manager. */
	public void enableUndoManager() {
		s_UndoManager = UndoManager.getInstance(UndoManager.UNDO_MANAGER_MODULE_SMILEDESIGN);
	}

	public double getScale() {
		return m_TeethHolder.getScale();
	}

	public void preScale() {
		m_TeethHolder.preScale();
	}

	public void scale(double factor) {
		m_TeethHolder.scale(factor);
	}

	/** Takes the holder's present scale as the base of the next scale(factor). */
	public void updateScale() {
		m_TeethHolder.rememberScale();
	}

	public void setCaliber(double caliber) {
		m_TeethHolder.setCaliber(caliber);
	}

	public UUID getUUID() {
		return m_TeethHolder.getUUID();
	}

	public void clearModified() {
		m_TeethHolder.clearModified();
	}

	public void setSelected(boolean selected) {
		m_TeethHolder.setSelected(selected);
	}

	public void calcRotatePoint() {
		m_TeethHolder.calcRotatePoint();
	}

	/** Turns the row back upright. */
	public void setDefaultAngle() {
		m_TeethHolder.calcRotatePoint();
		// Rotating by minus the total angle about the middle point brings the total back to 0.
		m_TeethHolder.rotate(-m_TeethHolder.getAngleTotal());
	}

	public void setToothEditModeOn() {
		m_ToothEditMode = true;
		m_TeethHolder.setToothEditEnabled(true);
	}

	public void setToothEditModeOff() {
		m_ToothEditMode = false;
		m_TeethHolder.setToothEditEnabled(false);
	}

	@Override
	public void setViewScale(double scale) {
		// Non-positive scales are ignored, which keeps the divisions by the view scale finite.
		if (scale > 0)
			m_ViewScale = scale;
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		// Takes this paint's zoom first, so the drawn handles match the hit radii used by the
		// mouse.
		setViewScale(scale);
		if (!m_TeethHolder.isVisible() || m_TeethHolder.getTeeth().isEmpty())
			return;
		double r = handleRadius();
		g.setStroke(new BasicStroke((float) (1.5 / m_ViewScale)));
		g.setColor(Color.YELLOW);
		Point2D h = rotateHandle(), c = m_TeethHolder.getTeethCenterLocation();
		g.draw(new Line2D.Double(c, h));
		g.fill(new Ellipse2D.Double(h.getX() - r, h.getY() - r, 2 * r, 2 * r));
		// The squares at the row ends are the scale handles, the round dot is the turn handle, and
		// the cross marks the middle point the row scales about.
		for (Point2D p : new Point2D[] { m_TeethHolder.LeftPoint, m_TeethHolder.RightPoint })
			g.fill(new Rectangle2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r));
		Point2D m = m_TeethHolder.getLocation();
		g.draw(new Line2D.Double(m.getX() - r, m.getY(), m.getX() + r, m.getY()));
		g.draw(new Line2D.Double(m.getX(), m.getY() - r, m.getX(), m.getY() + r));
	}

	@Override
	public void unregister() {
		if (getView() != null) {
			getView().removeMouseListener(this);
			getView().removeMouseMotionListener(this);
		}
	}
}
