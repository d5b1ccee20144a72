/*
 * Grows a RegionModel in a 24x24x12 volume holding a cone of value 3000 and a separate 2x2 bar of
 * the same value, builds a RegionShape mesh from it, and checks areas and colours. With
 * AREA_COLORS the smallest slice is blue and the largest red. Areas are voxel counts times 0.25
 * mm², and no vertex may lie in the bar. A model with colour mode 0 is coloured all in its own
 * colour, and the first shape reports it as changed.
 */
package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionModel;

/** A region grown in a volume made into a surface, coloured by the area of its slices. */
class RegionShapeTest {

	private static final int N = 24, Z = 12;

	@Test
	void grownRegionIsColouredFromSmallToLargeSlices() {
		// a cone widening with z, and apart from it a bar of the same value
		short[][] volume = new short[Z][N * N];
		int[] discCounts = new int[Z];
		for (int z = 0; z < Z; z++) {
			// Radius 2 at z = 0, growing by half a voxel per slice to 7.5 at z = 11.
			double r = 2 + z / 2.0;
			for (int y = 0; y < N; y++) {
				for (int x = 0; x < N; x++) {
					boolean disc = (x - 12) * (x - 12) + (y - 12) * (y - 12) <= r * r;
					// A corner column, x and y at most 1, in every slice. The cone never comes
					// closer than x or y 4.5, so the two never touch.
					boolean bar = x <= 1 && y <= 1;
					volume[z][y * N + x] = (short) (disc || bar ? 3000 : 1000);
					// Disc voxels per slice, for the expected minimum and maximum areas.
					discCounts[z] += disc ? 1 : 0;
				}
			}
		}
		RegionModel model = new RegionModel(new ROI3D(1, new Point3d(0, 0, 0), new Point3d(N - 1, N - 1, Z - 1)), Color.WHITE, 2000, 500, RegionModel.AREA_COLORS);
		model.grow(volume, N, N, 12, 12, 5);
		RegionShape shape = new RegionShape(0, 0.5f, model);
		shape.createShape(model, 1f, new RotationMatrix());

		// 0.25 mm² per voxel, which is 0.5 squared, so the 24 voxels at z = 0 give 6 mm².
		assertEquals(discCounts[Z - 1] * 0.25, shape.getMaxArea(), 1e-6, "the widest slice in mm², without the bar");
		assertEquals(discCounts[0] * 0.25, shape.getMinArea(), 1e-6);
		GeometryArray mesh = (GeometryArray) shape.getShape().getGeometry();
		float[] lowest = null, highest = null;
		float lowZ = Float.MAX_VALUE, highZ = -Float.MAX_VALUE;
		float[] p = new float[3];
		for (int i = 0; i < mesh.getVertexCount(); i++) {
			float[] c = new float[3];
			mesh.getCoordinate(i, p);
			mesh.getColor(i, c);
			// A vertex near the bar's corner column would mean the growth reached it.
			if (p[0] < 2 && p[1] < 2)
				fail("the bar is not grown into");
			// Keeps the colour of the lowest and of the highest vertex in z.
			if (p[2] < lowZ) {
				lowZ = p[2];
				lowest = c;
			}
			if (p[2] > highZ) {
				highZ = p[2];
				highest = c;
			}
		}
		assertArrayEquals(new float[] { 0, 0, 1 }, lowest, 0.02f, "the smallest slice blue");
		assertArrayEquals(new float[] { 1, 0, 0 }, highest, 0.02f, "the largest slice red");

		// plain: the region's colour everywhere
		RegionModel plain = new RegionModel(model.getROI3D(), Color.ORANGE, 2000, 500, 0);
		plain.grow(volume, N, N, 12, 12, 5);
		// A model with another colour mode and colour differs from the one the shape was built
		// from.
		assertTrue(shape.changed(plain));
		RegionShape plainShape = new RegionShape(0, 0.5f, plain);
		plainShape.createShape(plain, 1f, null);
		float[] c = new float[3];
		((GeometryArray) plainShape.getShape().getGeometry()).getColor(7, c);
		assertArrayEquals(Color.ORANGE.getRGBColorComponents(null), c, 1e-3f);
	}
}
