package sellemex.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import sellemex.model_3d_export.StlFileWriter;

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
}
