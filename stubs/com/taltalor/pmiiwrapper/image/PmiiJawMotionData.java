// Stand-in for the jaw tracker vendor's capture API (a device): one frame set of a jaw motion capture.
package com.taltalor.pmiiwrapper.image;

import java.util.List;

/** The encoded camera frames of one frame set and what the tracking found in them. */
public class PmiiJawMotionData {

	public enum Status {
		SUCCESS, ERROR_MARKERS_NOT_FOUND, ERROR_CALIBRATIONS_MISSING, ERROR_POSE_NOT_SOLVED, ERROR_INITIALIZATION_FAILED
	}

	public static class FrameReference {
		public int itemIndex;
	}

	/** One jaw's pose: the 4 x 4 transformation row by row, comma separated, and its error. */
	public static class Tracking {
		public String transformation4x4;
		public double reprojectionError;
	}

	public static class Frameset {
		public long timestampMs;
		public FrameReference frameUpper = new FrameReference();
		public FrameReference frameLower = new FrameReference();
		public Tracking trackingUpper = new Tracking();
		public Tracking trackingLower = new Tracking();
		public Status status;

		public Status getStatus() {
			return status;
		}
	}

	private final List<byte[]> m_Frames;
	private final Frameset m_Frameset;

	public PmiiJawMotionData(List<byte[]> frames, Frameset frameset) {
		m_Frames = frames;
		m_Frameset = frameset;
	}

	public byte[] getFrame(int itemIndex) {
		return m_Frames.get(itemIndex);
	}

	public Frameset getFrameset() {
		return m_Frameset;
	}
}
