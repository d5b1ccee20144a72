/*
 * Paints a rounded rectangle outline around a component and can fill its inside with one colour or
 * a top-to-bottom gradient. The one-colour factory passes the same colour as both gradient ends,
 * so the fill comes out plain. A null fill, a null line colour or zero thickness skips that part.
 * The insets grow with the thickness and the radius so the content clears the corners.
 */
package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/** A line border with rounded corners, optionally filling the inside. */
public class RoundedBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private final int m_Radius;
	private final float m_Thickness;
	private final Color m_LineColor;
	private final Color m_FillColor;
	/** The fill's colour at the bottom; the fill is plain when it equals m_FillColor. */
	private final Color m_FillColorBottom;

	private RoundedBorder(int radius, float thickness, Color lineColor, Color fillColor, Color fillColorBottom) {
		m_Radius = radius;
		m_Thickness = thickness;
		m_LineColor = lineColor;
		m_FillColor = fillColor;
		m_FillColorBottom = fillColorBottom;
	}

	/** fillColor may be null to leave the inside as it is. */
	public static RoundedBorder createRoundedBorder(int radius, float thickness, Color lineColor, Color fillColor) {
		return new RoundedBorder(radius, thickness, lineColor, fillColor, fillColor);
	}

	/** The inside fades from fillColorTop to fillColorBottom. */
	public static RoundedBorder createRoundedBorder(int radius, float thickness, Color lineColor, Color fillColorTop,
			Color fillColorBottom) {
		return new RoundedBorder(radius, thickness, lineColor, fillColorTop, fillColorBottom);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The shape is inset by half the rounded stroke width so the stroke stays inside the
		// bounds; e.g. thickness 1.5 rounds to 2, which gives an inset of 1.
		int t = Math.round(m_Thickness), half = t / 2;
		if (m_FillColor != null) {
			g2.setPaint(new GradientPaint(0, y, m_FillColor, 0, y + height, m_FillColorBottom));
			g2.fillRoundRect(x + half, y + half, width - t, height - t, m_Radius, m_Radius);
		}
		if (m_LineColor != null && m_Thickness > 0) {
			g2.setColor(m_LineColor);
			g2.setStroke(new BasicStroke(m_Thickness));
			// One pixel less than the fill, since drawRoundRect covers width+1 by height+1 pixels.
			g2.drawRoundRect(x + half, y + half, width - t - 1, height - t - 1, m_Radius, m_Radius);
		}
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Example: thickness 1 and radius 8 give 1 + 2 = 3 on every side.
		int inset = (int) Math.ceil(m_Thickness) + m_Radius / 4;
		return new Insets(inset, inset, inset, inset);
	}
}
