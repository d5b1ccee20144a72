/*
 * Converts smile design controls and layer images to and from image annotations whose vertices
 * carry typed values: numeric properties are multiplied by ANNO_SCALE and truncated to int on
 * write, then divided by it on read. Writers build a CAnnotation for a tooth, a teeth holder (with
 * one child annotation per tooth), a smile area, an intra image or a face image. The matching
 * readers switch on each vertex's type code to rebuild the control or restore the layer's view
 * state. The update methods replace an annotation on its image by marking the old one and every
 * other active annotation of that type deleted, then adding the fresh one. sanityCheck marks
 * repeated annotations of four type codes, and annotations with a foreign image id, as deleted,
 * optionally after a confirmation dialog.
 */
package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.ui.ColorSelectionStripe;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.typesg.AnnotationVertex;

/**
 * Conversion between smile design controls / layer images and image annotations
 * 
 */
public class SmileDesignAnnotation {
	
	//**TODO*** this scale is used to store float point values in annotation vertexes as integer values. 
	//BUT this also means, that the smalles value is 0.001 and value of 0.0001 will be lost!
	public static final double ANNO_SCALE = 1000.0;    // 3 decimal places

	//Vertex types: how an annotation vertex is used
	public static final int VERTEX_TYPE_CALIBER = 10;		//<<Single-Value>> Caliber		
	public static final int VERTEX_TYPE_TRANSPARENCY = 11;	//<<Single-Value>> Transparency	
	public static final int VERTEX_TYPE_STROKE = 12;		//<<Single-Value>> Stroke Size				
	public static final int VERTEX_TYPE_SCALE = 13;			//<<Single-Value>> Scale		
	public static final int VERTEX_TYPE_LOCATION = 14; 		//<<Point2D>> Center of Control	
	public static final int VERTEX_TYPE_CONTROL_POINT = 15;	//<<Point2D>> Control Point		
	public static final int VERTEX_TYPE_OFFSET = 16;		//<<Point2D>> Moving distance from Inital Location	
	public static final int VERTEX_TYPE_ROT_ANGLE = 23;		//<<Single-Value>>	Rotation Angle	
	public static final int VERTEX_TYPE_ROT_POINT = 25;		//<<Point2D>>  rotation point (x,y)
	
	/**
	 * Readers match stored vertices only by these codes, so a code already saved in annotations
	 * cannot be renumbered without changing what old vertices mean; the same code 16 is reused as
	 * offset by teeth, holder, smile area, intra and face annotations.
	 */
	public static final int VERTEX_TYPE_COLOR2 = 24;		//<<Single-Value>> Store also color
	public static final int VERTEX_TYPE_SIM_TRANSPARENCY = 26;	//<<Single-Value>> Tooth simmetrical transparency
	public static final int VERTEX_TYPE_SIM_TEMP = 27;
	
	public static final int VERTEX_TYPE_INIT_SCALE = 28;		//<<Single-Value>> Scale		

	public static final int VERTEX_TYPE_MAPPING_POINT_FACE_1 = 29;  //<<Point2D>>  mapping point for  face
	public static final int VERTEX_TYPE_MAPPING_POINT_FACE_2 = 30;   //<<Point2D>>  mapping point for face

	public static final int VERTEX_TYPE_MAPPING_POINT_INTRA_1 = 31;  //<<Point2D>>  mapping point for intra image
	public static final int VERTEX_TYPE_MAPPING_POINT_INTRA_2 = 32;	//<<Point2D>>  mapping point for intra image
	
	public static final int VERTEX_TYPE_SHAPE_LIBRARY_TYPE  = 33; //<<Single-Value>> typical library defined shape of upper teeth (number of)
	
	public static final int VERTEX_TYPE_BRIGHTNESS = 34;
	public static final int VERTEX_TYPE_HIGHLIGHTS  = 35;		 
	public static final int VERTEX_TYPE_WHITENING = 36;
	public static final int VERTEX_TYPE_UPPERLIP_SHADOW = 37;
	public static final int VERTEX_TYPE_BACK_SHADOW = 38;
	
	//tooth specific stuff
	public static final int VERTEXT_TYPE_SPLINE_POINT = 17;	//<<Point2D>>  Spline Points of an Tooth Control Path from Tooth Control
	public static final int VERTEXT_TYPE_VISIBLE = 18;		//<<Bool>>	Visible -> x value > 0 is visible
	
	//Teeth Holder Point Vertexes
	public static final int VERTEXT_TYPE_LEFT_POINT = 19;		//<<Point2D>>	Left point from Teeth Holder Control
	public static final int VERTEXT_TYPE_MIDDLE_POINT = 20;	//<<Point2D>>  Middle point from Teeth Holder Control
	public static final int VERTEXT_TYPE_RIGHT_POINT = 21;	//<<Point2D>>  Right point from Teeth Holder Control
	
	//Order of Teeth by Annotation
	public static final int VERTEXT_TYPE_POSITION = 22;	//<<Single-Value>> Tooth Number for Position in Teeth Row		
	
	/**
	 * Gates only part of the trace output; several println calls in the methods below run whether
	 * or not this is set.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Builds a type 54 annotation for one tooth: color and id go into annotation fields, each
	 * numeric property into its own vertex scaled by ANNO_SCALE and truncated, and each spline
	 * point into a type 17 vertex. createToothFromAnnotation reads the same vertex types back, so
	 * both sides must change together. Example: a caliber of 1.23456 is stored as 1234 and read
	 * back as 1.234.
	 */
	public static CAnnotation createToothAnnotation(Tooth t, int imageId) {
		CAnnotation anno = new CAnnotation(imageId, 54);		//tooth annotation
		
		anno.setColor(t.m_Color);
		anno.setText(t.getId());
		anno.addVertex((int) (t.getPosition() * ANNO_SCALE), 0, 0, VERTEXT_TYPE_POSITION);
		anno.addVertex((int) (t.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		anno.addVertex((int) (t.m_Transparency* ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		anno.addVertex((int) (t.m_Stroke	* ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE  );
		anno.addVertex((int) (t.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		anno.addVertex((int) (t.getLocation().getX() * ANNO_SCALE), (int) (t.getLocation().getY() * ANNO_SCALE), 0, VERTEX_TYPE_LOCATION);
		anno.addVertex((int) (t.ControlPoint.getX() * ANNO_SCALE), (int) (t.ControlPoint.getY() * ANNO_SCALE), 0, VERTEX_TYPE_CONTROL_POINT);
		anno.addVertex((int) (t.getOffsetX() * ANNO_SCALE), (int) (t.getOffsetY() * ANNO_SCALE), 0, VERTEX_TYPE_OFFSET);
		anno.addVertex((int) (t.getAngleTotal() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);
		// Visibility is stored unscaled as 1 or 0; the reader only tests x > 0.
		anno.addVertex((t.isVisible()) ? 1 : 0, 0, 0, VERTEXT_TYPE_VISIBLE);
		// The packed RGB int is stored unscaled; the reader rebuilds it with new Color(int), which
		// restores the RGB with full alpha.
		anno.addVertex((t.m_OutlineColor.getRGB()), 0, 0, VERTEX_TYPE_COLOR2);
	
		
		//Store all Spline Points (filled by Tooth Control from TeethHolder Control)
		for(Point2D p : t.Points) {
				anno.addVertex((int) (p.getX() * ANNO_SCALE), (int) (p.getY() * ANNO_SCALE), 0, VERTEXT_TYPE_SPLINE_POINT);	
		}
		
		return anno;
	}
	
	/*
	 * Creates a Tooth from its annotation, returns null if the annotation has no spline points
	 */
	public static Tooth createToothFromAnnotation(CAnnotation anno) {

		// The tooth is filled field by field from the vertices; geometry that depends on several
		// values is set only after the loop.
		Tooth t = new Tooth (null);
		
		t.setAnnotation(anno);
		
		LinkedList<AnnotationVertex> vertices = anno.getVertices();
		Point2D location = null;
		
		ArrayList<Point2D> points = new ArrayList<>();
		
		double scale = 1.0;
		
		for (int i=0; i<vertices.size();i++) {
			
			AnnotationVertex v = vertices.get(i);
			
			// Unknown vertex types fall through untouched; when a single-value type repeats, the
			// last vertex wins, while spline points accumulate.
			switch(v.getVertexType()) {

			case (VERTEXT_TYPE_POSITION):
				// The position is divided back and truncated, so position 5 stored as 5000 reads
				// back as 5.
				t.setPosition((int) (v.getX() / ANNO_SCALE));
				break;
			case (VERTEX_TYPE_CALIBER):
				t.setCaliber(v.getX() / ANNO_SCALE);
				break;
			case (VERTEX_TYPE_TRANSPARENCY):	
				// The fractional part is dropped on read: a stored 80500 gives 80.
				t.setTransparency((int)(v.getX() /ANNO_SCALE));
				break;
			case (VERTEX_TYPE_STROKE):
															
				break;
			case (VERTEX_TYPE_ROT_ANGLE):
				t.setAngleTotal(v.getX() / ANNO_SCALE);
				break;
				
			case (VERTEX_TYPE_SCALE):
				t.setScale(v.getX() / ANNO_SCALE);
				// Kept aside so the initial scale can be set after the points; stays 1.0 when the
				// annotation has no scale vertex.
				scale = v.getX() /ANNO_SCALE;
				break;
		
			case (VERTEX_TYPE_COLOR2):
				t.m_OutlineColor = new Color(v.getX());
				break;

			case (VERTEX_TYPE_LOCATION):
				location = new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE);
				break;
				
			case (VERTEX_TYPE_CONTROL_POINT):
				t.ControlPoint = new Point2D.Double(v.getX()/ANNO_SCALE, v.getY() /ANNO_SCALE);
				break;
																					
			case (VERTEX_TYPE_OFFSET):
				t.setOffsetX(v.getX() / ANNO_SCALE);
				t.setOffsetY(v.getY() / ANNO_SCALE);
				break;

			
			case (VERTEXT_TYPE_VISIBLE):
				t.setVisible((v.getX() > 0));
				break;

			case (VERTEXT_TYPE_SPLINE_POINT):
				points.add(new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE));					
				break;
			}
		}
		
		// A tooth without spline points yields null; createTeethHolderFromAnnotation skips such
		// children.
		if(points.size() == 0) return null;
		
		Point2D[] point2d = points.toArray(new Point2D[points.size()]);
		
		// Points and location are installed before updateCenter runs, so it works on the restored
		// geometry; location stays null if no location vertex was found.
		t.setPoints(point2d);
		t.setInitialScale(scale);
		t.setLocation(location);
		t.updateCenter();
		// The shade comes from the annotation color field, not from a vertex.
		t.setShade(anno.getColor());  //set color of shade using the color value stored in annotation
		t.setId(anno.getText());
		
		{
			t.getShade();
			
			// When the shade has no name, one is looked up from the color stripe by the shade
			// color.
			if(t.getShadeName().isEmpty()){
			 t.setShadeName (ColorSelectionStripe.getShadeNamebyColor(t.getShade()));
			}
		}
		
		return t;
	}
	
	/**
	 * Create Annotation with Teeth Holder (the family of teeth) and all its children according to teeth control
	 */
	public static CAnnotation createTeethHolderAnnotation(TeethHolder th, int imageId) {
		
		if(DEBUG) System.out.println("createSmileAreaFromAnnotation imageId:"+imageId);
		
		// Builds a type 55 annotation holding the holder's location, left, middle and right
		// points, offset and display settings, then adds one child tooth annotation per tooth in
		// getTeeth order.
		CAnnotation anno = new CAnnotation(imageId, 55);     //create Teeth Holder Annotation
		anno.setText("TeethTemplate");
		
		//Control settings:
		anno.addVertex((int) (th.getLocation().getX() * ANNO_SCALE), (int) (th.getLocation().getY() * ANNO_SCALE), 0, VERTEX_TYPE_LOCATION);
		
		//General points
		anno.addVertex((int) (th.LeftPoint.getX() * ANNO_SCALE), (int) (th.LeftPoint.getY() * ANNO_SCALE), 0, VERTEXT_TYPE_LEFT_POINT);
		anno.addVertex((int) (th.MiddlePoint.getX() * ANNO_SCALE), (int) (th.MiddlePoint.getY() * ANNO_SCALE), 0, VERTEXT_TYPE_MIDDLE_POINT);
		anno.addVertex((int) (th.RightPoint.getX() * ANNO_SCALE), (int) (th.RightPoint.getY() * ANNO_SCALE), 0, VERTEXT_TYPE_RIGHT_POINT);
					
		anno.addVertex((int) (th.Offset.getX() * ANNO_SCALE), (int) (th.Offset.getY() * ANNO_SCALE), 0, VERTEX_TYPE_OFFSET);
		anno.addVertex((int) (th.getTransparency() * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);

		//Control atributes
		anno.addVertex((int) (th.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		anno.addVertex((int) (th.getTransparency() * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		
		anno.addVertex((int) (th.getStroke() * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		anno.addVertex((int) (th.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
				
		anno.addVertex((th.isVisible()) ? 1 : 0, 0, 0, VERTEXT_TYPE_VISIBLE);
		
		// These simulation, brightness, highlight and shadow values are stored raw without
		// ANNO_SCALE, and createTeethHolderFromAnnotation reads them back with getX() undivided.
		anno.addVertex(th.getSimTemp(), 0, 0, VERTEX_TYPE_SIM_TEMP);
		anno.addVertex(th.getSimTransparency(), 0, 0, VERTEX_TYPE_SIM_TRANSPARENCY);	
		
		anno.addVertex((int) (th.getAngleTotal() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE); //rotation of teeth row
		// The shape style is scaled here, and the reader divides and truncates it: style 3 is
		// stored as 3000 and read back as 3.
		anno.addVertex((int) (th.getTeethShapeLibraryStyle() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SHAPE_LIBRARY_TYPE); //library shape style of teeth row
		anno.addVertex(th.getBrightnessValue(), 0, 0, VERTEX_TYPE_BRIGHTNESS);
		anno.addVertex(th.getHighlightsValue(), 0, 0, VERTEX_TYPE_HIGHLIGHTS);
		anno.addVertex(th.getUpperLipShadowValue(), 0, 0, VERTEX_TYPE_UPPERLIP_SHADOW);
		
		anno.addVertex(th.getBackTeethShadowValue(), 0, 0, VERTEX_TYPE_BACK_SHADOW);

		
		//Create Teeth anno for each tooth
		
		ArrayList<IControl> teeth = th.getTeeth();
		
		for (IControl c : teeth) {
			
			// The cast requires every control in the teeth list to be a Tooth; any other IControl
			// raises ClassCastException.
			Tooth t = (Tooth)c;
			
			CAnnotation a = createToothAnnotation(t, imageId);

			anno.addChild(a);
		}
		
		if(DEBUG) System.out.println("createSmileAreaFromAnnotation created ann:"+anno.toStringShort());

		return anno;
	}
	
	/*
	 * Creates a TeethHolder with its teeth (sorted by position number) from annotation,
	 * returns null if fewer than 14 valid teeth are found
	 */
	public static TeethHolder createTeethHolderFromAnnotation(CAnnotation anno) {
		
		System.out.println("createTeethHolderFromAnnotation id:"+anno.getAnnotationID());
		
		// Rebuilds a holder in three stages: vertex values are applied, child annotations become
		// teeth sorted by position, then location, ordering and scale are finalized.
		TeethHolder th = new TeethHolder();
		
		th.clearAllStates();
		
		th.setAnnotation(anno);
		
		LinkedList<AnnotationVertex> vertices = anno.getVertices();
		Point2D location = null;
		
		ArrayList<Point2D> points = new ArrayList<>();
		
		boolean bScaleSet=false;
				
		// -1 marks that no shape style vertex was read; only a read value is applied to the holder
		// at the end.
		int teethLibraryShape = -1;
		
		//fill arrays of annotation verteces
		for (int i=0; i<vertices.size();i++) {
			
			AnnotationVertex v = vertices.get(i);
			
			switch(v.getVertexType()) {

			case (VERTEX_TYPE_LOCATION):
				location = new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE);
				break;
			case (VERTEX_TYPE_CALIBER):
				th.setCaliber(v.getX() / ANNO_SCALE);
				break;
			case (VERTEX_TYPE_TRANSPARENCY):	
				th.setTransparency((int)(v.getX() /ANNO_SCALE));
				break;
			case (VERTEX_TYPE_OFFSET):
				th.Offset = new Point2D.Double(v.getX()/ANNO_SCALE, v.getY() /ANNO_SCALE);
				break;
				
			case (VERTEX_TYPE_ROT_ANGLE):
				th.setAngleTotal(v.getX() / ANNO_SCALE);
				break;
			case (VERTEX_TYPE_SHAPE_LIBRARY_TYPE):
				teethLibraryShape  = (int)(v.getX() / ANNO_SCALE);
				break;
			case (VERTEX_TYPE_BRIGHTNESS):
				th.setBrightnessValue(v.getX());
				break;
			case (VERTEX_TYPE_HIGHLIGHTS):
				th.setHighlightsValue(v.getX());
				break;
			case (VERTEX_TYPE_UPPERLIP_SHADOW):
				th.setUpperLipShadowValue(v.getX());
				break;
			case (VERTEX_TYPE_BACK_SHADOW):
				th.setBackTeethShadowValue(v.getX());
				break;
				
			case (VERTEX_TYPE_SCALE):
				{
					// Both scale and initial scale come from the stored value, and bScaleSet stops
					// the tooth-based fallback below.
					double scale = v.getX() / ANNO_SCALE;
					th.setScale(scale);
					th.setInitialScale(scale); //set initial scale
					
					System.out.println("Got TH scale: "+scale+ " setInitialScale: " + scale );
					
					bScaleSet = true;
					break;
				}

			case (VERTEXT_TYPE_SPLINE_POINT):
				points.add(new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE));					
				break;

			case (VERTEXT_TYPE_LEFT_POINT):
				th.LeftPoint = new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE);
				break;
			case (VERTEXT_TYPE_MIDDLE_POINT):
				th.MiddlePoint = new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE);
				break;
			case (VERTEXT_TYPE_RIGHT_POINT):
				th.RightPoint = new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE);
				break;
				
			case (VERTEX_TYPE_SIM_TEMP):
				th.setSimTemp(v.getX());
				break;
				
			case (VERTEX_TYPE_SIM_TRANSPARENCY):
				th.setSimTransparency(v.getX());
				break;

			}
		}

		//read teeth saved as children
		ArrayList<Tooth> teeth = new ArrayList<>();

		// Without children there can be no teeth, so the holder is dropped before any tooth is
		// built.
		if(anno.getChildren() == null) return null;
		
		
		for(CAnnotation ann : anno.getChildren()) {		
			
			Tooth t = createToothFromAnnotation (ann);

			//skip corrupt tooth annotations (no points)
			if(t == null) continue;

			
			t.setControlsHolder(th);

			teeth.add(t);
		}
		
		if(   teeth.isEmpty()) {   //anno has no teeth
			
			System.out.println("createTeethHolderFromAnnotation: no teeth annotation found");
			
			return null;
		}

			
		// Sorting before addControl makes the holder receive its teeth in ascending position
		// order.
		sortTeeth(teeth);
			
		for(Tooth t : teeth) {
			
			th.addControl(t);
		}
		
		// The teeth were already added to the holder, but a holder with fewer than 14 readable
		// teeth is discarded as a whole.
		if(teeth.size() < 14) {
			System.out.println("createTeethHolderFromAnnotation: not enough teeth annotation found: "+teeth.size());
			return null;
		}

		
		th.setLocation(location);
		
		// The tooth used for the scale fallback below is looked up after this reordering.
		th.OrderTeeth();
		
		int teethCount = th.getTeeth().size();
		
		if(teethCount == 0) th = null;

		// With no scale vertex the holder takes the scale of the tooth at index 6, the seventh
		// tooth after OrderTeeth; with 14 teeth that is the one just left of centre.
		if(bScaleSet == false) {
				
			if((th != null) && teethCount > 6) {
				
				Tooth t = (Tooth) th.getTeeth().get(6);
				
				if(t != null) {
					
					double scale = t.getScale(); //get scale from middle tooth
					
					th.setScale(scale);
					
					th.setInitialScale(scale); //set initial scale
					
					System.out.println("init teeth holder scale using teeth scale scale: "+scale+ " setInitialScale: " + scale);
				}
			}
		}
		
		// The shape style is applied last, after teeth and scale are in place, and only when a
		// vertex supplied it.
		if(teethLibraryShape != -1) {
			th.setTeethShapeLibraryStyle(teethLibraryShape);
		}
		
		System.out.println("createTeethHolderFromAnnotation: created:");
		
		if(DEBUG) th.dumpPos();
		
		return th;
	}
	
	/*
	 *  Sorts the teeth by their position number
	 */
    private static void sortTeeth(ArrayList<Tooth> teeth) {
        
    	// Orders teeth ascending by position using the difference of positions: positions 3 and 1
    	// give 2, so the tooth at 1 comes first.
    	Collections.sort(teeth, new Comparator<Tooth>() {

			@Override
			public int compare(Tooth arg0, Tooth arg1) {

				if((arg0 == null)) return -1;
				if((arg1 == null)) return 1;
				
				
				if((arg0 == null) && (arg1 ==null)) return 0;
				
				int t0 = arg0.getPosition();
				int t1 = arg1.getPosition();
				
				int ret = t0 - t1;

				return ret;
		     }

        });

        
    }
    
    public static CAnnotation createSmileAreaAnnotation(SmileArea t, int imageId) {
		
		if(DEBUG) System.out.println("createSmileAreaAnnotation imageId: "+imageId);
   
		// Builds a type 56 annotation with the same vertex layout as a tooth, without position and
		// rotation and with a raw whitening value; spline points follow in array order.
		CAnnotation anno = new CAnnotation(imageId, 56);
		anno.setText("SmileArea");
		
		anno.setColor(t.m_Color);
		anno.addVertex((int) (t.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		anno.addVertex((int) (t.m_Transparency	* ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		anno.addVertex((int) (t.m_Stroke	* ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE  );
		anno.addVertex((int) (t.getScale()	* ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		anno.addVertex((int) (t.getLocation().getX() * ANNO_SCALE), (int) (t.getLocation().getY() * ANNO_SCALE), 0, VERTEX_TYPE_LOCATION);
		anno.addVertex((int) (t.ControlPoint.getX() * ANNO_SCALE), (int) (t.ControlPoint.getY() * ANNO_SCALE), 0, VERTEX_TYPE_CONTROL_POINT);
		anno.addVertex((int) (t.getOffsetX() * ANNO_SCALE), (int) (t.getOffsetY() * ANNO_SCALE), 0, VERTEX_TYPE_OFFSET);
		anno.addVertex((t.m_OutlineColor.getRGB()), 0, 0, VERTEX_TYPE_COLOR2);
		anno.addVertex((t.isVisible()) ? 1 : 0, 0, 0, VERTEXT_TYPE_VISIBLE);
		anno.addVertex(t.getWhiteningValue(), 0, 0, VERTEX_TYPE_WHITENING);
		
		//Store all Spline Points of the smile area
		for(Point2D p : t.Points) {
				anno.addVertex((int) (p.getX() * ANNO_SCALE), (int) (p.getY() * ANNO_SCALE), 0, VERTEXT_TYPE_SPLINE_POINT);	
		}
		
		// Printed on every call, not only in debug mode.
		System.out.println("createSmileAreaAnnotation m_Transparency: "+t.m_Transparency);

		
		return anno;
	}
    
	/**
	 * Creates SmileArea object from an annotation. Adds pts to the smileArea object
	 * @param anno
	 * @return the smile area, or null if the annotation has fewer than 2 points
	 */
	public static SmileArea createSmileAreaFromAnnotation(CAnnotation anno) {
	
		if(DEBUG) System.out.println("createSmileAreaFromAnnotation ann:"+anno.toStringShort());
		
		// Restores a smile area from its vertices the same way teeth are restored, ignoring vertex
		// types it does not handle.
		SmileArea t = new SmileArea(null);
		
		t.setAnnotation(anno);
		
		LinkedList<AnnotationVertex> vertices = anno.getVertices();
		
		
		Point2D location = null;
		// Defaults to 1.0 when no scale vertex is present and is applied as both scale and initial
		// scale after the points are set.
		double scale = 1.0;
		
		ArrayList<Point2D> points = new ArrayList<>();
		
		for (int i=0; i<vertices.size();i++) {
			
			AnnotationVertex v = vertices.get(i);
			
			switch(v.getVertexType()) {

			case (VERTEX_TYPE_CALIBER):
				t.setCaliber(v.getX() / ANNO_SCALE);
				break;
			case (VERTEX_TYPE_TRANSPARENCY):	
				t.setTransparency((int)(v.getX() /ANNO_SCALE));
				break;

			case (VERTEX_TYPE_SCALE):
				t.setScale(v.getX() / ANNO_SCALE);
				scale = v.getX() /ANNO_SCALE;
				break;
		
			case (VERTEX_TYPE_COLOR2):
				t.m_OutlineColor = new Color(v.getX());
				break;
			case (VERTEX_TYPE_LOCATION):
				location = new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE);
				break;
				
			case (VERTEX_TYPE_CONTROL_POINT):
				t.ControlPoint = new Point2D.Double(v.getX()/ANNO_SCALE, v.getY() /ANNO_SCALE);
				break;
																					
			case (VERTEX_TYPE_OFFSET):
				t.setOffsetX(v.getX() / ANNO_SCALE);
				t.setOffsetY(v.getY() / ANNO_SCALE);
				break;

			
			case (VERTEXT_TYPE_VISIBLE):
				t.setVisible((v.getX() > 0));
				break;
			
			case (VERTEXT_TYPE_SPLINE_POINT):
				points.add(new Point2D.Double(v.getX() /ANNO_SCALE, v.getY()/ANNO_SCALE));					
				break;

			case (VERTEX_TYPE_WHITENING):
				t.setWhiteningValue(v.getX());
				break;
			
			}
		}
		
		// No spline points means no shape, so null is returned before the points are set.
		if(points.isEmpty()){
			if(DEBUG) System.out.println("createSmileAreaFromAnnotation: not points found in annotaion!");
			return null;
		}
		
		Point2D[] point2d = points.toArray(new Point2D[points.size()]);
		
		t.setPoints(point2d);
		
		t.setLocation(location);
		
		// Scale is applied again after setPoints and setLocation, so the final scale reflects the
		// stored value whatever those setters did.
		t.setScale(scale);
		t.setInitialScale(scale);
		
		if(DEBUG) System.out.println("createSmileAreaFromAnnotation: got points: "+points.size()+"\n");

		// A single point is not enough for an area; the object built so far is discarded.
		if(points.size() < 2) t = null;
		
		if(DEBUG) System.out.println("createSmileAreaFromAnnotation m_Transparency: "+t.m_Transparency);

		return t;
	}
	
	
	
	
	/**
	 * Creates TYPE_SMILEDESIGN_INTRA annotation for LayerImage intra
	 * @param intra
	 * @return
	 */
	public static CAnnotation createIntraAnnotation(LayerImage intra){
		
		// The image id comes from the CImage behind the decoded image and marks the annotation as
		// belonging to that image.
		int imageId = intra.getDecodedImage().getCImage().getImageID();
		
		if(DEBUG) System.out.println("createIntraAnnotation iamgeId: "+imageId);
		
		// Type 57 holds the intra image's transparency, visibility, scale, offset, rotation and,
		// optionally, its mapping points.
		CAnnotation anno = new CAnnotation(imageId, 57);
		anno.setText("SmileDesignIntra");

		anno.addVertex((int) (intra.getTransparency() * ANNO_SCALE), 0, 0, VERTEX_TYPE_TRANSPARENCY);
		// Visible is written as 100000 or 0; every reader tests only x > 0, so any positive value
		// means visible.
		anno.addVertex((int) ((intra.isVisible())?+100000.0:0), 0, 0, VERTEXT_TYPE_VISIBLE);

		anno.addVertex((int) (intra.getIntraImageScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		anno.addVertex((int) (intra.getIntraImageOffsetX() * ANNO_SCALE), (int) (intra.getIntraImageOffsetY()* ANNO_SCALE), 0, VERTEX_TYPE_OFFSET);
		anno.addVertex((int) (intra.getIntraImageAngle() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);
		anno.addVertex((int) (intra.getIntraImageRotationPointX() * ANNO_SCALE), (int) (intra.getIntraImageRotationPointY() * ANNO_SCALE), 0, VERTEX_TYPE_ROT_POINT);
		
		ArrayList<Point> fPoints = intra.getMappingPointsFace();		//get mapping points for face
		ArrayList<Point> iPoints = intra.getMappingPointsIntra();		//get mapping points for intra image
		
		
		//write mapping points if we have 2 mapping points for face and intra image
		if (fPoints.size () == 2 && iPoints.size () == 2) {
			
			Point pFace1 = fPoints.get (0);
			Point pFace2 = fPoints.get (1);
			
			Point pIntra1 = iPoints.get (0);
			Point pIntra2 = iPoints.get (1);
			
			// Integer pixel points are scaled like other values, so face point (120, 45) is stored
			// as (120000, 45000).
			anno.addVertex((int) (pFace1.getX() * ANNO_SCALE), (int) (pFace1.getY() * ANNO_SCALE), 0, VERTEX_TYPE_MAPPING_POINT_FACE_1);
			anno.addVertex((int) (pFace2.getX() * ANNO_SCALE), (int) (pFace2.getY() * ANNO_SCALE), 0, VERTEX_TYPE_MAPPING_POINT_FACE_2);
			
			anno.addVertex((int) (pIntra1.getX() * ANNO_SCALE), (int) (pIntra1.getY() * ANNO_SCALE), 0, VERTEX_TYPE_MAPPING_POINT_INTRA_1);
			anno.addVertex((int) (pIntra2.getX() * ANNO_SCALE), (int) (pIntra2.getY() * ANNO_SCALE), 0, VERTEX_TYPE_MAPPING_POINT_INTRA_2);
		}
		
		if(DEBUG) System.out.println("createIntraAnnotation created new anno: "+anno);
		
		return anno;
	}
	

	/**
	 * Returns the first annotation vertex of the given type
	 * @param anno
	 * @param vertexType
	 * @return the vertex, or null if none found
	 */
	public static AnnotationVertex getAnnotationVertex(CAnnotation anno, int vertexType) {
			
		LinkedList<AnnotationVertex> verteces = anno.getVertices();
		
		// Linear scan in vertex order; the first vertex of the type wins even if later ones repeat
		// it.
		for(AnnotationVertex v : verteces) {
			
			if( v.getVertexType() == vertexType) return v;
		}
		
		return null;
	}
	
	public static void sortByUpdated(LinkedList<CAnnotation> annos  ) {
		
		 // Sorts newest first: a later updated date comes earlier, and on equal dates a later
		 // updated time does; null entries go to the end.
		 Collections.sort(annos, new Comparator  <Object>() {

			@Override
			public int compare(Object arg0, Object arg1) {

				if((arg0 == null)) return 1;
				if((arg1 == null)) return -1;
				
				CAnnotation a0 = (CAnnotation)arg0;
				CAnnotation a1 = (CAnnotation)arg1;
				
				if(a0.getAnnotation().getUpdatedDate() <  a1.getAnnotation().getUpdatedDate()) return 1;
				
				if(a0.getAnnotation().getUpdatedDate() > a1.getAnnotation().getUpdatedDate()) return -1;
				
				if(a0.getAnnotation().getUpdatedTime() <  a1.getAnnotation().getUpdatedTime()) return 1;
				
				if(a0.getAnnotation().getUpdatedTime() > a1.getAnnotation().getUpdatedTime()) return -1;

				return 0;
			}
            
        });
	}
	
	/**
	 * Checks if anno list contains SmileControl Depenent Elements MORE THAN ONE TIME
	 * 
	 *  if so asks to delete Duplicate elements of list
	 *  
	 *  OPTION: deletes all annotations with invalid imageId
	 *  
	 * @param annos
	 * @param cimage
	 * @param force delete without asking
	 */
	static void sanityCheck(LinkedList<CAnnotation> annos, CImage cimage, boolean force) {
		
		// Image id of cimage decides which annotations belong here; the list itself is not
		// changed, only flagged.
		System.out.println("\nSmileDesign::sanityCheck() imageId: " + cimage.getImageID() );
		
		ArrayList<CAnnotation> f = new ArrayList<>();
		
		SmileArea sa = null;
		TeethHolder th = null;

		LinkedList<CAnnotation> annosToDelete = new LinkedList<>();
		LinkedList<CAnnotation> annosInvalidImageId = new LinkedList<>();

		boolean bSmileFound = false;
		boolean bThFound = false;
		boolean bFaceImageFound = false;
		boolean bIntraImageFound = false;
		
		// The first annotation of each type 55 to 58 with this image id is kept and later ones are
		// queued, so list order decides which copy survives.
		for(CAnnotation anno : annos) {
			
			// An annotation with a foreign image id is only queued as invalid. It does not count as
			// the "first" of its type and is never queued as a duplicate.
			if(anno.getAnnotation().getImageID() != cimage.getImageID() ) {
				
				annosInvalidImageId.add(anno);
				
				System.out.println("sanityCheck: anno found wrong imageId : "+anno.getAnnotation().getImageID());
				
				continue;
			}
			
			// Annotation types other than these four are neither counted nor queued.
			switch(anno.getType()){
			
			case 55:	//teeth holder

				
				if(!bThFound){
					bThFound = true;
					System.out.println("sanityCheck: found first anno TeethHolder  " + anno.toStringShort());					
				}
				 else{
					 annosToDelete.add(anno);
					 System.out.println("sanityCheck:  added to delete anno TeethHolder  " + anno.toStringShort());										
				}
				
				break;
			case 56:	//smile area
				
				if(!bSmileFound){
					bSmileFound = true;
					System.out.println("sanityCheck: found first anno SmileArea " + anno.toStringShort());					
				}
				else{
					 annosToDelete.add(anno);
					 System.out.println("sanityCheck: added to delete anno SmileArea " + anno.toStringShort());										
				}
				
				break;
				
			case 57:	//smile design intra

				
				if(!bIntraImageFound){
					bIntraImageFound = true;
					System.out.println("sanityCheck: found first IntraAnno " + anno.toStringShort());					
				}
				else{
					 annosToDelete.add(anno);
					 System.out.println("sanityCheck:  added to delete anno IntraAnno " + anno.toStringShort());										
				}
				
				
				break;
				
			case 58:	//smile design face

				
				if(!bFaceImageFound){
					bFaceImageFound = true;
					System.out.println("sanityCheck: found first anno FaceAnno " + anno.toStringShort());					
				}
				else{
					 annosToDelete.add(anno);
					 System.out.println("sanityCheck:  added to delete anno FaceAnno " + anno.toStringShort());										
				}
				
				
				break;

			}
		}
		
		//delete annotations with invalid image id
		
		if(!annosInvalidImageId.isEmpty()){
			
			int ret = -1;
			
			for(CAnnotation a : annosInvalidImageId) {
				System.out.println("sanityCheck:  anno to annosInvalidImageId: "+a.toStringShort());
			}

			System.out.println("sanityCheck:  Invalid ImgID Annotations: "+" Image.ID: "+cimage.getImageID());
					
			// With force the dialog is skipped; otherwise the Yes answer returns the same value as
			// OK_OPTION, so Yes confirms and No or Cancel keeps the annotations.
			if(force) ret = JOptionPane.OK_OPTION;
			else 	ret = JOptionPane.showConfirmDialog(null, "delete invalid image Id annotations? :"+annosInvalidImageId.size());
			
			if(ret == JOptionPane.OK_OPTION) {
				
				for(CAnnotation anno : annosInvalidImageId) {
					System.out.println("sanityCheck:  deleting invalidimageid: "+anno.toStringShort());

					// Annotations are only marked deleted, so the list passed in keeps its size.
					anno.setDeleted();
				}
			}
		}
		
		//delete double annotations 
		
		if(!annosToDelete.isEmpty()){
			
			int ret = -1;
			
			System.out.println("sanityCheck:  Duplicate Annotations: "+" Image.ID: "+cimage.getImageID());
			
			for(CAnnotation a : annosToDelete) {
				System.out.println("sanityCheck:  anno to delete: "+a.toStringShort());
				
				for(AnnotationVertex v : a.getVertices()) {
					System.out.println("\tV.Type: "+v.getVertexType()+" x,y: "+v.getX()+","+v.getY());
				}
				
			}
					
			// Same confirmation rule as for foreign image ids, asked separately for the
			// duplicates.
			if(force) ret = JOptionPane.OK_OPTION;
			else 	ret = JOptionPane.showConfirmDialog(null, "delete invalid annotations? :"+annosToDelete.size());
			
			if(ret == JOptionPane.OK_OPTION) {
				
				for(CAnnotation anno : annosToDelete) {
					System.out.println("sanityCheck:  deleting dup: "+anno.toStringShort());

					anno.setDeleted();
				}
			}
		}
		
		System.out.println("SmileDesign::sanityCheck() imageId: " + cimage.getImageID() + " DONE \n");
	}
	/*

	 *  updates (deletes + creates) the Annotation for the LayerImage li 
	 * @param li
	 */
	public static void updateIntraAnnotations(LayerImage li)
	{
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateIntraAnnotations to cimageId: "+li.getDecodedImage().getImageID());
		
		// The annotation is attached to the CImage of the decoded image, the same one
		// createIntraAnnotation takes its id from.
		CImage cimage = li.getDecodedImage().getCImage();
		
		System.out.println ("SmileDesignAnnotation::updateIntraAnnotations creating intra annotation ");
		
		CAnnotation ann = li.getAnnotation();
		
		if(DEBUG) System.out.println ("SmileDesignAnnotation::updateIntraAnnotations old inta annotation was anno: " + ((ann!=null)?ann.toStringShort():"null"));
		
						
		// The layer's own annotation is retired first, even if it is no longer among the image's
		// active annotations.
		if(ann != null){
			
			ann.setDeleted();
			if(DEBUG) System.out.println (  "SmileDesignAnnotation::updateFaceAnnotations deleted intra annotation to cimageId: "+cimage.getImageID()+" " +ann.toStringShort());
		}
		
		//create new intra annotation
		ann = createIntraAnnotation(li);
		
		if(DEBUG) System.out.println (  "SmileDesignAnnotation::updateFaceAnnotations created intra annotation anno: "+ann.toStringShort());
		
		//multiple intra annotations - just delete them all here and add the new one!!!
		LinkedList<CAnnotation> list = cimage.getActiveCAnnotations();
		
		// Sweeps every active annotation of type 57 on the image; the new annotation is added only
		// after the sweep, so the sweep runs over the annotations the image held before.
		for(CAnnotation a : list){
		
			if(a.getType() == ann.getType()) a.setDeleted();
		}
			
		
		cimage.addAnnotation(ann);
		
		// The layer keeps the new annotation so the next update marks it deleted in turn.
		li.setAnnotation(ann);
		
		if(DEBUG) System.out.println (  "SmileDesignAnnotation::updateFaceAnnotations add new intra annotation to cimageId: "+cimage.getImageID()+" " +ann.toStringShort());
		
	}

	
	/*
	 * Update annotations of the faceimage 
	 * @param li
	 */
	public static void updateFaceAnnotations( LayerImage li)
	{
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateFaceAnnotations to cimageId: "+li.getDecodedImage().getImageID());
		
		// Same replace sequence as the intra update, for the type 58 face annotation.
		CImage cimage = li.getDecodedImage().getCImage();
		
		System.out.println ("SmileDesignAnnotation::updateFaceAnnotations creating face annotation ");
		
		CAnnotation ann = li.getAnnotation();
		
		if(DEBUG) System.out.println ("SmileDesignAnnotation::updateFaceAnnotations old face annotation was anno: " + ((ann!=null)?ann.toStringShort():"null"));
		
						
		if(ann != null){
			
			ann.setDeleted();
			if(DEBUG) System.out.println (  "SmileDesignAnnotation::updateFaceAnnotations deleted face annotation to cimageId: "+cimage.getImageID()+" " +ann.toStringShort());
		}
		
		//create new face annotation
		ann = createFaceAnnotation(li);
		
		if(DEBUG) System.out.println (  "SmileDesignAnnotation::updateFaceAnnotations created face annotation anno: "+ann.toStringShort());
		
		//multiple face annoataions - just delete them all here and add the new one!!!
		LinkedList<CAnnotation> list = cimage.getActiveCAnnotations();
		
		// Any leftover face annotations on the image are marked deleted before the new one is
		// added, leaving one active face annotation.
		for(CAnnotation a : list){
		
			if(a.getType() == ann.getType()) a.setDeleted();
		}
			
		
		cimage.addAnnotation(ann);
		
		li.setAnnotation(ann);
		
		if(DEBUG) System.out.println (  "SmileDesignAnnotation::updateFaceAnnotations add new face annotation to cimageId: "+cimage.getImageID()+" " +ann.toStringShort());
		
	}
	
	/**
	 * returns transparency vertex of first active intra annotation
	 * @param cImage
	 * @return
	 */
	public static int getTransparency(CImage cImage) {

		// Returns the transparency of the first active type 57 annotation that has a transparency
		// vertex; an earlier intra annotation without one is passed over. Example: a stored 45000
		// returns 45; with no match the result is 0.
		if((cImage.getActiveCAnnotations()) != null){

			for(CAnnotation ann : cImage.getActiveCAnnotations()){

				if(ann.getType() == 57){

					if(ann.getVertices() != null){

						for(AnnotationVertex v:ann.getVertices()){

							if(v.getVertexType() == VERTEX_TYPE_TRANSPARENCY){
								int t = (int) (v.getX()/SmileDesignAnnotation.ANNO_SCALE);
								System.out.println("intra image transparency: "+t);
								return t;
							}
						}
					}
				}	
			}
		}
		return 0;
	}
	
	
	/**
	 * returns visible vertex of first active intra annotation
	 * @param cImage
	 * @return
	 */
	public static boolean getIsVisible(CImage cImage) {

		// Returns the visible flag of the first active type 57 annotation that has a visible
		// vertex, tested as x > 0; with no match the result is false.
		if((cImage.getActiveCAnnotations()) != null){

			for(CAnnotation ann : cImage.getActiveCAnnotations()){

				if(ann.getType() == 57){

					if(ann.getVertices() != null){

						for(AnnotationVertex v:ann.getVertices()){

							if(v.getVertexType() == VERTEXT_TYPE_VISIBLE) {
							
								boolean t = (v.getX() > 0)? true : false;
								
								System.out.println("intra image isvisible: "+t);
								
								return t;
							}
						}
					}
				}	
			}
		}
	
		return false;
	}
	
	
	/**
	 * Create new face image annotation from LayerImage face Image
	 * @param faceImage
	 * @return
	 */
	public static CAnnotation createFaceAnnotation(LayerImage faceImage) {
		
		int imageId = faceImage.getDecodedImage().getImageID();
		
		System.out.println("createFaceAnnotation iamgeId: "+imageId);
		
		// Scale, rotation point and angle are scaled by ANNO_SCALE, but the view offset is written
		// as raw ints, and setFaceImageFromAnnotation reads it back as a Point without dividing;
		// these two must stay paired. Example: scale 0.8 is stored as 800.
		CAnnotation anno = new CAnnotation(imageId, 58);
		anno.setText("SmileDesignFace");
			
		anno.addVertex((int)faceImage.getImageViewOffset().getX(), (int) faceImage.getImageViewOffset().getY(), 0, SmileDesignAnnotation.VERTEX_TYPE_OFFSET  );
		anno.addVertex ((int)(faceImage.getImageViewScale() * SmileDesignAnnotation.ANNO_SCALE ),  0,0, SmileDesignAnnotation.VERTEX_TYPE_SCALE);
		
		anno.addVertex((int)(faceImage.getRotationPointX() * SmileDesignAnnotation.ANNO_SCALE), (int)(faceImage.getRotationPointY() * SmileDesignAnnotation.ANNO_SCALE),  0, SmileDesignAnnotation.VERTEX_TYPE_ROT_POINT);
		anno.addVertex ((int)(faceImage.getRotationAngle() * SmileDesignAnnotation.ANNO_SCALE ),  0,0, SmileDesignAnnotation.VERTEX_TYPE_ROT_ANGLE);
		
		if(DEBUG) System.out.format("createFaceAnnotation ViewOffset(%f,%f) ViewScale %f ViewAngle :%f ViewRotPoint (%f,%f) \n", faceImage.getImageViewOffset().getX(), faceImage.getImageViewOffset().getY(),  faceImage.getImageViewScale(),Math.toDegrees(faceImage.getRotationAngle()),faceImage.getRotationPointX(),faceImage.getRotationPointY());
		
		if(DEBUG) System.out.println("createFaceAnnotation created anno: "+anno.toStringShort());

		return anno;
	}
	
	/**
	 * reads face image app state data from vertices: offset,scale,angle , rotpoint from annotation list's first active annotation of type smile design face
	 * that annotation is set as the annotation of faceImage
	 * @param faceImage
	 * @param list
	 */
	public static void setFaceImageFromAnnotation(LayerImage faceImage, LinkedList<CAnnotation> list ) {

		int imageId = faceImage.getDecodedImage().getImageID();
		
		if(DEBUG) System.out.println ("setFaceImageFromAnnotation() "+"imageId:"+imageId);
		
		// Only the first active type 58 annotation is applied, the loop then breaks; if none
		// matches, faceImage and its annotation are left unchanged.
		for(CAnnotation anno : list) {
			
				if(DEBUG)System.out.println ("checking anno: "+anno.toStringShort ());
				
					if(anno.getType() != 58)  continue;//skip
					if(!anno.isActive()) continue;
					
					if(DEBUG)System.out.println ("found TYPE_SMILEDESIGN_FACE anno.type: "+anno.toStringShort ());
				
					LinkedList<AnnotationVertex> vertices = anno.getVertices();
					
					if(vertices != null) {
						
						for (int i=0; i<vertices.size();i++) {
							
							AnnotationVertex v = vertices.get(i);
							
							switch(v.getVertexType()) {
								
								case SmileDesignAnnotation.VERTEX_TYPE_SCALE:
									faceImage.setImageViewScale(v.getX() / SmileDesignAnnotation.ANNO_SCALE);
								
									break;
								
								case SmileDesignAnnotation.VERTEX_TYPE_OFFSET:
									
									// Raw ints, matching the unscaled offset written by
									// createFaceAnnotation.
									faceImage.setImageViewOffset(new Point(v.getX(),v.getY()));
									
									
									break;
								
									
								case SmileDesignAnnotation.VERTEX_TYPE_ROT_ANGLE:
									faceImage.setRotationAngle (v.getX()/SmileDesignAnnotation.ANNO_SCALE);
									
									break;
								case SmileDesignAnnotation.VERTEX_TYPE_ROT_POINT:
									faceImage.setRotationPoint(v.getX() / SmileDesignAnnotation.ANNO_SCALE, v.getY() / SmileDesignAnnotation.ANNO_SCALE);
									
									break;
			
							}
						}
					}
					
					// Binding the annotation lets updateFaceAnnotations retire it on the next
					// save.
					faceImage.setAnnotation(anno);
					
					if(DEBUG)System.out.println ("setFaceImageFromAnnotation set faceImage anno: "+anno.toStringShort ());
					
					break;
		}

	}
	
	/**
	 * Reads intra image state data and mapping points from the first active smile design intra annotation of list
	 * 
	 * LayerImage li  -> ImageView of Intra Image
	 * 
	 * @param li
	 * @param list
	 */
	public static void setIntraImageFromAnnotation(LayerImage li, LinkedList<CAnnotation> list ) {

		int imageId = li.getDecodedImage().getImageID();
		
		if(DEBUG) System.out.println ("setIntraImageFromAnnotation() "+"imageId:"+imageId);
		
		// Collected across vertices because mapping points are applied only as a full set after
		// the loop.
		Point pFace1 = null, pFace2 = null, pIntra1 = null, pIntra2 = null;
		
		for(CAnnotation anno : list) {
			
				if(DEBUG)System.out.println ("checking anno: "+anno.toStringShort ());
				
					// Applies only the first active type 57 annotation; later ones are ignored
					// after the break.
					if(anno.getType() != 57)  continue;//skip
					if(!anno.isActive()) continue;
					
					if(DEBUG)System.out.println ("found  TYPE_SMILEDESIGN_INTRA anno: "+anno.toStringShort ());
				
					LinkedList<AnnotationVertex> vertices = anno.getVertices();
					
					
						for (int i=0; i<vertices.size();i++) {
							
							AnnotationVertex v = vertices.get(i);
							
							switch(v.getVertexType()) {
								
								case SmileDesignAnnotation.VERTEX_TYPE_SCALE:
									li.setIntraImageScale (v.getX() / SmileDesignAnnotation.ANNO_SCALE);
									break;
									
								case SmileDesignAnnotation.VERTEX_TYPE_OFFSET:
									li.setIntraImageOffset (v.getX() / SmileDesignAnnotation.ANNO_SCALE,v.getY() / SmileDesignAnnotation.ANNO_SCALE);
									break;
									
								case SmileDesignAnnotation.VERTEX_TYPE_ROT_ANGLE:
									li.setIntraImageAngle (v.getX()/SmileDesignAnnotation.ANNO_SCALE);
									break;
								case SmileDesignAnnotation.VERTEX_TYPE_ROT_POINT:
									li.setIntraImageRotationPointX(v.getX() / SmileDesignAnnotation.ANNO_SCALE);
									li.setIntraImageRotationPointY(v.getY() / SmileDesignAnnotation.ANNO_SCALE);
									break;
								case SmileDesignAnnotation.VERTEX_TYPE_MAPPING_POINT_FACE_1:
									// Mapping points are divided back and truncated to whole
									// pixels: a stored 120000 gives 120.
									pFace1 = new Point ((int)(v.getX() / SmileDesignAnnotation.ANNO_SCALE), (int)(v.getY() / SmileDesignAnnotation.ANNO_SCALE));
									break;
								case SmileDesignAnnotation.VERTEX_TYPE_MAPPING_POINT_FACE_2:
									pFace2 = new Point ((int)(v.getX() / SmileDesignAnnotation.ANNO_SCALE), (int)(v.getY() / SmileDesignAnnotation.ANNO_SCALE));
									break;
								case SmileDesignAnnotation.VERTEX_TYPE_MAPPING_POINT_INTRA_1:
									pIntra1 = new Point ((int)(v.getX() / SmileDesignAnnotation.ANNO_SCALE), (int)(v.getY() / SmileDesignAnnotation.ANNO_SCALE));
									break;
								case SmileDesignAnnotation.VERTEX_TYPE_MAPPING_POINT_INTRA_2:
									pIntra2 = new Point ((int)(v.getX() / SmileDesignAnnotation.ANNO_SCALE), (int)(v.getY() / SmileDesignAnnotation.ANNO_SCALE));
									break;
			
							}
						}
					
					
					if(DEBUG) System.out.println ("set intraImage anno: "+anno.toStringShort ());
					
					li.setAnnotation(anno);
					
					break;
				
		}
		
		//set mapping points only if all four were found
		if ((pFace1 != null) && (pFace2 != null) && (pIntra1 != null) && (pIntra2 != null)) {
			
			ArrayList<Point> pFaceList = new ArrayList<Point> ();
			pFaceList.add(pFace1);
			pFaceList.add(pFace2);
			
			ArrayList<Point> pIntraList = new ArrayList<Point> ();
			pIntraList.add(pIntra1);
			pIntraList.add(pIntra2);
			
			li.setMappingPointsFace (pFaceList);
			li.setMappingPointsIntra (pIntraList);
		}
		
		if(DEBUG)System.out.format ("setIntraImageFromAnnotation ViewOffset(%f,%f) ViewScale %f ViewAngle :%f \n", li.getIntraImageOffset().getX(), li.getIntraImageOffset().getY(),  li.getIntraImageScale(),li.getIntraImageAngle());

	}
	
	
	/**
	 * Updates TYPE_TOOTH_HOLDER annotation for the Image faceImage
	 * 
	 * @param th
	 * @param faceImage
	 */
	public static void updateTeethHolderAnnotations(TeethHolder th, CImage faceImage) {
		
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateTeethHolderAnnotations to cimageId: "+faceImage.getImageID());

		// Replaces the holder's annotation on faceImage: the old one is marked deleted, a new one
		// with child tooth annotations is built, every active type 55 annotation on the image is
		// marked deleted, and the new one is added and bound to the holder.
		CAnnotation ann = th.getAnnotation();
		
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateTeethHolderAnnotations old  annotation was anno: "+( (ann!=null)?ann.toStringShort() : "null"));

		
		if(ann != null){
			ann.setDeleted();
			if(DEBUG) System.out.println("SmileDesignAnnotation::updateTeethHolderAnnotations deleted  annotation to cimageId: "+faceImage.getImageID()+" " +ann.toStringShort());
		}
		
		//create new teeth holder annotation
		ann = createTeethHolderAnnotation(th, faceImage.getImageID());
		
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateTeethHolderAnnotations created  annotation anno: "+ann.toStringShort());

		
		//multiple teeth holder annotations - just delete them all here and add the new one!!!
		LinkedList<CAnnotation> list = faceImage.getActiveCAnnotations();
		
		// The new annotation is not yet on the image during this sweep, so it survives and becomes
		// the only active teeth holder annotation.
		for(CAnnotation a : list){
		
			if(a.getType() == ann.getType()) a.setDeleted();
		}
		
		faceImage.addAnnotation(ann);
		
		//set as TH control annotation
		th.setAnnotation(ann);
		
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateTeethHolderAnnotations add new face annotation to cimageId: "+faceImage.getImageID()+" " +ann.toStringShort());

	}
	
	/**
	 * Updates TYPE_SMILEAREA annotation for the Image faceImage
	 * 
	 * @param sa
	 * @param faceImage
	 */
	public static void updateSmileAreaAnnotations(SmileArea sa, CImage faceImage) {
		
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateSmileAreaAnnotations to cimageId: "+faceImage.getImageID());

		// Same replace sequence for the smile area, leaving one active type 56 annotation bound to
		// sa.
		CAnnotation ann = sa.getAnnotation();
		
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateSmileAreaAnnotations old  annotation was anno: "+( (ann!=null)?ann.toStringShort() : "null"));

		
		if(ann != null){
			ann.setDeleted();
			if(DEBUG) System.out.println("SmileDesignAnnotation::updateSmileAreaAnnotations deleted  annotation to cimageId: "+faceImage.getImageID()+" " +ann.toStringShort());
		}
		
		
		//create new smile area annotation
		ann = createSmileAreaAnnotation(sa, faceImage.getImageID());
		
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateSmileAreaAnnotations created  annotation anno: "+ann.toStringShort());

		//multiple smile area annotations - just delete them all here and add the new one!!!
		LinkedList<CAnnotation> list = faceImage.getActiveCAnnotations();
		
		// Leftover smile area annotations are marked deleted before the fresh one is added.
		for(CAnnotation a : list){
		
			if(a.getType() == ann.getType()) a.setDeleted();
		}
		
		faceImage.addAnnotation(ann);
		
		//set as SA control annotation
		sa.setAnnotation(ann);
		
		if(DEBUG) System.out.println("SmileDesignAnnotation::updateFaceAnnotations add new face annotation to cimageId: "+faceImage.getImageID()+" " +ann.toStringShort());

	}	

	
	
}
