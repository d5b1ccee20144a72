/*
 * Builds a PanoramicCurve3D over an empty 100x100x10 cube with 0.25 mm voxels. The first test
 * draws an arch through five points and checks the stack of nine parallel splines: all equally
 * wide, the current one through the drawn apex with unit-length width vectors, and its neighbours
 * 2 voxels behind and in front. The second feeds one spline point to calculateContourPoints2 and
 * checks that ten contours run from x 10 to x 90 across a 20 mm band.
 */
package torrotor.panoramic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import sellemex.math.RxVector3;
import sellemex.types.RawImage;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

class PanoramicCurve3DTest {

	@Test
	void stacksParallelSplinesAroundTheDrawnCurve() {
		VoxelCube cube = new VoxelCube(new RawImage(100, 100, 10, new short[10][100 * 100], null), 0.25);
		PanoramicCurve3D curve = new PanoramicCurve3D(cube, new CubeOrientation(100, 100, 10));
		curve.createPanoramicCurve(new LinkedList<Point>(Arrays.asList(new Point(20, 80), new Point(30, 30),
				new Point(50, 15), new Point(70, 30), new Point(80, 80))));

		// Index 0 is the current spline, 1 to 4 lie below it and 5 to 8 above, as the assertions
		// read them.
		ArrayList<ArrayList<RxVector3[]>> stack = curve.getVec3Spline3D(curve.getCurrentSplineIndex());
		assertEquals(9, stack.size(), "the current spline, 4 below and 4 above");
		int width = stack.get(0).size();
		assertTrue(width > 100, "points about one voxel apart along the arch");
		for (ArrayList<RxVector3[]> spline : stack)
			assertEquals(width, spline.size(), "all cut to one width");
		// the current spline runs through the drawn apex; its width point is one voxel across it
		assertEquals(0, nearest(stack.get(0), 50, 15), 0.6);
		// The middle point. p[0] is the position, and p[1] is expected to lie one voxel away from
		// it.
		RxVector3[] p = stack.get(0).get(width / 2);
		assertEquals(1, p[1].sub(p[0]).len(), 1e-9);
		// 0.5 mm apart at 0.25 mm voxels: the next spline below lies 2 voxels behind, the next above 2 voxels in front
		assertEquals(2, nearest(stack.get(1), 50, 15), 0.6);
		assertEquals(2, nearest(stack.get(5), 50, 15), 0.6);
		// The spline below lies at smaller y than the apex at y 15, and the one above at larger y.
		assertTrue(stack.get(1).get(width / 2)[0].y < 15 && stack.get(5).get(width / 2)[0].y > 15);
	}

	@Test
	void contoursLieEvenlyAcrossTheBand() {
		VoxelCube cube = new VoxelCube(new RawImage(100, 100, 10, new short[10][100 * 100], null), 0.25);
		PanoramicCurve3D curve = new PanoramicCurve3D(cube, new CubeOrientation(100, 100, 10));
		ArrayList<RxVector3[]> spline = new ArrayList<RxVector3[]>();
		// A position at (50, 50, 0), a point one voxel along +x, and one along +z.
		spline.add(new RxVector3[] { new RxVector3(50, 50, 0), new RxVector3(51, 50, 0), new RxVector3(50, 50, 1) });

		ArrayList<ArrayList<RxVector3[]>> contours = curve.calculateContourPoints2(spline);
		assertEquals(10, contours.size());
		// the 20 mm band at 0.25 mm voxels: from 40 voxels behind the curve to 40 in front of it
		assertEquals(10, contours.get(0).get(0)[0].x, 1e-9);
		// The last contour is 40 voxels in front of x 50.
		assertEquals(90, contours.get(9).get(0)[0].x, 1e-9);
	}

	/**
	 * Smallest distance in x and y from the given point to any spline position, ignoring z.
	 */
	private static double nearest(ArrayList<RxVector3[]> spline, double x, double y) {
		double best = Double.MAX_VALUE;
		for (RxVector3[] p : spline)
			best = Math.min(best, Math.hypot(p[0].x - x, p[0].y - y));
		return best;
	}
}
