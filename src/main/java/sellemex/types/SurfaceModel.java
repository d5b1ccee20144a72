package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import sellemex.typesg.Overlay;

/** A surface model (e.g. a face scan) of an image, and the overlay that places it on a volume. */
public class SurfaceModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum SurfaceType {
		PROFACE
	}

	private CImage m_OwnerCImage;
	private CSurfaceOverlay m_CSurfaceOverlay;
	private Overlay m_Overlay;
	private boolean m_Visible = true;

	/** The model of the first active surface overlay of the image. */
	public SurfaceModel(CImage ownerCImage) {
		m_OwnerCImage = ownerCImage;
		LinkedList<CSurfaceOverlay> overlays = ownerCImage.getActiveCSurfaceOverlays();
		m_CSurfaceOverlay = overlays.isEmpty() ? null : overlays.getFirst();
	}

	/** The model of a surface overlay on its own. */
	public SurfaceModel(CSurfaceOverlay surfaceOverlay) {
		m_CSurfaceOverlay = surfaceOverlay;
	}

	public CImage getOwnerCImage() {
		return m_OwnerCImage;
	}

	public Overlay getOverlay() {
		return m_Overlay;
	}

	public void setOverlay(Overlay overlay) {
		m_Overlay = overlay;
	}

	public boolean isVisible() {
		return m_Visible;
	}

	/** A face scan stored as a grid (format "pro") rather than as a mesh. */
	public boolean isGridBasedProface() {
		return m_OwnerCImage != null && "pro".equalsIgnoreCase(m_OwnerCImage.getImageInfo().getImageFormat());
	}

	/** Where the overlay puts the scan: its turn (X, then Y, then Z, radians) and shift; identity without overlay. */
	public Matrix4d getOverlayOffset() {
		Matrix4d offset = new Matrix4d();
		offset.setIdentity();
		if (m_Overlay != null) {
			Matrix4d rot = new Matrix4d();
			rot.rotZ(m_Overlay.getRotZ());
			offset.mul(rot);
			rot.rotY(m_Overlay.getRotY());
			offset.mul(rot);
			rot.rotX(m_Overlay.getRotX());
			offset.mul(rot);
			offset.setTranslation(new Vector3d(m_Overlay.getX(), m_Overlay.getY(), m_Overlay.getZ()));
		}
		return offset;
	}

	/** A shape of the loaded mesh, null if none is loaded. */
	public Shape3D getShape3D() {
		float[] vertices = m_CSurfaceOverlay != null ? m_CSurfaceOverlay.getVerticesF() : null;
		int[] indices = m_CSurfaceOverlay != null ? m_CSurfaceOverlay.getAllIndices() : null;
		if (vertices == null || indices == null || indices.length == 0) {
			return null;
		}
		IndexedTriangleArray mesh = new IndexedTriangleArray(vertices.length / 3, IndexedTriangleArray.COORDINATES, indices.length);
		mesh.setCoordinates(0, vertices);
		mesh.setCoordinateIndices(0, indices);
		return new Shape3D(mesh);
	}
}
