package torrotor.implant;

import javax.swing.JFrame;
import javax.swing.JPanel;

import belsatec.imodule.IRxImagingModule;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCubeUI;

/** The cross-section sub-view of the 3D module, where implants are planned (when implantEnabled). */
public class SectionUI extends VoxelCubeUI {

	private static final long serialVersionUID = 1L;

	public SectionUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, ActionController actionController, boolean implantEnabled) {
		super(frame, renderingEnabled, rendererPanel, module, imageController, actionController);
	}

	/** The HU value at the cross, the intraoral scan fit and, with implants (feature 104), the implant library, properties and abutments. */
	@Override
	protected JPanel createControlPanel(Img3DModule module) {
		JPanel panel = super.createControlPanel(module);
		addTool(panel, "HU value", () -> module.getHUDlg().setVisible(true));
		addTool(panel, ResImg3D.L_FIT_MODEL, () -> module.onImportIOS(null));
		if (module.getFeatureQueryHelper().isImplantEnabled()) {
			addTool(panel, "Implant library", () -> module.getImplantLibraryDialog().setVisible(true));
			addTool(panel, "Implant properties", () -> module.getImplantPropertiesDialog().setVisible(true));
			addTool(panel, "Abutments", () -> module.getAbutmentDialog().setVisible(true));
		}
		return panel;
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_CROSS_SECTION;
	}
}
