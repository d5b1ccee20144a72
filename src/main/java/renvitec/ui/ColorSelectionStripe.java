package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A stripe of the tooth shades of the classical shade guide; clicking one hands it to the
 * listener as an action whose source is the {@link ColorItem}.
 */
public class ColorSelectionStripe extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The shades of the guide, lightest first within each group. */
	static final String[] SHADE_NAMES = { "A1", "A2", "A3", "A3.5", "A4", "B1", "B2", "B3", "B4", "C1", "C2", "C3", "C4", "D2", "D3", "D4" };
	static final Color[] SHADE_COLORS = { new Color(238, 228, 208), new Color(232, 218, 190), new Color(224, 206, 172),
			new Color(217, 196, 158), new Color(205, 180, 140), new Color(242, 234, 214), new Color(234, 222, 190),
			new Color(224, 204, 160), new Color(216, 192, 146), new Color(224, 216, 196), new Color(212, 200, 176),
			new Color(200, 186, 160), new Color(184, 166, 136), new Color(228, 216, 194), new Color(216, 202, 176),
			new Color(210, 196, 164) };

	/** One shade of the stripe. */
	public static class ColorItem extends JLabel {

		private static final long serialVersionUID = 1L;

		public final Color color;
		public final String title;

		public ColorItem(Color color, String title) {
			super(title, SwingConstants.CENTER);
			this.color = color;
			this.title = title;
			setOpaque(true);
			setBackground(color);
			setPreferredSize(new Dimension(34, 24));
			setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		}
	}

	/** @param listener gets an action with the clicked item as source and the id */
	public ColorSelectionStripe(final ActionListener listener, final int id) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 2));
		for (int n = 0; n < SHADE_NAMES.length; n++) {
			final ColorItem item = new ColorItem(SHADE_COLORS[n], SHADE_NAMES[n]);
			item.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					listener.actionPerformed(new ActionEvent(item, id, item.title));
				}
			});
			add(item);
		}
	}

	/** The name of the guide's shade nearest to the colour; empty for none. */
	public static String getShadeNamebyColor(Color color) {
		if (color == null)
			return "";
		int best = 0;
		long bestDist = Long.MAX_VALUE;
		for (int n = 0; n < SHADE_COLORS.length; n++) {
			long dr = color.getRed() - SHADE_COLORS[n].getRed();
			long dg = color.getGreen() - SHADE_COLORS[n].getGreen();
			long db = color.getBlue() - SHADE_COLORS[n].getBlue();
			long dist = dr * dr + dg * dg + db * db;
			if (dist < bestDist) {
				bestDist = dist;
				best = n;
			}
		}
		return SHADE_NAMES[best];
	}
}
