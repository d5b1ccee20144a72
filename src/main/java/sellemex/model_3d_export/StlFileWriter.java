package sellemex.model_3d_export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Writes indexed triangle meshes as binary STL: an 80-byte header, the triangle count, and per
 * triangle its normal, its three corners and a zero attribute word, all little endian.
 */
public class StlFileWriter {

	private static final String HEADER = "binary STL";

	/**
	 * Writes the triangles (three indices each) of vertices to file. normals, one per triangle, may
	 * be null; each triangle's normal is then worked out from its corners.
	 */
	public static void writeSTL(Point3f[] vertices, Vector3f[] normals, int[] indices, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(writeSTLtoBytes(vertices, normals, indices));
		}
	}

	public static byte[] writeSTLtoBytes(Point3f[] vertices, Vector3f[] normals, int[] indices) throws IOException {
		int triangles = indices.length / 3;
		ByteBuffer buf = ByteBuffer.allocate(84 + 50 * triangles).order(ByteOrder.LITTLE_ENDIAN);
		byte[] header = new byte[80];
		System.arraycopy(HEADER.getBytes("US-ASCII"), 0, header, 0, HEADER.length());
		buf.put(header);
		buf.putInt(triangles);
		Vector3f normal = new Vector3f();
		for (int t = 0; t < triangles; t++) {
			Point3f a = vertices[indices[3 * t]];
			Point3f b = vertices[indices[3 * t + 1]];
			Point3f c = vertices[indices[3 * t + 2]];
			if (normals != null) {
				normal.set(normals[t]);
			} else {
				normal.set(faceNormal(a, b, c));
			}
			putVector(buf, normal.x, normal.y, normal.z);
			putVector(buf, a.x, a.y, a.z);
			putVector(buf, b.x, b.y, b.z);
			putVector(buf, c.x, c.y, c.z);
			buf.putShort((short) 0);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.capacity());
		out.write(buf.array());
		return out.toByteArray();
	}

	/** Unit normal of the triangle by the right-hand rule; zero for a degenerate triangle. */
	static Vector3f faceNormal(Point3f a, Point3f b, Point3f c) {
		Vector3f ab = new Vector3f();
		Vector3f ac = new Vector3f();
		ab.sub(b, a);
		ac.sub(c, a);
		Vector3f n = new Vector3f();
		n.cross(ab, ac);
		if (n.length() > 0) {
			n.normalize();
		}
		return n;
	}

	private static void putVector(ByteBuffer buf, float x, float y, float z) {
		buf.putFloat(x);
		buf.putFloat(y);
		buf.putFloat(z);
	}
}
