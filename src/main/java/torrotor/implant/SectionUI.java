package torrotor.implant;

import javax.swing.JFrame;

import belsatec.imodule.IRxImagingModule;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.VoxelCubeUI;

/** The cross-section sub-view of the 3D module, where implants are planned (when implantEnabled). */
public class SectionUI extends VoxelCubeUI {

	private static final long serialVersionUID = 1L;

	public SectionUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, ActionController actionController, boolean implantEnabled) {
		super(frame, renderingEnabled, rendererPanel, module, imageController, actionController);
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_CROSS_SECTION;
	}
}
