/*
 * Gathers what belongs to one image of a case's 3D content: its image row, attributes, annotations
 * with their vertices, views, implants with their attributes, and child images of the same kind.
 * Every list getter hands out the live collection, so callers fill and read it in place; only the
 * image row has a setter. CloudContent3D extends it and CloudContent.toXml serializes the whole
 * tree, so each field's class must stay serializable and be named in the class filter that fromXml
 * applies, which refuses any other class.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.types.CAnnotation;
import sellemex.types.CImplant;
import sellemex.types.CView3d;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/** One image of a 3D cloud case's content with what belongs to it, and the images made from it (children). */
public class CImageContent implements Serializable {

	/**
	 * Serialized content carries this number, so changing it stops fromXml from reading content
	 * written with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private ImageInfo m_ImageInfo;
	private LinkedList<ImageAttrib> m_ImageAttribs = new LinkedList<ImageAttrib>();
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> m_Annotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
	private LinkedList<CAnnotation> m_CAnnotations = new LinkedList<CAnnotation>();
	private LinkedList<CView3d> m_CViews = new LinkedList<CView3d>();
	private LinkedList<CImplant> m_Implants = new LinkedList<CImplant>();
	private LinkedList<ImageAttrib> m_ImplantAttribs = new LinkedList<ImageAttrib>();
	/**
	 * Each child is a whole CImageContent, so the images form a tree of any depth.
	 */
	private LinkedList<CImageContent> m_Children = new LinkedList<CImageContent>();

	public ImageInfo getImageInfo() {
		return m_ImageInfo;
	}

	public void setImageInfo(ImageInfo imageInfo) {
		m_ImageInfo = imageInfo;
	}

	public LinkedList<ImageAttrib> getImageAttribs() {
		return m_ImageAttribs;
	}

	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations() {
		return m_Annotations;
	}

	public LinkedList<CAnnotation> getCAnnotations() {
		return m_CAnnotations;
	}

	public LinkedList<CView3d> getCViews() {
		return m_CViews;
	}

	public LinkedList<CImplant> getImplants() {
		return m_Implants;
	}

	public LinkedList<ImageAttrib> getImplantAttribs() {
		return m_ImplantAttribs;
	}

	public LinkedList<CImageContent> getChildren() {
		return m_Children;
	}
}
