package renvitec.smiledesign.controls;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * The built-in teeth sets: 14 upper teeth (second molar to second molar) in one of five outline
 * styles, sized in millimetres from average tooth widths and seen from the front.
 */
public class TeethLibraryDefault {

	public static final int STYLE_STANDARD = 0;
	public static final int STYLE_TRIANGULAR = 1;
	public static final int STYLE_OVAL = 2;
	public static final int STYLE_RECTANGULAR = 3;
	public static final int STYLE_SQUARE = 4;

	/** Mesio-distal width and crown height (mm) from the central incisor (0) to the second molar (6). */
	private static final double[] WIDTH = { 8.5, 6.6, 7.6, 7.0, 6.7, 10.0, 9.0 };
	private static final double[] HEIGHT = { 10.5, 9.0, 10.0, 8.5, 7.5, 7.0, 6.5 };
	/** How much of the width a frontal view shows, the arch turning away towards the back. */
	private static final double[] FRONTAL = { 1.0, 0.85, 0.65, 0.55, 0.5, 0.45, 0.35 };
	/** Neck and incisal widths (parts of the box width) and the corner sharpness per style. */
	private static final double[][] STYLE = { { 0.8, 1.0, 4 }, { 0.55, 1.0, 4 }, { 0.9, 0.9, 2 }, { 1.0, 1.0, 7 }, { 1.0, 1.0, 5 } };
	private static final int POINTS = 16;

	/** The fixed id of a default set, so a library selection finds it again. */
	public static UUID getUUID(int style) {
		return UUID.nameUUIDFromBytes(("smile-design-default-teeth-" + style).getBytes());
	}

	/**
	 * The default teeth for style, in pixels of the given caliber (mm per pixel), located relative
	 * to the middle point (0,0) on the incisal line of the central incisors.
	 */
	public static ArrayList<Tooth> createTeeth(int style, double caliber) {
		double[] st = STYLE[style >= 0 && style < STYLE.length ? style : 0];
		ArrayList<Tooth> teeth = new ArrayList<>();
		double[] x = new double[7];
		double edge = 0;
		for (int k = 0; k < 7; k++) {
			x[k] = edge + WIDTH[k] * FRONTAL[k] / 2;
			edge += WIDTH[k] * FRONTAL[k];
		}
		for (int pos = 0; pos < 14; pos++) {
			int k = pos < 7 ? 6 - pos : pos - 7;
			double w = WIDTH[k] * FRONTAL[k] / caliber;
			double h = HEIGHT[k] * (style == STYLE_SQUARE ? 0.85 : style == STYLE_RECTANGULAR ? 1.1 : 1.0) / caliber;
			double cx = (pos < 7 ? -x[k] : x[k]) / caliber;
			// the incisal line rises towards the back of the arch
			double incisal = -0.12 * k * k / caliber;
			Tooth t = new Tooth(null);
			t.setCaliber(caliber);
			t.setPosition(pos);
			t.setId(String.format("Tooth:%d", pos));
			t.setPoints(outline(st, w, h));
			t.setLocation(cx, incisal - h / 2);
			t.setVisible(pos >= 2 && pos <= 11);
			t.updatePoints();
			teeth.add(t);
		}
		return teeth;
	}

	/** Points around a box w x h whose width runs from the neck (top) to the incisal edge. */
	private static Point2D[] outline(double[] st, double w, double h) {
		Point2D[] p = new Point2D[POINTS];
		double e = 2.0 / st[2];
		for (int i = 0; i < POINTS; i++) {
			double a = 2 * Math.PI * i / POINTS;
			double c = Math.cos(a), s = Math.sin(a);
			double y = Math.signum(s) * Math.pow(Math.abs(s), e) * h / 2;
			double part = st[0] + (st[1] - st[0]) * (y / h + 0.5);
			double x = Math.signum(c) * Math.pow(Math.abs(c), e) * part * w / 2;
			p[i] = new Point2D.Double(x, y);
		}
		return p;
	}

	/** Moves the tooth's offset into its location. */
	public static void convertToothOffset(Tooth t) {
		t.setLocation(t.getLocation().getX() + t.getOffsetX(), t.getLocation().getY() + t.getOffsetY());
		t.setOffsetX(0);
		t.setOffsetY(0);
	}

	/** A source line of a teeth table entry: position, location, scale and outline points. */
	public static String dumpLibraryShapeToString(Tooth t) {
		return dump(t, t.getLocation().getX(), t.getLocation().getY());
	}

	/** As dumpLibraryShapeToString, the location taken relative to the holder's middle point. */
	public static String dumpLibraryShapeToString2(TeethHolder th, Tooth t) {
		return dump(t, t.getLocation().getX() - th.MiddlePoint.getX(), t.getLocation().getY() - th.MiddlePoint.getY());
	}

	private static String dump(Tooth t, double x, double y) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.ROOT, "    new ToothStruct(%d, %f, %f, %f, new double[] {", t.getPosition(), x, y, t.getScale()));
		for (int i = 0; i < t.Points.length; i++)
			sb.append(String.format(Locale.ROOT, "%s%f, %f", i == 0 ? " " : ", ", t.Points[i].getX(), t.Points[i].getY()));
		sb.append(" }),\n");
		return sb.toString();
	}
}
