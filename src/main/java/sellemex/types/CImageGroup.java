package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.ImageGroup;
import sellemex.typesg.ImageGroupElem;

/**
 * A group of images (or annotations) owned by an image, e.g. the segments or operation steps of a
 * surgery plan. The element at position 0 is the owner itself; the others are its sub elements.
 * Status 1 is active, 3 deleted.
 */
public class CImageGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private ImageGroup m_Group;
	private LinkedList<ImageGroupElem> m_GroupElements = new LinkedList<ImageGroupElem>();

	/** A new active group of the type. */
	public CImageGroup(int groupType, String groupName) {
		m_Group = new ImageGroup();
		m_Group.setGroupType(groupType);
		m_Group.setGroupName(groupName);
		m_Group.setStatus(1);
	}

	public ImageGroup getGroup() {
		return m_Group;
	}

	public LinkedList<ImageGroupElem> getGroupElements() {
		return m_GroupElements;
	}

	/** The active elements after the owner. */
	public LinkedList<ImageGroupElem> getSubElements() {
		LinkedList<ImageGroupElem> list = new LinkedList<ImageGroupElem>();
		for (ImageGroupElem elem : m_GroupElements) {
			if (elem.getGroupPosition() > 0 && elem.getStatus() == 1) {
				list.add(elem);
			}
		}
		return list;
	}

	public int[] getSubImageIds() {
		return getSubElements().stream().mapToInt(ImageGroupElem::getImageID).toArray();
	}

	/** Adds an active element for the image at the next position. */
	public ImageGroupElem addNewGroupElement(int imageID) {
		int position = 0;
		for (ImageGroupElem elem : m_GroupElements) {
			position = Math.max(position, elem.getGroupPosition() + 1);
		}
		ImageGroupElem elem = new ImageGroupElem();
		elem.setImageID(imageID);
		elem.setGroupPosition(position);
		elem.setStatus(1);
		m_GroupElements.add(elem);
		return elem;
	}

	/** The element of the image, whatever its status, or null. */
	public ImageGroupElem getElement(int imageID) {
		for (ImageGroupElem elem : m_GroupElements) {
			if (elem.getImageID() == imageID) {
				return elem;
			}
		}
		return null;
	}

	public boolean hasActiveElement(int imageID) {
		for (ImageGroupElem elem : m_GroupElements) {
			if (elem.getImageID() == imageID && elem.getStatus() == 1) {
				return true;
			}
		}
		return false;
	}

	public void setDeleted() {
		m_Group.setStatus(3);
	}
}
