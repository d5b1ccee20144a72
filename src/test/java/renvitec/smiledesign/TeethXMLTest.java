/*
 * Round-trips teeth holders through Simple XML, and checks tooth ordering and calibration scaling.
 * placedHolder takes default set 2 and changes its location, rotation, scale and transparency, so
 * a round trip that lost any of them would show. The library form, TeethHolderSetXML, must keep
 * each tooth's bounds, visibility and number. The template form, TeethSetXML, stores tooth
 * positions relative to the middle point.
 */
package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.xml.TeethHolderSetXML;
import renvitec.smiledesign.xml.TeethHolderXML;
import renvitec.smiledesign.xml.TeethSetXML;

class TeethXMLTest {

	private static TeethHolder placedHolder() {
		TeethHolder th = new TeethHolder(null);
		th.setCaliber(0.05);
		th.createDefaultList(2);
		th.setLocation(400, 300);
		// Rotation by 0.1 and scaling by 1.5 each follow their preparing call, calcRotatePoint and
		// preScale.
		th.calcRotatePoint();
		th.rotate(0.1);
		th.preScale();
		th.scale(1.5);
		th.setTransparency(30);
		return th;
	}

	private static <T> T roundTrip(Object xml, Class<T> type) throws Exception {
		// AnnotationStrategy lets converter annotations on the XML classes apply; one serializer
		// writes to a string and reads it back.
		Serializer serializer = new Persister(new AnnotationStrategy());
		StringWriter w = new StringWriter();
		serializer.write(xml, w);
		return serializer.read(type, w.toString());
	}

	@Test
	void teethHolderLibraryRoundTripKeepsEveryTooth() throws Exception {
		TeethHolder th = placedHolder();
		TeethHolderSetXML set = roundTrip(new TeethHolderSetXML(th), TeethHolderSetXML.class);
		TeethHolder back = set.getItems().get(0);

		assertEquals(14, back.getTeeth().size());
		assertEquals(th.getUUID(), back.getUUID());
		assertEquals(30, back.getTransparency());
		assertEquals(0.05, back.getCaliber(), 1e-9);
		// The middle point is compared exactly, with no tolerance.
		assertEquals(th.MiddlePoint, back.MiddlePoint);
		for (int i = 0; i < 14; i++) {
			Tooth a = th.getTooth(i), b = back.getTooth(i);
			assertEquals(a.getBounds2D(), b.getBounds2D());
			assertEquals(a.isVisible(), b.isVisible());
			assertEquals(a.getToothNumber("FDI"), b.getToothNumber("FDI"));
		}
	}

	@Test
	void teethTemplateIsStoredRelativeToTheMiddlePoint() throws Exception {
		TeethHolder th = placedHolder();
		TeethSetXML set = roundTrip(new TeethSetXML(th), TeethSetXML.class);
		TeethHolder template = set.getTeethHolder();

		assertEquals(14, template.getTeeth().size());
		Tooth a = th.getTooth(6), b = template.getTooth(6);
		// Template positions are the original location less the middle point; e.g. a tooth at x
		// 420 with the middle at 400 comes back at 20.
		assertEquals(a.getLocation().getX() - th.MiddlePoint.getX(), b.getLocation().getX(), 1e-6);
		assertEquals(a.getLocation().getY() - th.MiddlePoint.getY(), b.getLocation().getY(), 1e-6);
		// Template teeth get an id of the form Tooth:<index>.
		assertEquals("Tooth:6", b.getId());
	}

	@Test
	void orderTeethNumbersFromLeftToRight() {
		TeethHolder th = placedHolder();
		ArrayList<IControl> teeth = th.getTeeth();
		// The list from getTeeth is reversed in place, and the loop below reads that same list, so
		// OrderTeeth must sort it back by centre x.
		Collections.reverse(teeth);
		th.OrderTeeth();
		for (int i = 1; i < 14; i++)
			assertTrue(((Tooth) teeth.get(i - 1)).getCenter().getX() < ((Tooth) teeth.get(i)).getCenter().getX());
		// After ordering, index 0 carries FDI 17, index 7 FDI 21 and index 13 ADA 15; the leftmost
		// tooth is hidden.
		assertEquals(17, th.getTooth(0).getToothNumber("FDI"));
		assertEquals(21, th.getTooth(7).getToothNumber("FDI"));
		assertEquals(15, th.getTooth(13).getToothNumber("ADA"));
		assertFalse(th.getTooth(0).isVisible());
	}

	/** A calibrated photo resizes new teeth so that they keep their millimetres; the scale itself stays. */
	@Test
	void calibrationPrescaleKeepsTheTeethMillimetres() {
		TeethHolder th = new TeethHolder(null);
		th.createDefaultList(0);
		th.setLocation(400, 300);
		// Both widths are read before any caliber is set, as the baseline.
		double widthPx = th.getTooth(6).getToothWidth(), widthMm = th.getTooth(6).getBoxWidth();
		th.setCaliber(0.05);
		th.preScale();
		// Caliber 0.05 doubles the pixel width while the millimetre width stays within 0.05; the
		// holder's scale stays 1 and its location stays put.
		assertEquals(2 * widthPx, th.getTooth(6).getToothWidth(), 0.5);
		assertEquals(widthMm, th.getTooth(6).getBoxWidth(), 0.05);
		assertEquals(1.0, th.getScale(), 1e-9);
		assertEquals(400, th.getLocation().getX(), 1e-9);
		// A second preScale leaves the width unchanged, so repeated calls do not compound.
		th.preScale();
		assertEquals(2 * widthPx, th.getTooth(6).getToothWidth(), 0.5);
	}
}
