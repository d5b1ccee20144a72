package romexis_laf;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/** Split pane whose divider is painted black while m_Black is set (dark views), else in the background colour. */
public class RomexisSplitPaneUI extends BasicSplitPaneUI {

	/** Read when a divider is painted. */
	public static boolean m_Black = false;

	public static ComponentUI createUI(JComponent c) {
		return new RomexisSplitPaneUI();
	}

	@Override
	public BasicSplitPaneDivider createDefaultDivider() {
		return new BasicSplitPaneDivider(this) {
			private static final long serialVersionUID = 1L;

			@Override
			public void paint(Graphics g) {
				g.setColor(m_Black ? Color.BLACK : LAFConstants.BACKGROUND);
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paint(g);
			}
		};
	}
}
