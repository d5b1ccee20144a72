package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/** A balloon tip that fades in, stays a while and fades out, then tells its listener (event id 2). */
public class BaloonFadingPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The event id sent to the listener when the balloon has faded out. */
	private static final int FADED_OUT = 2;

	private static final int STEP_MS = 50;
	private static final float FADE_STEP = 0.1f;
	/** Steps the balloon stays fully shown: 3 seconds. */
	private static final int HOLD_STEPS = 60;

	private final String m_Text;
	private final Icon m_Icon;
	private JComponent m_Component;
	private ActionListener m_Listener;
	private Timer m_Timer;
	private float m_Alpha = 0f;
	private int m_Step = 0;
	private int m_ShadowX = 0;
	private int m_ShadowY = 0;

	public BaloonFadingPanel(String text, Icon icon) {
		m_Text = text;
		m_Icon = icon;
		setOpaque(false);
	}

	/** Builds the balloon's content and sizes the panel to it. */
	public void createGUI() {
		setLayout(new BorderLayout());
		JLabel label = new JLabel(m_Text, m_Icon, JLabel.CENTER);
		label.setForeground(Color.WHITE);
		label.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
		add(label, BorderLayout.CENTER);
		Dimension d = getPreferredSize();
		setSize(d.width + m_ShadowX, d.height + m_ShadowY);
	}

	/** The component the balloon is shown over; it is repainted as the balloon fades. */
	public void setComponent(JComponent component) {
		m_Component = component;
	}

	/** The offsets of the balloon's shadow; 0, 0 paints none. */
	public void setOffsets(int x, int y) {
		m_ShadowX = x;
		m_ShadowY = y;
	}

	public void setListener(ActionListener listener) {
		m_Listener = listener;
	}

	public void startAnimation() {
		stopAnimation();
		m_Alpha = 0f;
		m_Step = 0;
		m_Timer = new Timer(STEP_MS, e -> onStep());
		m_Timer.start();
	}

	public void stopAnimation() {
		if (m_Timer != null) {
			m_Timer.stop();
			m_Timer = null;
		}
	}

	private void onStep() {
		m_Step++;
		int fadeSteps = Math.round(1f / FADE_STEP);
		if (m_Step <= fadeSteps) {
			m_Alpha = Math.min(1f, m_Step * FADE_STEP);
		} else if (m_Step > fadeSteps + HOLD_STEPS) {
			m_Alpha = Math.max(0f, 1f - (m_Step - fadeSteps - HOLD_STEPS) * FADE_STEP);
		}
		repaintOver();
		if (m_Alpha <= 0f && m_Step > fadeSteps) {
			stopAnimation();
			setVisible(false);
			if (m_Listener != null)
				m_Listener.actionPerformed(new ActionEvent(this, FADED_OUT, "faded out"));
		}
	}

	private void repaintOver() {
		if (m_Component != null)
			m_Component.repaint(getX(), getY(), getWidth(), getHeight());
		else
			repaint();
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_Alpha));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth() - m_ShadowX, h = getHeight() - m_ShadowY;
		if (m_ShadowX != 0 || m_ShadowY != 0) {
			g2.setColor(new Color(0, 0, 0, 80));
			g2.fillRoundRect(m_ShadowX, m_ShadowY, w, h, 16, 16);
		}
		g2.setColor(new Color(40, 40, 40, 220));
		g2.fillRoundRect(0, 0, w, h, 16, 16);
		super.paint(g2);
		g2.dispose();
	}
}
