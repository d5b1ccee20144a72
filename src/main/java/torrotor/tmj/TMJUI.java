package torrotor.tmj;

import javax.swing.JFrame;

import belsatec.imodule.IRxImagingModule;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.VoxelCubeUI;

/** The TMJ sub-view of the 3D module: the joints are looked at in the volume's slices. */
public class TMJUI extends VoxelCubeUI {

	private static final long serialVersionUID = 1L;

	public TMJUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, ActionController actionController) {
		super(frame, renderingEnabled, rendererPanel, module, imageController, actionController);
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_TMJ;
	}
}
