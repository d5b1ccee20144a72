/*
 * A Swing timer steps the shared angle and repaints, and painting reads the angle, colour and
 * message, so the arc turns only between start and stop.
 */
package romexis_laf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/** A turning arc with a message under it, shown while work goes on. */
public class BusyIndicator extends JComponent {

	private static final long serialVersionUID = 1L;

	private String m_Message = "";
	private Color m_Color = Color.GRAY;
	private int m_Angle = 0;
	/**
	 * Fires every 50 ms on the event thread and adds 15 degrees a tick, so a full turn takes 24
	 * ticks, 1.2 s.
	 */
	private final Timer m_Timer = new Timer(50, e -> {
		m_Angle = (m_Angle + 15) % 360;
		repaint();
	});

	public void setMessage(String message) {
		m_Message = message;
		repaint();
	}

	public void setColor(Color color) {
		m_Color = color;
		repaint();
	}

	public void start() {
		m_Timer.start();
	}

	public void stop() {
		m_Timer.stop();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Keeps 20 px for the text; a 300 by 200 view gives size 60 at x 120, y 60, with the text
		// baseline at 140.
		int size = Math.max(8, Math.min(getWidth(), getHeight() - 20) / 3);
		int x = (getWidth() - size) / 2, y = (getHeight() - size) / 2 - 10;
		g2.setColor(m_Color);
		g2.setStroke(new BasicStroke(4));
		g2.drawArc(x, y, size, size, m_Angle, 270);
		if (m_Message != null) {
			int w = g2.getFontMetrics().stringWidth(m_Message);
			g2.drawString(m_Message, (getWidth() - w) / 2, y + size + 20);
		}
		g2.dispose();
	}
}
