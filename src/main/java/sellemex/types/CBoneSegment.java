package sellemex.types;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import valroro.service.DcmImage;
import sellemex.cloud.ISegmentChangeListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CSurfaceOverlay.SurfaceOverlayDataHolder;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * A bone segment cut from a CBCT volume for surgery planning: an image in a tree of segments whose
 * root is the whole volume (type 1; maxilla 2, mandible 7). The children of a segment are its
 * sub-segments and what is attached to it (ISegmentTreeElem). A segment's voxels cover the box
 * from its corner point (in voxels of the root volume) with its own sizes XS, YS, ZS.
 */
public class CBoneSegment extends CImage implements ISegmentTreeElem {

	private static final long serialVersionUID = 1L;

	/** Attribute 1802: the segment type (1 the root of a plan); 1801: the corner point "x;y;z". */
	private static final int AT_SEGMENT_TYPE = 1802;
	private static final int AT_CORNER_POINT = 1801;

	private CBoneSegment m_Parent;
	private final ArrayList<ISegmentTreeElem> m_Children = new ArrayList<ISegmentTreeElem>();
	/** Child segments of the image this one was copied from, standing in while this one has none of its own. */
	private transient ArrayList<CBoneSegment> m_TemporaryChildSegments;
	private transient ArrayList<ISegmentChangeListener> m_Listeners = new ArrayList<ISegmentChangeListener>();
	private transient LinkedList<SurfaceOverlayDataHolder> m_DetachedOverlayData;
	/** The overlays whose geometry was taken off (models in the view may hold them). */
	private transient LinkedList<CSurfaceOverlay> m_DetachedOverlays;
	private AnatomicLandmarkCollection m_Landmarks = new AnatomicLandmarkCollection();
	private boolean m_IsRoot;
	private int m_Type;
	private int[] m_Corner = new int[3];
	private boolean m_Visible = true;
	private boolean m_Selected;
	private Matrix4d m_HeadOrientation;
	private boolean m_HeadOrientationManual;

	/** The image as a segment (sharing its data); type and corner point come from its attributes. */
	public CBoneSegment(CImage cimage) {
		super(cimage);
		m_Type = getIntAttrib(AT_SEGMENT_TYPE);
		if (cimage instanceof CBoneSegment) {
			m_Type = ((CBoneSegment) cimage).m_Type;
			m_Corner = ((CBoneSegment) cimage).m_Corner.clone();
			return;
		}
		String corner = getStringAttrib(AT_CORNER_POINT);
		if (corner != null) {
			String[] xyz = corner.split(";");
			for (int i = 0; i < 3 && i < xyz.length; i++)
				m_Corner[i] = Integer.parseInt(xyz[i].trim());
		}
	}

	/** A new (unsaved) segment of the type made of the other, without its image path and UID. */
	public CBoneSegment(CBoneSegment other, int type) {
		this(other, type, false);
	}

	/**
	 * A new (unsaved) segment of the type with the other's info, attributes and voxels; annotations,
	 * overlays and matrices are not taken over.
	 */
	public CBoneSegment(CBoneSegment other, int type, boolean keepImagePathAndUID) {
		super(new ImageInfo(other.getImageInfo()), null);
		getImageInfo().setImageID(0);
		getImageInfo().setStatus(1);
		LinkedList<ImageAttrib> attribs = other.cloneAttributes();
		attribs.removeIf(a -> !keepImagePathAndUID && (a.getAttribType() == 1 || a.getAttribType() == 3));
		for (ImageAttrib a : attribs) {
			a.setAttribID(0);
			a.setImageID(0);
		}
		setAttributes(attribs);
		setRawImage(other.getRawImage());
		m_Corner = other.m_Corner.clone();
		m_HeadOrientation = other.m_HeadOrientation;
		m_HeadOrientationManual = other.m_HeadOrientationManual;
		setType(type);
	}

	// ---- the tree

	public void setRootSegment() {
		m_IsRoot = true;
		m_Parent = null;
		setType(1);
	}

	public boolean isRootSegment() {
		return m_IsRoot;
	}

	public CBoneSegment getParent() {
		return m_Parent;
	}

	public void setParent(CBoneSegment parent) {
		m_Parent = parent;
	}

	private CBoneSegment getRoot() {
		CBoneSegment s = this;
		while (s.m_Parent != null)
			s = s.m_Parent;
		return s;
	}

	public void addChildSegment(CBoneSegment segment) {
		segment.setParent(this);
		if (!m_Children.contains(segment))
			m_Children.add(segment);
	}

	/** The sub-segments and what is attached to the segment. */
	public ArrayList<ISegmentTreeElem> getChildren() {
		return m_Children;
	}

	/** Whether the segment has sub-segments (of its own or, until it has, the temporary ones). */
	public boolean hasSegmentChilds() {
		return !getChildSegments(true).isEmpty();
	}

	public boolean isSegmentLeaf(boolean withTemporary) {
		return getChildSegments(withTemporary).isEmpty();
	}

	/**
	 * The segment's direct sub-segments.
	 *
	 * @param withTemporary when it has none of its own, the temporary ones of the image it was copied from
	 */
	public ArrayList<CBoneSegment> getChildSegments(boolean withTemporary) {
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		for (ISegmentTreeElem elem : m_Children) {
			if (elem instanceof CBoneSegment)
				segments.add((CBoneSegment) elem);
		}
		if (segments.isEmpty() && withTemporary && m_TemporaryChildSegments != null)
			segments.addAll(m_TemporaryChildSegments);
		return segments;
	}

	/** All sub-segments below this one, depth first. */
	public ArrayList<CBoneSegment> getChildSegmentsRecursively(boolean withTemporary) {
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		for (CBoneSegment child : getChildSegments(withTemporary)) {
			segments.add(child);
			segments.addAll(child.getChildSegmentsRecursively(withTemporary));
		}
		return segments;
	}

	public void setTemporaryChildSegmentsReference(ArrayList<CBoneSegment> childSegments) {
		m_TemporaryChildSegments = childSegments;
	}

	/** Adds the sub-segments below this one that hold voxels. */
	public void getSegmentsWithNonNullDataRecursively(ArrayList<CBoneSegment> segments) {
		for (CBoneSegment child : getChildSegments(false)) {
			if (child.getRawData() != null)
				segments.add(child);
			child.getSegmentsWithNonNullDataRecursively(segments);
		}
	}

	/** Adds the sub-segments below this one that have no sub-segments. */
	public void getAllSegmentsWithoutChildsRecursively(ArrayList<CBoneSegment> segments) {
		for (CBoneSegment child : getChildSegments(false)) {
			if (child.isSegmentLeaf(false))
				segments.add(child);
			else
				child.getAllSegmentsWithoutChildsRecursively(segments);
		}
	}

	public boolean isSelected() {
		return m_Selected;
	}

	public void setSelected(boolean selected) {
		m_Selected = selected;
	}

	/** Adds the selected sub-segments below this one. */
	public void getSelectedSegmentsRecursively(ArrayList<CBoneSegment> segments) {
		for (CBoneSegment child : getChildSegments(false)) {
			if (child.m_Selected)
				segments.add(child);
			child.getSelectedSegmentsRecursively(segments);
		}
	}

	/** Clears the selection of the segments above this one. */
	public void unselectParentsRecursively() {
		for (CBoneSegment p = m_Parent; p != null; p = p.m_Parent)
			p.m_Selected = false;
	}

	// ---- kind, name, state

	public int getType() {
		return m_Type;
	}

	public void setType(int type) {
		m_Type = type;
		replaceAttribute(AT_SEGMENT_TYPE, type);
	}

	/** The image's description (attribute 2), else "segment" and the type. */
	public String getName() {
		return getStringAttrib(2, "segment" + m_Type);
	}

	public boolean isVisible() {
		return m_Visible;
	}

	public void setVisible(boolean visible) {
		m_Visible = visible;
	}

	/** Cut planes are not kept with a segment: there are none to reset once it is loaded. */
	public void resetPlanes() {
	}

	// ---- listeners

	public void addListenerObject(ISegmentChangeListener listener) {
		if (listener != null && !listeners().contains(listener))
			listeners().add(listener);
	}

	public void removeListenerObject(ISegmentChangeListener listener) {
		listeners().remove(listener);
	}

	/** A panel that follows the segment, e.g. the analysis panel of the surgery view. */
	public void addListenerPanel(ISegmentChangeListener panel) {
		addListenerObject(panel);
	}

	public ArrayList<ISegmentChangeListener> getListenerObjects() {
		return new ArrayList<ISegmentChangeListener>(listeners());
	}

	public void resetListeners() {
		m_Listeners = new ArrayList<ISegmentChangeListener>();
	}

	/** Drops listeners that were released; ISegmentChangeListener declares no callback to notify. */
	public void refreshListeners() {
		listeners().removeIf(l -> l == null);
	}

	private ArrayList<ISegmentChangeListener> listeners() {
		if (m_Listeners == null)
			m_Listeners = new ArrayList<ISegmentChangeListener>();
		return m_Listeners;
	}

	// ---- landmarks, annotations, overlays

	public AnatomicLandmarkCollection getAnatomicLandmarkCollection() {
		return m_Landmarks;
	}

	/** Drops the landmarks whose annotation is deleted. */
	public void refreshAnatomicLandmarkCollection() {
		m_Landmarks.getLandmarks().removeIf(l -> l.getCAnnotation() != null && !l.getCAnnotation().isActive());
	}

	/** Deletes the annotation of the number: an unsaved one is removed, a saved one marked deleted. */
	public void deleteAnnotation(int annotationNumber) {
		LinkedList<CAnnotation> annotations = getCAnnotations();
		if (annotations == null)
			return;
		for (CAnnotation canno : new ArrayList<CAnnotation>(annotations)) {
			if (canno.getAnnotationNumber() == annotationNumber) {
				if (canno.getAnnotationID() > 0)
					canno.setDeleted();
				else
					annotations.remove(canno);
			}
		}
	}

	/**
	 * Removes the overlay: a saved one is marked deleted (and, with removeFromList, also taken out
	 * of the list); returns true when a saved one was marked and must be stored.
	 */
	public boolean removeSurfaceOverlay(CSurfaceOverlay cso, boolean removeFromList) {
		LinkedList<CSurfaceOverlay> overlays = getCSurfaceOverlays();
		if (cso == null || overlays == null || !overlays.contains(cso))
			return false;
		if (!cso.isStoredToDB()) {
			overlays.remove(cso);
			return false;
		}
		cso.delete();
		if (removeFromList)
			overlays.remove(cso);
		return true;
	}

	// ---- geometry

	/** Sizes of the root volume in voxels. */
	public int getSizeX() {
		RawImage raw = getRoot().getRawImage();
		return raw != null ? raw.getWidth() : getXS();
	}

	public int getSizeY() {
		RawImage raw = getRoot().getRawImage();
		return raw != null ? raw.getHeight() : getYS();
	}

	public int getSizeZ() {
		RawImage raw = getRoot().getRawImage();
		return raw != null ? raw.getNumFrames() : getZS();
	}

	public int getRootSizeZ() {
		return getRoot().getSizeZ();
	}

	/** Sizes of the segment's own voxel box. */
	public int getXS() {
		return getRawImage() != null ? getRawImage().getWidth() : 0;
	}

	public int getYS() {
		return getRawImage() != null ? getRawImage().getHeight() : 0;
	}

	public int getZS() {
		return getRawImage() != null ? getRawImage().getNumFrames() : 0;
	}

	public double getPixelSizeMM() {
		return getPixelSize_mm();
	}

	/** The voxels (frame by frame), null when the segment holds none. */
	public short[][] getRawData() {
		return getRawImage() != null ? getRawImage().getData16() : null;
	}

	/** Makes the segment's voxels those given, over the whole volume. */
	public void generateRawImage(int sizeX, int sizeY, int sizeZ, short[][] data) {
		setRawImage(new RawImage(sizeX, sizeY, sizeZ, data, null));
		setArrImage(null);
		m_Corner = new int[3];
	}

	/**
	 * The segment's file: for a new segment without one (no file path, attribute 1), its voxels as
	 * one multi-frame DICOM volume (null on failure).
	 */
	@Override
	public byte[] getArrImage() {
		if (super.getArrImage() == null && getImageID() <= 0 && getStringAttrib(1) == null && getRawData() != null) {
			try {
				File file = File.createTempFile("segment", ".dcm");
				try {
					Person person = new Person();
					person.setPersonID(getImageInfo().getPatientID());
					DcmImage.saveImage("SEGMENT", new CPatient(person, (Address) null), new CDecodedImage(this), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
					setArrImage(Files.readAllBytes(file.toPath()));
				} finally {
					file.delete();
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Failed to make the DICOM file of segment " + getImageID() + ": " + e);
			}
		}
		return super.getArrImage();
	}

	/** The corner of the segment's box of voxels in the volume, in millimetres. */
	public Vector3d getCornerMM() {
		double px = getPixelSizeMM();
		return new Vector3d(m_Corner[0] * px, m_Corner[1] * px, m_Corner[2] * px);
	}

	/** Whether any voxel of the segment is set. */
	public boolean isValid() {
		short[][] data = getRawData();
		if (data == null)
			return false;
		for (short[] frame : data) {
			for (short v : frame) {
				if (v != 0)
					return true;
			}
		}
		return false;
	}

	/** Crops the voxels to the box of the set ones; the corner point moves with it. */
	public void compact() {
		short[][] data = getRawData();
		if (data == null)
			return;
		int sx = getXS(), sy = getYS(), sz = getZS();
		int x0 = sx, y0 = sy, z0 = sz, x1 = -1, y1 = -1, z1 = -1;
		for (int z = 0; z < sz; z++) {
			for (int y = 0; y < sy; y++) {
				for (int x = 0; x < sx; x++) {
					if (data[z][y * sx + x] != 0) {
						x0 = Math.min(x0, x); x1 = Math.max(x1, x);
						y0 = Math.min(y0, y); y1 = Math.max(y1, y);
						z0 = Math.min(z0, z); z1 = Math.max(z1, z);
					}
				}
			}
		}
		if (x1 < 0)
			return;
		int nx = x1 - x0 + 1, ny = y1 - y0 + 1, nz = z1 - z0 + 1;
		short[][] box = new short[nz][nx * ny];
		for (int z = 0; z < nz; z++) {
			for (int y = 0; y < ny; y++)
				System.arraycopy(data[z + z0], (y + y0) * sx + x0, box[z], y * nx, nx);
		}
		setRawImage(new RawImage(nx, ny, nz, box, null));
		setArrImage(null);
		m_Corner = new int[] { m_Corner[0] + x0, m_Corner[1] + y0, m_Corner[2] + z0 };
	}

	/** Whether the voxel (in voxels of the root volume) is a set voxel of the segment. */
	public boolean checkIfContainsVoxelPoint(Point3d voxel) {
		short[][] data = getRawData();
		if (data == null || voxel == null)
			return false;
		int x = (int) Math.floor(voxel.x) - m_Corner[0];
		int y = (int) Math.floor(voxel.y) - m_Corner[1];
		int z = (int) Math.floor(voxel.z) - m_Corner[2];
		if (x < 0 || y < 0 || z < 0 || x >= getXS() || y >= getYS() || z >= getZS())
			return false;
		return data[z][y * getXS() + x] != 0;
	}

	/** Stores the corner point (attribute 1801) of a saved segment; a failure is logged. */
	public void updateCornerPoint(IImagingProxy imagingProxy) {
		String value = m_Corner[0] + ";" + m_Corner[1] + ";" + m_Corner[2];
		ImageAttrib old = getAttrib(AT_CORNER_POINT);
		ImageAttrib attrib = old != null ? new ImageAttrib(old) : new ImageAttrib();
		attrib.setAttribType(AT_CORNER_POINT);
		attrib.setStringValue(value);
		attrib.setImageID(getImageID());
		try {
			if (imagingProxy != null && getImageID() > 0)
				attrib = imagingProxy.updateImageAttrib(old, attrib);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to store the corner point of segment " + getImageID() + ": " + e);
			return;
		}
		replaceAttribute(attrib);
	}

	/**
	 * The voxels at half the resolution in each direction, for a surface at level -4: each cell is
	 * the mean of its 2x2x2 voxels counted 0 when at or above the threshold, else -8.
	 */
	public short[][] getNormalizedAndDownsampledData(int threshold) {
		short[][] data = getRawData();
		if (data == null)
			return null;
		int sx = getXS(), sy = getYS(), sz = getZS();
		int nx = sx / 2, ny = sy / 2, nz = sz / 2;
		short[][] out = new short[nz][nx * ny];
		for (int z = 0; z < nz; z++) {
			for (int y = 0; y < ny; y++) {
				for (int x = 0; x < nx; x++) {
					int sum = 0;
					for (int c = 0; c < 8; c++) {
						short v = data[2 * z + (c >> 2)][(2 * y + ((c >> 1) & 1)) * sx + 2 * x + (c & 1)];
						sum += v >= threshold ? 0 : -8;
					}
					out[z][y * nx + x] = (short) (sum / 8);
				}
			}
		}
		return out;
	}

	/**
	 * Labels the voxels of the tissue volume: in the root those at or above the soft tissue
	 * threshold 1, then in each segment without sub-segments those at or above the bone threshold
	 * 2, 3, ... in tree order.
	 */
	public void mapVoxelsInFullTissueArrayRecursively(LabeledTissueContainer container, short boneThreshold, short softTissueThreshold) {
		byte[] labels = container.getFullTissueArray();
		if (labels == null)
			return;
		mapVoxels(labels, softTissueThreshold, (byte) 1);
		ArrayList<CBoneSegment> leaves = new ArrayList<CBoneSegment>();
		getAllSegmentsWithoutChildsRecursively(leaves);
		byte label = 2;
		for (CBoneSegment leaf : leaves)
			leaf.mapVoxels(labels, boneThreshold, label++);
	}

	private void mapVoxels(byte[] labels, short threshold, byte label) {
		short[][] data = getRawData();
		if (data == null)
			return;
		int sx = getXS(), sy = getYS(), sz = getZS();
		int rx = getSizeX(), ry = getSizeY(), rz = getSizeZ();
		for (int z = 0; z < sz; z++) {
			int gz = z + m_Corner[2];
			for (int y = 0; y < sy; y++) {
				int gy = y + m_Corner[1];
				for (int x = 0; x < sx; x++) {
					int gx = x + m_Corner[0];
					if (gx < rx && gy < ry && gz < rz && data[z][y * sx + x] >= threshold)
						labels[gx + rx * (gy + ry * gz)] = label;
				}
			}
		}
	}

	// ---- head orientation

	/** The centre of the reference coordinate system: the centre of the volume, in millimetres. */
	public Vector3d getCenterOfReferenceCoordinate() {
		double px = getPixelSizeMM();
		return new Vector3d(getSizeX() * px / 2, getSizeY() * px / 2, getSizeZ() * px / 2);
	}

	/** The orientation of the head in the volume (kept with the root), null when it is not set. */
	public Matrix4d getHeadOrientationInWorld() {
		Matrix4d m = getRoot().m_HeadOrientation;
		return m != null ? new Matrix4d(m) : null;
	}

	public void setHeadOrientation(Matrix4d orientation, boolean setManually) {
		CBoneSegment root = getRoot();
		root.m_HeadOrientation = orientation != null ? new Matrix4d(orientation) : null;
		root.m_HeadOrientationManual = orientation != null && setManually;
	}

	public boolean headOrientationSetManually() {
		return getRoot().m_HeadOrientationManual;
	}

	// ---- heavy data

	/**
	 * Takes the voxels off the segment (and, with useLightWeight, its file bytes; with
	 * detachCsoBytes, its overlays' geometry) so that it travels light; returns them for
	 * reloadHeavyLoad.
	 */
	public CBoneSegment extractHeavyLoad(boolean useLightWeight, boolean detachCsoBytes) {
		CBoneSegment heavy = new CBoneSegment(new CImage(getImageInfo(), null));
		heavy.setRawImage(getRawImage());
		heavy.setTransferImage(getTransferImage());
		setRawImage(null);
		setTransferImage(null);
		if (useLightWeight) {
			heavy.setArrImage(getArrImage());
			setArrImage(null);
		}
		if (detachCsoBytes && getCSurfaceOverlays() != null) {
			heavy.m_DetachedOverlayData = new LinkedList<SurfaceOverlayDataHolder>();
			heavy.m_DetachedOverlays = new LinkedList<CSurfaceOverlay>(getCSurfaceOverlays());
			for (CSurfaceOverlay cso : getCSurfaceOverlays())
				heavy.m_DetachedOverlayData.add(cso.detachBinaryData());
		}
		return heavy;
	}

	/**
	 * Puts back what extractHeavyLoad took off: the overlay geometry to the overlays it was taken
	 * from and, in overlay order, to those that replaced them meanwhile (e.g. the stored ones).
	 */
	public void reloadHeavyLoad(CBoneSegment heavy, boolean useLightWeight, boolean reloadVoxels, boolean detachCsoBytes) {
		if (heavy == null)
			return;
		if (reloadVoxels) {
			setRawImage(heavy.getRawImage());
			setTransferImage(heavy.getTransferImage());
		}
		if (useLightWeight && super.getArrImage() == null)
			setArrImage(heavy.getArrImage());
		LinkedList<CSurfaceOverlay> overlays = getCSurfaceOverlays();
		if (detachCsoBytes && heavy.m_DetachedOverlayData != null) {
			for (int i = 0; i < heavy.m_DetachedOverlayData.size(); i++) {
				heavy.m_DetachedOverlays.get(i).attachBinaryData(heavy.m_DetachedOverlayData.get(i));
				if (overlays != null && i < overlays.size() && overlays.get(i) != heavy.m_DetachedOverlays.get(i))
					overlays.get(i).attachBinaryData(heavy.m_DetachedOverlayData.get(i));
			}
		}
	}
}
