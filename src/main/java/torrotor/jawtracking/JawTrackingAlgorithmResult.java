package torrotor.jawtracking;

import java.awt.image.BufferedImage;

/**
 * One frame of jaw tracking: the status (0: tracked), the two jaws' 4 x 4 transformations (row
 * by row; null when not tracked), the cameras' preview images, the tracking error and the time.
 */
public class JawTrackingAlgorithmResult {
	public int status;
	public double[] upperJawTransformation;
	public double[] lowerJawTransformation;
	public BufferedImage cam0;
	public BufferedImage cam1;
	public double error;
	public long timeStamp;
}
