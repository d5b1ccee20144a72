/*
 * Checks VoxelCube on a 3 x 2 x 2 volume: its slices along each axis and their gray mapping by
 * window and level. It also checks how CrossCubeOrientation turns the other planes along with the
 * axial one.
 */
package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import sellemex.types.RawImage;

class VoxelCubeTest {

	/** A 3 x 2 x 2 volume whose voxel value is 100 z + 10 y + x. */
	private static VoxelCube cube() {
		short[][] frames = new short[2][6];
		for (int z = 0; z < 2; z++)
			for (int y = 0; y < 2; y++)
				for (int x = 0; x < 3; x++)
					frames[z][y * 3 + x] = (short) (100 * z + 10 * y + x);
		return new VoxelCube(new RawImage(3, 2, 2, frames, null), 0.2);
	}

	@Test
	void axialCoronalAndSagittalSlicesTakeTheirVoxels() {
		VoxelCube cube = cube();
		// DIR_Y 1 takes row y = 1 of each frame with x fastest; DIR_X 2 takes column x = 2 with y
		// fastest, then z.
		assertArrayEquals(new short[] { 100, 101, 102, 110, 111, 112 }, cube.getSlice(CubeOrientation.DIR_Z, 1));
		assertArrayEquals(new short[] { 10, 11, 12, 110, 111, 112 }, cube.getSlice(CubeOrientation.DIR_Y, 1));
		assertArrayEquals(new short[] { 2, 12, 102, 112 }, cube.getSlice(CubeOrientation.DIR_X, 2));
	}

	@Test
	void windowAndLevelSpreadTheSliceOverGray() {
		// Window 100 around level 50 spreads values 0 to 100 over gray 0 to 255; the y = 0 slice
		// is 3 wide and 2 frames high.
		BufferedImage img = cube().getSliceImage(CubeOrientation.DIR_Y, 0, 100, 50);
		assertEquals(3, img.getWidth());
		assertEquals(2, img.getHeight());
		assertEquals(0, img.getRaster().getSample(0, 0, 0));		// 0, at the bottom of the window
		assertEquals(2, img.getRaster().getSample(1, 0, 0));		// 1 of 100 gives 2.55
		assertEquals(255, img.getRaster().getSample(0, 1, 0));		// 100, above the window
	}

	@Test
	void turnedPlanesFollowTheAxialPlane() {
		CrossCubeOrientation o = new CrossCubeOrientation(3, 2, 2);
		assertEquals(1.0, o.getCrossPositionInData().x, 1e-9);
		o.setOrientation(new javax.vecmath.Vector3d(0, 1, 0), new javax.vecmath.Vector3d(-1, 0, 0), new javax.vecmath.Vector3d(0, 0, 1),
				new javax.vecmath.Point3d(1, 1, 1), false);
		assertEquals(new javax.vecmath.Vector3d(0, 1, 0), o.getOrientation(CubeOrientation.DIR_X).m_BaseZ);
		// Point (1, 0) of the turned axial plane lands one step from the cross (1, 1, 1) along the
		// first vector given, (0, 1, 0).
		assertEquals(new javax.vecmath.Point3d(1, 2, 1), o.getOrientation(CubeOrientation.DIR_Z).toData(1, 0));
	}
}
