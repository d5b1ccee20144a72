/*
 * Holds one exposure of an imaging plan as a serializable row. The plan image ID, image type,
 * exposure mode, template image and tooth mask have getters only, so an instance gets them from
 * the copy constructor or from deserialization. The image ID, the exposure date and time and the
 * update fields are what a caller sets.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of one exposure of an imaging plan. */
public class PlanImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_PlanImageID;
	private int m_ImageID;
	private int m_ImageType;
	private int m_ExposureMode;
	private int m_TemplateImageID;
	private int m_ToothMask;
	/**
	 * Exposure date and time can be set but not read back through this class.
	 */
	private int m_ExposureDate;
	private int m_ExposureTime;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;

	public PlanImage() {
	}

	/**
	 * Copies all eleven fields, including the ones without setters; copying is how a new instance
	 * gets those values from an existing row.
	 */
	public PlanImage(PlanImage other) {
		m_PlanImageID = other.m_PlanImageID;
		m_ImageID = other.m_ImageID;
		m_ImageType = other.m_ImageType;
		m_ExposureMode = other.m_ExposureMode;
		m_TemplateImageID = other.m_TemplateImageID;
		m_ToothMask = other.m_ToothMask;
		m_ExposureDate = other.m_ExposureDate;
		m_ExposureTime = other.m_ExposureTime;
		m_UpdatedBy = other.m_UpdatedBy;
		m_UpdatedDate = other.m_UpdatedDate;
		m_UpdatedTime = other.m_UpdatedTime;
	}

	public int getPlanImageID() {
		return m_PlanImageID;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int value) {
		m_ImageID = value;
	}

	public int getImageType() {
		return m_ImageType;
	}

	public int getExposureMode() {
		return m_ExposureMode;
	}

	public int getTemplateImageID() {
		return m_TemplateImageID;
	}

	public int getToothMask() {
		return m_ToothMask;
	}

	public void setExposureDate(int value) {
		m_ExposureDate = value;
	}

	public void setExposureTime(int value) {
		m_ExposureTime = value;
	}

	public void setUpdatedBy(int value) {
		m_UpdatedBy = value;
	}

	public void setUpdatedDate(int value) {
		m_UpdatedDate = value;
	}

	public void setUpdatedTime(int value) {
		m_UpdatedTime = value;
	}
}
