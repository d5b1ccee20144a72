package sellemex.surgery;

import java.util.ArrayList;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/**
 * The tree of the surgery plan: the bone segments from the root, each with its annexes (its
 * active surface overlays and its landmarks) among its children.
 */
public class SegmentTreeModel {

	private final CBoneSegment m_Root;

	public SegmentTreeModel(CBoneSegment root) {
		m_Root = root;
		addAnnexesRecursively(root);
	}

	private static void addAnnexesRecursively(CBoneSegment segment) {
		ArrayList<ISegmentTreeElem> children = segment.getChildren();
		children.removeIf(e -> e instanceof SegmentAnnex);
		for (CSurfaceOverlay cso : segment.getActiveCSurfaceOverlays())
			children.add(new SegmentAnnex(segment, cso));
		if (segment.getAnatomicLandmarkCollection() != null) {
			for (AnatomicLandmark landmark : segment.getAnatomicLandmarkCollection().getLandmarks())
				children.add(new SegmentAnnex(segment, landmark));
		}
		for (CBoneSegment child : segment.getChildSegments(false))
			addAnnexesRecursively(child);
	}

	public CBoneSegment getRoot() {
		return m_Root;
	}

	/** The annexes of the type in the whole tree. */
	public ArrayList<ISegmentTreeElem> getAllSegmentAnnexes(SegmentAnnex.Type type) {
		ArrayList<ISegmentTreeElem> annexes = new ArrayList<ISegmentTreeElem>();
		collect(m_Root, type, annexes);
		return annexes;
	}

	private static void collect(CBoneSegment segment, SegmentAnnex.Type type, ArrayList<ISegmentTreeElem> annexes) {
		for (ISegmentTreeElem elem : segment.getChildren()) {
			if (elem instanceof SegmentAnnex && ((SegmentAnnex) elem).getType() == type)
				annexes.add(elem);
			else if (elem instanceof CBoneSegment)
				collect((CBoneSegment) elem, type, annexes);
		}
	}

	/** Takes the element out of its segment's children. */
	public void removeNodeFromParent(ISegmentTreeElem elem) {
		if (elem instanceof SegmentAnnex)
			((SegmentAnnex) elem).getOwner().getChildren().remove(elem);
		else if (elem instanceof CBoneSegment && ((CBoneSegment) elem).getParent() != null)
			((CBoneSegment) elem).getParent().getChildren().remove(elem);
	}
}
