package torrotor.ui;

/**
 * How a slice view picks its slice: the plain slice at the cursor, or the autofocus slice.
 */
public enum SliceMode
{
	SLICE_NORMAL,
	SLICE_AUTOFOCUS;

	/**
	 * The mode of the given ordinal; an ordinal out of range gives SLICE_NORMAL.
	 */
	public static SliceMode fromOrdinal(int ordinal)
	{
		SliceMode[] modes = values();
		return (ordinal >= 0 && ordinal < modes.length) ? modes[ordinal] : SLICE_NORMAL;
	}
}
