/*
 * Stacks a clickable title row above a content panel that holds added panels vertically. Pressing
 * the title toggles the content's visibility, and that visibility alone is the open state. The
 * section starts open, since a new JPanel is visible. Opening through setOpen tells the optional
 * listener the content height and the parent's height.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.ui.IPanelFiFoAction;
import belsatec.ui.PanelFiFo;

/**
 * A section of the tools holder panel: a title row that hides and shows the section's panels.
 * Its action listener hears when the section is shown.
 */
public class HidingToolPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JPanel m_Content = new JPanel();
	private IPanelFiFoAction m_Listener;

	public HidingToolPanel(String title, int width, boolean dark) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setAlignmentX(Component.CENTER_ALIGNMENT);
		m_Content.setLayout(new BoxLayout(m_Content, BoxLayout.Y_AXIS));
		m_Content.setOpaque(false);
		JPanel header = PanelFiFo.getLabelPanel(null, null, null, title, true, width, true, null, dark);
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Each press flips the state, so a second press closes what the first opened.
				setOpen(!m_Content.isVisible());
			}
		});
		add(header);
		add(m_Content);
	}

	public void addPanel(Component panel) {
		m_Content.add(panel);
		// Revalidation lets a panel added to an already shown section get laid out.
		m_Content.revalidate();
	}

	public void setPanelActionListener(IPanelFiFoAction listener) {
		m_Listener = listener;
	}

	public boolean isOpen() {
		return m_Content.isVisible();
	}

	public void setOpen(boolean open) {
		m_Content.setVisible(open);
		// The listener hears only openings, not closings. It gets the content height read before
		// revalidate lays it out again, and 0 as the parent height when the section is not yet in
		// a container.
		if (open && m_Listener != null)
			m_Listener.onPanelActivated(m_Content.getHeight(), getParent() != null ? getParent().getHeight() : 0);
		revalidate();
		repaint();
	}
}
