/*
 * Holds one Implant row as a Serializable value; getImplant returns the exact reference the
 * constructor received.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.Implant;

/** An implant planned in an image. */
public class CImplant implements Serializable {

	private static final long serialVersionUID = 1L;

	private Implant m_Implant;

	public CImplant(Implant implant) {
		m_Implant = implant;
	}

	public Implant getImplant() {
		return m_Implant;
	}
}
