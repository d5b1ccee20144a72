// Stand-in for the volume renderer's options (part of the renderer, which is not rebuilt here): a preset goes to the renderer panel.
package torrotor.renderer;

import torrotor.module.ImageController;
import torrotor.ui.VoxelCubeUI;

/** The rendering options of the 3D view. */
public class RendOptions {

	/** Gives the 3D view the preset and shows the views again. */
	public static void setPreset(VoxelCubeUI voxelCubeUI, ImageController imageController, RendererPanelRT rendererPanel, RendPreset preset) {
		if (rendererPanel != null)
			rendererPanel.setPreset(preset);
		if (voxelCubeUI != null)
			voxelCubeUI.repaint();
	}
}
