package com.taltalor.romexis.solanna.tools;

/**
 * Helpers of the stream process.
 */
public class StreamTools {
	/** Time a stopped player gets before it is started again. */
	public static final int GRACE_SLEEP_MS = 500;

	public static void graceSleep() {
		try {
			Thread.sleep(GRACE_SLEEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
