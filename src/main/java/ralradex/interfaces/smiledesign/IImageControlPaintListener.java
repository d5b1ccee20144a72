package ralradex.interfaces.smiledesign;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Paints on top of an image control, and hears when its scale changes. */
public interface IImageControlPaintListener {

	/** What a paint call gets: the graphics, the painted area and the image's scale. */
	public static class ImageControlPaintData {
		public Graphics2D g;
		public Rectangle rect;
		public double scale;

		public ImageControlPaintData(Graphics2D g, Rectangle rect, double scale) {
			this.g = g;
			this.rect = rect;
			this.scale = scale;
		}
	}

	void imageContolPaint(ImageControlPaintData paintData);

	void imageContolScale(double scale);
}
