/*
 * Holds one 2D image of a case's content for transfer: the image ID and the source image's UUID,
 * fixed at construction, plus lists of attributes, parameters, annotation vertices by annotation,
 * image operations and implants. The lists start empty and are returned live, so callers fill them
 * after construction. CloudContent keeps one per image and serializes it through toXml, so any
 * field class must stay on the class filter that fromXml applies.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.cloud.CImplantPOJO;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;

/** One 2D image of a cloud case's content: its attributes, parameters, annotations, operations and implants. */
public class CImagePOJOLists implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_ImageID;
	private String m_OriginalImageUUID;
	private LinkedList<ImageAttrib> m_ImageAttribs = new LinkedList<ImageAttrib>();
	private LinkedList<ImageParam> m_ImageParams = new LinkedList<ImageParam>();
	/**
	 * Hashtable rejects null keys and values, so each annotation needs a non-null vertex list.
	 */
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> m_Annotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
	private LinkedList<CImageOpPOJO> m_ImageOpPOJOs = new LinkedList<CImageOpPOJO>();
	private LinkedList<CImplantPOJO> m_ImplantPOJOs = new LinkedList<CImplantPOJO>();

	public CImagePOJOLists(int imageID, String originalImageUUID) {
		m_ImageID = imageID;
		m_OriginalImageUUID = originalImageUUID;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public String getOriginalImageUUID() {
		return m_OriginalImageUUID;
	}

	public LinkedList<ImageAttrib> getImageAttribs() {
		return m_ImageAttribs;
	}

	public LinkedList<ImageParam> getImageParams() {
		return m_ImageParams;
	}

	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations() {
		return m_Annotations;
	}

	public LinkedList<CImageOpPOJO> getImageOpPOJOs() {
		return m_ImageOpPOJOs;
	}

	public LinkedList<CImplantPOJO> getImplantPOJOs() {
		return m_ImplantPOJOs;
	}
}
