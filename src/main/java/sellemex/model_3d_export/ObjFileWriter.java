package sellemex.model_3d_export;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import sellemex.types.SurfaceModel;

/**
 * Writes a surface model's mesh as a Wavefront OBJ file: one "v" line per vertex, moved by the
 * given transform, and one "f" line per triangle (indices from 1).
 */
public class ObjFileWriter {

	/**
	 * Writes path + name + ".obj" and returns the names of the files written, or null when the
	 * model has no mesh or the file cannot be written. With withNormals each vertex also gets a
	 * "vn" line, the average of the normals of the triangles around it.
	 */
	public String[] writeSurfaceModelAsOBJ(SurfaceModel sm, Transform3D transform, String path, String name, boolean withNormals) {
		Shape3D shape = sm.getShape3D();
		if (shape == null || !(shape.getGeometry() instanceof IndexedTriangleArray)) {
			return null;
		}
		IndexedTriangleArray mesh = (IndexedTriangleArray) shape.getGeometry();
		Point3f[] vertices = new Point3f[mesh.getVertexCount()];
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] = new Point3f();
			mesh.getCoordinate(i, vertices[i]);
			if (transform != null) {
				transform.transform(vertices[i]);
			}
		}
		int[] indices = new int[mesh.getIndexCount()];
		mesh.getCoordinateIndices(0, indices);
		String fileName = name + ".obj";
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(path, fileName)))) {
			out.println("# " + vertices.length + " vertices, " + indices.length / 3 + " triangles");
			for (Point3f p : vertices) {
				out.println(String.format(Locale.US, "v %f %f %f", p.x, p.y, p.z));
			}
			if (withNormals) {
				Vector3f[] normals = new Vector3f[vertices.length];
				for (int i = 0; i < normals.length; i++) {
					normals[i] = new Vector3f();
				}
				for (int t = 0; t + 2 < indices.length; t += 3) {
					Vector3f n = StlFileWriter.faceNormal(vertices[indices[t]], vertices[indices[t + 1]], vertices[indices[t + 2]]);
					for (int k = 0; k < 3; k++) {
						normals[indices[t + k]].add(n);
					}
				}
				for (Vector3f n : normals) {
					if (n.length() > 0) {
						n.normalize();
					}
					out.println(String.format(Locale.US, "vn %f %f %f", n.x, n.y, n.z));
				}
			}
			for (int t = 0; t + 2 < indices.length; t += 3) {
				int a = indices[t] + 1, b = indices[t + 1] + 1, c = indices[t + 2] + 1;
				out.println(withNormals ? "f " + a + "//" + a + " " + b + "//" + b + " " + c + "//" + c : "f " + a + " " + b + " " + c);
			}
			if (out.checkError()) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return new String[] { fileName };
	}
}
