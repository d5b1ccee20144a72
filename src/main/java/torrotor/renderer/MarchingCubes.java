package torrotor.renderer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.panoramic.RegionModel;

/**
 * Extracts the surface where a volume crosses an iso level, as an indexed triangle mesh. Each
 * cell of eight neighbouring voxels is split into six tetrahedra around its main diagonal; in
 * each tetrahedron the surface is one or two triangles between the points where the level is
 * crossed on its edges, found by linear interpolation. Points on the same cell edge are shared,
 * so the mesh is closed where the volume's inside does not reach its border. Triangles face
 * outwards (from values above the level to values below).
 */
public class MarchingCubes {

	/** The six tetrahedra of a cell by cell corner (bit 0: x, bit 1: y, bit 2: z), all around the diagonal 0-7. */
	private static final int[][] TETRAHEDRA = { { 0, 1, 3, 7 }, { 0, 3, 2, 7 }, { 0, 2, 6, 7 }, { 0, 6, 4, 7 }, { 0, 4, 5, 7 }, { 0, 5, 1, 7 } };

	private final boolean m_FlipNormals;
	private final ArrayList<Point3f> m_Vertices = new ArrayList<Point3f>();
	private final ArrayList<Integer> m_Indices = new ArrayList<Integer>();
	private final HashMap<Long, Integer> m_EdgePoints = new HashMap<Long, Integer>();
	private float m_Dx = 1, m_Dy = 1, m_Dz = 1;
	private int m_Sx, m_Sy, m_Sz;

	/** flipNormals turns the triangles to face inwards; transform is not used by this surface. */
	public MarchingCubes(boolean flipNormals, Object transform) {
		m_FlipNormals = flipNormals;
	}

	/**
	 * Makes the surface of data (frame by frame, each x by y, sizes sx, sy, sz) at the iso level
	 * over the cells from (x0, y0, z0) to (x1, y1, z1); points are in millimetres (dx, dy, dz per
	 * voxel).
	 */
	public void GenerateSurface(short[][] data, short isoLevel, int sx, int sy, int sz, int x0, int x1, int y0, int y1, int z0, int z1, float dx, float dy,
			float dz) {
		m_Vertices.clear();
		m_Indices.clear();
		m_EdgePoints.clear();
		m_Dx = dx;
		m_Dy = dy;
		m_Dz = dz;
		x1 = Math.min(x1, sx - 1);
		y1 = Math.min(y1, sy - 1);
		z1 = Math.min(z1, sz - 1);
		int[] cx = new int[8], cy = new int[8], cz = new int[8];
		float[] v = new float[8];
		for (int z = z0; z < z1; z++) {
			for (int y = y0; y < y1; y++) {
				for (int x = x0; x < x1; x++) {
					for (int c = 0; c < 8; c++) {
						cx[c] = x + (c & 1);
						cy[c] = y + ((c >> 1) & 1);
						cz[c] = z + ((c >> 2) & 1);
						v[c] = data[cz[c]][cy[c] * sx + cx[c]] - isoLevel;
					}
					for (int[] t : TETRAHEDRA)
						tetrahedron(t, v, cx, cy, cz, sx, sy, dx, dy, dz);
				}
			}
		}
	}

	private void tetrahedron(int[] t, float[] v, int[] cx, int[] cy, int[] cz, int sx, int sy, float dx, float dy, float dz) {
		int[] in = new int[4], out = new int[4];
		int nIn = 0, nOut = 0;
		for (int c : t) {
			if (v[c] > 0)
				in[nIn++] = c;
			else
				out[nOut++] = c;
		}
		if (nIn == 0 || nOut == 0)
			return;
		if (nIn == 1 || nOut == 1) {
			boolean single = nIn == 1;
			int a = single ? in[0] : out[0];
			int[] others = single ? out : in;
			int p0 = point(a, others[0], v, cx, cy, cz, sx, sy, dx, dy, dz);
			int p1 = point(a, others[1], v, cx, cy, cz, sx, sy, dx, dy, dz);
			int p2 = point(a, others[2], v, cx, cy, cz, sx, sy, dx, dy, dz);
			triangle(p0, p1, p2, a, single, cx, cy, cz);
		} else {
			int p0 = point(in[0], out[0], v, cx, cy, cz, sx, sy, dx, dy, dz);
			int p1 = point(in[0], out[1], v, cx, cy, cz, sx, sy, dx, dy, dz);
			int p2 = point(in[1], out[1], v, cx, cy, cz, sx, sy, dx, dy, dz);
			int p3 = point(in[1], out[0], v, cx, cy, cz, sx, sy, dx, dy, dz);
			triangle(p0, p1, p2, in[0], true, cx, cy, cz);
			triangle(p0, p2, p3, in[0], true, cx, cy, cz);
		}
	}

	/** Adds the triangle turned so that it faces away from corner c when c is inside, towards it otherwise. */
	private void triangle(int p0, int p1, int p2, int c, boolean cInside, int[] cx, int[] cy, int[] cz) {
		Point3f a = m_Vertices.get(p0), b = m_Vertices.get(p1), d = m_Vertices.get(p2);
		float ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z, wx = d.x - a.x, wy = d.y - a.y, wz = d.z - a.z;
		float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
		// from the triangle's centre to the corner
		float tx = cx[c] * m_Dx - (a.x + b.x + d.x) / 3, ty = cy[c] * m_Dy - (a.y + b.y + d.y) / 3, tz = cz[c] * m_Dz - (a.z + b.z + d.z) / 3;
		boolean towardsCorner = nx * tx + ny * ty + nz * tz > 0;
		boolean flip = (towardsCorner == cInside) ^ m_FlipNormals;
		m_Indices.add(p0);
		m_Indices.add(flip ? p2 : p1);
		m_Indices.add(flip ? p1 : p2);
	}

	/** The point where the level is crossed on the edge between corners a and b, made once per edge. */
	private int point(int a, int b, float[] v, int[] cx, int[] cy, int[] cz, int sx, int sy, float dx, float dy, float dz) {
		long ka = ((long) cz[a] * sy + cy[a]) * sx + cx[a], kb = ((long) cz[b] * sy + cy[b]) * sx + cx[b];
		long key = Math.min(ka, kb) * 0x100000000L + Math.max(ka, kb);
		Integer known = m_EdgePoints.get(key);
		if (known != null)
			return known;
		float f = v[a] / (v[a] - v[b]);
		Point3f p = new Point3f((cx[a] + f * (cx[b] - cx[a])) * dx, (cy[a] + f * (cy[b] - cy[a])) * dy, (cz[a] + f * (cz[b] - cz[a])) * dz);
		m_Vertices.add(p);
		m_EdgePoints.put(key, m_Vertices.size() - 1);
		return m_Vertices.size() - 1;
	}

	/** The surface over the whole volume. */
	public void GenerateSurface2(short[][] data, short isoLevel, int sx, int sy, int sz, float dx, float dy, float dz) {
		m_Sx = sx;
		m_Sy = sy;
		m_Sz = sz;
		GenerateSurface(data, isoLevel, sx, sy, sz, 0, sx - 1, 0, sy - 1, 0, sz - 1, dx, dy, dz);
	}

	/**
	 * The surface as lit, coloured triangles, points scaled and turned by the matrix (when given).
	 * Each point takes the colour of its slice (colors holds the last slice first) or, where the
	 * region model has colour lookups (an airway), the colour its nearest voxel looks up.
	 */
	public Geometry getShape3D(float scale, float[][] colors, Matrix3d matrix, Point3d[] spline, Point3d vMin, Point3d vMax, RegionModel model) {
		short[][] lookups = model != null ? model.getColorLookups() : null;
		int n = m_Vertices.size();
		float[] coords = new float[n * 3], cols = new float[n * 3], normals = new float[n * 3];
		int[] indices = getCopyOfIndices();
		Vector3f[] sums = new Vector3f[n];
		for (int i = 0; i < n; i++)
			sums[i] = new Vector3f();
		for (int t = 0; t + 2 < indices.length; t += 3) {
			Point3f a = m_Vertices.get(indices[t]), b = m_Vertices.get(indices[t + 1]), c = m_Vertices.get(indices[t + 2]);
			Vector3f u = new Vector3f(), w = new Vector3f(), f = new Vector3f();
			u.sub(b, a);
			w.sub(c, a);
			f.cross(u, w);
			for (int k = 0; k < 3; k++)
				sums[indices[t + k]].add(f);
		}
		for (int i = 0; i < n; i++) {
			Point3f p = m_Vertices.get(i);
			int x = clamp(Math.round(p.x / m_Dx), m_Sx), y = clamp(Math.round(p.y / m_Dy), m_Sy), z = clamp(Math.round(p.z / m_Dz), m_Sz);
			float[] color = lookups != null ? colors[lookups[z][y * m_Sx + x]] : colors[colors.length - 1 - z];
			Point3d q = new Point3d(p.x * scale, p.y * scale, p.z * scale);
			Vector3d normal = new Vector3d(sums[i]);
			if (normal.lengthSquared() > 0)
				normal.normalize();
			if (matrix != null) {
				matrix.transform(q);
				matrix.transform(normal);
			}
			coords[i * 3] = (float) q.x;
			coords[i * 3 + 1] = (float) q.y;
			coords[i * 3 + 2] = (float) q.z;
			normals[i * 3] = (float) normal.x;
			normals[i * 3 + 1] = (float) normal.y;
			normals[i * 3 + 2] = (float) normal.z;
			System.arraycopy(color, 0, cols, i * 3, 3);
		}
		IndexedTriangleArray mesh = new IndexedTriangleArray(Math.max(n, 3), IndexedGeometryArray.COORDINATES | IndexedGeometryArray.NORMALS
				| IndexedGeometryArray.COLOR_3 | IndexedGeometryArray.USE_COORD_INDEX_ONLY, Math.max(indices.length, 3));
		mesh.setCoordinates(0, coords);
		mesh.setNormals(0, normals);
		mesh.setColors(0, cols);
		mesh.setCoordinateIndices(0, indices);
		return mesh;
	}

	private static int clamp(int v, int size) {
		return Math.max(0, Math.min(size - 1, v));
	}

	public int[] getCopyOfIndices() {
		int[] indices = new int[m_Indices.size()];
		for (int i = 0; i < indices.length; i++)
			indices[i] = m_Indices.get(i);
		return indices;
	}

	public Point3f[] getCopyOfVertices() {
		Point3f[] vertices = new Point3f[m_Vertices.size()];
		for (int i = 0; i < vertices.length; i++)
			vertices[i] = new Point3f(m_Vertices.get(i));
		return vertices;
	}
}
