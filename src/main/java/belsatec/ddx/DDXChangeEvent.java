package belsatec.ddx;

import java.util.EventObject;

/**
 * A change in a DDX table: 201 a case picked in the pending cases, 401 an account picked, 402 a
 * case picked in the bulk case list.
 */
public class DDXChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int m_Id;

	public DDXChangeEvent(Object source, int id) {
		super(source);
		m_Id = id;
	}

	public int getId() {
		return m_Id;
	}
}
