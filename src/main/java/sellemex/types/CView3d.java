package sellemex.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

import sellemex.typesg.ViewAttrib;

/** A saved 3D view of an image: name, kind, attributes by number and the views of sub images. */
public class CView3d implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_ViewID;
	private String m_ViewName;
	private int m_ViewType;
	private int m_GroupID;
	private LinkedList<ViewAttrib> m_ViewAttributes = new LinkedList<ViewAttrib>();
	private HashMap<Integer, CView3d> m_SubImageViews = new HashMap<Integer, CView3d>();

	public int getViewID() {
		return m_ViewID;
	}

	public String getViewName() {
		return m_ViewName;
	}

	public void setViewName(String viewName) {
		m_ViewName = viewName;
	}

	public int getViewType() {
		return m_ViewType;
	}

	public void setViewType(int viewType) {
		m_ViewType = viewType;
	}

	/** The superimposition group the view belongs to. */
	public void setGroupID(int groupID) {
		m_GroupID = groupID;
	}

	public LinkedList<ViewAttrib> getViewAttributes() {
		return m_ViewAttributes;
	}

	public void setViewAttributes(LinkedList<ViewAttrib> attributes) {
		m_ViewAttributes = attributes;
	}

	public ViewAttrib getViewAttribute(int attribType) {
		if (m_ViewAttributes != null) {
			for (ViewAttrib attrib : m_ViewAttributes) {
				if (attrib != null && attrib.getAttribType() == attribType) {
					return attrib;
				}
			}
		}
		return null;
	}

	/** The view of the sub image at the position (e.g. 1: the superimposed image). */
	public void setSubImageView(int position, CView3d view) {
		m_SubImageViews.put(position, view);
	}
}
