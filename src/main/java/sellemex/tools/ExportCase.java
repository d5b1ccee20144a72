package sellemex.tools;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import romexis_lib_resource.types.CPatient;
import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;

/**
 * One volume export: the image and patient, the folder and file it goes to, the files written
 * so far, which of the image's contents go along, and for a cloud case the case it belongs to.
 */
public class ExportCase {

	private final IImagingProxy m_ImagingProxy;
	private CDecodedImage m_CDecodedImage;
	private CPatient m_CPatient;
	private String m_PathName;
	private LinkedList<String> m_PathList = new LinkedList<String>();
	private I3DImagingServices m_ImagingServices3D;
	private CCloudCase m_CloudCase;
	private boolean m_IncrementalUpdate;

	private boolean m_IncludeAnnotations;
	private boolean m_IncludeIOScans;
	private boolean m_IncludeImplantsAndNerves;
	private boolean m_IncludeJawTrackingPOICoordinates;
	private boolean m_IncludeMeshOrientationAsMatrix;
	private boolean m_IncludeSegmentedJaws;
	private boolean m_IncludeSegmentedTooth;
	private boolean m_SegmentedToothAsSeparateFiles;
	private boolean m_SurgeryCaseExport;
	private double m_ProfacePixelSizeMM;
	private int m_ProfaceCubeVoxelSize;

	/** Annotations of the face scans exported for a cloud case, by the scan's file name. */
	private final HashMap<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> m_CloudSMsAnnotations = new HashMap<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>>();

	public ExportCase(IImagingProxy imagingProxy) {
		m_ImagingProxy = imagingProxy;
	}

	public CDecodedImage getCDecodedImage() {
		return m_CDecodedImage;
	}

	public void setCDecodedImage(CDecodedImage cdimage) {
		m_CDecodedImage = cdimage;
	}

	/** The exported image, null before one is set. */
	public CImage getCImage() {
		return m_CDecodedImage != null ? m_CDecodedImage.getCImage() : null;
	}

	public CPatient getCpatient() {
		return m_CPatient;
	}

	public void setCpatient(CPatient cpatient) {
		m_CPatient = cpatient;
	}

	public String getPathName() {
		return m_PathName;
	}

	public void setPathName(String pathName) {
		m_PathName = pathName;
	}

	public LinkedList<String> getPathList() {
		return m_PathList;
	}

	public void setPathList(LinkedList<String> pathList) {
		m_PathList = pathList;
	}

	/** The image's comment (attribute 2), or the cloud case's description for a cloud case. */
	public String getDescription() {
		if (m_CloudCase != null)
			return m_CloudCase.getDecDescription();
		return getCImage() != null ? getCImage().getStringAttrib(2) : null;
	}

	public void setImagingServices3D(I3DImagingServices imagingServices3D) {
		m_ImagingServices3D = imagingServices3D;
	}

	public CCloudCase getCloudCase() {
		return m_CloudCase;
	}

	public boolean isCloudCase() {
		return m_CloudCase != null;
	}

	/** For a cloud case: only what changed since the case's earlier upload is sent. */
	public boolean isIncrementialUpdateEnabled() {
		return m_IncrementalUpdate;
	}

	public void setIncludeAnnotations(boolean include) {
		m_IncludeAnnotations = include;
	}

	public void setIncludeIOScans(boolean include) {
		m_IncludeIOScans = include;
	}

	public void setIncludeImplantsAndNerves(boolean include) {
		m_IncludeImplantsAndNerves = include;
	}

	public void setIncludeJawTrackingPOICoordinates(boolean include) {
		m_IncludeJawTrackingPOICoordinates = include;
	}

	public void setIncludeMeshOrientationAsMatrix(boolean include) {
		m_IncludeMeshOrientationAsMatrix = include;
	}

	public void setIncludeSegmentedJaws(boolean include) {
		m_IncludeSegmentedJaws = include;
	}

	/** asSeparateFiles: each tooth in a file of its own. */
	public void setIncludeSegmetedTooth(boolean include, boolean asSeparateFiles) {
		m_IncludeSegmentedTooth = include;
		m_SegmentedToothAsSeparateFiles = asSeparateFiles;
	}

	public void setEnableSurgeryCaseExport(boolean enable) {
		m_SurgeryCaseExport = enable;
	}

	public void setProfacePixelSizeMM(double pixelSize) {
		m_ProfacePixelSizeMM = pixelSize;
	}

	public void setProfaceCubeVoxelSize(int voxelSize) {
		m_ProfaceCubeVoxelSize = voxelSize;
	}

	public void addCloudSMsAnnotation(String fileName, Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations) {
		m_CloudSMsAnnotations.put(fileName, annotations);
	}
}
