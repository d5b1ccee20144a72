/*
 * Lists the draw annotations from a table of CAnnotation objects as selectable elements and routes
 * element callbacks back to those annotations. updateAnnotations fills m_Annotations so that each
 * element's id is its index there, and it groups all elements under the "Draw" key. The id-based
 * handlers for select, delete and colour look annotations up by that index. m_CurrentId holds the
 * annotation number of the highlighted entry, and updateSelectState bolds the matching element.
 * Deletes and repaints go to the MainImageFrame when one is set, and main shows the group in a
 * frame filled with a generated test set.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.ui.CAnnotationDescription;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;

import sellemex.types.CAnnotation;
import sellemex.typesg.Annotation;

public class TestDataObjectBrowserGroup extends ObjectSelectionGroup {
    /**
     * Indexed by element id and sized to the whole input table, so slots past the last draw
     * annotation stay null.
     */
    private CAnnotation[] m_Annotations;
    /**
     * Annotation number, not element id, of the highlighted entry, or null when nothing is
     * highlighted.
     */
    private Integer m_CurrentId = null;
    private DecimalFormat m_TreeDigitFormat = new DecimalFormat("0.000");
    private Frame m_Parent;
    private ImageControl m_ImageControl;

    public TestDataObjectBrowserGroup(Frame parent, int maxWidth) {
        super(parent, maxWidth, Color.WHITE);
        m_Parent = parent;
    }

    @Override
    protected void createToolPanels() {
        System.out.println("TestDataObjectBrowserGroup::createToolPanels()");

        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
        m_ToolElement.showDeleteButton(true);
        m_ToolElement.showEyeButton(true);
        m_ToolElement.showColorButton(true);

        m_ToolElement.createToolPanel("TestDataObjectBrowserGroup");

        m_ToolPanel.add(m_ToolElement.getBasePanel());
        m_BasePanel.add(m_ToolPanel);
        m_BasePanel.setOpaque(false);
    }

    public void updateAnnotations(Hashtable<Integer, CAnnotation> annotations) {
        if (annotations == null) {
            System.out.println("TestDataObjectBrowserGroup::updateAnnotations - null");
            return;
        }

        // One slot per input entry, but only draw annotations fill slots, from index 0 upward;
        // e.g. 13 entries of which 3 are draw annotations give ids 0 to 2 and ten null slots.
        m_Annotations = new CAnnotation[annotations.size()];

        // Replaces all previous groups, so each call rebuilds the list from scratch rather than
        // adding to it.
        m_ElementGroups = new HashMap<>();
        double pixelSize = 0.2;

        boolean show = false;

        String name = null;
        String groupKey = "default";
        int i = 0;
        System.out.println("TestDataObjectBrowserGroup::updateAnnotations: size: " + annotations.size());

        // Only draw annotations are listed; others are skipped
        for (Enumeration e = annotations.keys(); e.hasMoreElements();) {
            // Hashtable enumeration order is unspecified, so element ids need not follow
            // annotation numbers.
            Integer k = (Integer) e.nextElement();
            CAnnotation annotation = annotations.get(k);
            System.out.println("ADD: " + annotation.toString());
            boolean isDrawAnno = annotation.isDrawAnnotation();
            if(isDrawAnno) {
                groupKey = "Draw";
                m_Annotations[i] = annotation;

                name = getDesc(annotation);
                ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
                // The running index i becomes the element id, tying this element to
                // m_Annotations[i].
                element.createBasicElementPanel(i, name, annotation.getColor());
                element.showDeleteButton(true);

                Vector<ObjectSelectionElement> elements;
                if (m_ElementGroups.containsKey(groupKey)) {
                    elements = m_ElementGroups.get(groupKey);
                } else {
                    elements = new Vector<>();
                    m_ElementGroups.put(groupKey, elements);
                }
                elements.add(element);

                // Sorting after each add keeps the group in ObjectSelectionElement's natural
                // order; ids are unchanged, so lookups by id still work.
                Collections.sort(elements);
                ++i;
            } else {
                System.out.println("TestDataObjectBrowserGroup::updateAnnotations: skipped, not plain anno: " + annotation.toStringShort());
                groupKey=null;
            }
        }

        // Rebuild the panel from the new groups, then reapply the bold highlight for m_CurrentId.
        updateElements(false, false);
        updateSelectState();
    }


    /**
     * Builds a label of the form description 'text' (values). The values are the texts of type-12
     * entries in the measurement-text list, followed by those among the children, separated by
     * spaces. For example, measurement texts "10.1" and "mm" and a child text "x" give "10.1 mm
     * x". Parts with no text are left out.
     */
    public String getDesc(CAnnotation cann) {

        Annotation m_Annotation = cann.getAnnotation();

        int type = m_Annotation.getAnnotationType();

        String type_s = "";
        String value = "";
        String desc = "";

        if (cann.getMeasurementTextAnnotations() != null) {
            LinkedList<CAnnotation> list = cann.getMeasurementTextAnnotations();
            for (CAnnotation ann : list) {
                if (ann == null || ann.getType() != 12) {
                    continue;
                }
                String measText = ann.getText();
                if (measText != null) {
                    value += measText + " ";
                }
            }
        }
        // Trimming here drops the trailing space added after each measurement text before the
        // child texts are appended.
        value = value.trim();
        if (cann.getChildren() != null) {
            LinkedList<CAnnotation> list = cann.getChildren();
            for (CAnnotation ann : list) {
                if (ann == null || ann.getType() != 12) {
                    continue;
                }
                String measText = ann.getText();
                if (measText != null) {
                    value += " " + measText;
                }
            }
        }
        value = value.trim();

        type_s += CAnnotationDescription.getAnnoDesc(cann);


        desc += type_s;

        // The quoted text keeps a trailing space, so a following value part is preceded by two
        // spaces.
        if (cann.getText() != null) {
            desc += " '" + cann.getText() + "' ";
        }

        if (value != null && !value.isEmpty()) {
            desc += " (" + value + ")";
        }

        return desc;
    }



    /**
     * Highlights the element for annotation number id; null clears the highlight.
     */
    public void setCurrentId(Integer id) {
        m_CurrentId = id;
        updateSelectState();
    }

    protected void updateSelectState() {
        if(m_Annotations == null) {
            return;
        }

        // Stays -1 when nothing is current, so every element is un-bolded. If a current number
        // matches no listed annotation, the method returns and leaves the bold state unchanged.
        int elementId = -1;
        if (m_CurrentId != null) {
            for (int i = 0; i < m_Annotations.length; i++) {
                if (m_Annotations[i] == null) {
                    continue;
                }
                int annoNum = m_Annotations[i].getAnnotationNumber();
                if(annoNum == m_CurrentId.intValue()) {
                    elementId = i;
                    break;
                }
            }
            if(elementId < 0) {
                return;
            }
        }

        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for (ObjectSelectionElement obe : elements) {
                if (obe.getId() == elementId) {
                    obe.setBoldText(true);
                } else {
                    obe.setBoldText(false);
                }
            }
        }
    }

    @Override
    public void elementSelected(int elementId, int clickCount) {
        System.out.println("elementSelected() elementId: " + elementId);
        // Ids outside the array are ignored, and so is a null slot past the draw annotations.
        if (elementId < 0 || elementId > m_Annotations.length - 1) {
            return;
        }

        CAnnotation canno = m_Annotations[elementId];
        if (canno == null) {
            return;
        }

        // Clicking the highlighted entry again clears the highlight; otherwise the highlight moves
        // here. Separately, the annotation's own selected flag flips on every click, and the image
        // panel is repainted.
        int id = canno.getAnnotationNumber();
        if (m_CurrentId != null && m_CurrentId.intValue() == id) {
            m_CurrentId = null;
        } else {
            m_CurrentId = canno.getAnnotationNumber();
        }

        updateSelectState();

        canno.setSelected(!canno.isSelected());

        System.out.println("elementSelected: CANN " + canno.toStringShort());


        if (m_MainImageFrame != null) {
            m_MainImageFrame.getMainPanel().repaint();
        }

    }

    /**
     * Collects the annotation of every element whose checkbox is ticked, across all groups, in
     * group and element order.
     */
    protected LinkedList<CAnnotation> getSelectedList() {
        LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();

        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for (ObjectSelectionElement obe : elements) {
                if (obe.isCheckboxSelected()) {
                    CAnnotation canno = m_Annotations[obe.getId()];
                    list.add(canno);
                }
            }
        }

        return list;
    }

    @Override
    public void deleteSelected() {
        // The main frame removes the checked annotations; without a frame nothing is removed, but
        // the tool element is still unchecked.
        LinkedList<CAnnotation> listToDelete = getSelectedList();
        if (m_MainImageFrame != null) {
            m_MainImageFrame.onDeleteAnnotations(m_ImageControl, listToDelete, false);
        }

        m_ToolElement.setSelected(false);
    }

    @Override
    public void deleteElement(int elementId, int elementType) {
        System.out.println("deleteElement : " + elementId + " type:" + elementType);

        // The range check sits inside the frame test, so without a frame the call does nothing
        // whatever the id.
        if (m_MainImageFrame != null) {
            if (elementId < 0 || elementId > m_Annotations.length - 1) {
                return;
            }


            CAnnotation canno = m_Annotations[elementId];

            LinkedList<CAnnotation> list = new LinkedList<>();
            list.add(canno);

            m_MainImageFrame.onDeleteAnnotations(m_ImageControl, list, false);
        }

    }

    @Override
    public void elementColorChanged(int elementId, Color newColor, int objectType) {
        if (elementId < 0 || elementId > m_Annotations.length - 1) {
            return;
        }
        System.out.println("elementColorChanged : " + elementId + " type:" + objectType);

        // Changes the colour on the annotation object itself; no repaint is requested here.
        CAnnotation oldCanno = m_Annotations[elementId];

        oldCanno.setColor(newColor);
    }

    @Override
    public void eyeSelected(boolean selected) {
        System.out.println("TestDataObjectBrowserGroup::eyeSelected");

        if (m_MainImageFrame != null) {
        }

    }

    @Override
    public void colorOfSelectedChanged(Color newColor) {
        System.out.println("colorOfSelectedChanged");


        // Recolours every checked annotation, skipping ids outside the array, then unchecks the
        // tool element.
        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for (ObjectSelectionElement obe : elements) {
                if (obe.isCheckboxSelected()) {
                    int elementId = obe.getId();

                    if (elementId < 0 || elementId > m_Annotations.length - 1) {
                        continue;
                    }

                    CAnnotation oldCanno = m_Annotations[elementId];

                    oldCanno.setColor(newColor);
                }
            }
        }
        m_ToolElement.setSelected(false);
    }


    @Override
    public void onElementProperties(int elementId, int type) {
        // Only logs; properties and the up and down moves have no effect in this group.
        System.out.println("onElementProperties : " + elementId + " type:" + type);
    }

    @Override
    public void onUpButton(int elementId) {
        System.out.println("onUpButton : " + elementId);
    }

    @Override
    public void onDownButton(int elementId) {
        System.out.println("onDownButton : " + elementId);
    }

    @Override
    public void toolDoubleClicked() {
        super.toolDoubleClicked();

        System.out.println("toolDoubleClicked");
    }


    JPanel m_ObjectBrowserPanel = null;
    JPanel m_ObjectBrowserLabelPanel = null;
    private PanelFiFo m_PanelFiFo;
    /**
     * Receives deletes and repaints; while it is null, those actions only change local state or do
     * nothing.
     */
    private MainImageFrame m_MainImageFrame;
    /**
     * Position passed to the PanelFiFo; it stays -1 until setFifoIndex is called.
     */
    protected int m_fifoIndex = -1;

    private JLabel m_ObjectBrowserLabel;

    public JPanel getObjectBrowserPanel() {
        return m_ObjectBrowserPanel;
    }

    public JPanel getObjectBrowserLabelPanel() {
        return m_ObjectBrowserLabelPanel;
    }

    /**
     * Registers the browser panel with the FIFO at m_fifoIndex, so setFifoIndex and
     * createObjectBrowserGroup must run first; otherwise the index -1 or a null panel is passed.
     */
    public void setFifoPanel(PanelFiFo fifo){
        m_PanelFiFo = fifo;
        if(m_PanelFiFo != null) {
            int index = m_PanelFiFo.addElement(m_fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabel, null, true);
            System.out.println("\nTestDataObjectGroup::setFifoPanel()  index: " + index );
        }
    }

    public void setFifoIndex(int fifo){
        m_fifoIndex = fifo;
    }

    public void setMainImageFrame(MainImageFrame mainFrame){
        m_MainImageFrame = mainFrame;
    }


    /**
     * Wraps the base panel in a vertical browser panel and fills it with the generated test set.
     */
    public void createObjectBrowserGroup() {
        JPanel basePanel = getBasePanel();

        m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ObjectBrowserPanel.add(basePanel);

        m_ObjectBrowserPanel.setOpaque(false);

        m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ObjectBrowserPanel.setVisible(true);

        updateAnnotations(createTestSet());
        updateElements(false, false);
    }

    /**
     * Call order matters: the browser panel must exist and the index must be set before the group
     * is registered with the FIFO. The later updateAnnotations rebuilds the list from a fresh test
     * set.
     */
    public static void main(String[] args) {
        PanelFiFo fifo = new PanelFiFo();
        JFrame frame = new JFrame("AnnotationObjectBrowserGroup test");

        TestDataObjectBrowserGroup br = new TestDataObjectBrowserGroup(frame, 300);
        br.createObjectBrowserGroup();
        br.setFifoIndex(1);
        br.setFifoPanel(fifo);
        br.updateAnnotations(br.createTestSet());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        if (br.getObjectBrowserLabelPanel() != null)
            panel.add(br.getObjectBrowserLabelPanel());
        panel.add(br.getObjectBrowserPanel());

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);

    }


    /**
     * Produces 13 annotations, three with length texts and ten with plain texts. They are numbered
     * 0 to 12 and keyed by that same number, so lookups by annotation number match the table keys.
     */
    public Hashtable<Integer, CAnnotation> createTestSet() {
        CAnnotation ann1 = new CAnnotation(1000, 20);
        ann1.setText("Test Length: 10.1");
        CAnnotation ann2 = new CAnnotation(1000, 20);
        ann2.setText("Test Length: 20.2");
        CAnnotation ann3 = new CAnnotation(1000, 20);
        ann3.setText("Test Length: 300.3");

        CAnnotation[] annos = {ann1, ann2, ann3};

        Hashtable<Integer, CAnnotation> annotations = new Hashtable<Integer, CAnnotation>();

        int anncount = 0;
        for (CAnnotation anno : annos) {
            anno.setAnnotationNumber(anncount);
            annotations.put(anncount++, anno);
        }
        for (int i = 0; i < 10; i++) {
            CAnnotation ann = new CAnnotation(1000, 11);
            ann.setText("Test text:" + i);
            ann.setAnnotationNumber(anncount);
            annotations.put(anncount++, ann);
        }

        return annotations;
    }

    /**
     * Keys the list by annotation number, so a later annotation with the same number replaces an
     * earlier one. A null list yields an empty table, which leaves m_Annotations and the groups
     * empty.
     */
    public void updateAnnotations(LinkedList<CAnnotation> annos){

        Hashtable<Integer, CAnnotation> annotations = new Hashtable<>();

        if(annos != null){
            for (CAnnotation ann : annos){
                annotations.put(ann.getAnnotationNumber(), ann);
            }
        }

        updateAnnotations(annotations);
    }

}
