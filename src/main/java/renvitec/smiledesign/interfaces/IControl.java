package renvitec.smiledesign.interfaces;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A smile design object drawn over an image (teeth holder, tooth, smile area, intraoral overlay).
 * It keeps image pixel coordinates; draw gets a graphics already in those coordinates, the painted
 * area and the view's zoom, which only sizes strokes and handles.
 */
public interface IControl {

	void draw(Graphics2D g, Rectangle rect, double scale);

	void setViewScale(double scale);

	boolean isSelected();

	void setSelected(boolean selected);

	boolean isVisible();

	void setVisible(boolean visible);

	void setTransparency(int transparency);

	void cleanup();
}
