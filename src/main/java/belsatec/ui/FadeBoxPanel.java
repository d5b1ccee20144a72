package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import sellemex.tools.ImageView;
import romexis_laf.LAFConstants;

/**
 * The frame of a module's screen: the module's title and logo, then one titled box for each of
 * its parts, in a light or a black look. The boxes are built when the panel is first shown, from
 * the public fields the module sets after creating it.
 */
public class FadeBoxPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The black look of the modules' screens. */
	public static boolean m_BlackMode = false;
	/** The colour of texts on the boxes. */
	public static Color m_TextColor = Color.BLACK;

	/** The login screen: the boxes without the module's title row. */
	public boolean m_LoginMode = false;
	/** How opaque the boxes are, 0 to 1. */
	public float m_FadePercent = 1.0f;
	/** The number of parts in each box, in order; a part left over gets a box of its own. */
	public int[] comps = null;
	public boolean[] can_maximize = null;
	public String[] titles = null;
	/** A help text per box, shown as its tool tip. */
	public String[] helps = null;
	public ImageIcon[] icons = null;
	/** A part is maximized by its maximize action (to the full screen), not within this panel. */
	public boolean m_FullScreenMax = false;
	/** The title's font grows with the screen's height (18 points at 1080 pixels). */
	public boolean m_ScaleFonts = false;

	private final HashMap<Integer, Action> m_MaximizeActions = new HashMap<Integer, Action>();
	private final HashMap<Integer, JButton> m_MaximizeButtons = new HashMap<Integer, JButton>();
	private Action m_BackAction;
	private ImageView m_LinkedView;
	private Integer m_LinkedPart = null;

	private final String m_Title;
	private final JComponent[] m_Compos;
	private final JComponent m_Logo;
	private boolean m_Built = false;

	/** full_compos and the last argument are the parts' maximized forms, which this frame does not use. */
	public FadeBoxPanel(IRxApplication app, String title, JComponent[] compos, JComponent[] full_compos, JComponent logo, Object unused) {
		m_Title = title;
		m_Compos = compos;
		m_Logo = logo;
		setOpaque(false);
		setLayout(new BorderLayout());
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (!m_Built) {
			m_Built = true;
			buildBoxes();
		}
	}

	/** The action that maximizes the part (of those that can_maximize marks). */
	public void setMaximizeAction(Action action, int part) {
		m_MaximizeActions.put(part, action);
	}

	/** The action of a back button in the title row. */
	public void setBackAction(Action action) {
		m_BackAction = action;
	}

	/**
	 * The image view shown in the part: its maximize button works only while there is one (null:
	 * none, all maximize buttons off).
	 */
	public void setLinkedImageView(ImageView view, int part) {
		m_LinkedView = view;
		m_LinkedPart = part;
		for (Integer p : m_MaximizeButtons.keySet())
			m_MaximizeButtons.get(p).setEnabled(view != null && p == part);
	}

	/**
	 * Puts every part back into its box (e.g. after a part was shown on the full screen); parts that
	 * hear resizes are told before and after.
	 */
	public void restoreComponents() {
		if (!m_Built)
			return;
		for (JComponent c : m_Compos) {
			if (c instanceof FadeBoxPanelResizeListener)
				((FadeBoxPanelResizeListener) c).prepareToRestore();
		}
		removeAll();
		buildBoxes();
		revalidate();
		repaint();
		for (JComponent c : m_Compos) {
			if (c instanceof FadeBoxPanelResizeListener)
				((FadeBoxPanelResizeListener) c).setToRestored();
		}
	}

	private void buildBoxes() {
		m_MaximizeButtons.clear();
		if (!m_LoginMode) {
			JPanel header = new JPanel();
			header.setOpaque(false);
			header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
			if (m_Logo != null)
				header.add(m_Logo);
			JLabel title = new JLabel(m_Title);
			title.setForeground(m_TextColor);
			float size = m_ScaleFonts ? Math.max(12f, 18f * Toolkit.getDefaultToolkit().getScreenSize().height / 1080f) : 18f;
			title.setFont(title.getFont().deriveFont(Font.BOLD, size));
			header.add(title);
			header.add(Box.createHorizontalGlue());
			if (m_BackAction != null)
				header.add(new JButton(m_BackAction));
			add(header, BorderLayout.NORTH);
		}
		JPanel row = new JPanel();
		row.setOpaque(false);
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		int part = 0;
		for (int box = 0; part < m_Compos.length; box++) {
			int count = comps != null && box < comps.length ? Math.max(1, comps[box]) : 1;
			JPanel boxPanel = new JPanel();
			boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
			Color bg = m_BlackMode ? LAFConstants.PANEL_BACKGROUND_DARK : LAFConstants.COMPONENT_BACKGROUND;
			boxPanel.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), Math.round(255 * m_FadePercent)));
			boxPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			if (titles != null && box < titles.length && titles[box] != null) {
				JLabel label = new JLabel(titles[box], icons != null && box < icons.length ? icons[box] : null, JLabel.LEADING);
				label.setForeground(m_TextColor);
				if (helps != null && box < helps.length)
					label.setToolTipText(helps[box]);
				boxPanel.add(label);
			}
			for (int n = 0; n < count && part < m_Compos.length; n++, part++) {
				if (m_Compos[part] == null)
					continue;
				Action maximize = m_MaximizeActions.get(part);
				if (maximize != null && can_maximize != null && part < can_maximize.length && can_maximize[part]) {
					JButton button = new JButton(maximize);
					button.setText("Maximize");
					button.setEnabled(m_LinkedPart == null ? (m_LinkedView != null || !m_BlackMode) : (m_LinkedView != null && part == m_LinkedPart));
					m_MaximizeButtons.put(part, button);
					boxPanel.add(button);
				}
				boxPanel.add(m_Compos[part]);
			}
			row.add(boxPanel);
			row.add(Box.createRigidArea(new Dimension(8, 0)));
		}
		add(row, BorderLayout.CENTER);
	}
}
