package torrotor.surfacescan;

import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import torrotor.module.ImageController;

/**
 * The surface scans of the 3D module: the scan in view (an image of type 8) and the surface
 * models shown, either the scan's own or the face scans placed on the volume in view by its
 * overlays.
 */
public class SurfaceController {

	private final ImageController m_ImageController;
	private CImage m_CurrentScan;
	private ArrayList<SurfaceModel> m_SurfaceModels;

	public SurfaceController(ImageController imageController) {
		m_ImageController = imageController;
	}

	public CImage getCurrentScan() {
		return m_CurrentScan;
	}

	public void setCImage(CImage scan) {
		m_CurrentScan = scan;
	}

	/** Whether a scan is in view. */
	public boolean imageAvailable() {
		return m_CurrentScan != null;
	}

	/** The models shown; null until they are loaded. */
	public ArrayList<SurfaceModel> getSurfaceModels() {
		return m_SurfaceModels;
	}

	public boolean hasSurfaceModels() {
		return m_SurfaceModels != null && !m_SurfaceModels.isEmpty();
	}

	public void clearSurfaceModels() {
		m_SurfaceModels = null;
		m_CurrentScan = null;
	}

	/** Adds the model of an imported face scan. */
	public void addOverlay(CImage scan) {
		if (m_SurfaceModels == null)
			m_SurfaceModels = new ArrayList<SurfaceModel>();
		m_SurfaceModels.add(new SurfaceModel(scan));
	}

	/**
	 * Loads the models: the scan's own when a scan is given, else one for each enabled overlay
	 * (type 1) of the volume in view, made of the face scan it names and placed as it says.
	 */
	public void loadSurfaceModels(CImage scan) {
		m_SurfaceModels = new ArrayList<SurfaceModel>();
		if (scan != null) {
			if (!scan.getActiveCSurfaceOverlays().isEmpty())
				m_SurfaceModels.add(new SurfaceModel(scan));
			return;
		}
		CImage volume = m_ImageController.getCImage();
		if (volume == null || m_ImageController.getImagingProxy() == null)
			return;
		try {
			LinkedList<Overlay> overlays = m_ImageController.getImagingProxy().getOverlays(volume.getImageID());
			for (Overlay o : overlays) {
				if (o.getType() != 1 || o.getEnabled() != 1)
					continue;
				ImageInfo info = new ImageInfo();
				info.setImageID(o.getPfImageID());
				SurfaceModel sm = new SurfaceModel(m_ImageController.getImagingProxy().getCImage(info, false, false));
				sm.setOverlay(o);
				m_SurfaceModels.add(sm);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceController: the surface models of the volume could not be read", e);
		}
	}
}
