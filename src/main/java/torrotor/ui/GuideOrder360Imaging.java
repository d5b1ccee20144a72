/*
 * A guide order with its own title and the fixed recipient 2 inherits all writing and file naming
 * from GuideOrder and does not pass the action controller on.
 */
package torrotor.ui;

import java.awt.Frame;

import sellemex.iclient.I3DImagingServices;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

/** The guide order for the 360 imaging lab (recipient 2). */
public class GuideOrder360Imaging extends GuideOrder {

	private static final long serialVersionUID = 1L;

	public GuideOrder360Imaging(Frame owner, I3DImagingServices module, ImageController imageController, ActionController actionController) {
		super(owner, "Guide order 360 imaging", module, imageController, 2);
	}
}
