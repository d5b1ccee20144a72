/*
 * Runs the PMII adapter and the JNA wrapper over Pm3DAPI through JawTrackingController and checks
 * their results. Camera 0 must be 240 wide and camera 1 376 high. Each tracked frame must give an
 * identity upper-jaw matrix and a lower-jaw matrix rotating about x by more than 5 and at most
 * 20.5 degrees. The track helper sets the marker spheres either before start or after the first
 * result, waits 0.7 s, stops, and requires that the source's connection be closed. Without
 * markers, results carry status 4 and no matrices.
 */
package torrotor.jawtracking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import pm3dapi.Pm3DAPI;

class JawTrackingCaptureTest {

	/**
	 * Five sphere centres, 10 apart along x, at the given y and z = 5.
	 */
	private static ArrayList<Point3d> spheres(double y) {
		ArrayList<Point3d> l = new ArrayList<Point3d>();
		for (int i = 0; i < 5; i++)
			l.add(new Point3d(-20 + 10 * i, y, 5));
		return l;
	}

	/** Tracks for a while; the results, the last one taken after the source is stopped. */
	private static LinkedList<JawTrackingAlgorithmResult> track(IJawTrackingAlgorithm source, boolean markersAfterStart) throws Exception {
		JawTrackingController controller = new JawTrackingController(null);
		if (!markersAfterStart)
			source.setMarkerPositions(spheres(-10), spheres(30));
		assertTrue(controller.startTracking(source));
		if (markersAfterStart) {
			// Waits up to 2 s for a first result, so at least one frame comes before the markers.
			// The JNA test expects that frame to have status 4.
			for (int i = 0; i < 100 && controller.getResults().isEmpty(); i++)
				Thread.sleep(20);
			assertTrue(source.setMarkerPositions(spheres(-10), spheres(30)));
		}
		Thread.sleep(700);
		assertTrue(controller.isTracking());
		controller.stopTracking();
		// Stopping the controller must also close the source's connection.
		assertTrue(source.connectionClosed());
		return controller.getResults();
	}

	/** The upper jaw stays still, the lower one opens (a rotation about the hinge axis) by more than 5 degrees. */
	private static void assertJawOpens(LinkedList<JawTrackingAlgorithmResult> results) {
		double maxAngle = 0;
		int tracked = 0;
		for (JawTrackingAlgorithmResult r : results) {
			assertEquals(240, r.cam0.getWidth());
			assertEquals(376, r.cam1.getHeight());
			// An untracked frame has no lower-jaw matrix and is not counted.
			if (r.status != 0) {
				assertNull(r.lowerJawTransformation);
				continue;
			}
			tracked++;
			double[] u = r.upperJawTransformation, l = r.lowerJawTransformation;
			assertArrayEquals(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, u, 1e-6);
			// l[5]*l[10]-l[6]*l[9] is the determinant of the y-z block. A value of 1 with equal
			// diagonal entries fits a rotation about x.
			assertEquals(1, l[5] * l[10] - l[6] * l[9], 1e-6, "a rotation");
			assertEquals(l[5], l[10], 1e-6);
			// Taking l[9] as the sine and l[5] as the cosine, atan2 gives the opening angle. For
			// example, 0.342 and 0.940 give 20 degrees.
			maxAngle = Math.max(maxAngle, Math.toDegrees(Math.atan2(l[9], l[5])));
		}
		assertTrue(tracked > 5, "tracked frames: " + tracked);
		assertTrue(maxAngle > 5 && maxAngle <= 20.5, "opening " + maxAngle);
	}

	@Test
	void captureDeviceTracksBothJaws() throws Exception {
		assertJawOpens(track(new JawTrackingPMIIAlgorithmAdapter(), false));

		// without markers the device finds none: results come, without matrices
		JawTrackingPMIIAlgorithmAdapter noMarkers = new JawTrackingPMIIAlgorithmAdapter();
		assertTrue(noMarkers.startCapture());
		JawTrackingAlgorithmResult r = null;
		// Up to eight blocking reads, stopping at the first that returns a result.
		for (int i = 0; i < 8 && r == null; i++)
			r = noMarkers.getResultsBlocking();
		assertEquals(4, r.status);
		assertNull(r.upperJawTransformation);
		assertTrue(noMarkers.stopCapture());
		assertFalse(noMarkers.stopCapture(), "nothing left to stop");
	}

	@Test
	void unitCamerasTrackedByTheNativeLibrary() throws Exception {
		// A minimal calibration string and a Pm3DAPI on localhost, port 0. Markers are set only
		// after tracking starts.
		LinkedList<JawTrackingAlgorithmResult> results = track(new JawTrackingJNAWrapper("<calibration/>", new Pm3DAPI(null, "localhost", 0)), true);
		assertEquals(4, results.getFirst().status, "markers not set yet");
		assertJawOpens(results);
	}
}
