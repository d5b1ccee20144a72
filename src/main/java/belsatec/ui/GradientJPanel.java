package belsatec.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/** A panel that paints a colour gradient behind its children, optionally with rounded corners. */
public class GradientJPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Color m_Color1;
	private final Color m_Color2;
	private final boolean m_bHorizontal;
	private final boolean m_bCyclic;
	private final int m_Start;
	private final int m_End;
	private final int m_Arc;

	/**
	 * The gradient runs from color1, start pixels in, to color2, end pixels before the far edge;
	 * left to right when bHorizontal, else top to bottom; bCyclic repeats it. arc rounds the corners.
	 */
	public GradientJPanel(Color color1, boolean bHorizontal, boolean bCyclic, int start, int end, int arc, Color color2) {
		m_Color1 = color1;
		m_Color2 = color2;
		m_bHorizontal = bHorizontal;
		m_bCyclic = bCyclic;
		m_Start = start;
		m_End = end;
		m_Arc = arc;
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		GradientPaint paint = m_bHorizontal
				? new GradientPaint(m_Start, 0, m_Color1, w - m_End, 0, m_Color2, m_bCyclic)
				: new GradientPaint(0, m_Start, m_Color1, 0, h - m_End, m_Color2, m_bCyclic);
		g2.setPaint(paint);
		g2.fillRoundRect(0, 0, w, h, m_Arc, m_Arc);
		g2.dispose();
		super.paintComponent(g);
	}
}
