package sellemex.types;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix4d;

import ralradex.tools.RxTimeTools;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/** An image with its info row, attributes by number, parameters, annotations, operations, overlays and pixel data. */
public class CImage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Attribute 1112 marks a smile design face photo. */
	private static final int AT_SMILE_PHOTO = 1112;
	/** Attribute 1113 marks a smile design intraoral photo and holds the id of its face photo. */
	private static final int AT_INTRA_PHOTO = 1113;
	/** Attribute 131 holds the id of the long-term archive an image was moved to. */
	private static final int AT_ARCHIVE_ID = 131;
	/** Matrix type of the orientation of an imported model. */
	private static final int MATRIX_ORIENTATION = 1;

	private ImageInfo m_ImageInfo;
	private byte[] m_ArrImage;
	private LinkedList<ImageAttrib> m_Attributes;
	private LinkedList<ImageParam> m_ImageParams;
	private LinkedList<CAnnotation> m_CAnnotations = new LinkedList<CAnnotation>();
	private LinkedList<CSurfaceOverlay> m_CSurfaceOverlays = new LinkedList<CSurfaceOverlay>();
	private LinkedList<CImageOp> m_ImageOps = new LinkedList<CImageOp>();
	private LinkedList<CImplant> m_Implants = new LinkedList<CImplant>();
	private LinkedList<CImageGroup> m_ImageGroups = new LinkedList<CImageGroup>();
	private LinkedList<CView3d> m_3DViews = new LinkedList<CView3d>();
	private LinkedList<CRxMatrix4d> m_CRxMatrices = new LinkedList<CRxMatrix4d>();
	private RawImage m_RawImage;
	private TransferImage m_TransferImage;
	private byte[] m_ContentData;
	private float[] m_PseudoPoints;
	private byte[] m_SurfaceScanImage;
	private String m_Diagnose;
	private double m_CalibScale;
	private boolean m_IsThumbnail;
	private transient boolean m_Dirty;

	public CImage(ImageInfo imageInfo, byte[] arrImage) {
		m_ImageInfo = imageInfo;
		m_ArrImage = arrImage;
		m_Attributes = new LinkedList<ImageAttrib>();
		m_ImageParams = new LinkedList<ImageParam>();
	}

	public CImage(ImageInfo imageInfo, LinkedList<ImageParam> params, LinkedList<ImageAttrib> attributes) {
		m_ImageInfo = imageInfo;
		m_ImageParams = params != null ? params : new LinkedList<ImageParam>();
		m_Attributes = attributes != null ? attributes : new LinkedList<ImageAttrib>();
	}

	/** A shallow copy: the copy shares the info, lists and data of the other image. */
	public CImage(CImage other) {
		copyFrom(other);
	}

	private void copyFrom(CImage other) {
		m_ImageInfo = other.m_ImageInfo;
		m_ArrImage = other.m_ArrImage;
		m_Attributes = other.m_Attributes;
		m_ImageParams = other.m_ImageParams;
		m_CAnnotations = other.m_CAnnotations;
		m_CSurfaceOverlays = other.m_CSurfaceOverlays;
		m_ImageOps = other.m_ImageOps;
		m_Implants = other.m_Implants;
		m_ImageGroups = other.m_ImageGroups;
		m_3DViews = other.m_3DViews;
		m_CRxMatrices = other.m_CRxMatrices;
		m_RawImage = other.m_RawImage;
		m_TransferImage = other.m_TransferImage;
		m_ContentData = other.m_ContentData;
		m_PseudoPoints = other.m_PseudoPoints;
		m_SurfaceScanImage = other.m_SurfaceScanImage;
		m_Diagnose = other.m_Diagnose;
		m_CalibScale = other.m_CalibScale;
		m_IsThumbnail = other.m_IsThumbnail;
	}

	/**
	 * Takes over the contents of a stored copy of this image (e.g. what the server returned on
	 * save). Pixel data the stored copy does not carry is kept. The image is clean afterwards.
	 */
	public void updateContents(CImage stored) {
		byte[] arrImage = m_ArrImage;
		RawImage rawImage = m_RawImage;
		TransferImage transferImage = m_TransferImage;
		boolean isThumbnail = m_IsThumbnail;
		copyFrom(stored);
		if (m_ArrImage == null) {
			m_ArrImage = arrImage;
			m_IsThumbnail = isThumbnail;
		}
		if (m_RawImage == null) {
			m_RawImage = rawImage;
		}
		if (m_TransferImage == null) {
			m_TransferImage = transferImage;
		}
		m_Dirty = false;
	}

	public ImageInfo getImageInfo() {
		return m_ImageInfo;
	}

	public void setImageInfo(ImageInfo imageInfo) {
		m_ImageInfo = imageInfo;
	}

	public int getImageID() {
		return m_ImageInfo.getImageID();
	}

	public int getImageType() {
		return m_ImageInfo.getImageType();
	}

	public int getImageSubType() {
		return m_ImageInfo.getImageSubType();
	}

	/** Capture date and time as shown to the user. */
	public String getImageDateTime() {
		return RxTimeTools.formatDate(m_ImageInfo.getImageDate()) + " " + RxTimeTools.formatTimeWithSecs(m_ImageInfo.getImageTime());
	}

	// ---- encoded image bytes

	public byte[] getArrImage() {
		return m_ArrImage;
	}

	public void setArrImage(byte[] arrImage) {
		m_ArrImage = arrImage;
	}

	public void setImageArr(byte[] arrImage) {
		m_ArrImage = arrImage;
	}

	public void resetImageArr() {
		m_ArrImage = null;
	}

	// ---- attributes by number; status 3 marks a deleted attribute

	public LinkedList<ImageAttrib> getAttributes() {
		return m_Attributes;
	}

	public void setAttributes(LinkedList<ImageAttrib> attributes) {
		m_Attributes = attributes;
	}

	/** Copies of the attributes, e.g. for a new image made of this one. */
	public LinkedList<ImageAttrib> cloneAttributes() {
		LinkedList<ImageAttrib> list = new LinkedList<ImageAttrib>();
		if (m_Attributes != null) {
			for (ImageAttrib attrib : m_Attributes) {
				list.add(new ImageAttrib(attrib));
			}
		}
		return list;
	}

	/** The attribute of the number that is not deleted, or null. */
	public ImageAttrib getAttrib(int attribType) {
		if (m_Attributes != null) {
			for (ImageAttrib attrib : m_Attributes) {
				if (attrib != null && attrib.getAttribType() == attribType && attrib.getStatus() != 3) {
					return attrib;
				}
			}
		}
		return null;
	}

	/** The int value of the attribute, 0 if there is none. */
	public int getIntAttrib(int attribType) {
		ImageAttrib attrib = getAttrib(attribType);
		return attrib != null ? attrib.getIntValue() : 0;
	}

	public double getDoubleAttrib(int attribType) {
		return getDoubleAttrib(attribType, 0.0);
	}

	public double getDoubleAttrib(int attribType, double defaultValue) {
		ImageAttrib attrib = getAttrib(attribType);
		return attrib != null ? attrib.getDoubleValue() : defaultValue;
	}

	/** The string value of the attribute, null if there is none. */
	public String getStringAttrib(int attribType) {
		return getStringAttrib(attribType, null);
	}

	public String getStringAttrib(int attribType, String defaultValue) {
		ImageAttrib attrib = getAttrib(attribType);
		return attrib != null && attrib.getStringValue() != null ? attrib.getStringValue() : defaultValue;
	}

	/** The attribute takes the place of the one of its number, or is added. */
	public void replaceAttribute(ImageAttrib attrib) {
		if (m_Attributes == null) {
			m_Attributes = new LinkedList<ImageAttrib>();
		}
		ImageAttrib old = findAttrib(attrib.getAttribType());
		if (old != null) {
			m_Attributes.set(m_Attributes.indexOf(old), attrib);
		}
		else {
			m_Attributes.add(attrib);
		}
		m_Dirty = true;
	}

	/** Sets the attribute to hold just this string; null deletes it. */
	public void replaceAttribute(int attribType, String value) {
		if (value == null) {
			ImageAttrib attrib = getAttrib(attribType);
			if (attrib != null) {
				attrib.setStatus(3);
				m_Dirty = true;
			}
			return;
		}
		ImageAttrib attrib = attribToReplace(attribType);
		attrib.setStringValue(value);
	}

	/** Sets the attribute to hold just this int. */
	public void replaceAttribute(int attribType, int value) {
		attribToReplace(attribType).setIntValue(value);
	}

	/** Sets the attribute to hold just this double. */
	public void replaceAttribute(int attribType, double value) {
		attribToReplace(attribType).setDoubleValue(value);
	}

	/** The active (or else a deleted) attribute of the number, or null. */
	private ImageAttrib findAttrib(int attribType) {
		ImageAttrib found = getAttrib(attribType);
		if (found == null && m_Attributes != null) {
			for (ImageAttrib attrib : m_Attributes) {
				if (attrib != null && attrib.getAttribType() == attribType) {
					return attrib;
				}
			}
		}
		return found;
	}

	/** The attribute of the number, emptied and active, added if missing. */
	private ImageAttrib attribToReplace(int attribType) {
		if (m_Attributes == null) {
			m_Attributes = new LinkedList<ImageAttrib>();
		}
		ImageAttrib attrib = findAttrib(attribType);
		if (attrib == null) {
			attrib = new ImageAttrib();
			attrib.setAttribType(attribType);
			if (m_ImageInfo != null) {
				attrib.setImageID(m_ImageInfo.getImageID());
			}
			m_Attributes.add(attrib);
		}
		attrib.setStatus(1);
		attrib.setIntValue(0);
		attrib.setDoubleValue(0.0);
		attrib.setStringValue(null);
		m_Dirty = true;
		return attrib;
	}

	// ---- parameters by number

	public LinkedList<ImageParam> getImageParams() {
		return m_ImageParams;
	}

	public void setImageParams(LinkedList<ImageParam> params) {
		m_ImageParams = params;
	}

	public void addImageParam(ImageParam param) {
		if (m_ImageParams == null) {
			m_ImageParams = new LinkedList<ImageParam>();
		}
		m_ImageParams.add(param);
		m_Dirty = true;
	}

	public ImageParam getImageParam(int paramNumber) {
		if (m_ImageParams != null) {
			for (ImageParam param : m_ImageParams) {
				if (param != null && param.getParamNumber() == paramNumber) {
					return param;
				}
			}
		}
		return null;
	}

	/** The double value of the parameter, 0 if there is none. */
	public double getDoubleParam(int paramNumber) {
		ImageParam param = getImageParam(paramNumber);
		return param != null ? param.getDoubleValue() : 0.0;
	}

	/** The string value of the parameter, null if there is none. */
	public String getStringParam(int paramNumber) {
		ImageParam param = getImageParam(paramNumber);
		return param != null ? param.getStringValue() : null;
	}

	// ---- annotations

	public LinkedList<CAnnotation> getCAnnotations() {
		return m_CAnnotations;
	}

	public void setCAnnotations(LinkedList<CAnnotation> annotations) {
		m_CAnnotations = annotations;
	}

	/** The annotations that are not deleted. */
	public LinkedList<CAnnotation> getActiveCAnnotations() {
		LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();
		if (m_CAnnotations != null) {
			for (CAnnotation annotation : m_CAnnotations) {
				if (annotation != null && annotation.isActive()) {
					list.add(annotation);
				}
			}
		}
		return list;
	}

	public void addAnnotation(CAnnotation annotation) {
		if (m_CAnnotations == null) {
			m_CAnnotations = new LinkedList<CAnnotation>();
		}
		m_CAnnotations.add(annotation);
		m_Dirty = true;
	}

	// ---- surface overlays

	public LinkedList<CSurfaceOverlay> getCSurfaceOverlays() {
		return m_CSurfaceOverlays;
	}

	public void setCSurfaceOverlays(LinkedList<CSurfaceOverlay> overlays) {
		m_CSurfaceOverlays = overlays;
	}

	/** The surface overlays of status 1. */
	public LinkedList<CSurfaceOverlay> getActiveCSurfaceOverlays() {
		LinkedList<CSurfaceOverlay> list = new LinkedList<CSurfaceOverlay>();
		if (m_CSurfaceOverlays != null) {
			for (CSurfaceOverlay overlay : m_CSurfaceOverlays) {
				if (overlay != null && overlay.getSurfaceOverlay().getStatus() == 1) {
					list.add(overlay);
				}
			}
		}
		return list;
	}

	public void addSurfaceOverlay(CSurfaceOverlay overlay) {
		if (m_CSurfaceOverlays == null) {
			m_CSurfaceOverlays = new LinkedList<CSurfaceOverlay>();
		}
		m_CSurfaceOverlays.add(overlay);
		m_Dirty = true;
	}

	// ---- image operations; status 1 marks an active one

	public LinkedList<CImageOp> getImageOps() {
		return m_ImageOps;
	}

	public void addImageOp(CImageOp op) {
		if (m_ImageOps == null) {
			m_ImageOps = new LinkedList<CImageOp>();
		}
		m_ImageOps.add(op);
		m_Dirty = true;
	}

	/** The active operation of the code, or null. */
	public CImageOp getCImageOpByCode(int operationCode) {
		if (m_ImageOps != null) {
			for (CImageOp op : m_ImageOps) {
				if (op != null && op.getOperationCode() == operationCode && op.getStatus() == 1) {
					return op;
				}
			}
		}
		return null;
	}

	/** Removes every operation of the code. */
	public void removeImageOp(int operationCode) {
		if (m_ImageOps != null && m_ImageOps.removeIf(op -> op != null && op.getOperationCode() == operationCode)) {
			m_Dirty = true;
		}
	}

	/** The operation takes the place of those of its code. */
	public void replaceImageOp(CImageOp op) {
		removeImageOp(op.getOperationCode());
		addImageOp(op);
	}

	/** Drops the operations that are not active (e.g. undone ones). */
	public void removeInactiveImageOps() {
		if (m_ImageOps != null && m_ImageOps.removeIf(op -> op == null || op.getStatus() != 1)) {
			m_Dirty = true;
		}
	}

	// ---- implants, groups, views, matrices

	public LinkedList<CImplant> getImplants() {
		return m_Implants;
	}

	public void addImplant(CImplant implant) {
		if (m_Implants == null) {
			m_Implants = new LinkedList<CImplant>();
		}
		m_Implants.add(implant);
		m_Dirty = true;
	}

	public CImageGroup getFirstImageGroupByType(int groupType) {
		if (m_ImageGroups != null) {
			for (CImageGroup group : m_ImageGroups) {
				if (group != null && group.getGroup().getGroupType() == groupType) {
					return group;
				}
			}
		}
		return null;
	}

	/** The image's groups of the type (e.g. 2: sub-segments, 3: operation steps, 7: measurements). */
	public LinkedList<CImageGroup> getImageGroupsByType(int groupType) {
		LinkedList<CImageGroup> groups = new LinkedList<CImageGroup>();
		if (m_ImageGroups != null) {
			for (CImageGroup group : m_ImageGroups) {
				if (group != null && group.getGroup().getGroupType() == groupType) {
					groups.add(group);
				}
			}
		}
		return groups;
	}

	/** Adds a group that this image owns. */
	public void addOwnedImageGroup(CImageGroup group) {
		if (m_ImageGroups == null) {
			m_ImageGroups = new LinkedList<CImageGroup>();
		}
		m_ImageGroups.add(group);
		m_Dirty = true;
	}

	public LinkedList<CView3d> get3DViews() {
		return m_3DViews;
	}

	public void set3DViews(LinkedList<CView3d> views) {
		m_3DViews = views;
	}

	public CView3d getView3d(int viewID) {
		if (m_3DViews != null) {
			for (CView3d view : m_3DViews) {
				if (view != null && view.getViewID() == viewID) {
					return view;
				}
			}
		}
		return null;
	}

	public LinkedList<CRxMatrix4d> getCRxMatrices() {
		return m_CRxMatrices;
	}

	/** The matrix takes the place of the active one of its type, or is added. */
	public void setMatrixOfType(Matrix4d matrix, int matrixType) {
		if (m_CRxMatrices == null) {
			m_CRxMatrices = new LinkedList<CRxMatrix4d>();
		}
		for (CRxMatrix4d cmat : m_CRxMatrices) {
			if (cmat != null && cmat.isType(matrixType) && cmat.getRxMatrix().getStatus() == 1) {
				cmat.setMatrix(matrix);
				m_Dirty = true;
				return;
			}
		}
		m_CRxMatrices.add(new CRxMatrix4d(matrix, matrixType));
		m_Dirty = true;
	}

	/** The active matrix of the type (e.g. 5: a segment's place), null when it has none. */
	public Matrix4d getMatrixOfType(int matrixType) {
		if (m_CRxMatrices != null) {
			for (CRxMatrix4d cmat : m_CRxMatrices) {
				if (cmat != null && cmat.isType(matrixType) && cmat.getRxMatrix().getStatus() == 1)
					return cmat.getMatrix();
			}
		}
		return null;
	}

	/** The orientation of the image's data, null when it has none. */
	public Matrix4d getOrientationMatrix() {
		for (CRxMatrix4d cmat : m_CRxMatrices) {
			if (cmat != null && cmat.isType(MATRIX_ORIENTATION) && cmat.getRxMatrix().getStatus() == 1)
				return cmat.getMatrix();
		}
		return null;
	}

	public void setOrientationMatrix(Matrix4d matrix) {
		setMatrixOfType(matrix, MATRIX_ORIENTATION);
	}

	// ---- pixel data

	public RawImage getRawImage() {
		return m_RawImage;
	}

	public void setRawImage(RawImage rawImage) {
		m_RawImage = rawImage;
	}

	/** True when the image holds raw (uncompressed) pixel data. */
	public boolean isRawImage() {
		return m_RawImage != null;
	}

	public TransferImage getTransferImage() {
		return m_TransferImage;
	}

	public void setTransferImage(TransferImage transferImage) {
		m_TransferImage = transferImage;
	}

	public byte[] getContentData() {
		return m_ContentData;
	}

	public void setPseudoPoints(float[] pseudoPoints) {
		m_PseudoPoints = pseudoPoints;
	}

	public void setSurfaceScanImage(byte[] surfaceScanImage) {
		m_SurfaceScanImage = surfaceScanImage;
	}

	/** Releases the pixel data. */
	public void resetImageData() {
		m_ArrImage = null;
		m_RawImage = null;
		m_TransferImage = null;
	}

	/** Releases the loaded geometry of the surface overlays. */
	public void resetShapes() {
		if (m_CSurfaceOverlays != null) {
			for (CSurfaceOverlay overlay : m_CSurfaceOverlays) {
				if (overlay != null) {
					overlay.setVerticesF(null);
					overlay.setNormalsF(null);
					overlay.setAllIndices(null);
					overlay.setSurfaceColorsF(null);
				}
			}
		}
	}

	// ---- kinds and flags

	public String getDiagnose() {
		return m_Diagnose;
	}

	/** Millimetres per pixel set by a calibration, 0 if the image is not calibrated. */
	public double getCalibScale() {
		return m_CalibScale;
	}

	public boolean isCalibrated() {
		return m_CalibScale > 0.0;
	}

	/** The pixel size recorded at capture (in micrometres in the info), in millimetres. */
	public double getDefaultPixelSize_mm() {
		return m_ImageInfo.getPixelSize() / 1000.0;
	}

	/** The pixel size in millimetres: the calibrated one if there is one, else the recorded one. */
	public double getPixelSize_mm() {
		return isCalibrated() ? m_CalibScale : getDefaultPixelSize_mm();
	}

	/** Image sources that 3D models may have: import, face scan, CAD/CAM. */
	public static List<Integer> getValid3dModelSources() {
		return Arrays.asList(3, 7, 10);
	}

	public boolean is3dVolume() {
		return getImageType() == 5;
	}

	/** A surface model made by a CAD/CAM program. */
	public boolean isCadCamSTL() {
		return getImageType() == 8 && m_ImageInfo.getImageSource() == 10;
	}

	/** An image taken with one of the own x-ray units. */
	public boolean isPmImage() {
		return m_ImageInfo.getImageSource() == 1;
	}

	/** An image moved to the long-term archive; its pixels must be retrieved first. */
	public boolean isArchived() {
		return getAttrib(AT_ARCHIVE_ID) != null;
	}

	/** True when the pixel data is a reduced copy of the image. */
	public boolean isThumbnail() {
		return m_IsThumbnail;
	}

	public void setIsThumbnail(boolean isThumbnail) {
		m_IsThumbnail = isThumbnail;
	}

	/** True when attributes, parameters, annotations, operations or overlays changed since the last save. */
	public boolean isDirty() {
		return m_Dirty;
	}

	public boolean isSmileDesignSmilePhotoImage() {
		return getAttrib(AT_SMILE_PHOTO) != null;
	}

	public void setSmileDesignSmilePhotoImage() {
		replaceAttribute(AT_SMILE_PHOTO, 1);
	}

	public boolean isSmileDesignIntraPhotoImage() {
		return getAttrib(AT_INTRA_PHOTO) != null;
	}

	public void setSmileDesignIntraPhotoImage(int faceImageID) {
		replaceAttribute(AT_INTRA_PHOTO, faceImageID);
	}
}
