/*
 * The constructor strips the face photo's operations 15 and 14 and its crop, rebuilds it and
 * places two handles, then hooks itself onto the image view's mouse events. A press picks a
 * handle, a drag moves it in image coordinates, and a release drops it. A double-click runs apply
 * and then tells the listeners. draw paints the handles, and unregister unhooks the controller
 * from the view.
 */
package renvitec.smiledesign.controllers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JComponent;

import belsatec.ui.ImageControl;
import renvitec.smiledesign.Shell;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * Levels the face photo by hand: the photo is shown without its former turn and crop, the user
 * drags a handle onto each eye and double-clicks; the photo is then turned (operation 14) about
 * the middle between the eyes so that they lie level, and listeners hear event 1.
 */
public class AlignController extends MouseAdapter implements IController {

	protected ImageControl m_ImageControl;
	protected final Shell m_Shell;
	protected final LayerImage m_Face;
	protected final ArrayList<Point2D> m_Handles = new ArrayList<>();
	protected double m_ViewScale = 1.0;
	protected double m_Caliber = 0.1;
	protected double m_Angle;
	protected Point2D m_RotationPoint = new Point2D.Double();
	private final ArrayList<ActionListener> m_Listeners = new ArrayList<>();
	private int m_Drag = -1;
	private boolean m_Registered = false;

	public AlignController(ImageControl imageControl, Shell shell) {
		m_Shell = shell;
		// Without a shell or a face photo no handles are made, so draw paints nothing and a
		// double-click applies nothing.
		m_Face = shell != null ? (LayerImage) shell.getFaceImage() : null;
		if (m_Face != null) {
			// the handles are placed on the photo as taken
			CDecodedImage cd = m_Face.getDecodedImage();
			cd.getCImage().removeImageOp(15);
			cd.getCImage().removeImageOp(14);
			cd.setImageCropEnabled(false);
			cd.regenerateImage();
			// Handles start at 40% and 60% of the width, 40% down; e.g. a 2000x1500 photo gives
			// (800, 600) and (1200, 600).
			int w = cd.getWidth(), h = cd.getHeight();
			m_Handles.add(new Point2D.Double(w * 0.4, h * 0.4));
			m_Handles.add(new Point2D.Double(w * 0.6, h * 0.4));
		}
		setImageControl(imageControl);
	}

	public void setImageControl(ImageControl imageControl) {
		// A repeat call for the control already listened to is skipped, so the controller is never
		// added twice and never hears each event twice.
		if (m_ImageControl == imageControl && m_Registered)
			return;
		// The previous control's listeners come off first.
		unregister();
		m_ImageControl = imageControl;
		JComponent v = imageControl != null ? imageControl.getImageView() : null;
		if (v != null) {
			v.addMouseListener(this);
			v.addMouseMotionListener(this);
			m_Registered = true;
		}
	}

	/** The angle (radians) and turning point the photo was levelled with before. */
	public void setAngle(double angle) {
		m_Angle = angle;
	}

	public void setRotationPoint(double x, double y) {
		m_RotationPoint = new Point2D.Double(x, y);
	}

	public void setCaliber(double caliber) {
		m_Caliber = caliber;
	}

	public void preScale() {
	}

	public void addListener(ActionListener listener) {
		m_Listeners.add(listener);
	}

	protected void fire(ArrayList<ActionListener> listeners, int id) {
		// Listeners are called from a copy of the list, so one added during the call does not
		// disturb the loop.
		for (ActionListener l : new ArrayList<>(listeners))
			l.actionPerformed(new ActionEvent(this, id, "done"));
	}

	/**
	 * A view point becomes an image point by removing the view offset and dividing by the zoom;
	 * e.g. offset (100, 50), zoom 0.5 and mouse (300, 250) give (400, 400).
	 */
	protected Point2D toImage(Point p) {
		ImageView v = m_ImageControl.getImageView();
		Point o = v.getOffset();
		double z = v.getZoomFactor();
		return new Point2D.Double((p.x - o.x) / z, (p.y - o.y) / z);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		Point2D p = toImage(e.getPoint());
		m_Drag = -1;
		for (int i = 0; i < m_Handles.size(); i++)
			if (m_Handles.get(i).distance(p) <= 8 / m_ViewScale)
				m_Drag = i;
		if (m_Drag >= 0)
			e.consume();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_Drag < 0)
			return;
		m_Handles.set(m_Drag, toImage(e.getPoint()));
		e.consume();
		m_ImageControl.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		m_Drag = -1;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a double-click levels the photo, so single clicks while placing handles change
		// nothing.
		if (e.getClickCount() == 2 && m_Face != null) {
			apply();
			fire(m_Listeners, 1);
		}
	}

	/** The eye seen on the image's left and the other one. */
	protected Point2D rightEye() {
		// The handle with the smaller x, handle 0 when both are equal.
		return m_Handles.get(0).getX() <= m_Handles.get(1).getX() ? m_Handles.get(0) : m_Handles.get(1);
	}

	protected Point2D leftEye() {
		return m_Handles.get(0).getX() <= m_Handles.get(1).getX() ? m_Handles.get(1) : m_Handles.get(0);
	}

	protected Point2D eyeMiddle() {
		return new Point2D.Double((rightEye().getX() + leftEye().getX()) / 2, (rightEye().getY() + leftEye().getY()) / 2);
	}

	/** Turns the photo so that the eyes lie level. */
	protected void apply() {
		Point2D r = rightEye(), l = leftEye(), m = eyeMiddle();
		// The angle cancels the slope of the eye line; e.g. eyes at (800, 600) and (1200, 640)
		// give atan2(40, 400) ≈ 0.0997, so the turn is about -0.0997 radians about (1000, 620).
		m_Angle = -Math.atan2(l.getY() - r.getY(), l.getX() - r.getX());
		m_RotationPoint = m;
		CImageOp op = new CImageOp(14);
		op.setRotateAndScale(m_Angle, m.getX(), m.getY(), 1.0);
		CDecodedImage cd = m_Face.getDecodedImage();
		// The turn is put on the stored image and the photo rebuilt. The same angle and point are
		// then kept on the layer image.
		cd.getCImage().replaceImageOp(op);
		cd.regenerateImage();
		m_Face.setRotationAngle(m_Angle);
		m_Face.setRotationPoint(m.getX(), m.getY());
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		setViewScale(scale);
		if (m_Handles.size() < 2)
			return;
		// Radius and stroke are divided by the view scale so that they keep one on-screen size as
		// the drawing is scaled.
		double r = 8 / m_ViewScale;
		g.setStroke(new BasicStroke((float) (1.5 / m_ViewScale)));
		g.setColor(Color.CYAN);
		g.draw(new Line2D.Double(m_Handles.get(0), m_Handles.get(1)));
		for (Point2D p : m_Handles)
			g.draw(new Ellipse2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r));
	}

	@Override
	public void setViewScale(double scale) {
		// Scales of zero or below are ignored, so the divisions by m_ViewScale never divide by
		// zero or flip sign.
		if (scale > 0)
			m_ViewScale = scale;
	}

	@Override
	public void unregister() {
		if (m_ImageControl != null && m_ImageControl.getImageView() != null) {
			m_ImageControl.getImageView().removeMouseListener(this);
			m_ImageControl.getImageView().removeMouseMotionListener(this);
		}
		m_Registered = false;
	}
}
