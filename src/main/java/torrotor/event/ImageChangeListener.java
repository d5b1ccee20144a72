package torrotor.event;

import java.util.EventListener;

/**
 * A part of the 3D module (a sub-view, the findings panel) told when the image controller opens
 * or clears an image.
 */
public interface ImageChangeListener extends EventListener {

	void imageChangePerformed(ImageChangeEvent event);
}
