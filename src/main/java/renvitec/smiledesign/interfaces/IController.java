package renvitec.smiledesign.interfaces;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Edits a control with the mouse on an image control and paints its handles. */
public interface IController {

	void draw(Graphics2D g, Rectangle rect, double scale);

	void setViewScale(double scale);

	/** Stops listening to the image control. */
	void unregister();
}
