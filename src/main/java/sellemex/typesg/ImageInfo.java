/*
 * Holds one image's stored row and tracks whether it was edited: each setter writes its field and
 * raises a transient dirty flag that isDirty reports. Because the flag is transient and the copy
 * constructor skips it, a freshly constructed, copied or deserialized row always starts clean.
 * Nothing in this class lowers the flag again, so isDirty tells whether any setter ran on this
 * instance since it was made.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of an image: ids, kind, format, capture date and time, size and tooth range. */
public class ImageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_ImageID;
	private int m_PatientID;
	private int m_ImageType;
	private int m_ImageSubType;
	private String m_ImageFormat;
	/**
	 * Date and time are plain ints, set and returned as given; this class neither checks nor
	 * converts them.
	 */
	private int m_ImageDate;
	private int m_ImageTime;
	private int m_ImageSize;
	private int m_PixelSize;
	private int m_BitDepth;
	private int m_ImageSource;
	/**
	 * History and operator IDs, like the updating user further down, can be set but not read
	 * through this class; the copy constructor still carries them over.
	 */
	private int m_HistoryID;
	private int m_OperatorID;
	private int m_RotationAngle;
	private int m_Status;
	private int m_ToothMask;
	private int m_ToothMaskChild;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	/** Set by the setters; a row that came over the wire is clean. */
	private transient boolean m_Dirty;

	public ImageInfo() {
	}

	/**
	 * Copies all twenty stored fields but not the dirty flag, so a copy of an edited row starts
	 * clean. For example, after setStatus(2) on a source, new ImageInfo(source).isDirty() is false
	 * while source.isDirty() is true.
	 */
	public ImageInfo(ImageInfo other) {
		m_ImageID = other.m_ImageID;
		m_PatientID = other.m_PatientID;
		m_ImageType = other.m_ImageType;
		m_ImageSubType = other.m_ImageSubType;
		m_ImageFormat = other.m_ImageFormat;
		m_ImageDate = other.m_ImageDate;
		m_ImageTime = other.m_ImageTime;
		m_ImageSize = other.m_ImageSize;
		m_PixelSize = other.m_PixelSize;
		m_BitDepth = other.m_BitDepth;
		m_ImageSource = other.m_ImageSource;
		m_HistoryID = other.m_HistoryID;
		m_OperatorID = other.m_OperatorID;
		m_RotationAngle = other.m_RotationAngle;
		m_Status = other.m_Status;
		m_ToothMask = other.m_ToothMask;
		m_ToothMaskChild = other.m_ToothMaskChild;
		m_UpdatedBy = other.m_UpdatedBy;
		m_UpdatedDate = other.m_UpdatedDate;
		m_UpdatedTime = other.m_UpdatedTime;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int value) {
		// Every setter raises the flag without comparing old and new values, so
		// setImageID(getImageID()) still makes isDirty true.
		m_ImageID = value;
		m_Dirty = true;
	}

	public int getPatientID() {
		return m_PatientID;
	}

	public void setPatientID(int value) {
		m_PatientID = value;
		m_Dirty = true;
	}

	public int getImageType() {
		return m_ImageType;
	}

	public void setImageType(int value) {
		m_ImageType = value;
		m_Dirty = true;
	}

	public int getImageSubType() {
		return m_ImageSubType;
	}

	public void setImageSubType(int value) {
		m_ImageSubType = value;
		m_Dirty = true;
	}

	public String getImageFormat() {
		return m_ImageFormat;
	}

	public void setImageFormat(String value) {
		m_ImageFormat = value;
		m_Dirty = true;
	}

	public int getImageDate() {
		return m_ImageDate;
	}

	public void setImageDate(int value) {
		m_ImageDate = value;
		m_Dirty = true;
	}

	public int getImageTime() {
		return m_ImageTime;
	}

	public void setImageTime(int value) {
		m_ImageTime = value;
		m_Dirty = true;
	}

	public int getImageSize() {
		return m_ImageSize;
	}

	public void setImageSize(int value) {
		m_ImageSize = value;
		m_Dirty = true;
	}

	public int getPixelSize() {
		return m_PixelSize;
	}

	public void setPixelSize(int value) {
		m_PixelSize = value;
		m_Dirty = true;
	}

	public int getBitDepth() {
		return m_BitDepth;
	}

	public void setBitDepth(int value) {
		m_BitDepth = value;
		m_Dirty = true;
	}

	public int getImageSource() {
		return m_ImageSource;
	}

	public void setImageSource(int value) {
		m_ImageSource = value;
		m_Dirty = true;
	}

	public void setHistoryID(int value) {
		m_HistoryID = value;
		m_Dirty = true;
	}

	public void setOperatorID(int value) {
		m_OperatorID = value;
		m_Dirty = true;
	}

	public int getRotationAngle() {
		return m_RotationAngle;
	}

	public void setRotationAngle(int value) {
		m_RotationAngle = value;
		m_Dirty = true;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int value) {
		m_Status = value;
		m_Dirty = true;
	}

	public int getToothMask() {
		return m_ToothMask;
	}

	public void setToothMask(int value) {
		m_ToothMask = value;
		m_Dirty = true;
	}

	public int getToothMaskChild() {
		return m_ToothMaskChild;
	}

	public void setToothMaskChild(int value) {
		m_ToothMaskChild = value;
		m_Dirty = true;
	}

	public void setUpdatedBy(int value) {
		m_UpdatedBy = value;
		m_Dirty = true;
	}

	public int getUpdatedDate() {
		return m_UpdatedDate;
	}

	public void setUpdatedDate(int value) {
		m_UpdatedDate = value;
		m_Dirty = true;
	}

	public int getUpdatedTime() {
		return m_UpdatedTime;
	}

	public void setUpdatedTime(int value) {
		m_UpdatedTime = value;
		m_Dirty = true;
	}

	/**
	 * True once any setter has run on this instance. Nothing here resets it, so only a new
	 * instance, a copy or a deserialized one reports false again.
	 */
	public boolean isDirty() {
		return m_Dirty;
	}
}
