package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.PlanImage;

/** An imaging plan: the exposures ordered for a patient. */
public class CImagingPlan implements Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedList<PlanImage> m_PlanImages = new LinkedList<PlanImage>();

	/**
	 * The first exposure of the plan not yet taken (no image) that fits: image type, exposure mode
	 * (0: any) and template slot (0: any).
	 */
	public PlanImage findFreeImage(int imageType, int exposureMode, int templateImageID) {
		for (PlanImage planImage : m_PlanImages) {
			if (planImage.getImageID() == 0 && planImage.getImageType() == imageType
					&& (exposureMode == 0 || planImage.getExposureMode() == exposureMode)
					&& (templateImageID == 0 || planImage.getTemplateImageID() == templateImageID)) {
				return planImage;
			}
		}
		return null;
	}
}
