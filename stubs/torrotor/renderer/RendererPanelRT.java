// Stand-in for the volume renderer's panel: the renderer is not rebuilt here; it shows a maximum intensity projection.
package torrotor.renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.imodule.IRxImagingModule;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.ui.VoxelCube;

/**
 * The 3D view of the volume in view. In place of the renderer it shows the volume's frontal
 * maximum intensity projection (the brightest voxel along each line from front to back) under
 * the slices' window and level; the rendering settings are kept but change nothing.
 */
public class RendererPanelRT extends JPanel implements ModuleChangeListener, ImageChangeListener, ModelChangeListener {

	private static final long serialVersionUID = 1L;

	public boolean m_InSelectSubModule;
	public boolean m_InSetCImage;
	public RayTracingPanel m_RayTracingPanel = new RayTracingPanel();

	private final ImageController m_ImageController;
	private final CubeRenderer m_CubeRenderer;
	private int m_Mode;
	private int m_Threshold;
	private double m_Transparency;
	private BufferedImage m_Projection;
	private final java.util.ArrayList<CBoneSegment> m_Segments = new java.util.ArrayList<CBoneSegment>();
	private final java.util.ArrayList<SurfaceOverlayModel> m_SurfaceModels = new java.util.ArrayList<SurfaceOverlayModel>();

	public RendererPanelRT(IRxImagingModule module, ImageController imageController, ActionController actionController, CubeRenderer cubeRenderer,
			boolean enabled) {
		m_ImageController = imageController;
		m_CubeRenderer = cubeRenderer;
		setBackground(Color.BLACK);
		imageController.addImageChangeListener(this);
	}

	public RayTracingPanel getRayTracingPanel() {
		return m_RayTracingPanel;
	}

	public int getMode() {
		return m_Mode;
	}

	public int getThreshold() {
		return m_Threshold;
	}

	public double getTransparency() {
		return m_Transparency;
	}

	/** Takes a preset's mode, threshold and transparency (percent). */
	public void setPreset(RendPreset preset) {
		m_Mode = preset.m_Mode;
		m_Threshold = preset.m_Threshold;
		m_Transparency = preset.m_Transparency / 100.0;
		repaint();
	}

	public void update() {
		repaint();
	}

	public void updateJava3D() {
		repaint();
	}

	public void updateRaytracing() {
		repaint();
	}

	public void updateSwitches() {
		repaint();
	}

	@Override
	public String getUIKey() {
		return "R";
	}

	@Override
	public void moduleChangePerformed(ModuleChangeEvent event) {
		repaint();
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		m_Projection = null;
		repaint();
	}

	/** The surface models are not drawn in the projection; it is shown again. */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		repaint();
	}

	private BufferedImage projection() {
		VoxelCube cube = m_ImageController.getVoxelCube();
		if (cube == null)
			return null;
		int w = cube.getSizeX(), h = cube.getSizeZ(), window = Math.max(1, m_ImageController.getVoxelCubeWindow());
		double low = m_ImageController.getVoxelCubeLevel() - window / 2.0;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int z = 0; z < h; z++) {
			for (int x = 0; x < w; x++) {
				int max = Integer.MIN_VALUE;
				for (int y = 0; y < cube.getSizeY(); y++)
					max = Math.max(max, cube.getVoxel(x, y, z));
				double g = (max - low) * 255.0 / window;
				img.getRaster().setSample(x, z, 0, g <= 0 ? 0 : g >= 255 ? 255 : (int) g);
			}
		}
		return img;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_Projection == null)
			m_Projection = projection();
		if (m_Projection == null)
			return;
		double scale = Math.min(getWidth() / (double) m_Projection.getWidth(), getHeight() / (double) m_Projection.getHeight());
		int w = (int) (m_Projection.getWidth() * scale), h = (int) (m_Projection.getHeight() * scale);
		g.drawImage(m_Projection, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
	}

	/** A segment of the surgery plan to show; the stand-in keeps it only. */
	public void addSegment(CBoneSegment segment) {
		m_Segments.add(segment);
	}

	/** The model of the segment's surface overlay, placed in the view (kept only, as nothing is rendered). */
	public SurfaceOverlayModel addSurfaceOverlayModelToView(CBoneSegment segment, CSurfaceOverlay cso, boolean convert, boolean visible) {
		SurfaceOverlayModel model = new SurfaceOverlayModel(cso, m_ImageController.getPixelSizeMM());
		m_SurfaceModels.add(model);
		return model;
	}
}
