package torrotor.implant;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.MeshObject;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;

/**
 * A surface model placed in the volume (an intraoral scan, a segmented tooth, a guide): the
 * surface overlay's mesh in the volume's voxels, and its 3D shape.
 */
public class SurfaceOverlayModel extends OverlayModel implements ISegmentChangeListener {

	private final CSurfaceOverlay m_SurfaceOverlay;
	private MeshObject m_MeshObject;
	private Shape3D m_Shape;
	/** The model in the surgery plan's volume rendering, moved with its segment. */
	private BranchGroup m_SurgeryBranchGroup;
	private TransformGroup m_SurgeryTransformGroup;

	public SurfaceOverlayModel(CSurfaceOverlay surfaceOverlay, double pixelSize) {
		m_SurfaceOverlay = surfaceOverlay;
	}

	public CSurfaceOverlay getSurfaceOverlay() {
		return m_SurfaceOverlay;
	}

	public int getId() {
		return m_SurfaceOverlay.getId();
	}

	@Override
	public boolean isSegmentedTooth() {
		return m_SurfaceOverlay.isSegmentedTooth();
	}

	public Matrix4d getMovementMatrix() {
		return m_SurfaceOverlay.getMovementMatrix();
	}

	/** Takes the overlay's vertices into the volume's voxels (with its movement when withMovement). */
	public void convertVerticesToFittingPosition(int lastFrame, double pixelSize, MeshObject meshObject, boolean withMovement, boolean keep) {
		Point3f[] mm = m_SurfaceOverlay.getVerticesAsPoint3f();
		m_Indices = m_SurfaceOverlay.getAllIndices();
		if (mm == null) {
			m_Vertices = null;
			return;
		}
		m_Vertices = new Point3f[mm.length];
		for (int i = 0; i < mm.length; i++)
			m_Vertices[i] = meshObject.toVoxel(mm[i], withMovement);
		m_MeshObject = meshObject;
	}

	/** As convertVerticesToFittingPosition; the segment (null: none) the model belongs to is not moved here. */
	public void convertVertices(CBoneSegment segment, int lastFrame, double pixelSize, MeshObject meshObject, boolean withMovement, boolean keep) {
		convertVerticesToFittingPosition(lastFrame, pixelSize, meshObject, withMovement, keep);
	}

	public boolean isVisible() {
		return m_SurfaceOverlay.isVisible();
	}

	/** Where the model's data lies (e.g. 2: in the segment's position). */
	public int getDataPosition() {
		return m_SurfaceOverlay.getSurfaceOverlay().getDataPosition();
	}

	/** The 3D shape of the mesh in voxels, null without one. */
	public Shape3D createShape3D() {
		if (m_Vertices == null || m_Indices == null || m_Indices.length == 0)
			return null;
		IndexedTriangleArray mesh = new IndexedTriangleArray(m_Vertices.length, IndexedTriangleArray.COORDINATES, m_Indices.length);
		mesh.setCoordinates(0, m_Vertices);
		mesh.setCoordinateIndices(0, m_Indices);
		return new Shape3D(mesh);
	}

	public void setInitValues(Shape3D shape, MeshObject meshObject) {
		m_Shape = shape;
		m_MeshObject = meshObject;
	}

	public void set3DShape(Shape3D shape) {
		m_Shape = shape;
	}

	/**
	 * Keeps the export coordinates of the overlay: its vertices in millimetres where the model
	 * stands in the volume (with its movement).
	 */
	public void updateExportCoordinates(boolean uniteTeeth) {
		if (m_Vertices == null || m_MeshObject == null)
			return;
		float[] coords = new float[m_Vertices.length * 3];
		for (int i = 0; i < m_Vertices.length; i++) {
			Point3f p = m_MeshObject.toMM(m_Vertices[i]);
			coords[3 * i] = p.x;
			coords[3 * i + 1] = p.y;
			coords[3 * i + 2] = p.z;
		}
		m_SurfaceOverlay.setExportCoords(coords);
	}

	/** The segment's place (its type 5 matrix), the identity when it has none. */
	public Matrix4d getBoneSegmentTransform(CBoneSegment segment) {
		Matrix4d m = segment != null ? segment.getMatrixOfType(5) : null;
		if (m == null) {
			m = new Matrix4d();
			m.setIdentity();
		}
		m = new Matrix4d(m);
		// a segment's mesh (type 15) is made in the segment's own box of voxels: moved to the box's corner first
		if (segment != null && m_SurfaceOverlay.getType() == 15) {
			Matrix4d corner = new Matrix4d();
			corner.setIdentity();
			corner.setTranslation(segment.getCornerMM());
			m.mul(corner);
		}
		return m;
	}

	/** The branch of the model's shape in the surgery volume rendering, made at the first call. */
	public BranchGroup getBranchGroup_SurgeryVolumeRend() {
		if (m_SurgeryBranchGroup == null) {
			m_SurgeryTransformGroup = new TransformGroup();
			m_SurgeryTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			Shape3D shape = m_Shape != null ? m_Shape : createShape3D();
			if (shape != null && shape.getParent() == null)
				m_SurgeryTransformGroup.addChild(shape);
			m_SurgeryBranchGroup = new BranchGroup();
			m_SurgeryBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
			m_SurgeryBranchGroup.addChild(m_SurgeryTransformGroup);
		}
		return m_SurgeryBranchGroup;
	}

	/** Moves the model in the surgery rendering to the segment's place. */
	public void updateSurgeryTransform(CBoneSegment segment) {
		getBranchGroup_SurgeryVolumeRend();
		// only a live scene (a renderer's universe) takes it; the stand-in renderer has none
		if (m_SurgeryTransformGroup.isLive())
			m_SurgeryTransformGroup.setTransform(new Transform3D(getBoneSegmentTransform(segment)));
	}

	/** The segment the model follows was moved. */
	public void segmentTransformChanged(CBoneSegment segment) {
		updateSurgeryTransform(segment);
	}
}
