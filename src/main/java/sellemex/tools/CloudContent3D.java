package sellemex.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import romexis_lib_resource.typesg.Person;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;

/** The 3D content of a cloud case: the volume (or model) with its contents, and the files packed beside it. */
public class CloudContent3D extends CImageContent {

	private static final long serialVersionUID = 1L;

	private Person m_Patient;
	/** Surface model file names of the package and their image subtypes. */
	private Hashtable<String, Integer> m_RelatedSurfaceModels = new Hashtable<String, Integer>();
	private Hashtable<String, Integer> m_BinaryAttachments = new Hashtable<String, Integer>();
	private Hashtable<String, Integer> m_SeparateSMs = new Hashtable<String, Integer>();
	private Hashtable<String, double[]> m_SeparateSMsOrigOrients = new Hashtable<String, double[]>();
	private Hashtable<String, String> m_SeparateSMsAttachments = new Hashtable<String, String>();
	private Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> m_SeparateSMsAnnotations = new Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>>();
	/** CAD/CAM case image UIDs and their sub-zip file names. */
	private Hashtable<String, String> m_CadcamCaseFiles = new Hashtable<String, String>();

	public Person getPatient() {
		return m_Patient;
	}

	public void setPatient(Person patient) {
		m_Patient = patient;
	}

	public Hashtable<String, Integer> getRelatedSurfaceModels() {
		return m_RelatedSurfaceModels;
	}

	public Hashtable<String, Integer> getBinaryAttachments() {
		return m_BinaryAttachments;
	}

	public Hashtable<String, Integer> getSeparateSMs() {
		return m_SeparateSMs;
	}

	public Hashtable<String, double[]> getSeparateSMsOrigOrients() {
		return m_SeparateSMsOrigOrients;
	}

	public Hashtable<String, String> getSeparateSMsAttachments() {
		return m_SeparateSMsAttachments;
	}

	public Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> getSeparateSMsAnnotations() {
		return m_SeparateSMsAnnotations;
	}

	public Hashtable<String, String> getCadcamCaseFiles() {
		return m_CadcamCaseFiles;
	}
}
