/*
 * Runs the OrcaAI library in a child JVM started in target/native with this test's class path. The
 * child's main builds a synthetic U-shaped bone arch and opens it in an ImageController. It then
 * runs the CT and 3D-teeth algorithms, hands nerves, the panoramic curve and tooth segmentations
 * to the controllers, and prints a summary line. The test requires exit code 0 and one curve, two
 * nerves and three model changes in that line. check throws an AssertionError, so a failed check
 * in the child gives a nonzero exit and puts its output in the message.
 */
package torrotor.orca_ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import sellemex.math.RxVector3;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.types.RawImage;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;

class OrcaAITest {

	/** The library's install folder lies in the working directory off Windows: the job runs in target/native. */
	@Test
	void installedLibraryTurnsTheVolumeIntoTheCurveAndTheNerves() throws Exception {
		// The child runs this JVM's own java binary. Merging stderr into stdout puts any stack
		// trace into the assertion message.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), OrcaAITest.class.getName()).directory(new File("target/native"))
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("installed true, curves 1, nerves 2, model changes 3"), out);
	}

	/** A U-shaped bone arch (mandible seen from above) in a 64x48x6 volume; the AI's results land in the controllers. */
	public static void main(String[] args) throws Exception {
		int xs = 64, ys = 48, zs = 6;
		short[][] frames = new short[zs][xs * ys];
		// Slices 0 and 5 stay empty. Bone lies in z 1 to 4, around the middle value 2.5 that the
		// nerve check expects.
		for (int z = 1; z < 5; z++)
			for (int y = 0; y < ys; y++)
				for (int x = 0; x < xs; x++) {
					// Elliptic radius with semi-axes 26 in x and 36 in y, centred at (32, 44). r
					// is 1 on the ellipse.
					double r = Math.hypot((x - 32) / 26.0, (y - 44) / 36.0);
					// A band 0.1 wide around the ellipse, keeping only y ≤ 44. The arch's front is
					// then at y = 44 - 36 = 8, x = 32.
					if (y <= 44 && Math.abs(r - 1) < 0.1)
						frames[z][y * xs + x] = 2000;
				}
		ImageController ic = new ImageController(null, null, null, null, true, null, null);
		ActionController ac = new ActionController(ic, null, null, null, true);
		int[] changes = new int[1];
		ac.addModelChangeListener(e -> changes[0]++);
		CImage volume = new CImage(new ImageInfo(), (byte[]) null);
		volume.setRawImage(new RawImage(xs, ys, zs, frames, null));
		ic.setCImage(volume, 0);
		ic.openImage();

		boolean installed = OrcaAI.orcaAIInstalled();
		OrcaAI ai = new OrcaAI();
		short[] flat = new short[xs * ys * zs];
		// Flattens slice after slice, so voxel (x, y, z) lands at z*xs*ys + y*xs + x.
		for (int z = 0; z < zs; z++)
			System.arraycopy(frames[z], 0, flat, z * xs * ys, xs * ys);
		ai.setImage(new OrcaAIImage(flat, xs, ys, zs, 0.2f, 0.2f, 0.2f));
		ai.startAlgoCT();
		// The CT run must have finished when startAlgoCT returns.
		check(ai.getAlgoCTProgress() == 100, "CT run done");
		ai.addMandibularNerves(ac, ic);
		ai.addPanoramicCurve(ac, ic);
		ai.startAlgo3DTeeth();
		ai.addToothSegmentations(ac);
		ai.release();

		// Each nerve must be longer than 10 and lie at z 2.5, inside y < 45.
		for (SplineModel nerve : ic.getNerves().values()) {
			check(nerve.getLength() > 10, "a nerve along half the arch");
			for (Point3d q : nerve.getSplineAsPoints(null))
				check(Math.abs(q.z - 2.5) < 0.01 && q.y < 45, "inside the bone's slices, in the arch");
		}
		PanoramicCurve curve = ic.getPanoramicCurves().getFirst();
		RxVector3 apex = null;
		// The spline point with the smallest y is the curve's front.
		for (RxVector3[] v : curve.getVec3Spline(curve.getCurrentSplineIndex()))
			if (apex == null || v[0].y < apex.y)
				apex = v[0];
		check(Math.abs(apex.x - 32) < 3 && apex.y < 14, "the curve's front runs through the arch's front (32, 8): " + apex);
		System.out.println("installed " + installed + ", curves " + ic.getPanoramicCurves().size() + ", nerves "
				+ ic.getNerves().size() + ", model changes " + changes[0]);
	}

	/**
	 * Throws instead of using JUnit asserts, because main runs outside the test engine.
	 */
	private static void check(boolean ok, String what) {
		if (!ok)
			throw new AssertionError(what);
	}
}
