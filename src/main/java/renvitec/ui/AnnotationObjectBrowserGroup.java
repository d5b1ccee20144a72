/*
 * Shows image annotations of one kind (drawn or measured) as rows in a Swing side panel, and
 * passes row actions such as select, hide, recolor and delete on to the main image frame.
 * updateAnnotations rebuilds two pieces of shared state from scratch: the kept annotation list and
 * the row groups. Every handler walks those two structures. Rows and annotations are matched
 * through getAnnotationId. Call order matters: createObjectBrowserGroup and setFifoIndex must come
 * before setFifoPanel, and setMainImageFrame plus the ImageControl overload of updateAnnotations
 * must run before any change reaches the image.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.ui.CAnnotationDescription;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;

import romexis_laf.LAFConstants;

import sellemex.types.CAnnotation;
import sellemex.typesg.Annotation;

/**
 *  Annotations objects browser panel for arrow annotations,text, length, area annotations
 */
public class AnnotationObjectBrowserGroup extends ObjectSelectionGroup {

	public static final int DRAW = 1;
	public static final int MEASURE = 2;

	/**
	 * Filter for updateAnnotations (DRAW or MEASURE). eyeSelected also uses it to choose which
	 * frame-wide show mode to switch.
	 */
	public int m_AnnotationTypes = DRAW;

	/**
	 * Annotations that passed the type filter on the last rebuild. It stays null until
	 * updateAnnotations first runs.
	 */
	private ArrayList<CAnnotation> m_Annotations;
	/**
	 * Id of the last clicked row, in getAnnotationId terms. Single-selection bolding looks for
	 * this row; it is null after allSelected(false).
	 */
	private Integer m_CurrentId = null;
	private DecimalFormat      m_TreeDigitFormat = new DecimalFormat("0.000");
	private Frame m_Parent;

	/**
	 * In dark mode the background comes from the look-and-feel constant; otherwise it is white.
	 */
	public AnnotationObjectBrowserGroup(Frame parent, int maxWidth, int annType, boolean dark) {
		super(parent, maxWidth, dark ? LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK : Color.WHITE, dark);
		this.m_Parent = parent;
		this.m_AnnotationTypes = annType;
	}

	/**
	 * Writes into the header element, so createToolPanels must already have built it.
	 */
	public void setTitle(String s) {
		m_ToolElement.setText(s);
	}

	/**
	 * Builds the header row with delete, eye and color buttons, puts it in the tool panel, then
	 * puts the tool panel in the base panel.
	 */
	@Override
	protected void createToolPanels() {

		System.out.println("AnnotationObjectBrowserGroup::createToolPanels()");
		m_ToolElement = new ObjectSelectionElement( this,m_MaxWidth, this.m_IsDark);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(true);
		m_ToolElement.setHeaderGradient(false);
		m_ToolElement.createToolPanel(ResImg.L_ANNOTATIONS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());



		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);

	}

	/**
	 * Throws away the previous list and groups and refills them from the map, keeping only
	 * annotations of the configured kind. With MEASURE, for example, a draw-only annotation is
	 * skipped. If an exception occurs it is printed, rows built so far stay in the groups, and the
	 * two refresh calls at the end are skipped.
	 */
	public void updateAnnotations(Hashtable<Integer, CAnnotation> annotations) {
		
		this.m_Annotations = new ArrayList<CAnnotation>();
		this.m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		if (annotations != null && !annotations.isEmpty()) {

			try {

				double pixelSize = 0.2;
				boolean show = false;

				String name=null;
				String groupKey="default";

				int i = 0;
				for (Enumeration e = annotations.keys(); e.hasMoreElements();  ) {

					Integer k = (Integer) e.nextElement();
					CAnnotation annotation = annotations.get(k);


					boolean isDrawAnno = annotation.isDrawAnnotation();
					boolean isMeasureAnno = annotation.isMeasurementAnnotation();
					// The group key follows the filter, so one browser instance only ever fills a
					// single group ("Draw" or "Measure").
					if (m_AnnotationTypes == DRAW && isDrawAnno) groupKey= "Draw";
					else if (m_AnnotationTypes == MEASURE && isMeasureAnno) groupKey = "Measure";
					else {
						groupKey = null;
						continue;
					}

					m_Annotations.add(annotation);
					name = this.getDesc(annotation);

					// This id becomes the row id, and every handler later maps the row back to its
					// annotation by it.
					int id=this.getAnnotationId(annotation);

					Vector<ObjectSelectionElement> elements;

					ObjectSelectionElement element= new ObjectSelectionElement( this,m_MaxWidth, m_IsDark);
					element.setPadding(0, 0, 0, 0);

					element.showEyeButton(true);
					element.showColorButton(annotation.isColorSupported());
					element.createBasicElementPanel(id, name, annotation.getColor());

					// A group's vector is created when its first row arrives.
					if( m_ElementGroups.containsKey(groupKey) ) {
						elements = m_ElementGroups.get(groupKey);
					}else{
						elements= new Vector<ObjectSelectionElement>();
						m_ElementGroups.put(groupKey,elements);
					}
					elements.add(element);
					// Sorting after each add makes row order independent of the Hashtable's
					// enumeration order.
					Collections.sort(elements);
					i++;
				}
				this.updateElements(false,false);
				// Multi-selection mode bolds every row whose annotation is currently selected.
				this.updateSelectState(true);

			}
			catch(Exception e) {

				System.out.println(e);

			}

		}
		else {
			System.out.println( "AnnotationObjectBrowserGroup::updateAnnotations - null" );
			this.updateElements(false,false);
			this.updateSelectState(true);

		}

	}

	 /**
	  * The row label is whatever CAnnotationDescription.getAnnoObjectBrowserDesc returns for the
	  * annotation. The wrapped annotation is still fetched first.
	  */
	 public String getDesc(CAnnotation cann) {
	    	

			Annotation m_Annotation=cann.getAnnotation(); 
			int iType = m_Annotation.getAnnotationType();
			
			String type = "";
			String value = "";
			String desc = "";
			
			value = value.trim();
			
			type += CAnnotationDescription.getAnnoObjectBrowserDesc(cann);
			
			desc += type;
			
	       return(desc);
	}

	/**
	 * Stores the id, then re-bolds rows in single-selection mode.
	 */
	public void setCurrentId(Integer id) {
		this.m_CurrentId = id;
		this.updateSelectState( false);
	}

	/**
	 * With false, at most one row is bold: the row for m_CurrentId, and only if its annotation is
	 * selected. With true, each row is bold exactly when its annotation is selected. If the list
	 * is null or empty nothing happens, and rows keep their previous bold state.
	 */
	protected void updateSelectState(boolean multiplySelected) {

		if (m_Annotations != null && !m_Annotations.isEmpty()) {
			try {

				int elementId = -1;
				CAnnotation annCurrent = null;

				if (!multiplySelected ) {

					//only one can be selected
					if (m_CurrentId != null) {
						for (CAnnotation ann : m_Annotations) {
							int annoId = getAnnotationId(ann);
							// m_CurrentId is known to be non-null here, so unboxing it for the
							// comparison is fine.
							if(annoId==m_CurrentId) {
								annCurrent = ann;
								break;
							}
						}
					}

					for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {

						// This loop always breaks after one pass; it only scopes the group's
						// vector.
						for(Vector<ObjectSelectionElement> elements = entry.getValue(); ;){
							for(Iterator iterator = elements.iterator(); iterator.hasNext();)
							{
								ObjectSelectionElement obe = (ObjectSelectionElement)iterator.next();

								if (annCurrent != null )
									System.out.println("checking selectedAnn: id:"+annCurrent.getAnnotationID()+", num:  "+annCurrent.getAnnotationNumber()+" elem.Id: "+obe.getId());
								else
									System.out.println("checking selectedAnn = null, elem.Id: "+obe.getId());


								// Example: m_CurrentId 5 matches annotation 5, but that annotation
								// is not selected, so row 5 is made non-bold like all the others.
								if (annCurrent != null && obe.getId() == getAnnotationId(annCurrent) && annCurrent.isSelected() ) {
									obe.setBoldText(true);
								}
								else {
									obe.setBoldText(false);
								}

							}

							break;
						}

					}

				}
				else {

					// Compares every annotation against every row, so the cost grows with
					// annotations times rows.
					for (CAnnotation ann : m_Annotations) {
						int annoId = getAnnotationId(ann);
						boolean bSelected = ann.isSelected();

						for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {

							for(Vector<ObjectSelectionElement> elements = entry.getValue(); ;){
								for(Iterator iterator = elements.iterator(); iterator.hasNext();)
								{
									ObjectSelectionElement obe = (ObjectSelectionElement)iterator.next();

									if (obe.getId() == annoId) {
										obe.setBoldText(bSelected);
									}

								}

								break;
							}

						}
					}


				}

			}
			catch(Exception e) {

				System.out.println(e);

			}

		}

	}

	/**
	 * Reverses getAnnotationId in two passes. The first pass matches a non-zero annotation ID; the
	 * second matches the number among annotations whose ID is 0. If A has ID 0 and number 3, and B
	 * has ID 3, id 3 returns B. Returns null when nothing matches.
	 */
	protected CAnnotation getElementWithId(int elementId) {

		for (CAnnotation anno : m_Annotations) {
			if(elementId== anno.getAnnotationID() && anno.getAnnotationID() != 0 ){
				return anno;
			}
		}
		for (CAnnotation anno : m_Annotations) {
			if(elementId== anno.getAnnotationNumber() && anno.getAnnotationID() == 0){
				return anno;
			}
		}

		return null;
	}
	/**
	 * Uses the ID when it is non-zero, otherwise the number. ID 0 with number 7 gives 7.
	 */
	public int getAnnotationId(CAnnotation ann) {
		if (ann.getAnnotationID() != 0)
			return ann.getAnnotationID();
		else
			return ann.getAnnotationNumber();
	}

	/**
	 * A click toggles the clicked annotation and clears the selected flag on all others. The
	 * clicked annotation's own flag is not set here; the frame receives it, or null, through
	 * setSelectedAnnotation.
	 */
	@Override
	public void elementSelected(int elementId, int clickCount) {

		System.out.println("elementSelected() elementId: "+elementId+" clickCount: "+clickCount+" m_CurrentId: "+m_CurrentId);

		CAnnotation annSelected = null;
		boolean bSetSelected = false;
		
		for (CAnnotation anno : m_Annotations) {
			if(elementId==this.getAnnotationId(anno) ) {
				this.m_CurrentId = elementId;
				annSelected = anno;
				bSetSelected = !annSelected.isSelected();
			}
			else
				anno.setSelected(false);
		}

		if (m_MainImageFrame != null  && annSelected != null) {
			
			//clear Selection: 
			if (bSetSelected)
				m_MainImageFrame.setSelectedAnnotation(m_ImageControl,null, clickCount);
				
			m_MainImageFrame.setSelectedAnnotation(m_ImageControl,bSetSelected ? annSelected : null, clickCount);
			
			
		}
		
	    updateSelectState( false);

		super.elementSelected(elementId, clickCount);
	}

	/**
	 * Sets the flag on every listed annotation. Deselecting also drops m_CurrentId, so single-mode
	 * bolding then shows no row.
	 */
	@Override
	public void allSelected(boolean selected) {

		for (CAnnotation anno : m_Annotations) {
			anno.setSelected(selected);
		}

		if (!selected)
			m_CurrentId = null;

	    updateSelectState( false);

		super.allSelected(selected);
	}

	/**
	 * Collects rows with a ticked checkbox and maps them back to annotations, skipping rows with
	 * no match. Order follows group iteration and then row order.
	 */
	protected LinkedList<CAnnotation> getSelectedList() {

		LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			for(Vector<ObjectSelectionElement> elements = entry.getValue(); ;){
				for(Iterator iterator = elements.iterator(); iterator.hasNext();)
				{
					ObjectSelectionElement obe = (ObjectSelectionElement)iterator.next();
					if(obe.isCheckboxSelected()) {

						CAnnotation anno = getElementWithId(obe.getId());
						if (anno != null)
							list.add(anno);
					}
				}
				break;
			}
		}

		return list;
	}

	@Override
	public void deleteSelected() {

		// The frame is told about the deletion before the local list is pruned. An empty selection
		// makes no frame call.
		LinkedList<CAnnotation> listToDelete = getSelectedList();
		if (m_MainImageFrame != null && !listToDelete.isEmpty()) {
			m_MainImageFrame.onDeleteAnnotations(m_ImageControl, listToDelete, false);
		}
		
		m_Annotations.removeAll(listToDelete);
		LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
		annos.addAll(m_Annotations);
		// Rebuilds through the ImageControl overload. If m_ImageControl is null, that overload
		// clears all rows.
		this.updateAnnotations(m_ImageControl, annos);
		
		m_ToolElement.setSelected(false);
	}

	/**
	 * Deletes a single row's annotation, first in the frame and then locally.
	 */
	@Override
	public void deleteElement(int elementId, int elementType) {

		System.out.println("deleteElement : "+elementId +" type:"+elementType);

		if (m_MainImageFrame != null )  {
			
			CAnnotation canno = getElementWithId(elementId);
			LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();
			list.add(canno);
			
			m_MainImageFrame.onDeleteAnnotations(m_ImageControl, list, false);
			
		}

		CAnnotation toDelete = null;

		for (CAnnotation anno : m_Annotations) {
			if(elementId==anno.getAnnotationID() && anno.getAnnotationID() != 0 ) {
				toDelete  = anno;
				break;
			}
		}
		// The fallback search matches the number among annotations with ID 0. Unlike
		// getElementWithId, it keeps the last match instead of the first.
		if (toDelete == null) {
			for (CAnnotation anno : m_Annotations) {
				if(elementId==anno.getAnnotationNumber()&& anno.getAnnotationID() == 0 ) {
					toDelete  = anno;
				}
			}
			
		}

		// If nothing matched, removing null leaves the list unchanged; the rows are rebuilt either
		// way.
		m_Annotations.remove(toDelete);
		LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
		annos.addAll(m_Annotations);
		this.updateAnnotations(m_ImageControl, annos);

	}

	@Override
	public void elementColorChanged(int elementId, Color newColor, int objectType) {

		System.out.println("elementColorChanged : "+elementId +" type:"+objectType);

		// Updates the annotation before the base class handles the row, then repaints.
		CAnnotation canno = getElementWithId(elementId);
		if (canno != null)
			canno.setColor(newColor);

		super.elementColorChanged(elementId, newColor, objectType);
		this.updateImageFrame();

	}

	/**
	 * The header eye applies visibility to every annotation that has a row. It also switches the
	 * frame's annotation or measurement show mode, depending on m_AnnotationTypes.
	 */
	@Override
	public void eyeSelected(boolean selected) {
		System.out.println("AnnotationObjectBrowser::eyeSelected");

		if (m_MainImageFrame != null )  {

			ArrayList<CAnnotation> annos = new ArrayList<CAnnotation> ();


			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
				for(Vector<ObjectSelectionElement> elements = entry.getValue(); ;){
					for(Iterator iterator = elements.iterator(); iterator.hasNext();)
					{
						ObjectSelectionElement obe = (ObjectSelectionElement)iterator.next();

						CAnnotation canno = getElementWithId(obe.getId());
						if (canno != null)
							annos.add(canno);
					}
					break;
				}
			}

			m_MainImageFrame.setAnnotationVisibility(m_ImageControl, annos, selected);

			if (this.m_AnnotationTypes == DRAW)
				m_MainImageFrame.setShowAnnotationsMode(selected);

			if (this.m_AnnotationTypes == MEASURE)
				m_MainImageFrame.setShowMeasurementsMode(selected);
		}


		super.eyeSelected(selected);

		this.updateImageFrame();
	}

	/**
	 * Per-row eye: only that row's annotation changes visibility. An unmatched id sends an empty
	 * list.
	 */
	@Override
	public void eyeSelected(int elementId, boolean selected) {
		System.out.println("AnnotationObjectBrowser::eyeSelected for "+elementId);

		if (m_MainImageFrame != null )  {

			ArrayList<CAnnotation> annos = new ArrayList<CAnnotation> ();

			CAnnotation canno = getElementWithId(elementId);
			if (canno != null)
				annos.add(canno);

			m_MainImageFrame.setAnnotationVisibility(m_ImageControl, annos, selected);

		}


		super.eyeSelected(elementId, selected);

		this.updateImageFrame();
	}


	/**
	 * Recolors both the annotation and the row swatch for every ticked row, then unticks the
	 * header.
	 */
	@Override
	public void colorOfSelectedChanged(Color newColor) {

		System.out.println("colorOfSelectedChanged");

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {

			for(Vector<ObjectSelectionElement> elements = entry.getValue(); ;){
				for(Iterator iterator = elements.iterator(); iterator.hasNext();)
				{
					ObjectSelectionElement obe = (ObjectSelectionElement)iterator.next();
					if(obe.isCheckboxSelected()) {

						CAnnotation canno = getElementWithId(obe.getId());
						if (canno != null ) {
							canno.setColor(newColor);
							obe.setElementColor(newColor);
						}

					}
				}
				break;
			}

		}

		m_ToolElement.setSelected(false);

		this.updateImageFrame();

		super.colorOfSelectedChanged(newColor);
	}

	/**
	 * Refreshes the frame's title bar and repaints. Does nothing until a frame is set.
	 */
	private void updateImageFrame() {

		if (m_MainImageFrame != null) {
			m_MainImageFrame.updateImagePanelTitleBar();
			m_MainImageFrame.repaintFrame();
		}
	}

	@Override
	public void onElementProperties(int elementId, int type) {
		System.out.println("onElementProperties : "+elementId +" type:"+type);

		super.onElementProperties(elementId, type);
	}

	/**
	 * Only logs; row order is decided by the sort in updateAnnotations.
	 */
	@Override
	public void onUpButton(int elementId) {
		System.out.println("onUpButton : "+elementId);
	}

	@Override
	public void onDownButton(int elementId) {
		System.out.println("onDownButton : "+elementId);
	}


	
	@Override
	public void toolDoubleClicked() {
		
		super.toolDoubleClicked();

		System.out.println("toolDoubleClicked");
		
	}
	
	/**
	 * Outer panel built by createObjectBrowserGroup and handed to the PanelFiFo.
	 */
	JPanel m_ObjectBrowserPanel = null;
	JPanel m_ObjectBrowserLabelPanel = null;
	private  PanelFiFo m_PanelFiFo;

	private MainImageFrame  m_MainImageFrame;
	/**
	 * Slot passed to PanelFiFo.addElement; -1 until setFifoIndex runs.
	 */
	protected int                    m_fifoIndex  = -1;

	private JLabel m_ObjectBrowserLabel;
	/**
	 * Image control from the last updateAnnotations(ImageControl, ...) call. Frame callbacks and
	 * delete rebuilds reuse it.
	 */
	private ImageControl             	m_ImageControl;

	public JPanel getObjectBrowserPanel(){

		return m_ObjectBrowserPanel;
	}
	public JPanel getObjectBrowserLabelPanel(){

		return m_ObjectBrowserLabelPanel;
	}

	/**
	 * Registers the outer panel at m_fifoIndex. Call after createObjectBrowserGroup and
	 * setFifoIndex, or the panel is null and the index is -1.
	 */
	public void setFifoPanel(PanelFiFo fifo){

		m_PanelFiFo = fifo;
		if(m_PanelFiFo != null ) {

			int index = m_PanelFiFo.addElement(m_fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabel, null,true  );
			System.out.println("\nAnnoBrowserGroup::setFifoPanel()  index: "+index);

		}
	}

	public void setFifoIndex(int fifo){

		m_fifoIndex = fifo;

	}

	public void setMainImageFrame(MainImageFrame mainFrame){

		this.m_MainImageFrame = mainFrame;
	}

	/**
	 * Wraps the base panel in a vertical panel, lays out the current rows, and adds a 10-pixel
	 * strut below.
	 */
	public void createObjectBrowserGroup(){

		final JPanel groupPanel = getBasePanel();

		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(groupPanel);
		m_ObjectBrowserPanel.setOpaque(false);
		m_ObjectBrowserPanel.setAlignmentX(0.5f);

		m_ObjectBrowserPanel.setVisible(true);

		updateElements(false,false);

		m_ObjectBrowserPanel.add(Box.createVerticalStrut(10));
		m_ObjectBrowserPanel.revalidate();


	}

    /**
     * Stand-alone demo in the required order: build, set the index, register with the FiFo, fill
     * with test data, show.
     */
    public static void main( String[] args 
    ){  
    	
    	PanelFiFo   fifo = new PanelFiFo();

        JFrame frame = new JFrame("AnnotationObjectBrowserGroup test");
    	AnnotationObjectBrowserGroup br = new AnnotationObjectBrowserGroup(frame,300, DRAW, true);
    	br.createObjectBrowserGroup();
    	br.setFifoIndex(1);
    	br.setFifoPanel(fifo);
    	
    	
    	br.updateAnnotations( br.createTestSet() );
    	
		JPanel  panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
		if (br.getObjectBrowserLabelPanel() != null)
			panel.add(br.getObjectBrowserLabelPanel());
		panel.add(br.getObjectBrowserPanel());
			
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel,BorderLayout.CENTER);

		frame.pack();
        frame.setVisible(true);
        
    }

    /**
     * Builds thirteen annotations whose map keys equal their annotation numbers, 0 through 12.
     * Their labels come from setText.
     */
    public Hashtable<Integer,CAnnotation> createTestSet() {

    	Hashtable<Integer,CAnnotation>  annotations = new Hashtable<Integer,CAnnotation>();
    	
    	try {
    		
  
    		CAnnotation ann1 = new CAnnotation( 1000, 20 );
    		ann1.setText("Length: 10.1");


    		CAnnotation ann2 = new CAnnotation( 1000, 20 );
    		ann2.setText("Length: 20.2");
    		
    		CAnnotation ann3 = new CAnnotation( 1000, 20 );
    		ann3.setText("Length: 300.3");
    		
    		
        	CAnnotation[] annos = new CAnnotation[] {ann1, ann2, ann3 };
        	int anncount = 0;
        	for (CAnnotation anno:annos)
        	{
        		anno.setAnnotationNumber(anncount);
        		annotations.put(anncount++, anno);

        	}
        	
        	for ( int i=0; i<10; i++ )
        	{
        		CAnnotation ann = new CAnnotation(1000,11);
        		ann.setText("text:"+i);
        		ann.setAnnotationNumber(anncount);
        		annotations.put( anncount++, ann );
           	}
    }
    catch( Exception e )
    {
        System.out.println(e);
    }
    return annotations;
        
    }

	/**
	 * Stores the control; a null control clears the browser. Draw, measurement and
	 * measurement-text annotations are keyed by getAnnotationId, so two with the same id leave
	 * only the later one. The Hashtable overload then applies the DRAW/MEASURE filter on top of
	 * this.
	 */
	public void updateAnnotations(ImageControl ctrl, LinkedList<CAnnotation> annos) {
		
		this.m_ImageControl = ctrl;
		
		if (ctrl == null) {
			this.updateAnnotations( new Hashtable<Integer,CAnnotation>());
			return;
		}
		
		try {
			Hashtable<Integer,CAnnotation>  annotations = new Hashtable<Integer,CAnnotation>();
			
			if(annos != null ) {
				for (CAnnotation ann : annos) {
					if (ann.isDrawAnnotation() || ann.isMeasurementAnnotation() || ann.isMeasurementText()) {
						annotations.put(this.getAnnotationId(ann),ann);
					}
				}
			}
			this.updateAnnotations(annotations);
			
		}
		catch( Exception e ) {
			
			System.out.println(e);
			
		}
		
	}

	/**
	 * Takes effect only on the next updateAnnotations.
	 */
	public void setAnnotationTypes(int type) {
		
		this.m_AnnotationTypes = type;
			
	}
	
	/**
	 * Updates the label and swatch of the matching row in place, without rebuilding. A null color
	 * leaves the swatch unchanged.
	 */
	public void updateAnnotation(CAnnotation selectedAnnotation) {
		
		if (selectedAnnotation == null)
			return;
		
		try {
			

			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
				for(Vector<ObjectSelectionElement> elements = entry.getValue(); ;){
					for(Iterator iterator = elements.iterator(); iterator.hasNext();)
					{
						ObjectSelectionElement obe = (ObjectSelectionElement)iterator.next();

						if (selectedAnnotation != null && obe.getId() == this.getAnnotationId(selectedAnnotation)) {
							
							String text = getDesc(selectedAnnotation);
														
							obe.setText( text );
							if (selectedAnnotation.getColor() != null)
								obe.setElementColor(selectedAnnotation.getColor());
							
						}
						
						
					}
					
					break;
				}

			}
		}
		catch (Exception e) {
			System.out.println(e);
		}
		
	}

	/**
	 * Dialogs open over the main frame's dialog parent when a frame is set; otherwise the base
	 * class decides.
	 */
	@Override
	public Frame getDialogOwner() {
		
		if (this.m_MainImageFrame != null)
			return this.m_MainImageFrame.getDialogParent();
		else 
			return super.getDialogOwner();


	}

	
}
