package torrotor.implant;

import java.util.HashMap;

/** The plan of the volume in view: the surface models placed in it (fitted scans, segments), by ID. */
public class ImplantPlanModel {

	private final HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlayModels = new HashMap<Integer, SurfaceOverlayModel>();

	public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlayModels() {
		return m_SurfaceOverlayModels;
	}
}
