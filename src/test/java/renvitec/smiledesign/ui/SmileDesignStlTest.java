/*
 * Exports a default teeth holder through SmileDesignStl and reads back the binary STL: an 80-byte
 * header, a little-endian facet count at byte 80, then 50 bytes per facet. Each tooth contour
 * becomes a wall of quads, each split into two triangles, so there are twice as many facets as
 * contour points. Edges that change x are counted to check that each wall is closed. With every
 * tooth hidden, the export returns false and writes no file.
 */
package renvitec.smiledesign.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

/** The teeth exported as STL: one closed wall a tooth, read back from the file. */
class SmileDesignStlTest {

	@TempDir
	Path m_Dir;

	@Test
	void teethExportAsClosedWallsThatReadBack() throws Exception {
		TeethHolder holder = new TeethHolder();
		holder.createDefaultList();
		holder.setVisible(true, true);
		holder.setLocation(new Point2D.Double(400, 400));
		int contourPoints = 0;
		for (IControl c : holder.getTeeth()) {
			Tooth t = (Tooth) c;
			contourPoints += t.createContour(t.getSplinePoints2()).getContourPoints().length;
		}
		File file = m_Dir.resolve("teeth.stl").toFile();
		assertTrue(SmileDesignStl.exportSTL(holder, file));

		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Each facet holds a 12-byte normal, three 12-byte vertices and a 2-byte attribute.
		int facets = buf.getInt(80);
		assertEquals(2 * contourPoints, facets, "two facets for each contour point, the closing one included");
		assertEquals(84 + 50 * facets, buf.capacity());

		// Each edge that runs from the front to the back of a wall is shared by exactly two facets.
		Map<String, Integer> crossing = new HashMap<>();
		for (int t = 0; t < facets; t++) {
			float[][] p = new float[3][3];
			for (int k = 0; k < 3; k++)
				for (int a = 0; a < 3; a++)
					p[k][a] = buf.getFloat(84 + 50 * t + 12 + 12 * k + 4 * a);
			for (int k = 0; k < 3; k++) {
				float[] a = p[k], b = p[(k + 1) % 3];
				// Only edges whose ends differ in x are counted; the key puts the lower-x end
				// first, so the two facets sharing an edge yield the same key.
				if (a[0] != b[0]) {
					String key = a[0] < b[0] ? Arrays.toString(a) + Arrays.toString(b) : Arrays.toString(b) + Arrays.toString(a);
					crossing.merge(key, 1, Integer::sum);
				}
			}
		}
		// Each contour point gives one upright edge and one quad diagonal, hence twice as many
		// distinct keys as points.
		assertEquals(2 * contourPoints, crossing.size(), "the upright edges and the diagonals of the quads");
		assertTrue(crossing.values().stream().allMatch(n -> n == 2), "every wall is closed");
	}

	@Test
	void nothingIsWrittenWithoutVisibleTeeth() {
		TeethHolder holder = new TeethHolder();
		holder.createDefaultList();
		holder.setVisible(false, true);
		File file = m_Dir.resolve("none.stl").toFile();
		assertFalse(SmileDesignStl.exportSTL(holder, file));
		assertFalse(file.exists());
	}
}
