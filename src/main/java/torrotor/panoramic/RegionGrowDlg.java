package torrotor.panoramic;

import java.awt.Color;
import java.awt.geom.Point2D;

/** The region grow settings: the colour scale of the area colouring (stops at look-up table positions 0..255, blue small to red large). */
public class RegionGrowDlg {

	public static Point2D[] m_Points = { new Point2D.Double(0, 0), new Point2D.Double(85, 0), new Point2D.Double(170, 0), new Point2D.Double(255, 0) };
	public static Color[] m_Colors = { Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED };
}
