/*
 * Converts one tooth's geometry to Simple XML elements and back. The constructor copies location,
 * offset, control point, scale and outline points from a Tooth. get() builds a fresh Tooth from
 * whatever elements were read. Elements that are absent keep their field defaults, or leave the
 * Tooth's own settings untouched.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.Tooth;

/** The shape of one tooth of a teeth template: location, offset, control point, scale, outline. */
@Root(name = "ToothShape", strict = false)
public class ToothShapeXML {

	@Element(required = false, name = "Location")
	public PointXML location;

	@Element(required = false, name = "Offset")
	public PointXML offset;

	@Element(required = false, name = "ControlPoint")
	public PointXML controlPoint;

	@Element(required = false, name = "Scale")
	public double scale = 1.0;

	@ElementList(required = false, name = "Points")
	public ArrayList<PointXML> points = new ArrayList<PointXML>();

	public ToothShapeXML() {
	}

	public ToothShapeXML(Tooth t) {
		this();
		location = new PointXML(t.getLocation());
		// The two offsets travel as one point element; get() splits it back into x and y.
		offset = new PointXML(new Point2D.Double(t.getOffsetX(), t.getOffsetY()));
		controlPoint = new PointXML(t.ControlPoint);
		scale = t.getScale();
		for (Point2D p : t.Points)
			points.add(new PointXML(p));
	}

	public Tooth get() {
		Tooth t = new Tooth(null);
		Point2D[] p = new Point2D[points.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = points.get(i).get();
		t.setPoints(p);
		t.setScale(scale);
		// The read scale also becomes the initial scale, so a loaded tooth starts at the size it
		// was saved with.
		t.setInitialScale(scale);
		// Location, offset and control point are set only when present; otherwise the values from
		// new Tooth(null) remain.
		if (location != null)
			t.setLocation(location.get());
		if (offset != null) {
			t.setOffsetX(offset.x);
			t.setOffsetY(offset.y);
		}
		if (controlPoint != null)
			t.ControlPoint = controlPoint.get();
		return t;
	}
}
