/*
 * Saves a tooth's shape and look to XML and restores them. Geometry goes through ToothShapeXML.
 * Id, position, caliber, total angle, transparency, visibility, shade name and two colours are
 * stored beside it. Colours are kept as packed ARGB ints. get() first rebuilds the tooth from the
 * shape, then applies the rest, and ends with updateCenter.
 */
package renvitec.smiledesign.xml;

import java.awt.Color;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.Tooth;

/** One tooth of a teeth holder: its shape and its look. */
@Root(name = "Tooth", strict = false)
public class ToothXML {

	@Element(required = false, name = "Shape")
	public ToothShapeXML shape;

	@Element(required = false, name = "Id")
	public String id = "";

	@Element(required = false, name = "Position")
	public int position;

	@Element(required = false, name = "Caliber")
	public double caliber;

	@Element(required = false, name = "Angle")
	public double angle;

	@Element(required = false, name = "Transparency")
	public int transparency;

	@Element(required = false, name = "Visible")
	public boolean visible = true;

	/**
	 * The -1 default is all bits set, which new Color(-1, true) reads as opaque white;
	 * OutlineColor defaults the same way.
	 */
	@Element(required = false, name = "Shade")
	public int shade = -1;

	@Element(required = false, name = "ShadeName")
	public String shadeName = "";

	@Element(required = false, name = "OutlineColor")
	public int outlineColor = -1;

	public ToothXML() {
	}

	public ToothXML(Tooth t) {
		this();
		shape = new ToothShapeXML(t);
		id = t.getId();
		position = t.getPosition();
		caliber = t.getCaliber();
		// The stored angle is the total angle, and get() gives it back through setAngleTotal.
		angle = t.getAngleTotal();
		transparency = t.getTransparency();
		visible = t.isVisible();
		// getRGB packs alpha into the top byte; get() rebuilds the colour with hasalpha true, so
		// transparency in the colour survives the round trip.
		shade = t.getShade().getRGB();
		shadeName = t.getShadeName();
		outlineColor = t.m_OutlineColor.getRGB();
	}

	public Tooth get() {
		// Without a Shape element, the tooth has no outline points and keeps the constructor's
		// geometry.
		Tooth t = shape != null ? shape.get() : new Tooth(null);
		t.setId(id);
		t.setPosition(position);
		t.setCaliber(caliber);
		t.setAngleTotal(angle);
		t.setTransparency(transparency);
		t.setVisible(visible);
		t.setShade(new Color(shade, true));
		t.setShadeName(shadeName);
		t.m_OutlineColor = new Color(outlineColor, true);
		// This runs after every other setter, so it works on the fully restored tooth.
		t.updateCenter();
		return t;
	}
}
