/*
 * Runs a modal dialog in which the user places two matching points on a face photo and on an
 * intraoral photo, and derives the turn, scale and offset that carry the intraoral points onto the
 * face points. Two PointPanel views share the owner's images and point lists: dragging a point
 * writes image-pixel coordinates back into the shared list, then calls updateMatch and repaints.
 * Callers set the images and points, call createUI before show, and after show returns read
 * isCanceled and the overlay values. Replacing the intraoral photo resets its points and marks the
 * photo as changed.
 */
package renvitec.smiledesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Fits an intraoral photo onto the face photo by two pairs of points: the user drags points 1 and
 * 2 onto the same places of the teeth in both photos. The match is the turn, scale and offset
 * with face = offset + scale * R(-angle) * (intra - centre of the intraoral photo).
 */
public class ImageFittingDlg {

	private JDialog m_Dialog;
	private BufferedImage m_Face, m_Intra;
	private boolean m_IntraChanged = false;
	/**
	 * Starts true and is set to true again by show; only the OK button clears it.
	 */
	private boolean m_Canceled = true;
	private ArrayList<Point> m_FacePoints = new ArrayList<>();
	private ArrayList<Point> m_IntraPoints = new ArrayList<>();
	/**
	 * Written only by updateMatch; the scale starts at 1 so the getters give a neutral value
	 * before any match is made.
	 */
	private double m_Angle, m_Scale = 1.0, m_OffsetX, m_OffsetY;
	private PointPanel m_FacePanel, m_IntraPanel;
	private JLabel m_MatchLabel;

	/** Shows one photo, scaled to the panel, with its two draggable points. */
	private class PointPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private final boolean m_IsFace;
		/**
		 * Index of the point under the mouse at the last press, or -1 when no point is being
		 * dragged.
		 */
		private int m_Drag = -1;

		PointPanel(boolean face) {
			m_IsFace = face;
			setPreferredSize(new Dimension(480, 400));
			setBackground(Color.BLACK);
			MouseAdapter ma = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					m_Drag = -1;
					if (image() == null)
						return;
					ArrayList<Point> pts = points();
					// A point counts as hit within 10 screen pixels; when points overlap, the
					// later index wins because the loop keeps going.
					for (int i = 0; i < pts.size(); i++)
						if (toScreen(pts.get(i)).distance(e.getPoint()) < 10)
							m_Drag = i;
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (m_Drag < 0 || image() == null)
						return;
					double z = zoom();
					// Inverts toScreen: subtracting the letterbox origin and dividing by the zoom
					// gives image pixels.
					points().set(m_Drag, new Point((int) Math.round((e.getX() - originX()) / z), (int) Math.round((e.getY() - originY()) / z)));
					updateMatch();
					repaint();
				}
			};
			addMouseListener(ma);
			addMouseMotionListener(ma);
		}

		BufferedImage image() {
			return m_IsFace ? m_Face : m_Intra;
		}

		ArrayList<Point> points() {
			return m_IsFace ? m_FacePoints : m_IntraPoints;
		}

		double zoom() {
			BufferedImage img = image();
			// Fits the whole image inside the panel. For example, a 960x800 photo in a 480x400
			// panel gives 0.5, and originX and originY then centre the leftover space.
			return Math.min(getWidth() / (double) img.getWidth(), getHeight() / (double) img.getHeight());
		}

		double originX() {
			return (getWidth() - image().getWidth() * zoom()) / 2;
		}

		double originY() {
			return (getHeight() - image().getHeight() * zoom()) / 2;
		}

		Point toScreen(Point p) {
			double z = zoom();
			return new Point((int) (originX() + p.x * z), (int) (originY() + p.y * z));
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			BufferedImage img = image();
			if (img == null)
				return;
			double z = zoom();
			Graphics2D g2 = (Graphics2D) g;
			SetRenderingHints.setRenderingHints(g2);
			g2.drawImage(img, (int) originX(), (int) originY(), (int) (img.getWidth() * z), (int) (img.getHeight() * z), null);
			ArrayList<Point> pts = points();
			for (int i = 0; i < pts.size(); i++) {
				Point s = toScreen(pts.get(i));
				// Point 1 is green and point 2 is cyan, the same order updateMatch uses for f1/i1
				// and f2/i2.
				g2.setColor(i == 0 ? Color.GREEN : Color.CYAN);
				g2.fillOval(s.x - 6, s.y - 6, 12, 12);
				g2.setColor(Color.BLACK);
				g2.drawString(String.valueOf(i + 1), s.x - 3, s.y + 5);
			}
		}
	}

	public void createUI(Frame parent) {
		m_Dialog = new JDialog(parent, "Fit intraoral photo", true);
		m_FacePanel = new PointPanel(true);
		m_IntraPanel = new PointPanel(false);
		JPanel images = new JPanel(new GridLayout(1, 2, 4, 0));
		images.add(m_FacePanel);
		images.add(m_IntraPanel);
		m_MatchLabel = new JLabel(" ");
		JButton replace = new JButton("Replace intraoral photo...");
		replace.addActionListener(e -> onReplaceIntraImage());
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			// The dialog is modal, so hiding it makes the pending setVisible(true) in show return.
			m_Canceled = false;
			m_Dialog.setVisible(false);
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			m_Canceled = true;
			m_Dialog.setVisible(false);
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(m_MatchLabel);
		buttons.add(replace);
		buttons.add(ok);
		buttons.add(cancel);
		m_Dialog.getContentPane().add(new JLabel(" Drag points 1 and 2 onto the same teeth in both photos."), BorderLayout.NORTH);
		m_Dialog.getContentPane().add(images, BorderLayout.CENTER);
		m_Dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		m_Dialog.pack();
		m_Dialog.setLocationRelativeTo(parent);
	}

	private void onReplaceIntraImage() {
		JFileChooser fc = new JFileChooser();
		if (fc.showOpenDialog(m_Dialog) != JFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		try {
			BufferedImage img = ImageIO.read(f);
			// ImageIO.read gives null when no reader accepts the file; turning that into an
			// exception sends it to the same error message.
			if (img == null)
				throw new Exception("no image");
			setRightImage(img);
			m_IntraChanged = true;
			// The old intraoral points are in the old photo's pixel coordinates, so they are reset
			// to defaults for the new photo.
			setDefaultPointsRight();
			updateMatch();
			m_Dialog.repaint();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(m_Dialog, "Can't read " + f.getName());
		}
	}

	/** The face photo. */
	public void setLeftImage(BufferedImage img) {
		m_Face = img;
	}

	/** The intraoral photo. */
	public void setRightImage(BufferedImage img) {
		m_Intra = img;
	}

	public BufferedImage getIntraOralImage() {
		return m_Intra;
	}

	public boolean isIntraOralImageChanged() {
		return m_IntraChanged;
	}

	/** Points on the face photo where the front teeth usually are. */
	public void setDefaultPointsLeft() {
		int w = m_Face != null ? m_Face.getWidth() : 100, h = m_Face != null ? m_Face.getHeight() : 100;
		m_FacePoints = new ArrayList<>();
		// Multiplying before dividing keeps integer precision. A 1000x800 face gives (450,520) and
		// (550,520).
		m_FacePoints.add(new Point(w * 45 / 100, h * 65 / 100));
		m_FacePoints.add(new Point(w * 55 / 100, h * 65 / 100));
	}

	public void setDefaultPointsRight() {
		int w = m_Intra != null ? m_Intra.getWidth() : 100, h = m_Intra != null ? m_Intra.getHeight() : 100;
		m_IntraPoints = new ArrayList<>();
		m_IntraPoints.add(new Point(w * 35 / 100, h / 2));
		m_IntraPoints.add(new Point(w * 65 / 100, h / 2));
	}

	public void setFacePoints(ArrayList<Point> points) {
		m_FacePoints = points;
	}

	public ArrayList<Point> getFacePoints() {
		return m_FacePoints;
	}

	public void setIntraPoints(ArrayList<Point> points) {
		m_IntraPoints = points;
	}

	public ArrayList<Point> getIntraPoints() {
		return m_IntraPoints;
	}

	/** Computes the turn, scale and offset that take the intraoral points onto the face points. */
	public void updateMatch() {
		// With fewer than two points on either side or no intraoral photo, the previous match is
		// kept.
		if (m_FacePoints.size() < 2 || m_IntraPoints.size() < 2 || m_Intra == null)
			return;
		Point f1 = m_FacePoints.get(0), f2 = m_FacePoints.get(1), i1 = m_IntraPoints.get(0), i2 = m_IntraPoints.get(1);
		double fdx = f2.x - f1.x, fdy = f2.y - f1.y, idx = i2.x - i1.x, idy = i2.y - i1.y;
		double il = Math.hypot(idx, idy);
		// Two intraoral points in the same place would make the scale a division by zero, so the
		// previous match is kept.
		if (il == 0)
			return;
		// For example, intraoral points (100,200) and (300,200) give the vector (200,0). Face
		// points (450,520) and (550,620) give (100,100). The scale is then 141.42/200 = 0.707, and
		// the angle is 0 - 45° = -45°.
		m_Scale = Math.hypot(fdx, fdy) / il;
		m_Angle = Math.atan2(idy, idx) - Math.atan2(fdy, fdx);
		// Point 1 is taken relative to the intraoral photo's centre, using integer halves of its
		// size.
		double cx = i1.x - m_Intra.getWidth() / 2, cy = i1.y - m_Intra.getHeight() / 2;
		double c = Math.cos(-m_Angle), s = Math.sin(-m_Angle);
		// The offset puts intraoral point 1 exactly on face point 1. Continuing the example with a
		// 400x400 photo: (cx,cy) = (-100,0), which is turned 45° to (-70.71,-70.71) and scaled to
		// (-50,-50), giving an offset of (500,570). Point 2, at (100,0) from the centre, then maps
		// to (550,620).
		m_OffsetX = f1.x - m_Scale * (c * cx - s * cy);
		m_OffsetY = f1.y - m_Scale * (s * cx + c * cy);
		// updateMatch may run before createUI, when the label does not exist yet.
		if (m_MatchLabel != null)
			m_MatchLabel.setText(String.format("scale %.3f, angle %.1f°", m_Scale, Math.toDegrees(m_Angle)));
	}

	public double getOverlayAngle() {
		return m_Angle;
	}

	public double getOverlayScale() {
		return m_Scale;
	}

	public double getOverlayOffsetX() {
		return m_OffsetX;
	}

	public double getOverlayOffsetY() {
		return m_OffsetY;
	}

	/** The intraoral photo is turned about its first point. */
	public int getRotationPointX() {
		// Returns 0,0 when there are no intraoral points.
		return m_IntraPoints.isEmpty() ? 0 : m_IntraPoints.get(0).x;
	}

	public int getRotationPointY() {
		return m_IntraPoints.isEmpty() ? 0 : m_IntraPoints.get(0).y;
	}

	public boolean isCanceled() {
		return m_Canceled;
	}

	/** Shows the dialog until OK or Cancel. */
	public void show() {
		// Reset before showing, so closing the window without OK counts as cancelled. m_Dialog
		// exists only after createUI.
		m_Canceled = true;
		m_Dialog.setVisible(true);
	}
}
