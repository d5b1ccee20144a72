package torrotor.jawtracking;

import java.util.ArrayList;

import javax.vecmath.Point3d;

/**
 * A jaw tracking source: it captures the two cameras, follows the markers on the upper and
 * lower jaw and gives each jaw's transformation per frame.
 */
public interface IJawTrackingAlgorithm {

	/** The markers' sphere centres (mm) on the upper and lower jaw. */
	boolean setMarkerPositions(ArrayList<Point3d> upperJawSphereCenterPointsInMM, ArrayList<Point3d> lowerJawSphereCenterPointsInMM);

	boolean startCapture();

	boolean stopCapture();

	int setKalmanFilterParameters(double kalmanParam0, double kalmanParam1, double kalmanParam2, double kalmanParam3);

	/** The next frame's result; null when none came. */
	JawTrackingAlgorithmResult getResultsBlocking();

	boolean connectionClosed();
}
