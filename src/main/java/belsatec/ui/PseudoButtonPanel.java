package belsatec.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import romexis_laf.LAFConstants;

/** A panel that acts as a large button (icon and title); a click calls the action with the panel's index as event id. */
public class PseudoButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Pads the content to the button's full width; callers may remove it. */
	public Component m_WidthPaddingStrut = Box.createHorizontalStrut(160);

	private final JPanel m_Contents = new JPanel();
	private final JScrollPane m_ScrollPane;
	private boolean m_bSelected = false;
	private boolean m_bMouseOn = false;

	/** scrollPane, when not null, is the scroll pane the button sits in: a clicked button scrolls into view. */
	public PseudoButtonPanel(JScrollPane scrollPane, final int index, final AbstractAction action, Icon icon, String title, String hint) {
		m_ScrollPane = scrollPane;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setAlignmentX(LEFT_ALIGNMENT);
		m_Contents.setLayout(new BoxLayout(m_Contents, BoxLayout.X_AXIS));
		m_Contents.setOpaque(false);
		JLabel label = new JLabel(title, icon, JLabel.LEFT);
		label.setIconTextGap(8);
		m_Contents.add(label);
		m_Contents.add(m_WidthPaddingStrut);
		m_Contents.add(Box.createHorizontalGlue());
		add(m_Contents);
		setToolTipText(hint);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		updateLook();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				m_bMouseOn = true;
				updateLook();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				m_bMouseOn = false;
				updateLook();
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (!isEnabled())
					return;
				if (m_ScrollPane != null)
					scrollRectToVisible(new Rectangle(getSize()));
				action.actionPerformed(new ActionEvent(PseudoButtonPanel.this, index, title));
			}
		});
	}

	/** The panel that holds the icon, the title and the padding. */
	public JPanel getContents() {
		return m_Contents;
	}

	/** Shows the button as the chosen one. */
	public void setSelected(boolean bSelected) {
		m_bSelected = bSelected;
		updateLook();
	}

	private void updateLook() {
		setOpaque(m_bSelected || m_bMouseOn);
		setBackground(m_bSelected ? LAFConstants.TAB_BLUE : LAFConstants.GREY2);
		repaint();
	}
}
