/*
 * Checks SurfaceDeviationCalculatorF, which compares an after point set with a before one, on a 12
 * x 12 dome laid on a 1 mm grid. It covers the colours of an unchanged and a lifted scan, and the
 * nearest distance, nearest point and occlusion colour of the lifted apex. It also runs the
 * NearestNeighbor threads for point counts near the processor count.
 */
package torrotor.surfacescan;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.junit.jupiter.api.Test;

class SurfaceDeviationCalculatorFTest {

	/** A scan of a dome (1 mm grid), moved up by dz. */
	private static Point3f[] scan(int n, float dz) {
		Point3f[] p = new Point3f[n * n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				p[i * n + j] = new Point3f(i, j, (float) (-0.05 * ((i - n / 2) * (i - n / 2) + (j - n / 2) * (j - n / 2))) + dz);
		return p;
	}

	@Test
	void movedScanIsColouredByItsDeviation() {
		Point3f[] before = scan(12, 0);
		SurfaceDeviationCalculatorF same = new SurfaceDeviationCalculatorF(null, scan(12, 0), null, before, 0);
		SurfaceDeviationCalculatorF moved = new SurfaceDeviationCalculatorF(null, scan(12, 0.5f), null, before, 0);

		Color3f[] sameColours = same.getBeforeAfterColorArray(0, 1, null);
		Color3f[] movedColours = moved.getBeforeAfterColorArray(0, 1, null);
		Color3f green = new Color3f(0, 1, 0);
		for (int i = 0; i < before.length; i++) {
			assertEquals(green, sameColours[i], "no deviation: the first colour");
			assertNotEquals(green, movedColours[i], "moved: a colour of its distance");
		}
		// the dome's top moved 0.5 mm straight up: its nearest point is its own old place
		assertEquals(0.5, moved.findClosestDistance(new Point3d(6, 6, 0.5)), 1e-6);
		assertEquals(before[6 * 12 + 6], moved.getClosestPoint(new Point3f(6, 6, 0.5f)));
		// squared distances of at most 0.25 mm²: out of an occlusion spectrum of 0.2, inside one of 1
		Color3f white = new Color3f(1, 1, 1);
		assertEquals(white, moved.getOcclusionColorArray(0.2, null)[6 * 12 + 6]);
		assertNotEquals(white, moved.getOcclusionColorArray(1, null)[6 * 12 + 6]);
	}

	@Test
	void eachThreadSearchesOnlyItsOwnPoints() throws Exception {
		int cpus = Runtime.getRuntime().availableProcessors();
		List<Throwable> failures = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// An exception thrown in a worker thread never reaches the test thread, so the default
		// handler gathers those of NearestNeighbor threads for the check after the loop.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (t instanceof SurfaceDeviationCalculatorF.NearestNeighbor)
				failures.add(e);
		});
		try {
			// as many points as threads, and a few more
			for (int n : new int[] { cpus, cpus + 1, 2 * cpus + 1 }) {
				Point3f[] after = new Point3f[n];
				for (int i = 0; i < n; i++)
					after[i] = new Point3f(i, 0, 1);
				// after.clone() is a shallow copy holding the same points, so each point finds
				// itself at distance 0 and should take the first colour, green.
				Color3f[] c = new SurfaceDeviationCalculatorF(null, after, null, after.clone(), 0).getBeforeAfterColorArray(0, 1, null);
				// With 4 processors n is 4, 5 and 9; for 5 and 9 the last point is the one left
				// over after an even share per processor, e.g. point 4 of 5.
				assertEquals(new Color3f(0, 1, 0), c[n - 1]);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(List.of(), failures);
	}
}
