package torrotor.ui;

/**
 * How the voxels across a thick slice are combined into one pixel.
 */
public enum RenderMode
{
	AVERAGE("Average"),
	MIP("MIP"),
	MINIP("MinIP");

	/**
	 * Names of the modes in ordinal order, as the slice popup's combo lists them.
	 */
	public static final String[] preset_names = getStrings();

	private final String m_Name;

	RenderMode(String name)
	{
		m_Name = name;
	}

	@Override
	public String toString()
	{
		return m_Name;
	}

	public static String[] getStrings()
	{
		RenderMode[] modes = values();
		String[] names = new String[modes.length];
		for (int i = 0; i < modes.length; i++)
			names[i] = modes[i].m_Name;
		return names;
	}

	/**
	 * The mode named so; an unknown or null name gives AVERAGE.
	 */
	public static RenderMode fromString(String name)
	{
		for (RenderMode mode : values())
		{
			if (mode.m_Name.equals(name))
				return mode;
		}
		return AVERAGE;
	}

	/**
	 * The mode of the given ordinal; an ordinal out of range gives AVERAGE.
	 */
	public static RenderMode fromOrdinal(int ordinal)
	{
		RenderMode[] modes = values();
		return (ordinal >= 0 && ordinal < modes.length) ? modes[ordinal] : AVERAGE;
	}
}
