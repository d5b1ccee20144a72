package torrotor.event;

import java.util.EventObject;

/**
 * Tells a sub-view that the image of its source (the image controller or the module) changed;
 * the id tells what changed.
 */
public class ImageChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;

	public ImageChangeEvent(Object source, int id) {
		super(source);
		m_ID = id;
	}

	public int getID() {
		return m_ID;
	}
}
