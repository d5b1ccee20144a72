package torrotor.jawtracking;

import javax.swing.JFrame;

import belsatec.imodule.IRxImagingModule;
import sellemex.types.CImage;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.VoxelCubeUI;

/**
 * The jaw tracking view of the 3D module: the slices of the volume whose jaws are tracked, with
 * the tracking of the jaw tracking controller.
 */
public class JawTrackingUI extends VoxelCubeUI {

	private static final long serialVersionUID = 1L;

	private final ImageController m_ImageController;
	private final JawTrackingController m_JawTrackingController;

	public JawTrackingUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, ActionController actionController, JawTrackingController jawTrackingController) {
		super(frame, renderingEnabled, rendererPanel, module, imageController, actionController);
		m_ImageController = imageController;
		m_JawTrackingController = jawTrackingController;
	}

	/** The volume the jaws are tracked in, null when none is open. */
	public CImage getCurrentScan() {
		return m_ImageController.imageAvailable() ? m_ImageController.getCImage() : null;
	}

	/** Starts the view afresh: no segmentation of an earlier volume is kept unless tracking goes on. */
	public void initialize() {
		if (!m_JawTrackingController.isTracking() && !m_JawTrackingController.isSegmenting())
			m_JawTrackingController.resetSegmentationData();
	}

	/** Shows the slices of the volume. */
	public void openDefaultPanels() {
		resetView();
	}

	/** Lays the view out anew when the module is entered again. */
	public void recreateCanvasPanel() {
		revalidate();
		repaint();
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_JAW_TRACKING;
	}

	@Override
	public boolean canChangeModule() {
		return !m_JawTrackingController.isSegmenting();
	}
}
