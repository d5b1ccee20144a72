package torrotor.surfacescan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import javafx.concurrent.Task;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.vecmath.Point3f;

import com.lansazo.dicom.AttributeList;

import belsatec.imodule.IRxImagingModule;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.IImagingServices;
import sellemex.model_3d_export.ObjFileWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ViewAttrib;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

/**
 * The surface scan view of the 3D module: the list of the surface models of the surface
 * controller (face scans, intraoral scans) beside the 3D view. The selected scan is the one the
 * module exports: as a face scan (its original file), OBJ, STL, PLY or DICOM.
 */
public class SurfaceScanUI extends AbstractUI implements ImageChangeListener {

	private static final long serialVersionUID = 1L;

	/** Export types (as ExportSurfaceScanDlg gives them). */
	public static final int TYPE_PRO = 0, TYPE_OBJ = 1, TYPE_STL = 2, TYPE_PLY = 3, TYPE_DICOM_STL = 100, TYPE_DICOM_PLY = 101;

	private final ImageController m_ImageController;
	private final SurfaceController m_SurfaceController;
	private final DefaultListModel<String> m_Names = new DefaultListModel<String>();
	private final JList<String> m_List = new JList<String>(m_Names);
	private final ArrayList<ControllableShape3D> m_Shapes = new ArrayList<ControllableShape3D>();

	public SurfaceScanUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, SurfaceController surfaceController, ActionController actionController) {
		super();
		setLayout(new BorderLayout());
		m_ImageController = imageController;
		m_SurfaceController = surfaceController;
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane list = new JScrollPane(m_List);
		JPanel tools = new JPanel(new BorderLayout());
		tools.setOpaque(false);
		tools.add(list, BorderLayout.CENTER);
		if (module instanceof Img3DModule) {
			// the order form of a printed face model of the selected scan
			JButton order = new JButton("Face model order");
			order.addActionListener(e -> {
				SurfaceModel sm = getSurfaceModel();
				if (sm != null)
					((Img3DModule) module).onCreateProModelOrder(sm.getOwnerCImage());
			});
			tools.add(order, BorderLayout.SOUTH);
		}
		ScanPanel panel = new ScanPanel(renderingEnabled);
		SurfaceCanvas3D canvas = new SurfaceCanvas3D(tools);
		if (renderingEnabled && rendererPanel != null)
			panel.addPanels(rendererPanel, canvas);
		else
			panel.m_ContainerS.add(canvas);
		panel.restorePanels(new Dimension(m_ControlPanelWidth, 0), renderingEnabled);
		add(panel, BorderLayout.CENTER);
	}

	/** The scan mode's panel: the scans at the left, the 3D view at the right. */
	private class ScanPanel extends SurfaceModulePanel {

		private static final long serialVersionUID = 1L;

		ScanPanel(boolean renderingEnabled) {
			super(SurfaceScanUI.this, renderingEnabled);
			setLayout(new BorderLayout());
			m_ContainerR.setLayout(new BorderLayout());
		}

		@Override
		public void restorePanels(Dimension size, boolean renderingEnabled) {
			m_ContainerS.setPreferredSize(new Dimension(size.width, size.height));
			add(m_ContainerS, BorderLayout.WEST);
			add(m_ContainerR, BorderLayout.CENTER);
			revalidate();
		}
	}

	/** Lists the surface controller's models anew. */
	void updateShapes() {
		m_Shapes.clear();
		m_Names.clear();
		if (m_SurfaceController.getSurfaceModels() != null) {
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				ControllableShape3D shape = new ControllableShape3D(sm);
				m_Shapes.add(shape);
				m_Names.addElement(Integer.toString(shape.getImageID()));
			}
		}
	}

	/** The models go with their image (the module drops them itself only while this view is not built). */
	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		if (event.getID() == ImageChangeEvent.SURFACE_IMAGES_CLEARED)
			m_SurfaceController.clearSurfaceModels();
		updateShapes();
	}

	public boolean isShapeSelected() {
		return m_List.getSelectedIndex() >= 0;
	}

	/** Selects the first scan when none is selected. */
	public void setSelected() {
		if (!isShapeSelected() && !m_Shapes.isEmpty())
			m_List.setSelectedIndex(0);
	}

	/** The image ID of the selected scan, -1 when none is selected. */
	public int getCImageIDForSelected() {
		return isShapeSelected() ? m_Shapes.get(m_List.getSelectedIndex()).getImageID() : -1;
	}

	/** The selected scan, or the only one; else null. */
	public ControllableShape3D getSelectedOrOnlyShape() {
		if (isShapeSelected())
			return m_Shapes.get(m_List.getSelectedIndex());
		return m_Shapes.size() == 1 ? m_Shapes.get(0) : null;
	}

	public ControllableShape3D getControllableShapeWithImageId(int imageID) {
		for (ControllableShape3D shape : m_Shapes) {
			if (shape.getImageID() == imageID)
				return shape;
		}
		return null;
	}

	public SurfaceModel getSurfaceModel() {
		ControllableShape3D shape = getSelectedOrOnlyShape();
		return shape != null ? shape.getSurfaceModel() : null;
	}

	/** PROFACE for a face scan, null for other scans or none. */
	public SurfaceModel.SurfaceType getSurfaceType() {
		SurfaceModel sm = getSurfaceModel();
		return sm != null && sm.isGridBasedProface() ? SurfaceModel.SurfaceType.PROFACE : null;
	}

	/** A scan can be exported when its mesh is loaded. */
	public boolean isShapeExportable() {
		SurfaceModel sm = getSurfaceModel();
		return sm != null && sm.getShape3D() != null;
	}

	public ArrayList<Integer> getSurfaceScansImageIDs(boolean visibleOnly) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (CImage cimage : getSurfaceScansImages(visibleOnly))
			ids.add(cimage.getImageID());
		return ids;
	}

	public ArrayList<CImage> getSurfaceScansImages(boolean visibleOnly) {
		ArrayList<CImage> images = new ArrayList<CImage>();
		for (ControllableShape3D shape : m_Shapes) {
			SurfaceModel sm = shape.getSurfaceModel();
			if (sm.getOwnerCImage() != null && (!visibleOnly || sm.isVisible()))
				images.add(sm.getOwnerCImage());
		}
		return images;
	}

	/** Exports the selected (or only) scan; see the other form. */
	public String exportSurfaceScan(String path, String name, int exportType, boolean useActiveOverlayOffset, boolean useCloud,
			boolean includeModifications, AttributeList[] lists) {
		return exportSurfaceScan(path, name, exportType, useActiveOverlayOffset, useCloud, includeModifications, getSelectedOrOnlyShape(), lists);
	}

	/**
	 * Writes the scan into the folder path as name plus the type's extension: the face scan's
	 * original file, OBJ, STL or PLY (placed by the active overlay when asked), or the DICOM
	 * objects of lists. Returns the file written, null on failure.
	 */
	public String exportSurfaceScan(String path, String name, int exportType, boolean useActiveOverlayOffset, boolean useCloud,
			boolean includeModifications, ControllableShape3D shape, AttributeList[] lists) {
		if (shape == null)
			return null;
		new File(path).mkdirs();
		SurfaceModel sm = shape.getSurfaceModel();
		Transform3D transform = useActiveOverlayOffset ? new Transform3D(sm.getOverlayOffset()) : null;
		try {
			switch (exportType) {
			case TYPE_PRO: {
				File file = new File(path, name + ".pro");
				Files.write(file.toPath(), m_ImageController.getImagingProxy().getOrigImageData(sm.getOwnerCImage()));
				return file.getPath();
			}
			case TYPE_OBJ: {
				String[] files = new ObjFileWriter().writeSurfaceModelAsOBJ(sm, transform, path, name, true);
				return files != null ? new File(path, files[0]).getPath() : null;
			}
			case TYPE_STL:
			case TYPE_PLY: {
				Object[] mesh = mesh(sm, transform);
				if (mesh == null)
					return null;
				File file = new File(path, name + (exportType == TYPE_STL ? ".stl" : ".ply"));
				if (exportType == TYPE_STL)
					StlFileWriter.writeSTL((Point3f[]) mesh[0], null, (int[]) mesh[1], file);
				else
					writePLY((Point3f[]) mesh[0], (int[]) mesh[1], file);
				return file.getPath();
			}
			case TYPE_DICOM_STL:
			case TYPE_DICOM_PLY: {
				if (lists == null)
					return null;
				String first = null;
				for (int i = 0; i < lists.length; i++) {
					File file = new File(path, name + (i > 0 ? "_" + i : "") + ".dcm");
					lists[i].write(file.getPath(), "1.2.840.10008.1.2.1", true, true);
					if (first == null)
						first = file.getPath();
				}
				return first;
			}
			default:
				return null;
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI: export of scan " + shape.getImageID() + " failed", e);
			return null;
		}
	}

	/** Exports every visible scan as name_<image ID>; returns the files written. */
	public LinkedList<String> exportAllVisibleSurfaceScans(String path, String name, int exportType, boolean useActiveOverlayOffset,
			boolean useCloud) {
		LinkedList<String> files = new LinkedList<String>();
		for (ControllableShape3D shape : m_Shapes) {
			if (!shape.getSurfaceModel().isVisible())
				continue;
			String file = exportSurfaceScan(path, name + "_" + shape.getImageID(), exportType, useActiveOverlayOffset, useCloud, false,
					shape, null);
			if (file != null)
				files.add(file);
		}
		return files;
	}

	/** The model's vertices (transformed when a transform is given) and triangle indices, null without a mesh. */
	private static Object[] mesh(SurfaceModel sm, Transform3D transform) {
		Shape3D shape = sm.getShape3D();
		if (shape == null)
			return null;
		IndexedTriangleArray geometry = (IndexedTriangleArray) shape.getGeometry();
		Point3f[] vertices = new Point3f[geometry.getVertexCount()];
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] = new Point3f();
			geometry.getCoordinate(i, vertices[i]);
			if (transform != null)
				transform.transform(vertices[i]);
		}
		int[] indices = new int[geometry.getIndexCount()];
		geometry.getCoordinateIndices(0, indices);
		return new Object[] { vertices, indices };
	}

	private static void writePLY(Point3f[] vertices, int[] indices, File file) throws IOException {
		try (PrintWriter out = new PrintWriter(file, "US-ASCII")) {
			out.print("ply\nformat ascii 1.0\nelement vertex " + vertices.length + "\nproperty float x\nproperty float y\nproperty float z\n"
					+ "element face " + indices.length / 3 + "\nproperty list uchar int vertex_indices\nend_header\n");
			for (Point3f p : vertices)
				out.print(String.format(Locale.US, "%f %f %f\n", p.x, p.y, p.z));
			for (int t = 0; t + 2 < indices.length; t += 3)
				out.print("3 " + indices[t] + " " + indices[t + 1] + " " + indices[t + 2] + "\n");
		}
	}

	/** Nothing is left to do when the view is left. */
	public Task<Void> getOnLeaveModuleTask() {
		return null;
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_SURFACE_SCAN;
	}

	@Override
	public void moduleChangePerformed(ModuleChangeEvent event) {
		updateShapes();
	}

	@Override
	public CubeOrientation[] getOrientations() {
		return m_ImageController.getExplorerOrientations();
	}

	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int viewID, boolean withCross) {
		return new LinkedList<ViewAttrib>();
	}

	@Override
	public void setView(int position, CView3d view, boolean repaint, boolean notify) {
	}

	@Override
	public void resetView() {
		m_List.clearSelection();
	}

	@Override
	public CView3d createRadiologyView(String finding) {
		CView3d view = new CView3d();
		view.setViewName(finding);
		return view;
	}

	@Override
	public void onSave2D(IImagingServices imagingServices, boolean printing, boolean dicom) {
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	@Override
	public void setSizes() {
		revalidate();
	}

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
	public void keyPressed(int keyCode, boolean shift, boolean alt) {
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
		updateShapes();
		setVisible(true);
	}

	@Override
	public void hideSubmodule() {
		setVisible(false);
	}
}
