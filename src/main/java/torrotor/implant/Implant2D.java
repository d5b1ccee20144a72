package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point2d;

/**
 * The cut of a plan object with a slice: line pieces in the slice's pixels. A filled cut (of a
 * closed surface such as a segmented tooth) is drawn as the area inside its pieces.
 */
public class Implant2D {

	private final LinkedList<Point2d[]> m_Segments = new LinkedList<Point2d[]>();
	private final boolean m_Filled;
	/** The two triangles at an edge cut it with ends that differ by rounding only. */
	private static final double END_TOLERANCE = 1e-6;

	public Implant2D(boolean filled) {
		m_Filled = filled;
	}

	public void addSegment(Point2d a, Point2d b) {
		m_Segments.add(new Point2d[] { a, b });
	}

	/** Whether the object's surface cuts the slice at all. */
	public boolean hasRealisticShape() {
		return !m_Segments.isEmpty();
	}

	/**
	 * Draws the cut in white on the image, scaled and moved by dx, dy; filled (or as given by the
	 * cut) when fill is set.
	 */
	public void drawOnImage(BufferedImage image, boolean fill, boolean dashed, double scale, int dx, int dy, boolean highlight) {
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(1f));
		Path2D.Double area = outline(scale, dx, dy);
		for (Point2d[] s : m_Segments) {
			double x0 = s[0].x * scale + dx, y0 = s[0].y * scale + dy, x1 = s[1].x * scale + dx, y1 = s[1].y * scale + dy;
			g.draw(new Line2D.Double(x0, y0, x1, y1));
		}
		if (fill && m_Filled)
			g.fill(area);
		g.dispose();
	}

	/** Joins the pieces that share end points into closed outlines, scaled and moved by dx, dy. */
	private Path2D.Double outline(double scale, int dx, int dy) {
		Path2D.Double area = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		LinkedList<Point2d[]> rest = new LinkedList<Point2d[]>(m_Segments);
		while (!rest.isEmpty()) {
			Point2d[] s = rest.removeFirst();
			Point2d end = s[1];
			area.moveTo(s[0].x * scale + dx, s[0].y * scale + dy);
			area.lineTo(end.x * scale + dx, end.y * scale + dy);
			for (Iterator<Point2d[]> it = rest.iterator(); it.hasNext() && !end.epsilonEquals(s[0], END_TOLERANCE);) {
				Point2d[] t = it.next();
				Point2d next = end.epsilonEquals(t[0], END_TOLERANCE) ? t[1] : end.epsilonEquals(t[1], END_TOLERANCE) ? t[0] : null;
				if (next != null) {
					it.remove();
					end = next;
					area.lineTo(end.x * scale + dx, end.y * scale + dy);
					it = rest.iterator();
				}
			}
			area.closePath();
		}
		return area;
	}
}
