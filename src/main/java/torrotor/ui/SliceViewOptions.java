package torrotor.ui;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * View attributes of one slice view (attribute id to value): the thickness (45), the render mode
 * and the slice mode, the two modes stored by their ordinal. An attribute that is not set takes
 * its default (render mode AVERAGE, slice mode SLICE_NORMAL).
 */
public class SliceViewOptions
{
	public static final int ATTRIB_THICKNESS	= 45;
	public static final int ATTRIB_RENDER_MODE	= 46;
	public static final int ATTRIB_SLICE_MODE	= 47;

	protected TreeMap<Integer, Double> m_Attribs = new TreeMap<Integer, Double>();

	public void setViewAttrib(int attribId, double val)
	{
		m_Attribs.put(attribId, val);
	}

	public Double getViewAttrib(int attribId)
	{
		return m_Attribs.get(attribId);
	}

	public void clear(int attribId)
	{
		m_Attribs.remove(attribId);
	}

	public void clearViewAttribs()
	{
		m_Attribs.clear();
	}

	public boolean hasAttribs()
	{
		return !m_Attribs.isEmpty();
	}

	public RenderMode getRenderMode()
	{
		Double val = m_Attribs.get(ATTRIB_RENDER_MODE);
		return RenderMode.fromOrdinal(val == null ? 0 : val.intValue());
	}

	public void setRenderMode(RenderMode mode)
	{
		setRenderMode(mode.ordinal());
	}

	public void setRenderMode(int ordinal)
	{
		m_Attribs.put(ATTRIB_RENDER_MODE, (double) ordinal);
	}

	public SliceMode getSliceMode()
	{
		Double val = m_Attribs.get(ATTRIB_SLICE_MODE);
		return SliceMode.fromOrdinal(val == null ? 0 : val.intValue());
	}

	public void setSliceMode(SliceMode mode)
	{
		setSliceMode(mode.ordinal());
	}

	public void setSliceMode(int ordinal)
	{
		m_Attribs.put(ATTRIB_SLICE_MODE, (double) ordinal);
	}

	/**
	 * The attributes of other whose values are not the same here; empty when other is null.
	 */
	public HashMap<Integer, Double> getAttribsDifferentFromThis(SliceViewOptions other)
	{
		HashMap<Integer, Double> diff = new HashMap<Integer, Double>();
		if (other == null)
			return diff;
		for (Integer id : other.m_Attribs.keySet())
		{
			Double val = other.m_Attribs.get(id);
			if (!val.equals(m_Attribs.get(id)))
				diff.put(id, val);
		}
		return diff;
	}

	@Override
	public String toString()
	{
		String str = "";
		for (Integer id : m_Attribs.keySet())
			str += "  attrib " + id + " = " + m_Attribs.get(id) + "\n";
		return str;
	}
}
