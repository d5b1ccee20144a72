/*
 * Passes a transparency setting through to the intraoral overlay; as a controller it draws no
 * handles and holds no listeners, so its view scale and unregister calls do nothing.
 */
package renvitec.smiledesign.controllers;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.interfaces.IController;

/** Edits the intraoral overlay; its transparency slider goes to the overlay. */
public class RotateAndScaleController implements IController {

	private final IntraImageOverlay m_Overlay;

	public RotateAndScaleController(IntraImageOverlay overlay) {
		m_Overlay = overlay;
	}

	public void setTransparency(int transparency) {
		// The overlay repaints its own image control when it has one.
		m_Overlay.setTransparency(transparency);
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
	}

	@Override
	public void setViewScale(double scale) {
	}

	@Override
	public void unregister() {
	}
}
