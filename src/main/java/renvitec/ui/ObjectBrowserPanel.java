package renvitec.ui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.ui.IPanelFiFoAction;

/** The object browser: its groups one under the other; it lays out its holder anew when their rows change. */
public class ObjectBrowserPanel extends JPanel implements IPanelFiFoAction {

	private static final long serialVersionUID = 1L;

	private final String m_Type;
	private JComponent m_Parent;

	/**
	 * @param type the kind of objects the browser is for (as the frame's caller names it)
	 */
	public ObjectBrowserPanel(String type, int width) {
		m_Type = type;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setAlignmentX(Component.CENTER_ALIGNMENT);
	}

	public String getType() {
		return m_Type;
	}

	/** The panel that holds the browser, laid out anew when the content changes. */
	public void setParent(JComponent parent) {
		m_Parent = parent;
	}

	public void setId(String id) {
		setName(id);
	}

	public void addGroup(ObjectSelectionGroup group) {
		add(group.getBasePanel());
	}

	public void onContentChanged() {
		revalidate();
		repaint();
		if (m_Parent != null) {
			m_Parent.revalidate();
			m_Parent.repaint();
		}
	}

	@Override
	public void onContentResized(int ysize, int ymax) {
		onContentChanged();
	}

	@Override
	public void onPanelActivated(int ysize, int ymax) {
		onContentChanged();
	}
}
