package sellemex.surgery;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/** What is attached to a bone segment in the segment tree: a surface model (dental model, tooth, implant) or a landmark. */
public class SegmentAnnex implements ISegmentTreeElem {

	public enum Type {
		DENTAL_MODEL, SEGMENTED_TOOTH, IMPLANT, ANATOMIC_LANDMARK
	}

	private final CBoneSegment m_Owner;
	private final Type m_Type;
	private final CSurfaceOverlay m_SurfaceOverlay;
	private final AnatomicLandmark m_AnatomicLandmark;

	/** A surface model of the segment; its type follows the overlay's. */
	public SegmentAnnex(CBoneSegment owner, CSurfaceOverlay surfaceOverlay) {
		m_Owner = owner;
		m_SurfaceOverlay = surfaceOverlay;
		m_AnatomicLandmark = null;
		m_Type = surfaceOverlay.isSegmentedTooth() ? Type.SEGMENTED_TOOTH : surfaceOverlay.isDentalModel() ? Type.DENTAL_MODEL : Type.IMPLANT;
	}

	public SegmentAnnex(CBoneSegment owner, AnatomicLandmark landmark) {
		m_Owner = owner;
		m_SurfaceOverlay = null;
		m_AnatomicLandmark = landmark;
		m_Type = Type.ANATOMIC_LANDMARK;
	}

	public CBoneSegment getOwner() {
		return m_Owner;
	}

	public Type getType() {
		return m_Type;
	}

	public CSurfaceOverlay getSurfaceOverlay() {
		return m_SurfaceOverlay;
	}

	public AnatomicLandmark getAnatomicLandmark() {
		return m_AnatomicLandmark;
	}
}
