package belsatec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Picks the orientation of an image: four buttons showing an arrow turned by 0, 90, 180 and 270
 * degrees. Every change, also one made by setOrientation, is told to the listener.
 */
public class OrientationPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int[] ANGLES = { 0, 90, 180, 270 };

	private final IImageParamListener m_Listener;
	private final JToggleButton[] m_Buttons = new JToggleButton[ANGLES.length];
	private int m_Orientation = 0;

	/**
	 * @param title		title of the panel's border, none if null
	 * @param size		edge of the square panel in pixels
	 * @param listener	told of each change, may be null
	 */
	public OrientationPanel(String title, int size, IImageParamListener listener) {
		super(new GridLayout(2, 2, 2, 2));
		m_Listener = listener;
		if (title != null) {
			setBorder(BorderFactory.createTitledBorder(title));
		}
		ButtonGroup group = new ButtonGroup();
		int iconSize = Math.max(8, size / 2 - 8);
		for (int n = 0; n < ANGLES.length; n++) {
			final int angle = ANGLES[n];
			m_Buttons[n] = new JToggleButton(new ArrowIcon(angle, iconSize));
			m_Buttons[n].setToolTipText(angle + "\u00b0");
			m_Buttons[n].addActionListener(e -> setOrientation(angle));
			group.add(m_Buttons[n]);
			add(m_Buttons[n]);
		}
		m_Buttons[0].setSelected(true);
		Dimension d = new Dimension(size, size);
		setPreferredSize(d);
		setMaximumSize(d);
	}

	public int getOrientation() {
		return m_Orientation;
	}

	/** Selects the orientation (degrees; taken modulo 360 onto the nearest quarter turn below). */
	public void setOrientation(int orientation) {
		int angle = ((orientation % 360) + 360) % 360 / 90 * 90;
		m_Orientation = angle;
		m_Buttons[angle / 90].setSelected(true);
		if (m_Listener != null) {
			m_Listener.orientationChanged(angle);
		}
	}

	/** An arrow pointing up, turned clockwise by the angle. */
	private static class ArrowIcon implements Icon {

		private final int m_Angle;
		private final int m_Size;

		ArrowIcon(int angle, int size) {
			m_Angle = angle;
			m_Size = size;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.translate(x + m_Size / 2.0, y + m_Size / 2.0);
			g2.rotate(Math.toRadians(m_Angle));
			g2.setColor(c.isEnabled() ? Color.DARK_GRAY : Color.GRAY);
			g2.setStroke(new BasicStroke(2f));
			int h = m_Size / 2 - 1;
			g2.drawLine(0, h, 0, -h);
			g2.drawLine(0, -h, -h / 2, -h / 2);
			g2.drawLine(0, -h, h / 2, -h / 2);
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return m_Size;
		}

		@Override
		public int getIconHeight() {
			return m_Size;
		}
	}
}
