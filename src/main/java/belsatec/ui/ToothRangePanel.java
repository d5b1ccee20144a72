package belsatec.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Picks the teeth an image shows. The tooth mask has one bit per permanent tooth in the order of
 * the universal numbering (bit 0: tooth 18, bit 15: tooth 28, bit 16: tooth 38, bit 31: tooth 48);
 * the child mask one bit per primary tooth in the same order (bit 0: tooth 55, bit 19: tooth 85).
 */
public class ToothRangePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JToggleButton[] m_Permanent = new JToggleButton[32];
	private final JToggleButton[] m_Primary = new JToggleButton[20];

	/**
	 * @param toothMask			the permanent teeth selected at start
	 * @param toothMaskChild	the primary teeth selected at start
	 * @param showPrimary		show the rows of primary teeth too
	 * @param readOnly			only show the selection
	 * @param universalNumbers	label the teeth 1-32 and A-T instead of by quadrant (11-48, 51-85)
	 */
	public ToothRangePanel(int toothMask, int toothMaskChild, boolean showPrimary, boolean readOnly, boolean universalNumbers) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel permanent = new JPanel(new GridLayout(2, 16, 1, 1));
		for (int n = 0; n < 32; n++) {
			m_Permanent[n] = createButton(universalNumbers ? Integer.toString(n + 1) : Integer.toString(fdi(n, 8, 1)), readOnly);
			permanent.add(m_Permanent[n]);
		}
		// the lower jaw is shown from the patient's right, as the upper one
		reorderLower(permanent, m_Permanent, 16);
		add(permanent);
		if (showPrimary) {
			JPanel primary = new JPanel(new GridLayout(2, 10, 1, 1));
			for (int n = 0; n < 20; n++) {
				m_Primary[n] = createButton(universalNumbers ? Character.toString((char) ('A' + n)) : Integer.toString(fdi(n, 5, 5)), readOnly);
				primary.add(m_Primary[n]);
			}
			reorderLower(primary, m_Primary, 10);
			add(primary);
		}
		setToothMask(toothMask);
		setMask(m_Primary, toothMaskChild);
	}

	/** The FDI number of the tooth at universal position n of a jaw with perQuadrant teeth a quadrant. */
	private static int fdi(int n, int perQuadrant, int firstQuadrant) {
		int quadrant = n / perQuadrant;
		int pos = n % perQuadrant;
		// quadrants 1 and 3 (and 5, 7) run from the back to the middle, 2 and 4 (6, 8) the other way
		int tooth = (quadrant % 2 == 0) ? perQuadrant - pos : pos + 1;
		return (firstQuadrant + quadrant) * 10 + tooth;
	}

	private static void reorderLower(JPanel panel, JToggleButton[] buttons, int half) {
		panel.removeAll();
		for (int n = 0; n < half; n++) {
			panel.add(buttons[n]);
		}
		for (int n = 2 * half - 1; n >= half; n--) {
			panel.add(buttons[n]);
		}
	}

	private static JToggleButton createButton(String label, boolean readOnly) {
		JToggleButton button = new JToggleButton(label);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setPreferredSize(new Dimension(22, 18));
		button.setFocusable(false);
		button.setEnabled(!readOnly);
		return button;
	}

	private static int getMask(JToggleButton[] buttons) {
		int mask = 0;
		for (int n = 0; n < buttons.length; n++) {
			if (buttons[n] != null && buttons[n].isSelected()) {
				mask |= 1 << n;
			}
		}
		return mask;
	}

	private static void setMask(JToggleButton[] buttons, int mask) {
		for (int n = 0; n < buttons.length; n++) {
			if (buttons[n] != null) {
				buttons[n].setSelected((mask & (1 << n)) != 0);
			}
		}
	}

	public int getToothMask() {
		return getMask(m_Permanent);
	}

	public void setToothMask(int toothMask) {
		setMask(m_Permanent, toothMask);
	}

	/** The permanent and the primary teeth: { tooth mask, child tooth mask }. */
	public int[] getToothMaskExt() {
		return new int[] { getMask(m_Permanent), getMask(m_Primary) };
	}
}
