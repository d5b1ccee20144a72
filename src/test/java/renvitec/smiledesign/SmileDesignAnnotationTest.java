package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import sellemex.types.CAnnotation;

class SmileDesignAnnotationTest {

	private static TeethHolder holder() {
		TeethHolder th = new TeethHolder(null);
		th.setCaliber(0.1);
		th.createDefaultList(0);
		th.setLocation(400, 300);
		return th;
	}

	/**
	 * The teeth holder is stored as annotation 55 with its teeth as children of type 54 and read
	 * back; the shade's name, not stored, comes back as the guide shade of its colour.
	 */
	@Test
	void teethHolderRoundTripsThroughAnnotations() {
		TeethHolder th = holder();
		th.setTeethShade(new Color(224, 206, 172), "A3");
		CAnnotation anno = SmileDesignAnnotation.createTeethHolderAnnotation(th, 7);
		assertEquals(55, anno.getType());
		assertEquals(th.getTeeth().size(), anno.getChildren().size());
		assertEquals(54, anno.getChildren().get(0).getType());

		TeethHolder back = SmileDesignAnnotation.createTeethHolderFromAnnotation(anno);
		assertNotNull(back);
		assertEquals(th.getTeeth().size(), back.getTeeth().size());
		assertEquals(400, back.getLocation().getX(), 0.01);
		assertEquals(300, back.getLocation().getY(), 0.01);

		Tooth t = SmileDesignAnnotation.createToothFromAnnotation(anno.getChildren().get(0));
		assertEquals(new Color(224, 206, 172).getRGB(), t.getShade().getRGB());
		assertEquals("A3", t.getShadeName());
	}

	/** A holder of fewer than 14 readable teeth is not restored. */
	@Test
	void holderWithFewerThanFourteenTeethIsDropped() {
		CAnnotation anno = SmileDesignAnnotation.createTeethHolderAnnotation(holder(), 7);
		while (anno.getChildren().size() > 13)
			anno.getChildren().removeLast();
		assertNull(SmileDesignAnnotation.createTeethHolderFromAnnotation(anno));
	}
}
