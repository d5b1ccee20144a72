package torrotor.surgery;

import javax.swing.JFrame;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxProgressMonitor;
import sellemex.cloud.ISegmentChangeListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CBoneSegment;
import torrotor.event.ImageChangeEvent;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.VoxelCubeUI;

/**
 * The surgery planning view of the 3D module: the slices of the volume whose bone segments the
 * module's surgery container (held by the action controller) plans, and the 3D view.
 */
public class SurgeryUI extends VoxelCubeUI implements ISegmentChangeListener {

	private static final long serialVersionUID = 1L;

	private final Img3DModule m_Module;
	private final ImageController m_ImageController;
	private final ActionController m_ActionController;
	private final RendererPanelRT m_RendererPanel;
	private final RotationAxis m_MandibleRotationAxis = new RotationAxis();

	public SurgeryUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module, ImageController imageController,
			ActionController actionController, IImagingProxy imagingProxy, IRxApplication app, RxProgressMonitor progressMonitor) {
		super(frame, renderingEnabled, rendererPanel, module, imageController, actionController);
		m_Module = (Img3DModule) module;
		m_ImageController = imageController;
		m_ActionController = actionController;
		m_RendererPanel = rendererPanel;
		if (actionController.getSurgeryContainer() != null)
			actionController.getSurgeryContainer().setSurgeryUI(this);
	}

	/** A volume opened in the module is planned: its segment tree is loaded (the root being the volume). */
	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		SurgeryContainer container = getSurgeryContainer();
		if (event.getID() == ImageChangeEvent.IMAGE_OPENED && container != null && m_ImageController.imageAvailable()
				&& container.getRootSegment() != m_ImageController.getCImage(0))
			container.loadSurgeryData(0);
		super.imageChangePerformed(event);
	}

	public Img3DModule getModule() {
		return m_Module;
	}

	public SurgeryContainer getSurgeryContainer() {
		return m_ActionController.getSurgeryContainer();
	}

	public RendererPanelRT getRenderingPanel() {
		return m_RendererPanel;
	}

	/** The panel that follows the segments' changes: this view. */
	public ISegmentChangeListener getAnalysisPanel() {
		return this;
	}

	/** The slices follow the segment's changes. */
	public void addSlicePanelsToSegmentChangeListener(CBoneSegment segment) {
		segment.addListenerPanel(this);
	}

	public RotationAxis getMandibleRotationAxis() {
		return m_MandibleRotationAxis;
	}

	/** The iso level of the segments' surfaces: the renderer's threshold. */
	public int getRendThreshold() {
		return m_RendererPanel != null ? m_RendererPanel.getThreshold() : 0;
	}

	public void setImageVisible() {
		setVisible(true);
		repaint();
	}

	/** The segment tree (its segments with their annexes) and the operation steps are shown anew. */
	public void refreshTreeNow() {
		SurgeryContainer container = getSurgeryContainer();
		if (container != null && container.getRootSegment() != null)
			container.initTreeModel();
		repaint();
	}

	public void updateOperationStepObjectBrowser() {
		repaint();
	}

	/** The 3D view is taken out when the module is left, and put back when it is entered again. */
	public void closeCanvases() {
		if (m_RendererPanel != null)
			m_RendererPanel.setVisible(false);
	}

	public void recreateCanvasPanel() {
		if (m_RendererPanel != null)
			m_RendererPanel.setVisible(true);
		revalidate();
		repaint();
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_SURGERY;
	}
}
