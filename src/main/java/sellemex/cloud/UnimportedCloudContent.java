/*
 * Holds the data that came with one received piece of case content, tagged with a modality type.
 * This covers the patient, the original image info, annotations in two forms, image attributes and
 * parameters, image operations, related surface models, 3D views, implants and their attributes,
 * and CAD/CAM and surface model names. Only the type is set at construction; each other field
 * stays null until its setter runs. Lists and tables are stored as the passed references, not
 * copied.
 */
package sellemex.cloud;

import java.util.Hashtable;
import java.util.LinkedList;

import romexis_lib_resource.typesg.Person;
import sellemex.tools.CImageOpPOJO;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CImplant;
import sellemex.types.CView3d;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/** A piece of a received case's content that is not in the local database yet (shown as a placeholder). */
public class UnimportedCloudContent {

	private CCloudCaseBase.ModalityType m_ContentType;
	private Person m_Patient;
	private ImageInfo m_OrigImageInfo;
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> m_Annotations;
	private LinkedList<CAnnotation> m_CAnnotations;
	private LinkedList<ImageAttrib> m_ImageAttribs;
	private LinkedList<CImageOpPOJO> m_CimagePOJOs;
	private LinkedList<ImageParam> m_ImageParams;
	/**
	 * Maps a string key to an integer for each entry; what key and value stand for is set by
	 * whoever fills the table.
	 */
	private Hashtable<String, Integer> m_RelatedSurfaceModels;
	private LinkedList<CView3d> m_CViews;
	private LinkedList<CImplant> m_Implants;
	private LinkedList<ImageAttrib> m_ImplantAttribs;
	private String m_CadcamImageUUID;
	private String m_CadcamCaseFilename;
	private String m_SmOrigName;
	/**
	 * Boxed Integer, so it stays null until set, where an int field would read 0.
	 */
	private Integer m_SmFileType;

	/**
	 * The type is the only field set here, so getPatient, getOrigImageInfo, getImageAttribs and
	 * getAttrib give null until their data has been set.
	 */
	public UnimportedCloudContent(CCloudCaseBase.ModalityType contentType) {
		m_ContentType = contentType;
	}

	public CCloudCaseBase.ModalityType getContentType() {
		return m_ContentType;
	}

	/** The attribute of the given type, null when it has none. */
	public ImageAttrib getAttrib(int attribType) {
		// With no attribute list set yet, the search returns null at once and does not fail.
		if (m_ImageAttribs != null) {
			// Returns the first match in list order, so when two attributes share a type, the
			// later one is never returned.
			for (ImageAttrib attrib : m_ImageAttribs) {
				if (attrib.getAttribType() == attribType)
					return attrib;
			}
		}
		return null;
	}

	public void setPatient(Person patient) {
		m_Patient = patient;
	}

	public Person getPatient() {
		return m_Patient;
	}

	public ImageInfo getOrigImageInfo() {
		return m_OrigImageInfo;
	}

	public void setOrigImageInfo(ImageInfo origImageInfo) {
		m_OrigImageInfo = origImageInfo;
	}

	/**
	 * Two overloads share this name: this one takes annotations mapped to their vertex lists, the
	 * other takes annotation objects. Each fills its own field, so both forms can be set at once.
	 */
	public void setcAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations) {
		m_Annotations = annotations;
	}

	public void setcAnnotations(LinkedList<CAnnotation> cAnnotations) {
		m_CAnnotations = cAnnotations;
	}

	public LinkedList<ImageAttrib> getImageAttribs() {
		return m_ImageAttribs;
	}

	public void setImageAttribs(LinkedList<ImageAttrib> imageAttribs) {
		m_ImageAttribs = imageAttribs;
	}

	public void setCimagePOJOs(LinkedList<CImageOpPOJO> cimagePOJOs) {
		m_CimagePOJOs = cimagePOJOs;
	}

	public void setImageParams(LinkedList<ImageParam> imageParams) {
		m_ImageParams = imageParams;
	}

	public void setRelatedSurfaceModels(Hashtable<String, Integer> relatedSurfaceModels) {
		m_RelatedSurfaceModels = relatedSurfaceModels;
	}

	public void setcViews(LinkedList<CView3d> cViews) {
		m_CViews = cViews;
	}

	public void setImplants(LinkedList<CImplant> implants) {
		m_Implants = implants;
	}

	public void setImplantAttribs(LinkedList<ImageAttrib> implantAttribs) {
		m_ImplantAttribs = implantAttribs;
	}

	public void setCadcamImageUUID(String cadcamImageUUID) {
		m_CadcamImageUUID = cadcamImageUUID;
	}

	public void setCadcamCaseFilename(String cadcamCaseFilename) {
		m_CadcamCaseFilename = cadcamCaseFilename;
	}

	public void setSmOrigName(String smOrigName) {
		m_SmOrigName = smOrigName;
	}

	public void setSmFileType(Integer smFileType) {
		m_SmFileType = smFileType;
	}
}
