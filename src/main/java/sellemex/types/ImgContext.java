package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import romexis_lib_resource.types.CPatient;
import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

/**
 * The loaded images and studies of a patient. Images are kept in lists by image type; volumes
 * and surface models (types 5 and 8) other than of subtype 2 share list 99.
 */
public class ImgContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Image type of the placeholder image that stands for a study in the image lists. */
	private static final int TYPE_STUDY_PLACEHOLDER = 9999;

	protected CPatient m_CPatient;
	protected ArrayList<CStudy> m_CStudies;
	protected boolean m_bImagesLoaded;
	protected boolean m_bIsDirty;
	private HashMap<Integer, ArrayList<CDecodedImage>> m_Images = new HashMap<Integer, ArrayList<CDecodedImage>>();

	public ImgContext(CPatient cpatient) {
		m_CPatient = cpatient;
	}

	protected int getPatientID() {
		return m_CPatient.getPersonID();
	}

	protected void setCStudies(ArrayList<CStudy> cstudies) {
		m_CStudies = cstudies;
	}

	/** The list of the type, made empty if there is none yet. */
	public ArrayList<CDecodedImage> getImages(int listType) {
		return m_Images.computeIfAbsent(listType, type -> new ArrayList<CDecodedImage>());
	}

	/** All loaded images. */
	public ArrayList<CDecodedImage> getImages() {
		ArrayList<CDecodedImage> all = new ArrayList<CDecodedImage>();
		for (ArrayList<CDecodedImage> list : m_Images.values()) {
			all.addAll(list);
		}
		return all;
	}

	public CDecodedImage findImage(int imageID) {
		for (ArrayList<CDecodedImage> list : m_Images.values()) {
			for (CDecodedImage cdimage : list) {
				if (cdimage.getImageID() == imageID) {
					return cdimage;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the image to the list of its type.
	 *
	 * @param imagingProxy not needed for an image that is already loaded
	 */
	protected void addImage(CDecodedImage cdimage, IImagingProxy imagingProxy) {
		ImageInfo info = cdimage.getImageInfo();
		int type = info.getImageType();
		if ((type == 5 || type == 8) && info.getImageSubType() != 2) {
			type = 99;
		}
		getImages(type).add(cdimage);
	}

	/** A placeholder image that stands for the study (its id is the negative study id). */
	protected static CDecodedImage createMockCDecodedImageFromStudy(CStudy cstudy) {
		Study study = cstudy.getStudy();
		ImageInfo info = new ImageInfo();
		info.setImageID(-study.getStudyID());
		info.setImageType(TYPE_STUDY_PLACEHOLDER);
		info.setImageDate(study.getStudyDate());
		info.setImageTime(study.getStudyTime());
		info.setStatus(1);
		CDecodedImage cdimage = new CDecodedImage(new CImage(info, (byte[]) null));
		cdimage.m_ThumbnailLinkedStudy = cstudy;
		return cdimage;
	}

	/** Links the loaded images to the study slots they were taken for. */
	protected void addImagesToStudies() {
		if (m_CStudies == null) {
			return;
		}
		for (CStudy cstudy : m_CStudies) {
			if (cstudy.getCTemplate() == null) {
				continue;
			}
			for (CTemplateImage slot : cstudy.getCTemplateImages()) {
				for (CStudyImage cstudyImage : slot.getCStudyImages()) {
					StudyImage studyImage = cstudyImage.getStudyImage();
					CDecodedImage cdimage = findImage(studyImage.getImageID());
					if (cdimage != null) {
						cstudyImage.setCDecodedImage(cdimage);
					}
				}
			}
		}
	}

	/** Orders every list by capture date and time, then id. */
	protected void sortData() {
		Comparator<CDecodedImage> order = Comparator.comparingInt((CDecodedImage cd) -> cd.getImageInfo().getImageDate())
				.thenComparingInt(cd -> cd.getImageInfo().getImageTime())
				.thenComparingInt(CDecodedImage::getImageID);
		for (ArrayList<CDecodedImage> list : m_Images.values()) {
			list.sort(order);
		}
	}
}
