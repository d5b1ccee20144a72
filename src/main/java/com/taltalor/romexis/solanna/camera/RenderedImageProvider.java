package com.taltalor.romexis.solanna.camera;

import java.awt.image.RenderedImage;

/**
 * Gives the current image of a stream, or null when there is none.
 */
public interface RenderedImageProvider {
	RenderedImage provide();
}
