package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import renvitec.module.PrintModule;
import renvitec.module.XRayModule;
import renvitec.ui.ImgPrintEditor;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import romexis_laf.LAFConstants;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ViewAttrib;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;

/**
 * The explorer of the 3D module: the axial, coronal and sagittal slices of the volume in view
 * through the explorer's cross, and the 3D view. A click in a slice moves the cross there, the
 * mouse wheel and the up and down keys move the slice; the lines of the other slices are drawn
 * as the action controller's display options say.
 */
public class VoxelCubeUI extends AbstractUI implements ImageChangeListener, torrotor.capture.IArtefactCtrl {

	private static final long serialVersionUID = 1L;

	/** Set while the volume is reconstructed again from its data set, with or without HU correction. */
	public boolean m_ReReconstruct;
	public boolean m_HUCorrection;

	private final ImageController m_ImageController;
	private final ActionController m_ActionController;
	private final RendererPanelRT m_RendererPanel;
	private final IRxImagingModule m_Module;
	private final SlicePanel[] m_Panels = new SlicePanel[3];
	private int m_FocusDir = CubeOrientation.DIR_Z;
	/** The renderers told of the view's annotations. */
	protected final LinkedList<RendererPanelRT> m_AnnotationListeners = new LinkedList<RendererPanelRT>();

	/** One slice view: a title and the component that paints the slice. */
	public class SlicePanel extends JPanel {

		private static final long serialVersionUID = 1L;

		final int m_Dir;
		private final SlicePainter m_Painter;

		SlicePanel(int dir, String title) {
			super(new BorderLayout());
			m_Dir = dir;
			m_Painter = new SlicePainter(this);
			JLabel label = new JLabel(title);
			label.setForeground(Color.WHITE);
			add(label, BorderLayout.NORTH);
			add(m_Painter, BorderLayout.CENTER);
			setOpaque(false);
		}

		public JComponent getSlicePanelPainter() {
			return m_Painter;
		}
	}

	/** Paints a slice at the cross, fitted into the component, with the lines of the other two. */
	class SlicePainter extends JComponent {

		private static final long serialVersionUID = 1L;

		private final SlicePanel m_Panel;
		private double m_Scale;
		private int m_OffX, m_OffY;

		SlicePainter(SlicePanel panel) {
			m_Panel = panel;
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					m_FocusDir = m_Panel.m_Dir;
					moveCross(e.getX(), e.getY());
					slicePressed(m_Panel.m_Dir);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					moveCross(e.getX(), e.getY());
				}

				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					m_FocusDir = m_Panel.m_Dir;
					moveSlice(m_Panel.m_Dir, e.getWheelRotation());
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			addMouseWheelListener(mouse);
		}

		private void moveCross(int x, int y) {
			CrossCubeOrientation cross = getCross();
			if (cross == null || m_Scale <= 0)
				return;
			// voxel u is drawn from offX + u * scale to offX + (u + 1) * scale, its centre where the cross line is drawn
			double u = (x - m_OffX) / m_Scale - 0.5, v = (y - m_OffY) / m_Scale - 0.5;
			Point3d p = cross.getCrossPositionInData();
			switch (m_Panel.m_Dir) {
			case CubeOrientation.DIR_X:
				p.y = u;
				p.z = v;
				break;
			case CubeOrientation.DIR_Y:
				p.x = u;
				p.z = v;
				break;
			default:
				p.x = u;
				p.y = v;
			}
			setCross(p);
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
			VoxelCube cube = m_ImageController.getVoxelCube();
			CrossCubeOrientation cross = getCross();
			if (cube == null || cross == null)
				return;
			int dir = m_Panel.m_Dir;
			Point3d p = cross.getCrossPositionInData();
			BufferedImage slice = cube.getSliceImage(dir, getSliceIndex(dir), m_ImageController.getVoxelCubeWindow(),
					m_ImageController.getVoxelCubeLevel());
			m_Scale = Math.min(getWidth() / (double) slice.getWidth(), getHeight() / (double) slice.getHeight());
			int w = (int) (slice.getWidth() * m_Scale), h = (int) (slice.getHeight() * m_Scale);
			m_OffX = (getWidth() - w) / 2;
			m_OffY = (getHeight() - h) / 2;
			g.drawImage(slice, m_OffX, m_OffY, w, h, null);
			// the other two slices' lines: u runs along the slice's width, v along its height
			double u = dir == CubeOrientation.DIR_X ? p.y : p.x;
			double v = dir == CubeOrientation.DIR_Z ? p.y : p.z;
			String vertical = dir == CubeOrientation.DIR_X ? "Y" : "X";
			String horizontal = dir == CubeOrientation.DIR_Z ? "Y" : "Z";
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(1));
			if (m_ActionController == null || m_ActionController.isShowCursor(vertical)) {
				g2.setColor(axisColor(vertical));
				int x = m_OffX + (int) ((u + 0.5) * m_Scale);
				g2.drawLine(x, m_OffY, x, m_OffY + h);
			}
			if (m_ActionController == null || m_ActionController.isShowCursor(horizontal)) {
				g2.setColor(axisColor(horizontal));
				int y = m_OffY + (int) ((v + 0.5) * m_Scale);
				g2.drawLine(m_OffX, y, m_OffX + w, y);
			}
			if (m_ActionController == null || m_ActionController.isShowNumbers(getUIKey())) {
				g2.setColor(Color.WHITE);
				g2.drawString((getSliceIndex(dir) + 1) + " / " + (dir == CubeOrientation.DIR_X ? cube.getSizeX()
						: dir == CubeOrientation.DIR_Y ? cube.getSizeY() : cube.getSizeZ()), 4, getHeight() - 4);
			}
			paintSliceOverlay(g2, dir, m_Scale, m_OffX, m_OffY);
		}
	}

	/** A press in the slice across dir, after the cross was moved there; for the views that draw on the slices. */
	protected void slicePressed(int dir) {
	}

	/** Paints over the slice across dir, whose voxel (u, v) lies at offX + u * scale, offY + v * scale. */
	protected void paintSliceOverlay(Graphics2D g, int dir, double scale, int offX, int offY) {
	}

	private static Color axisColor(String axis) {
		return axis.equals("X") ? Color.RED : axis.equals("Y") ? Color.GREEN : Color.CYAN;
	}

	public VoxelCubeUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, ActionController actionController) {
		super();
		m_ImageController = imageController;
		m_ActionController = actionController;
		m_RendererPanel = rendererPanel;
		m_Module = module;
		setLayout(new GridLayout(2, 2, 2, 2));
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_Panels[CubeOrientation.DIR_Z] = new SlicePanel(CubeOrientation.DIR_Z, "Axial");
		m_Panels[CubeOrientation.DIR_Y] = new SlicePanel(CubeOrientation.DIR_Y, "Coronal");
		m_Panels[CubeOrientation.DIR_X] = new SlicePanel(CubeOrientation.DIR_X, "Sagittal");
		add(m_Panels[CubeOrientation.DIR_Z]);
		add(m_Panels[CubeOrientation.DIR_Y]);
		add(m_Panels[CubeOrientation.DIR_X]);
		add(renderingEnabled && rendererPanel != null ? rendererPanel : new JPanel());
		if (actionController != null)
			actionController.addChangeListener(e -> repaint());
		if (module instanceof Img3DModule) {
			((Img3DModule) module).setControlPanel(getUIKey(), createControlPanel((Img3DModule) module));
			// its first call loads the stored display options of the slice views
			((Img3DModule) module).getUserSettingsDialog();
		}
	}

	/** The view's tools in the module's tool column: the user settings of the slice views; in the explorer, moving the image to another patient. */
	protected JPanel createControlPanel(Img3DModule module) {
		JPanel panel = PanelFactory.createEmptyPanel(1);
		addTool(panel, "User settings", () -> module.getUserSettingsDialog().setVisible(true));
		if (Constant3D.keyOfExplorer(getUIKey()))
			addTool(panel, ResImg.L_MOVE_IMAGE, () -> {
				if (m_ImageController.getCImage() != null)
					module.onMoveImageToOtherPatient(m_ImageController.getCImage());
			});
		return panel;
	}

	protected static void addTool(JPanel panel, String name, Runnable action) {
		JButton button = new JButton(name);
		button.addActionListener(e -> action.run());
		panel.add(button);
	}

	/** The controller of the view's display options. */
	public ActionController getController() {
		return m_ActionController;
	}

	/** The explorer runs no work in the background: it is never busy and segments no jaws. */
	public boolean isBusy() {
		return false;
	}

	public boolean isJawSegmentationInProgress() {
		return false;
	}

	/** The digital cast is made by the AI segmentation of the teeth, which is not part of this program: the user is told. */
	public void onDigitalCast() {
		JOptionPane.showMessageDialog(this, "The digital cast needs the AI tooth segmentation, which is not available", "Digital cast",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** The slices are painted anew with the changed grey values. */
	public void lookupTableChanged() {
		repaint();
	}

	public void addAnnotationListener(RendererPanelRT listener) {
		m_AnnotationListeners.add(listener);
	}

	/** The slice view across the direction. */
	public SlicePanel getPanel(int dir) {
		return m_Panels[dir];
	}

	private CrossCubeOrientation getCross() {
		return m_ImageController.getExplorerOrientations()[0];
	}

	private void setCross(Point3d p) {
		VoxelCube cube = m_ImageController.getVoxelCube();
		p.x = Math.max(0, Math.min(cube.getSizeX() - 1, p.x));
		p.y = Math.max(0, Math.min(cube.getSizeY() - 1, p.y));
		p.z = Math.max(0, Math.min(cube.getSizeZ() - 1, p.z));
		getCross().setCrossPositionInData(p, true);
		repaint();
	}

	/** The index of the slice across dir that is shown: the cross's voxel along dir. */
	public int getSliceIndex(int dir) {
		Point3d p = getCross().getCrossPositionInData();
		return (int) Math.round(dir == CubeOrientation.DIR_X ? p.x : dir == CubeOrientation.DIR_Y ? p.y : p.z);
	}

	/** Moves the slice across dir by steps voxels. */
	public void moveSlice(int dir, int steps) {
		if (m_ImageController.getVoxelCube() == null || getCross() == null)
			return;
		Point3d p = getCross().getCrossPositionInData();
		if (dir == CubeOrientation.DIR_X)
			p.x += steps;
		else if (dir == CubeOrientation.DIR_Y)
			p.y += steps;
		else
			p.z += steps;
		setCross(p);
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		repaint();
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_EXPLORER;
	}

	@Override
	public void moduleChangePerformed(ModuleChangeEvent event) {
		repaint();
	}

	@Override
	public CubeOrientation[] getOrientations() {
		return m_ImageController.getExplorerOrientations();
	}

	@Override
	public void resetView() {
		m_ImageController.resetExplorerOrientations();
		repaint();
	}

	@Override
	public void setSizes() {
		revalidate();
	}

	@Override
	public void keyPressed(int keyCode, boolean shift, boolean alt) {
		if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_PAGE_UP)
			moveSlice(m_FocusDir, shift ? 10 : 1);
		else if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_PAGE_DOWN)
			moveSlice(m_FocusDir, shift ? -10 : -1);
	}

	@Override
	public void keyReleased(int keyCode) {
	}

	@Override
	public boolean canChangeModule() {
		return true;
	}

	@Override
	public void showSubmodule() {
		setVisible(true);
	}

	@Override
	public void hideSubmodule() {
		setVisible(false);
	}

	// The explorer has no editing tools or dialogs of its own yet: nothing to end, cancel or delete.

	@Override
	public void setDefaultEditState() {
	}

	@Override
	public void concludeDialogs() {
	}

	@Override
	public void deleteCurrent() {
	}

	@Override
	public void pressedFB() {
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	/** View attributes of the explorer: the window and level of its slices. */
	public static final int ATTRIB_WINDOW = 34;
	public static final int ATTRIB_LEVEL = 35;

	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int viewID, boolean withCross) {
		LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();
		attribs.add(new ViewAttrib(ATTRIB_WINDOW, Integer.toString(m_ImageController.getVoxelCubeWindow())));
		attribs.add(new ViewAttrib(ATTRIB_LEVEL, Integer.toString(m_ImageController.getVoxelCubeLevel())));
		return attribs;
	}

	/** Takes the planes, window and level of a saved view into the slot's planes (0: the image in view). */
	@Override
	public void setView(int position, CView3d view, boolean repaint, boolean notify) {
		CubeOrientation o = m_ImageController.getExplorerOrientations()[position];
		if (o != null)
			o.setView(view, notify);
		ViewAttrib window = view.getViewAttribute(ATTRIB_WINDOW), level = view.getViewAttribute(ATTRIB_LEVEL);
		if (position == 0 && window != null && level != null)
			m_ImageController.setVoxelCubeWindowLevel(Integer.parseInt(window.getStringValue()), Integer.parseInt(level.getStringValue()));
		if (repaint)
			repaint();
	}

	@Override
	public CView3d createRadiologyView(String finding) {
		CView3d view = new CView3d();
		view.setViewName(finding);
		return view;
	}

	/**
	 * Saves the axial, coronal and sagittal slices at the cross as 2D images of the patient (CT
	 * images: type 5, sub type 2) through the module, which stores them and hands them to the 2D
	 * module; with printing, they go to the print editor instead.
	 */
	@Override
	public void onSave2D(IImagingServices imagingServices, boolean printing, boolean dicom) {
		if (printing) {
			print2D(imagingServices, dicom);
			return;
		}
		VoxelCube cube = m_ImageController.getVoxelCube();
		if (cube == null)
			return;
		LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
		for (int dir : new int[] { CubeOrientation.DIR_Z, CubeOrientation.DIR_Y, CubeOrientation.DIR_X }) {
			int[] size = cube.getSliceSize(dir);
			BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_USHORT_GRAY);
			image.getRaster().setDataElements(0, 0, size[0], size[1], cube.getSlice(dir, getSliceIndex(dir)));
			ImageInfo info = new ImageInfo();
			info.setImageType(5);
			info.setImageSubType(2);
			info.setPixelSize(m_ImageController.getCImage().getImageInfo().getPixelSize());
			CDecodedImage cdimage = new CDecodedImage(info, null);
			cdimage.setImage(image, false);
			cdimages.add(cdimage);
		}
		((Img3DModule) m_Module).process2DImage(cdimages, false, null, false, false, false);
	}

	/** The three slices at the cross, as shown, in the Print tab's editor (with dicom, its DICOM print editor). */
	private void print2D(IImagingServices imagingServices, boolean dicom) {
		VoxelCube cube = m_ImageController.getVoxelCube();
		CImage source = m_ImageController.getCImage();
		if (cube == null || source == null || !(m_Module instanceof Img3DModule))
			return;
		Img3DModule module = (Img3DModule) m_Module;
		IRxApplication app = module.m_App;
		LinkedList<CDecodedImage> slices = new LinkedList<CDecodedImage>();
		for (int dir : new int[] { CubeOrientation.DIR_Z, CubeOrientation.DIR_Y, CubeOrientation.DIR_X }) {
			CDecodedImage slice = new CDecodedImage(new CImage(new ImageInfo(source.getImageInfo()), (byte[]) null));
			slice.setDisplayImage(cube.getSliceImage(dir, getSliceIndex(dir), m_ImageController.getVoxelCubeWindow(), m_ImageController.getVoxelCubeLevel()));
			slices.add(slice);
		}
		XRayModule xray = imagingServices instanceof XRayModule ? (XRayModule) imagingServices : null;
		ImgPrintEditor editor = new ImgPrintEditor(app.getMainFrame(), this, app.getClientWorkstation(), app.getBaseProxy(), app.getImagingProxy(), null,
				dicom, app, null, xray != null ? xray.getImageContext() : null, xray != null ? xray.getImageFrame() : null, xray, module.getPatient(),
				module.getCUser(), slices, null, true);
		app.setSelectedModule(PrintModule.NAME, true);
		SwingUtilities.invokeLater(() -> ((PrintModule) app.getModuleTable().get(PrintModule.NAME)).setPrintEditor(editor, module.getName()));
	}
}
