/*
 * Prints annotations to standard output for debugging. Each annotation is written as a BEGIN and
 * END block, and each level of child nesting adds one tab of indentation. The overloads narrow
 * down to the four-argument dumpAnnotation, which recurses into children and prints vertices
 * through dumpVertex.
 */
package sellemex.types;

import java.util.LinkedList;

import sellemex.typesg.AnnotationVertex;

public class CImageAnnotationDump {

	public static void dumpAnnotations(CImage cimage, boolean activeonly, boolean childrens){
		System.out.println("\n CImageAnnotationDump::dumpAnnotations CIMAGE.ID: " + cimage.getImageID() + " activeonly: "+ activeonly);
		if(cimage.getCAnnotations() != null){
			// The active list is only used when the full annotation list is non-null; with no
			// annotations only the two header lines print.
			LinkedList<CAnnotation> list = activeonly ? cimage.getActiveCAnnotations() : cimage.getCAnnotations();
			for (CAnnotation ann:list){
				CImageAnnotationDump.dumpAnnotation(ann, childrens);
			}
		}
		System.out.println("CImageAnnotationDump::dumpAnnotations  CIMAGE.ID: " + cimage.getImageID() + " done \n");
	}

	/**
	 * Here activeonly is only shown in the header; the list is printed exactly as passed.
	 */
	public static void dumpAnnotations(LinkedList<CAnnotation> list, boolean activeonly, boolean childrens){
		System.out.println("\n CImageAnnotationDump::dumpAnnotations list, activeonly: "+ activeonly);
		for (CAnnotation ann:list){
			CImageAnnotationDump.dumpAnnotation(ann, childrens);
		}
		System.out.println("CImageAnnotationDump::dumpAnnotations  list,  done \n");
	}
	
	/**
	 * Children are included by default, but vertices of the top annotation are not.
	 */
	public static void dumpAnnotation(CAnnotation ann){
		CImageAnnotationDump.dumpAnnotation(ann,true);
	}
	
	public static void dumpAnnotation(CAnnotation ann, boolean childrens){
		CImageAnnotationDump.dumpAnnotation(ann, childrens, false, 0);
	}

	public static void dumpAnnotation(CAnnotation ann, boolean childrens, boolean vertices, int level){
		String str = "";
		for (int i = 0; i < level; i++){
			str += "\t";
		}
		System.out.println(str + "dumpAnnotation CAnn.ID: " + ann.getAnnotationID()+ " Number: " + ann.getAnnotationNumber() + " Type: " + ann.getType() + " status: " + ann.getStatus() + " text: " + ann.getText() + " BEGIN");
		if(vertices == true && ann.getVertices() != null){
			for (AnnotationVertex v:ann.getVertices()){
				dumpVertex(v, level+1);
			}
		}
		if(childrens == true && ann.getChildren() != null){
			System.out.println(str + "CHILDRENS BEGIN:");
			for (CAnnotation child: ann.getChildren()){
				// Children are always printed with their own children and vertices, whatever flags
				// the caller passed, one tab deeper.
				dumpAnnotation(child,true,true, level+1);
			}
			System.out.println(str + "CHILDRENS END:");
		}
		System.out.println(str + "dumpAnnotation CAnn.ID: " + ann.getAnnotationID() + " END");
	}

	public static void dumpVertex(AnnotationVertex v, int level){
		String str = "";
		for (int i = 0; i < level; i++){
			str += "\t";
		}
		// The format string adds one extra tab before the indent, so a vertex at level 1 prints
		// two tabs. The %d conversions require the ID, type and coordinate getters to return
		// integer types, or format throws.
		System.out.format("\t%s dumpVertex ID: %d: ANN_ID: %d: TYPE: %d: (%d,%d,%d)\n",str, v.getVertexID(), v.getAnnotationID(), v.getVertexType(), v.getX(), v.getY(), v.getZ());
	}
}
