package belsatec.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A button with a text beside it, where a click on the text or the panel presses the button. */
public class TextButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final AbstractButton m_FakeButton;
	private boolean m_bMouseOn = false;
	private boolean m_bMouseDown = false;

	/** button may be null for a text-only panel. */
	public TextButtonPanel(AbstractButton button, String text) {
		m_FakeButton = button;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(false);
		if (button != null)
			add(button);
		add(new JLabel(text));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				m_bMouseOn = true;
			}

			@Override
			public void mouseExited(MouseEvent e) {
				m_bMouseOn = false;
			}

			@Override
			public void mousePressed(MouseEvent e) {
				m_bMouseDown = true;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				m_bMouseDown = false;
				if (m_bMouseOn && m_FakeButton != null && m_FakeButton.isEnabled())
					m_FakeButton.doClick();
			}
		});
	}

	/** The button the panel stands for; null for a text-only panel. */
	public AbstractButton getFakeButton() {
		return m_FakeButton;
	}

	public boolean isMouseOn() {
		return m_bMouseOn;
	}

	public boolean isMouseDown() {
		return m_bMouseDown;
	}
}
