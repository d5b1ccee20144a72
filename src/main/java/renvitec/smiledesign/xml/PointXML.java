/*
 * Maps a point to the x and y attributes of a Point element and back; a missing attribute is read
 * as 0.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A point as two attributes. */
@Root(name = "Point", strict = false)
public class PointXML {

	@Attribute(required = false, name = "x")
	public double x;

	@Attribute(required = false, name = "y")
	public double y;

	public PointXML() {
	}

	public PointXML(Point2D p) {
		this();
		// A null point leaves both coordinates at 0.
		if (p != null) {
			x = p.getX();
			y = p.getY();
		}
	}

	/**
	 * Returns a new point on each call, so changing it does not change this object.
	 */
	public Point2D get() {
		return new Point2D.Double(x, y);
	}
}
