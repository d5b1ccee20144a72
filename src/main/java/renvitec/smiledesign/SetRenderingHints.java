/*
 * Puts one fixed set of quality rendering hints on a Graphics2D: antialiased shapes and text,
 * bilinear image scaling, quality rendering and colour, and pure strokes.
 */
package renvitec.smiledesign;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** The quality rendering hints that smile design images are drawn with. */
public class SetRenderingHints {

	/**
	 * Hints stay on the g2 they are set on, so each graphics copy made with create() needs its own
	 * call.
	 */
	public static void setRenderingHints(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}
}
