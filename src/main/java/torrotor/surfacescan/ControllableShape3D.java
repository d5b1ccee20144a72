package torrotor.surfacescan;

import sellemex.types.SurfaceModel;

/** A surface scan shown in the surface scan view: its model and the image it belongs to. */
public class ControllableShape3D {

	private final SurfaceModel m_SurfaceModel;

	public ControllableShape3D(SurfaceModel surfaceModel) {
		m_SurfaceModel = surfaceModel;
	}

	public SurfaceModel getSurfaceModel() {
		return m_SurfaceModel;
	}

	/** The ID of the scan's image, 0 when the model has none. */
	public int getImageID() {
		return m_SurfaceModel.getOwnerCImage() != null ? m_SurfaceModel.getOwnerCImage().getImageID() : 0;
	}
}
