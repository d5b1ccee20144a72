package sellemex.cloud;

import java.io.Serializable;

import sellemex.typesg.Implant;

/** An implant of a 2D image as it travels in a cloud case's content XML. */
public class CImplantPOJO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Implant m_Implant;

	public CImplantPOJO(Implant implant) {
		m_Implant = implant;
	}

	public Implant getImplant() {
		return m_Implant;
	}
}
