/*
 * Extracts an iso-surface at level 0 from a 20³ field that is positive inside a sphere of radius 6
 * voxels around (9.5, 9.5, 9.5), then checks the mesh. Every directed edge must appear once, V - E
 * + F must be 2, and the triangles' signed volume must match a ball of radius 3 mm at 0.5 mm
 * spacing within 5%.
 */
package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;

import javax.vecmath.Point3f;

import org.junit.jupiter.api.Test;

class MarchingCubesTest {

	@Test
	void ballGivesAClosedOutwardSurfaceOfItsVolume() {
		int n = 20;
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++) {
					double r = Math.sqrt((x - 9.5) * (x - 9.5) + (y - 9.5) * (y - 9.5) + (z - 9.5) * (z - 9.5));
					data[z][y * n + x] = (short) Math.round(100 * (6 - r));	// 0 on the sphere of radius 6
				}
		MarchingCubes mc = new MarchingCubes(false, null);
		mc.GenerateSurface(data, (short) 0, n, n, n, 0, n, 0, n, 0, n, 0.5f, 0.5f, 0.5f);
		int[] idx = mc.getCopyOfIndices();
		Point3f[] v = mc.getCopyOfVertices();

		HashSet<Long> edges = new HashSet<Long>();
		double volume = 0;
		for (int t = 0; t < idx.length; t += 3) {
			for (int k = 0; k < 3; k++) {
				int a = idx[t + k], b = idx[t + (k + 1) % 3];
				// a*V+b gives each ordered vertex pair its own key. A repeat would mean an edge
				// used twice in one direction.
				assertTrue(edges.add((long) a * v.length + b), "each directed edge once: a closed, consistently turned surface");
			}
			Point3f a = v[idx[t]], b = v[idx[t + 1]], c = v[idx[t + 2]];
			// a·(b×c)/6 is the signed volume of the tetrahedron with the origin. Summed over a
			// closed mesh, it is the enclosed volume, positive when the faces turn outward.
			volume += (a.x * (b.y * c.z - b.z * c.y) - a.y * (b.x * c.z - b.z * c.x) + a.z * (b.x * c.y - b.y * c.x)) / 6;
		}
		// In a closed mesh each edge appears as two directed edges, so E = edges.size()/2.
		assertEquals(2, v.length - edges.size() / 2 + idx.length / 3, "a sphere's Euler characteristic");
		double expected = 4.0 / 3 * Math.PI * Math.pow(6 * 0.5, 3);
		assertEquals(expected, volume, expected * 0.05, "outward faces enclose the ball (radius 3 mm)");
	}
}
