package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A group of the object browser: a tool row (made by the subclass in createToolPanels) above the
 * rows of its objects, kept by group name. The row buttons call the methods below, which the
 * subclass overrides to act on its objects.
 */
public abstract class ObjectSelectionGroup {

	protected final Frame m_Parent;
	protected final int m_MaxWidth;
	protected final boolean m_IsDark;
	private final Color m_Background;
	protected final JPanel m_BasePanel = new JPanel();
	protected final JPanel m_ToolPanel = new JPanel();
	protected final JPanel m_ElementPanel = new JPanel();
	protected ObjectSelectionElement m_ToolElement;
	private ObjectBrowserPanel m_Listener;
	protected HashMap<String, Vector<ObjectSelectionElement>> m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

	public ObjectSelectionGroup(Frame parent, int maxWidth, Color background) {
		this(parent, maxWidth, background, false);
	}

	public ObjectSelectionGroup(Frame parent, int maxWidth, Color background, boolean dark) {
		m_Parent = parent;
		m_MaxWidth = maxWidth;
		m_IsDark = dark;
		m_Background = background;
		m_BasePanel.setLayout(new BoxLayout(m_BasePanel, BoxLayout.Y_AXIS));
		m_BasePanel.setBackground(background);
		m_ToolPanel.setLayout(new BoxLayout(m_ToolPanel, BoxLayout.Y_AXIS));
		m_ToolPanel.setOpaque(false);
		m_ElementPanel.setLayout(new BoxLayout(m_ElementPanel, BoxLayout.Y_AXIS));
		m_ElementPanel.setBackground(background);
		createToolPanels();
		m_BasePanel.add(m_ElementPanel);
	}

	/** Makes the tool row and puts it in the base panel. */
	protected abstract void createToolPanels();

	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	/**
	 * Lays the rows out anew, groups in name order.
	 *
	 * @param groupTitles put each group's name above its rows
	 * @param checked tick every row
	 */
	public void updateElements(boolean groupTitles, boolean checked) {
		m_ElementPanel.removeAll();
		m_ElementPanel.setBackground(getColumnBackgroudColor());
		m_ToolPanel.setBackground(getHeaderBackgroudColor());
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : new TreeMap<String, Vector<ObjectSelectionElement>>(m_ElementGroups).entrySet()) {
			if (groupTitles) {
				JLabel title = new JLabel(entry.getKey());
				title.setAlignmentX(Component.LEFT_ALIGNMENT);
				m_ElementPanel.add(title);
			}
			for (ObjectSelectionElement e : entry.getValue()) {
				if (checked)
					e.setSelected(true);
				m_ElementPanel.add(e.getBasePanel());
			}
		}
		m_ElementPanel.revalidate();
		m_ElementPanel.repaint();
		if (m_Listener != null)
			m_Listener.onContentChanged();
	}

	/** The browser that lays itself out anew when the rows change. */
	public void setListener(ObjectBrowserPanel listener) {
		m_Listener = listener;
	}

	public void setId(String id) {
		m_BasePanel.setName(id);
	}

	/** Adds the row to the group of the key. */
	public void addElement(String groupKey, ObjectSelectionElement element) {
		m_ElementGroups.computeIfAbsent(groupKey, k -> new Vector<ObjectSelectionElement>()).add(element);
	}

	/** Background of the rows. */
	public Color getColumnBackgroudColor() {
		return m_Background;
	}

	/** Background of the tool row. */
	public Color getHeaderBackgroudColor() {
		return m_Background;
	}

	/** Every row that is shown. */
	protected Vector<ObjectSelectionElement> getElements() {
		Vector<ObjectSelectionElement> all = new Vector<ObjectSelectionElement>();
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values())
			all.addAll(elements);
		return all;
	}

	public void elementSelected(int elementId, int clickCount) {
	}

	/** Ticks or clears every row. */
	public void allSelected(boolean selected) {
		for (ObjectSelectionElement e : getElements())
			e.setSelected(selected);
	}

	public void deleteSelected() {
	}

	public void deleteElement(int elementId, int elementType) {
	}

	/** Shows the row's new colour. */
	public void elementColorChanged(int elementId, Color newColor, int objectType) {
		for (ObjectSelectionElement e : getElements()) {
			if (e.getId() == elementId)
				e.setElementColor(newColor);
		}
	}

	/** Shows every row's eye as the tool row's. */
	public void eyeSelected(boolean selected) {
		for (ObjectSelectionElement e : getElements())
			e.setEyeSelected(selected);
	}

	public void eyeSelected(int elementId, boolean selected) {
	}

	public void colorOfSelectedChanged(Color newColor) {
	}

	public void onElementProperties(int elementId, int type) {
	}

	public void onUpButton(int elementId) {
	}

	public void onDownButton(int elementId) {
	}

	public void toolDoubleClicked() {
	}

	/** A slider row's value changed. */
	public void sliderValueChanged(int elementId, int value) {
	}

	/** The number of ticked rows. */
	public int getSelectedElementCount() {
		int count = 0;
		for (ObjectSelectionElement e : getElements()) {
			if (e.isCheckboxSelected())
				count++;
		}
		return count;
	}

	/** The owner of the dialogs the group opens. */
	public Frame getDialogOwner() {
		return m_Parent;
	}
}
