package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Point3d;

import belsatec.imodule.IRxImagingModule;
import sellemex.math.RxVector3;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;

/**
 * The panoramic sub-view of the 3D module: the volume's slices in the panoramic planes of the
 * image controller. "Draw curve" starts a panoramic curve: each press in the axial view adds a
 * control point, and the panoramic image along the curve (the volume's columns under it, averaged
 * over the curve's thickness) takes the coronal view's place; "End curve" ends the drawing.
 */
public class PanoramicUI extends VoxelCubeUI {

	private static final long serialVersionUID = 1L;

	private final ImageController m_ImageController;
	private final LinkedList<Point> m_ControlPoints = new LinkedList<Point>();
	private boolean m_Drawing;
	private PanoramicCurve m_Curve;
	private BufferedImage m_PanoramicImage;

	public PanoramicUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, ActionController actionController) {
		super(frame, renderingEnabled, rendererPanel, module, imageController, actionController);
		m_ImageController = imageController;
		JPanel panoramic = new JPanel(new BorderLayout());
		panoramic.setOpaque(false);
		JLabel title = new JLabel("Panoramic");
		title.setForeground(Color.WHITE);
		panoramic.add(title, BorderLayout.NORTH);
		panoramic.add(new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, getWidth(), getHeight());
				BufferedImage image = m_PanoramicImage;
				if (image == null)
					return;
				double scale = Math.min(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight());
				int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
				g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
			}
		}, BorderLayout.CENTER);
		remove(getPanel(CubeOrientation.DIR_Y));
		add(panoramic, 1);
	}

	@Override
	protected JPanel createControlPanel(Img3DModule module) {
		JPanel panel = super.createControlPanel(module);
		addTool(panel, "Draw curve", () -> startCurve());
		addTool(panel, "End curve", () -> m_Drawing = false);
		return panel;
	}

	/** Starts a new curve: the presses in the axial view give its points. */
	public void startCurve() {
		m_ControlPoints.clear();
		m_Curve = null;
		m_PanoramicImage = null;
		m_Drawing = true;
		repaint();
	}

	@Override
	protected void slicePressed(int dir) {
		if (!m_Drawing || dir != CubeOrientation.DIR_Z || m_ImageController.getVoxelCube() == null)
			return;
		Point3d p = m_ImageController.getExplorerOrientations()[0].getCrossPositionInData();
		m_ControlPoints.add(new Point((int) Math.round(p.x), (int) Math.round(p.y)));
		m_Curve = new PanoramicCurve("panoramic", false, m_ImageController.getPixelSizeMM(), m_ImageController.getPanoramicOrientations()[0]);
		m_Curve.setThickness(0.1 * m_ImageController.getDefaultThicknessValue("PP"));
		m_Curve.createPanoramicCurve(m_ControlPoints);
		m_PanoramicImage = m_ControlPoints.size() > 1 ? createPanoramicImage() : null;
		repaint();
	}

	/** The volume's columns under the curve's points, side by side, each the mean over the parallel curves within the thickness. */
	private BufferedImage createPanoramicImage() {
		VoxelCube cube = m_ImageController.getVoxelCube();
		int half = (int) Math.round(m_Curve.m_Thickness / Math.max(1e-6, m_Curve.m_PixelSize) / 2);
		ArrayList<ArrayList<RxVector3[]>> curves = new ArrayList<ArrayList<RxVector3[]>>();
		for (int k = -half; k <= half; k++)
			curves.add(m_Curve.getVec3Spline(m_Curve.getCurrentSplineIndex() + k));
		int width = curves.get(0).size(), height = cube.getSizeZ();
		double low = m_ImageController.getVoxelCubeLevel() - m_ImageController.getVoxelCubeWindow() / 2.0;
		int window = Math.max(1, m_ImageController.getVoxelCubeWindow());
		BufferedImage image = new BufferedImage(Math.max(1, width), height, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < width; i++) {
			for (int z = 0; z < height; z++) {
				double sum = 0;
				int n = 0;
				for (ArrayList<RxVector3[]> curve : curves) {
					RxVector3 c = curve.get(i)[0];
					int x = (int) Math.round(c.x), y = (int) Math.round(c.y);
					if (x >= 0 && y >= 0 && x < cube.getSizeX() && y < cube.getSizeY()) {
						sum += cube.getVoxel(x, y, z);
						n++;
					}
				}
				double g = n == 0 ? 0 : (sum / n - low) * 255.0 / window;
				image.getRaster().setSample(i, z, 0, g <= 0 ? 0 : g >= 255 ? 255 : (int) g);
			}
		}
		return image;
	}

	@Override
	protected void paintSliceOverlay(Graphics2D g, int dir, double scale, int offX, int offY) {
		if (dir != CubeOrientation.DIR_Z || m_Curve == null)
			return;
		g.setColor(Color.YELLOW);
		Path2D path = new Path2D.Double();
		for (RxVector3[] p : m_Curve.getVec3Spline(m_Curve.getCurrentSplineIndex())) {
			double x = offX + (p[0].x + 0.5) * scale, y = offY + (p[0].y + 0.5) * scale;
			if (path.getCurrentPoint() == null)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		g.draw(path);
		for (Point p : m_ControlPoints)
			g.fillOval(offX + (int) ((p.x + 0.5) * scale) - 3, offY + (int) ((p.y + 0.5) * scale) - 3, 6, 6);
	}

	/** The curve drawn, null before two points. */
	public PanoramicCurve getPanoramicCurve() {
		return m_ControlPoints.size() > 1 ? m_Curve : null;
	}

	/** The panoramic image along the curve (x along the curve, y the volume's frames), null before two points. */
	public BufferedImage getPanoramicImage() {
		return m_PanoramicImage;
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_PANORAMIC;
	}
}
