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

	public long getUsedSpaceBytes() {
		return m_UsedSpaceBytes;
	}

	public long getMaxSpaceBytes() {
		return m_MaxSpaceBytes;
	}

	public int getOrderStatus() {
		return m_OrderStatus;
	}
}
