package belsatec.tools;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;

/** Pictures of images as a view paints them. */
public class ImagePaintTools {

	/** The shown picture of cd painted by view at full size, with whatever the view paints over it. */
	public static BufferedImage getPaintedImage(CDecodedImage cd, ImageView view) {
		BufferedImage shown = cd.getDisplayImage(true);
		if (shown == null)
			return null;
		BufferedImage out = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		view.setZoomToFit(false);
		view.setZoomFactor(1.0);
		view.setOffset(new Point(0, 0));
		view.setSize(shown.getWidth(), shown.getHeight());
		Graphics2D g = out.createGraphics();
		view.paint(g);
		g.dispose();
		return out;
	}
}
