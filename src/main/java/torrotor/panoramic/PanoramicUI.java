package torrotor.panoramic;

import javax.swing.JFrame;

import belsatec.imodule.IRxImagingModule;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.VoxelCubeUI;

/**
 * The panoramic sub-view of the 3D module: the volume's slices in the panoramic planes of the
 * image controller.
 */
public class PanoramicUI extends VoxelCubeUI {

	private static final long serialVersionUID = 1L;

	public PanoramicUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, ActionController actionController) {
		super(frame, renderingEnabled, rendererPanel, module, imageController, actionController);
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_PANORAMIC;
	}
}
