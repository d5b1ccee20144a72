package sellemex.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageInfo;

/** Operations of the surgery plan: planes of landmarks, new IDs, the STL of several meshes. */
public class SurgeryOperators {

	/** The plane a·x + b·y + c·z + d = 0, (a, b, c) its unit normal. */
	public static class ParametricPlane {
		public double a_, b_, c_, d_;

		public ParametricPlane(double a, double b, double c, double d) {
			a_ = a;
			b_ = b;
			c_ = c;
			d_ = d;
		}
	}

	private static final AtomicInteger m_LastId = new AtomicInteger();

	/** The plane through the three points, null when they lie on one line. */
	public static ParametricPlane getParametricPlane(Point3d p1, Point3d p2, Point3d p3) {
		Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
		u.sub(p2, p1);
		v.sub(p3, p1);
		n.cross(u, v);
		if (n.length() < 1e-12)
			return null;
		n.normalize();
		return new ParametricPlane(n.x, n.y, n.z, -(n.x * p1.x + n.y * p1.y + n.z * p1.z));
	}

	/** A new temporary ID of a surface overlay (negative until it is stored). */
	public static int getNewId() {
		return m_LastId.decrementAndGet();
	}

	/** Writes all meshes as one STL file (with the names given, or none). */
	public static void generateSTL(ArrayList<IndsAndVerts> meshes, File output, List<String> names) throws IOException {
		int vertexCount = 0, indexCount = 0;
		for (IndsAndVerts mesh : meshes) {
			vertexCount += mesh.getVertices().length;
			indexCount += mesh.getIndices().length;
		}
		Point3f[] vertices = new Point3f[vertexCount];
		int[] indices = new int[indexCount];
		int v = 0, i = 0;
		for (IndsAndVerts mesh : meshes) {
			for (int index : mesh.getIndices())
				indices[i++] = index + v;
			for (Point3f p : mesh.getVertices())
				vertices[v++] = p;
		}
		StlFileWriter.writeSTL(vertices, null, indices, output);
	}

	/** The matrix type of a segment's place against its data. */
	private static final int SEGMENT_MATRIX = 5;
	/** Group types: the sub-segments of a segment, the operation steps of a root. */
	private static final int SUB_SEGMENTS = 2, OPERATION_STEPS = 3;
	/** Image status of an inactivated image. */
	private static final int INACTIVE = 2;

	/**
	 * The landmark's point (mm), moved with the segment's place (includeSegmentTransform) and
	 * turned into the head orientation (includeHeadOrientation); null while it is not placed.
	 */
	public static Point3d getTransformedCoordinatesOfAnatomicLandmark(AnatomicLandmark landmark, CBoneSegment segment,
			boolean includeHeadOrientation, boolean includeSegmentTransform) {
		if (landmark == null || landmark.isUndefined())
			return null;
		Point3d p = new Point3d(landmark.getPoint());
		if (segment != null && includeSegmentTransform) {
			javax.vecmath.Matrix4d m = segment.getMatrixOfType(SEGMENT_MATRIX);
			if (m != null)
				m.transform(p);
		}
		if (segment != null && includeHeadOrientation) {
			javax.vecmath.Matrix4d h = segment.getHeadOrientationInWorld();
			if (h != null)
				h.transform(p);
		}
		return p;
	}

	/** The stored images of the active elements of the image's groups of the type. */
	private static ArrayList<CImage> getGroupImages(CImage cimage, int groupType, IImagingProxy proxy) throws Exception {
		ArrayList<CImage> images = new ArrayList<CImage>();
		for (CImageGroup group : cimage.getImageGroupsByType(groupType)) {
			if (group.getGroup().getStatus() != 1)
				continue;
			for (int id : group.getSubImageIds()) {
				ImageInfo query = new ImageInfo();
				query.setImageID(id);
				for (ImageInfo info : proxy.selectImageInfo(query))
					images.add(proxy.getCImage(info, false, false));
			}
		}
		return images;
	}

	/** Deletes the image with all its sub-segments; false when a deletion failed. */
	public static boolean deleteSegmentsRecursively(CImage cimage, IImagingProxy proxy) {
		try {
			deleteSegmentTree(cimage, proxy);
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to delete segment " + cimage.getImageID() + ": " + e);
			return false;
		}
	}

	/** Deletes the sub-segments, then the image; stops at the first failure. */
	private static void deleteSegmentTree(CImage cimage, IImagingProxy proxy) throws Exception {
		for (CImage child : getGroupImages(cimage, SUB_SEGMENTS, proxy))
			deleteSegmentTree(child, proxy);
		proxy.deleteImage(cimage);
	}

	/** Drops the root's operation step groups that hold the image. */
	public static void deleteOpStepGroupReference(CBoneSegment root, CImage opStep) {
		if (root == null)
			return;
		for (CImageGroup group : root.getImageGroupsByType(OPERATION_STEPS)) {
			if (group.hasActiveElement(opStep.getImageID()))
				group.setDeleted();
		}
	}

	/** Deletes the operation steps of the root segment (their segment trees too) and their groups. */
	public static void deleteAllOperationSteps(CImage segment, IImagingProxy proxy, CPatient cpatient) {
		try {
			for (CImage step : getGroupImages(segment, OPERATION_STEPS, proxy))
				deleteSegmentTree(step, proxy);
			for (CImageGroup group : segment.getImageGroupsByType(OPERATION_STEPS)) {
				group.setDeleted();
				proxy.upsertImageGroup(group);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to delete the operation steps of " + segment.getImageID() + ": " + e);
		}
	}

	/** Inactivates the operation steps of the root segment with their segment trees. */
	public static void inactivateAllOperationSteps(CImage segment, IImagingProxy proxy, CPatient cpatient, CUser cuser) {
		try {
			for (CImage step : getGroupImages(segment, OPERATION_STEPS, proxy))
				inactivateSurgerySegmentsRecursively(step, proxy, cuser);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to inactivate the operation steps of " + segment.getImageID() + ": " + e);
		}
	}

	/** Inactivates the image with all its sub-segments. */
	public static void inactivateSurgerySegmentsRecursively(CImage cimage, IImagingProxy proxy, CUser cuser) throws Exception {
		for (CImage child : getGroupImages(cimage, SUB_SEGMENTS, proxy))
			inactivateSurgerySegmentsRecursively(child, proxy, cuser);
		cimage.getImageInfo().setStatus(INACTIVE);
		proxy.updateImage(cimage);
	}
}
