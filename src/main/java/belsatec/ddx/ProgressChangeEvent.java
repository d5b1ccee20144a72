package belsatec.ddx;

import java.util.EventObject;

/** A change in the progress of a DDX transfer, of the given type. */
public class ProgressChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_Type;

	public ProgressChangeEvent(Object source, int type) {
		super(source);
		m_Type = type;
	}
}
