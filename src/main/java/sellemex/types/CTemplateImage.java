package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A slot of a study template: the kind of image it takes, its place in the exposure order, the
 * orientation and teeth it shows, and the images taken for it. A slot of image type 0 is a gap
 * in the layout (void) that takes no image.
 */
public class CTemplateImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_TemplateImageID;
	private int m_ImageType;
	private int m_ExposureOrder;
	private int m_Orientation;
	private int m_ToothMask;
	private LinkedList<CStudyImage> m_CStudyImages = new LinkedList<CStudyImage>();

	public CTemplateImage(int templateImageID, int imageType, int exposureOrder, int orientation, int toothMask) {
		m_TemplateImageID = templateImageID;
		m_ImageType = imageType;
		m_ExposureOrder = exposureOrder;
		m_Orientation = orientation;
		m_ToothMask = toothMask;
	}

	public int getTemplateImageID() {
		return m_TemplateImageID;
	}

	public int getImageType() {
		return m_ImageType;
	}

	public int getExposureOrder() {
		return m_ExposureOrder;
	}

	public int getOrientation() {
		return m_Orientation;
	}

	public int getToothMask() {
		return m_ToothMask;
	}

	public boolean isVoid() {
		return m_ImageType == 0;
	}

	public LinkedList<CStudyImage> getCStudyImages() {
		return m_CStudyImages;
	}

	public void addCStudyImage(CStudyImage studyImage) {
		m_CStudyImages.add(studyImage);
	}
}
