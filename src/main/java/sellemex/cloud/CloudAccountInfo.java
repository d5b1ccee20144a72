package sellemex.cloud;

import java.io.Serializable;

/** A cloud account's storage quota and order state. */
public class CloudAccountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long m_UsedSpaceBytes;
	private final long m_MaxSpaceBytes;
	/** 1 = the account's order is active. */
	private final int m_OrderStatus;

	public CloudAccountInfo(long usedSpaceBytes, long maxSpaceBytes, int orderStatus) {
		m_UsedSpaceBytes = usedSpaceBytes;
		m_MaxSpaceBytes = maxSpaceBytes;
		m_OrderStatus = orderStatus;
	}

	/** In int as the callers take it (capped at its largest value). */
	public int getUsedSpaceBytes() {
		return (int) Math.min(m_UsedSpaceBytes, Integer.MAX_VALUE);
	}

	public int getMaxSpaceBytes() {
		return (int) Math.min(m_MaxSpaceBytes, Integer.MAX_VALUE);
	}

	public int getOrderStatus() {
		return m_OrderStatus;
	}
}
