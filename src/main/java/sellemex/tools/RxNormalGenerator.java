package sellemex.tools;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** Vertex normals of a triangle mesh. */
public class RxNormalGenerator {

	/** Each vertex's normal: the normalized sum of the normals of the triangles around it. */
	public static Vector3f[] generateNormals(Point3f[] vertices, int[] indices) {
		Vector3f[] normals = new Vector3f[vertices.length];
		for (int i = 0; i < normals.length; i++)
			normals[i] = new Vector3f();
		for (int t = 0; t + 2 < indices.length; t += 3) {
			Point3f a = vertices[indices[t]], b = vertices[indices[t + 1]], c = vertices[indices[t + 2]];
			Vector3f n = new Vector3f();
			n.cross(new Vector3f(b.x - a.x, b.y - a.y, b.z - a.z), new Vector3f(c.x - a.x, c.y - a.y, c.z - a.z));
			for (int k = 0; k < 3; k++)
				normals[indices[t + k]].add(n);
		}
		for (Vector3f n : normals) {
			if (n.lengthSquared() > 0)
				n.normalize();
		}
		return normals;
	}
}
