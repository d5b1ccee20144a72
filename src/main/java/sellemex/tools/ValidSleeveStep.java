package sellemex.tools;

import java.io.Serializable;

/** One usable sleeve position: an offset from the implant and the height of the drill key used with it (0 without a key). */
public class ValidSleeveStep implements Serializable {

	private static final long serialVersionUID = 1L;

	private double m_Offset;
	private double m_DrillKeyHeight;

	public ValidSleeveStep(double offset) {
		this(offset, 0);
	}

	public ValidSleeveStep(double offset, double drillKeyHeight) {
		m_Offset = offset;
		m_DrillKeyHeight = drillKeyHeight;
	}

	public double getOffset() {
		return m_Offset;
	}

	public double getDrillKeyHeight() {
		return m_DrillKeyHeight;
	}

	/** The height the step adds on top of the sleeve. */
	public double getSumOfOffsetAndDrillKeyHeight() {
		return m_Offset + m_DrillKeyHeight;
	}

	public String toStringShort() {
		return String.format("offset %.2f, drill key %.2f", m_Offset, m_DrillKeyHeight);
	}
}
