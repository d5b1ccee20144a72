package torrotor.event;

import java.util.EventObject;

/**
 * Tells a sub-view that the image of its source (the image controller or the module) changed;
 * the id tells what changed.
 */
public class ImageChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** The image of a slot was cleared. */
	public static final int IMAGE_CLEARED = 1;
	/** An image was opened (its volume is ready). */
	public static final int IMAGE_OPENED = 2;
	/** The surface scans of the image are to be shown. */
	public static final int SURFACE_IMAGE_OPENED = 3;
	/** The surface scans were cleared with the image. */
	public static final int SURFACE_IMAGES_CLEARED = 4;
	/** The surgery plan's head orientation, reference coordinates or mandible rotation axis changed. */
	public static final int HEAD_ORIENTATION_RESET = 5;
	public static final int REFERENCE_COORDINATE_CHANGED = 6;
	public static final int MANDIBLE_ROTATION_AXIS_CHANGED = 7;
	/** The surgery plan's head orientation was set. */
	public static final int HEAD_ORIENTATION_CHANGED = 8;

	private final int m_ID;

	public ImageChangeEvent(Object source, int id) {
		super(source);
		m_ID = id;
	}

	public int getID() {
		return m_ID;
	}
}
