package belsatec.implant;

import java.util.EventObject;

/**
 * A change of a planning model (implants, fixation pins, jaw models...); the id tells which, and
 * the source is the party that changed it.
 */
public class ModelChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** The upper and lower jaw were segmented from the volume (source: the jaw tracking controller). */
	public static final int JAWS_SEGMENTED = 39;

	private final int m_ID;

	public ModelChangeEvent(Object source, int id) {
		super(source);
		m_ID = id;
	}

	public int getID() {
		return m_ID;
	}
}
