/*
 * Keeps slice view options for a module: one common SliceViewOptions plus per-id overrides in a
 * map keyed by integer id. The sub setters create an entry on first use and put it back, while
 * adjustSubRend only changes an entry that already exists and has attributes. Turning panoramic
 * autofocus on or off sets the common slice mode and clears the view attributes of every stored
 * entry.
 */
package torrotor.ui;

import java.util.HashMap;
import java.util.Set;

public class SliceViewOptionsGroup
{
	protected HashMap <Integer, SliceViewOptions> m_ViewOpts;
	protected SliceViewOptions m_CommonViewOpts; 
	String  m_ModuleKey;
	boolean	m_Debug = false;
	
	public SliceViewOptionsGroup(String moduleKey)
	{
		m_ModuleKey = moduleKey; 
		m_ViewOpts = new HashMap <Integer, SliceViewOptions>();
		m_CommonViewOpts = new SliceViewOptions();
	}
	
	/**
	 * Applies clear(attribId) to every stored per-id entry, not to the common options.
	 */
	public void      	clearSliceImageOptions(int attribId)
	{
		for(SliceViewOptions opts : m_ViewOpts.values())
		{
			if(opts != null) opts.clear(attribId);
		}
		if(m_Debug) System.out.println("clearSliceImageOptions attribId:"+attribId+"\n"+this.toString());
	}

	public void setPanoramicAutofocus(boolean on)
	{
		m_CommonViewOpts.setSliceMode(on ? SliceMode.SLICE_AUTOFOCUS : SliceMode.SLICE_NORMAL);
		// remove slice autofocus from all sublayers
		clearSubSliceViewOptions();
	}
	public void setSubPanoramicAutofocus( int id, boolean on)
	{
		// Passes ordinals, since setSubSliceMode takes the int order number.
		setSubSliceMode(id, on ? SliceMode.SLICE_AUTOFOCUS.ordinal() : SliceMode.SLICE_NORMAL.ordinal());
	}
	
	public boolean  getPanoramicAutofocus()
	{
		return (m_CommonViewOpts.getSliceMode() == SliceMode.SLICE_AUTOFOCUS);
	}

	 public void setSubRendMode(int id, int mode)
	 {
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		// A missing entry is created here and stored by the put below; an existing one is updated
		// in place.
		if(opts == null) opts = new SliceViewOptions();
		opts.setRenderMode(mode);	// order number
		m_ViewOpts.put(Id, opts);
  		if(m_Debug)System.err.println("setSubRendMode "+this.toString());
	 }
	
	public void setSubSliceMode(int id, int mode)
	{
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if(opts == null) opts = new SliceViewOptions();
		opts.setSliceMode(mode);	// order number		
		m_ViewOpts.put(Id, opts);
  		if(m_Debug)System.err.println("setSubSliceMode "+this.toString());
	}
	
	private void clearSubSliceViewOptions()
	{
		for(SliceViewOptions opts : m_ViewOpts.values())
		{
			// remove slice assigned to this layer
			if(opts != null) opts.clearViewAttribs();
		}
	}
	/**
	 * Stores the common thickness under view attribute ATTRIB_THICKNESS, the same id that setSubThickness uses.
	 */
	public void      	setThickness(double val)
	{
		m_CommonViewOpts.setViewAttrib(SliceViewOptions.ATTRIB_THICKNESS, val);
	}
	public void      	setSubThickness(int id, double val)
	{
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if(opts == null) opts = new SliceViewOptions();
		opts.setViewAttrib(SliceViewOptions.ATTRIB_THICKNESS, val);
		m_ViewOpts.put(Id, opts);
  		if(m_Debug)System.err.println("setSubThickness "+this.toString());
	}
	
	public void      	setStoredSubViewValue(int id, int attrId, double val)
	{
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if(opts == null) opts = new SliceViewOptions();
		opts.setViewAttrib(attrId, val);
		m_ViewOpts.put(Id, opts);
  		if(m_Debug)System.err.println("setStoredSubViewValue "+this.toString());
	 }

	public void      	adjustSubRend     ( int id, int attrId, double val)
    {
		SliceViewOptions opts = m_ViewOpts.get(id);
		// Entries without attributes are left unchanged.
		if(opts != null && opts.hasAttribs()) opts.setViewAttrib(attrId, val);
		// When no entry exists, this stores a null value under the id; the loops and toString skip
		// such nulls.
		m_ViewOpts.put(id, opts);
  		if(m_Debug)System.err.println("adjustSubRend "+this.toString());
	}
	public SliceViewOptions getSubSliceViewOptions(int id)
	{
		// Returns null for an id never set; otherwise it returns the stored instance itself, so
		// changes to it change the group.
		SliceViewOptions opts = m_ViewOpts.get( new Integer(id));
  		if(m_Debug)System.err.println("SliceViewOptionsGroup:getSubSliceViewOptions id "+id+" "+(opts == null ? "opts is NULL" : opts.toString())+"\n"+this.toString());
		return opts;
	}
	public SliceViewOptions getSliceViewOptions()
	{
		// Returns the common instance held by the group, so edits to it affect every later reader.
		return m_CommonViewOpts;
	}

	public HashMap<Integer, Double> getAttribsDifferentFromCommon(int id)
	{
		// opts is null when the id has no entry; the result comes from comparing it against the
		// common options.
		SliceViewOptions opts = m_ViewOpts.get(id);
		return m_CommonViewOpts.getAttribsDifferentFromThis(opts);
	}
	
	@Override
	public String toString()
	{
		String str = "SliceViewOptionsGroup of module "+m_ModuleKey+"\nCommon opts "+m_CommonViewOpts.toString()+"\n";
		Set <Integer> keys = m_ViewOpts.keySet();
		for(Integer id : keys)
		{
			SliceViewOptions opts = m_ViewOpts.get(id);
			if(opts != null)
			{
				str += "position "+id+"\n"+opts.toString();
			}
		}
		return str;
	}
}
