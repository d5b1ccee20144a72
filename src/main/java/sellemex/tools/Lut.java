package sellemex.tools;

import java.awt.Color;
import java.awt.geom.Point2D;

public class Lut {

	/**
	 * Fills the look-up table (RGB) with colours blended linearly between the stops: the stop's
	 * point x is its position in the table (0..length-1), its colour the one of the same index.
	 */
	public static void calculatePseudoLUT(int[] lut, Point2D[] points, Color[] colors) {
		for (int i = 0; i < lut.length; i++) {
			int s = 0;
			while (s < points.length - 2 && i > points[s + 1].getX())
				s++;
			double x0 = points[s].getX(), x1 = points[Math.min(s + 1, points.length - 1)].getX();
			double f = x1 > x0 ? Math.max(0, Math.min(1, (i - x0) / (x1 - x0))) : 0;
			Color a = colors[s], b = colors[Math.min(s + 1, colors.length - 1)];
			lut[i] = new Color((int) Math.round(a.getRed() + f * (b.getRed() - a.getRed())), (int) Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
					(int) Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue()))).getRGB();
		}
	}
}
