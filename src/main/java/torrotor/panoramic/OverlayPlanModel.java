package torrotor.panoramic;

import java.util.concurrent.atomic.AtomicInteger;

/** The plan objects of the views; new objects get temporary IDs (negative, below every stored one) until stored. */
public class OverlayPlanModel {

	private static final AtomicInteger m_LastId = new AtomicInteger();

	/** A new temporary ID: -1, -2, ... */
	public static int getNewId() {
		return m_LastId.decrementAndGet();
	}
}
