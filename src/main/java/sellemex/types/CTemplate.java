package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.Template;

/** A study template: its row and its slots. */
public class CTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private Template m_Template;
	private LinkedList<CTemplateImage> m_CTemplateImages = new LinkedList<CTemplateImage>();

	public CTemplate(Template template) {
		m_Template = template;
	}

	public int getTemplateID() {
		return m_Template.getTemplateID();
	}

	public String getDescription() {
		return m_Template.getDescription();
	}

	public LinkedList<CTemplateImage> getCTemplateImages() {
		return m_CTemplateImages;
	}

	/**
	 * The next free slot for an image of the type: the one of lowest exposure order after the
	 * given one, else the first one from the start. A slot is free when no image was taken for it
	 * and, with an imaging plan, the plan still has a free exposure for it.
	 *
	 * @return the slot, or null if none is free
	 */
	public CTemplateImage getNextFree(int imageType, int exposureOrder, CImagingPlan plan) {
		CTemplateImage next = null;
		CTemplateImage first = null;
		for (CTemplateImage slot : m_CTemplateImages) {
			if (slot.isVoid() || slot.getImageType() != imageType || !slot.getCStudyImages().isEmpty()) {
				continue;
			}
			if (plan != null && plan.findFreeImage(imageType, 0, slot.getTemplateImageID()) == null) {
				continue;
			}
			if (first == null || slot.getExposureOrder() < first.getExposureOrder()) {
				first = slot;
			}
			if (slot.getExposureOrder() > exposureOrder && (next == null || slot.getExposureOrder() < next.getExposureOrder())) {
				next = slot;
			}
		}
		return next != null ? next : first;
	}
}
