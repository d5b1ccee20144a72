package sellemex.types;

import java.io.Serializable;

/** Which planes of a volume to send as slices, and where (millimetres along the axis), how far apart and how thick. */
public class StorageParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean m_SendAxial;
	public double m_AxialStart;
	public double m_AxialStop;
	public double m_AxialDistance;
	public double m_AxialThickness;

	public boolean m_SendCoronal;
	public double m_CoronalStart;
	public double m_CoronalStop;
	public double m_CoronalDistance;
	public double m_CoronalThickness;

	public boolean m_SendSagittal;
	public double m_SagittalStart;
	public double m_SagittalStop;
	public double m_SagittalDistance;
	public double m_SagittalThickness;
}
