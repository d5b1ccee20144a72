package torrotor.implant;

import sellemex.types.CImplant;

/** An implant of the plan. Its stored row names the implant only; it holds no abutment and no surface. */
public class ImplantModel extends OverlayModel {

	private final CImplant m_CImplant;

	public ImplantModel(CImplant cimplant) {
		m_CImplant = cimplant;
	}

	public CImplant getCImplant() {
		return m_CImplant;
	}

	public boolean hasAbutment() {
		return false;
	}

	public OverlayModel getAbutmentModel() {
		return null;
	}
}
