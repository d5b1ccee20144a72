/*
 * Builds title-bar panels that hold a text label, optional close, previous and next buttons, and
 * an arrow icon. It also keeps a set of collapsible panels, each stored as a FiFoInfo under an
 * integer index. open and close switch a panel and its filler between visible and hidden, change
 * the label's arrow icon, and move the index between m_Opened and m_Closed. After each switch,
 * listeners get the height left for content, which is m_MaxSize minus the current heights of
 * closed panels, and the switched panel's own listener then gets onPanelActivated. setMaxSize has
 * to be called first, because m_MaxSize is 0 until then.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;

/**
 * First-In, First-Out panels
 */
public class PanelFiFo
{
	/**
	 * Returns a transparent panel holding a fixed 18 px vertical strut, centred on the x axis;
	 * close shows it in place of a panel and open hides it again.
	 */
	public static JPanel createFillerPanel(int strutAmount)
	{
		JPanel panel = PanelFactory.createEmptyPanel(1);
		
		panel.add(Box.createVerticalStrut(18));
		panel.setOpaque(false);
		
		panel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		
		panel.setAlignmentX(0.5f);
		
		return panel;
	}
	
	/**
	 * Arrow icons shared by every instance and loaded once. getLabelPanel uses the up arrow for an
	 * open section and the down arrow for a closed one, and it picks the Dark pair when its dark
	 * argument is true.
	 */
	public static ImageIcon m_DownIcon = ResUI.loadImageIcon("i_arrow_down_primary.png", false);
	public static ImageIcon m_DownIconDark = ResUI.loadImageIcon("i_arrow_down_primary.png", true);
	
	public static ImageIcon m_DownIconS = ResUI.loadImageIcon("i_arrow_down_selected.png", false);
	public static ImageIcon m_DownIconDarkS = ResUI.loadImageIcon("i_arrow_down_selected.png", true);
	
	public static ImageIcon m_UpIcon = ResUI.loadImageIcon("i_arrow_up_primary.png", false);
	public static ImageIcon m_UpIconDark = ResUI.loadImageIcon("i_arrow_up_primary.png", true);
	
	public static ImageIcon m_UpIconS = ResUI.loadImageIcon("i_arrow_up_selected.png", false);
	public static ImageIcon m_UpIconDarkS = ResUI.loadImageIcon("i_arrow_up_selected.png", true);
	
	/**
	 * Fallback width in px that getLabelPanel uses when its width argument is zero or negative. It
	 * is public static, so changing it affects every later call.
	 */
	public static int m_ControlPanelWidth = 100;
	
	/**
	 * @param label Label text
	 * @param open defines open or closed state (selects the arrow icon)
	 * @param width Width in px
	 * @return Panel
	 */
	public static JPanel getLabelPanel(String label, boolean open, int width)
	{
		// No buttons, the default open or closed arrow, the light palette, and the icon shown.
		return getLabelPanel(null, null, null, label, open, width, true, null, false);
	}
	
	public static JPanel getLabelPanel(String label, boolean open, int width, boolean withIcon)
	{
		// Same as the three-argument form, but withIcon decides whether the arrow label is
		// appended at the right edge.
		return getLabelPanel(null, null, null, label, open, width, withIcon, null, false);
	}
	
	public static JPanel getLabelPanel(String label, boolean open, int width, boolean withIcon, ImageIcon icon)
	{
		// A null icon falls back to the default arrow for the open state.
		return getLabelPanel(null, null, null, label, open, width, withIcon, icon, false);
	}
	
	/**
	 * @param buttonClose Button placed before the label
	 * @param buttonPrev Previous button placed after the label
	 * @param buttonNext Next button placed after the label
	 * @param label Label text
	 * @param open defines open or closed state (selects the arrow icon)
	 * @param width Width in px
	 * @return Panel
	 */
	public static JPanel getLabelPanel(JButton buttonClose, JButton buttonPrev, JButton buttonNext, String label, boolean open, int width, boolean withIcon, ImageIcon icon, boolean dark)
	{
		// default arrow icon for the open or closed state
		if (icon == null)
		{
			// Default arrow choice, for example: dark=false and open=true give m_UpIcon, while
			// dark=true and open=false give m_DownIconDark.
			if (!dark)
			{
				if (open)
				{
					icon = m_UpIcon;
				}
				else
				{
					icon = m_DownIcon;
				}
			}
			else
			{
				icon = m_DownIconDark;
				
				if (open)
				{
					icon = m_UpIconDark;
				}
			}
		}
		
		// dark blue
		Color dbc = LAFConstants.DARK_BLUE;

		JPanel p;
		
		
		// In black mode the panel draws a 1 px line in the text colour along its bottom edge,
		// inset 4 px on each side, and it uses the negative of the chosen icon.
		if(FadeBoxPanel.m_BlackMode){
			p = new JPanel(){
				@Override
				public void paintComponent(Graphics g){
					// The background must be painted first; drawing the line before this call
					// would let the background paint over it.
					super.paintComponent(g); // important
					g.setColor(FadeBoxPanel.m_TextColor);
					g.drawLine(4, getHeight()-1, getWidth()-4, getHeight()-1);
				}
			};
			icon = UITools.getNegative(icon);
		}
		else
			p = new JPanel();
		
		
		
		// Children go left to right: a 6 px strut, the optional close button, the text, the
		// optional previous and next pair, glue, the icon, and a 6 px strut.
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentX(0.5f);
		p.setAlignmentY(0.0f);
		
		JLabel textLabel = new JLabel(label);
		// Puts the text to the left of any icon set on this label later; addElement sets arrow
		// icons on it when a close button makes it component 3.
		textLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		
		if (dark)
		{
			textLabel.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
			p.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
			textLabel.setForeground(Color.WHITE);
		}
		else
		{
			textLabel.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
			p.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
			textLabel.setForeground(LAFConstants.DARK87);
		}
		
		
		
		textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 14));
		
		// This strut is component 0, and addElement's getComponent(3) lookup counts it.
		p.add(Box.createHorizontalStrut(6));
		
		// First, close button
		if (buttonClose != null)
		{
			// The inner button panel
			JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
			buttonPanel.setOpaque(false);
			// Centres the button column vertically within the row.
			buttonPanel.setAlignmentY(0.5f);
			
			buttonPanel.add(buttonClose);
			buttonClose.setAlignmentX(0.5f);
			buttonClose.setAlignmentY(0.0f);
			
			p.add(buttonPanel);
			p.add(Box.createHorizontalStrut(8));
		}
		
		p.add(textLabel);
		
		// If buttons are present..
		if (buttonPrev != null && buttonNext != null)
		{
			// The previous and next buttons are added only as a pair; if just one of them is
			// given, neither is shown.
			p.add(Box.createHorizontalStrut(8));
			
			JPanel buttonPanel = PanelFactory.createEmptyPanel(0);
			buttonPanel.setOpaque(false);
			buttonPanel.setAlignmentY(0.5f);
			
			buttonPanel.add(buttonPrev);
			
			buttonPanel.add(PanelFactory.createFillerX());
			buttonPanel.add(buttonNext);
			
			p.add(buttonPanel);
			p.add(Box.createHorizontalStrut(8));
		}
		
		if (withIcon)
		{
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			iconLabel.setBackground(dbc);
			
			// Glue takes the spare space left by the fixed width set below, so the icon sits at
			// the right edge.
			p.add(Box.createHorizontalGlue());
			p.add(iconLabel);			
			p.add(Box.createHorizontalStrut(6));
			iconLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		// Determine width
		if (width <= 0)
			width = m_ControlPanelWidth;
		
		// Needs every child in place, because the preferred height depends on them. For example,
		// 20 px of content with width 0 gives 100 x 24. Setting all four sizes keeps a BoxLayout
		// parent from stretching or shrinking the bar.
		Dimension d = new Dimension(width, p.getPreferredSize().height + 4);
		p.setPreferredSize(d);
		p.setMaximumSize(d);
		p.setMinimumSize(d);
		p.setSize(d);
		
		return p;
	}
	
	// First-In, First Out
	private ArrayList<FiFoInfo> m_FiFo;
	/**
	 * Total height in px shared by all panels, set by setMaxSize; every available-height value is
	 * computed from it.
	 */
	private int m_MaxSize;
	/**
	 * Reserved height that getMaxAvailableForResize subtracts.
	 */
	private int m_ClosedSize;
	/**
	 * Indices of open panels in the order they were opened; closeLast moves an entry to the end.
	 */
	private LinkedList<Integer> m_Opened;
	/**
	 * Indices of closed panels; close adds each index at most once, and open removes it.
	 */
	private LinkedList<Integer> m_Closed;

	
	/**
	 * Holds one managed panel with its title bar, label and filler (shown while closed)
	 */
	class FiFoInfo
	{
		/**
		 * Set only by the listener-based addElement; a mouse press on it toggles the panel.
		 */
		Component panelTitlebar;
		Component panel;
		Component filler;
		JLabel label;
		JPanel labelPanel;
		/**
		 * Key that open, close and getPanel use. With duplicate indices only the first entry added
		 * is ever found.
		 */
		int index;
		/**
		 * getMaxAvailableForResize subtracts the preferred heights of visible panels whose flag is
		 * false.
		 */
		boolean resizable;
		public IPanelFiFoAction listener;

		public FiFoInfo()
		{
		}
	};

	/**
	 * Source of the indices handed out by the listener-based addElement. It starts at 1000000 and
	 * goes up on every addElement call of either kind, so indices the caller picks also advance
	 * it.
	 */
	private int m_NextNumber = 1000000;
	
	// Selects the icon variant used for the open/closed label
	public boolean m_IsDark;
	
	// Constructor
	public PanelFiFo()
	{
		this(false);
	}
	
	public PanelFiFo(boolean dark)
	{
		// Decides whether close and open show the negative arrows (light) or the plain ones
		// (dark).
		m_IsDark = dark;

		m_FiFo = new ArrayList<FiFoInfo>();
		m_Opened = new LinkedList<Integer>();
		m_Closed = new LinkedList<Integer>();
	}
	
	public void setMaxSize(int maxSize)
	{
		m_MaxSize = maxSize;
	}
	
	public void setClosedSize(int size)
	{
		m_ClosedSize = size;
	}
	
	/**
	 * Space left for resizable panels. For example, m_MaxSize 600, one visible fixed panel with
	 * preferred height 150, and m_ClosedSize 40 give 410. The result can be negative.
	 */
	public int getMaxAvailableForResize()
	{
		int sum = 0;
		
		for(FiFoInfo ff : m_FiFo)
		{
			if(ff.panel.isVisible() && ff.resizable == false)
				sum += ff.panel.getPreferredSize().height;
		}
		
		return (m_MaxSize - sum - m_ClosedSize);
	}
	
	public void addElement(int index, Component panel, JPanel labelPanel, int fillerSize, boolean resizable)
	{
		// The label is taken from labelPanel, and fillerSize is handed to createFillerPanel.
		addElement(index, panel, null, labelPanel, createFillerPanel(fillerSize), resizable);
	}

	public int addElement(int index, Component panel, JLabel label, JPanel fillerPanel, boolean resizable)
	{
		// Returns the caller's own index unchanged.
		return addElement(index, panel, label, null, fillerPanel, resizable);
	}
	
	/**
	 * @param index Index identifying the panel
	 * @param panel The panel we are inserting
	 * @param label A label associated with the panel, whose icon follows the open/closed state
	 * @param labelPanel Title panel; when given, its fourth component is used as the label
	 * @param fillerPanel Filler panel, which is shown once the panel is closed
	 */
	public int addElement(int index, Component panel, JLabel label, JPanel labelPanel, JPanel fillerPanel, boolean resizable)
	{
		FiFoInfo ffi = new FiFoInfo();
		ffi.panel = panel;
		ffi.label = label;
		ffi.labelPanel = labelPanel;
		
		// labelPanel must have a JLabel at position 3, otherwise the cast throws. getLabelPanel
		// produces that with a close button (the text label) or with no buttons but an icon (the
		// arrow label). That label replaces the label argument.
		if(labelPanel != null)
			ffi.label = (JLabel)labelPanel.getComponent(3);
		
		ffi.index = index;
		ffi.resizable = resizable;
		
		// The filler is only stored here; this class never adds it to a container.
		if(fillerPanel == null)
			ffi.filler = createFillerPanel(0);
		else
			ffi.filler = fillerPanel;

		m_FiFo.add(ffi);
		
		// Add but don't return!!
		m_NextNumber++;
		
		// Returns the index the caller passed, not the counter.
		return ffi.index;
	}

	
	/**
	 * Assigns the next counter value as the index and returns it; if a title bar is given, a mouse
	 * press on it toggles the panel.
	 */
	public int addElement(Component panel, Component panelTitlebar, JLabel label, JPanel fillerPanel, IPanelFiFoAction listener)
	{
		if(panel instanceof belsatec.ui.IPanelFiFoAction)
			System.out.println(" addElement : IPanelFiFoAction: " + panel);
		
		FiFoInfo ffi = new FiFoInfo();
		ffi.panel = panel;
		ffi.panelTitlebar = panelTitlebar;
		ffi.label = label;
		ffi.listener = listener;
		
		if(fillerPanel == null)
			ffi.filler = createFillerPanel(0);
		else
			ffi.filler = fillerPanel;
		
		// Get our number
		m_FiFo.add(ffi);
		
		final Component panelTitlebarFinal = panelTitlebar;
		final Component panelFinal = panel;
		
		// Captured by the mouse handler below, so each handler toggles only its own panel.
		int fifoIndex = m_NextNumber;
		ffi.index = fifoIndex;
		
		// label must be non-null, since its text is read here.
		System.out.println("PanelFifo::addElement index: " + fifoIndex + ", fifoSize: " + m_FiFo.size() + " label: " + label.getText());
		
		// Without a title bar no toggle handler is attached, and only open and close change the
		// panel.
		if(panelTitlebar != null){
			
			panelTitlebar.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent me)
				{		
					// Checks the panel's visibility, not the lists, so a panel hidden by other
					// code opens on the next click.
					if(panel.isVisible()){
						
						// close and update
						close(fifoIndex);

						
						// Both components are revalidated and repainted, so the layout picks up
						// the changed visibility of the panel and its filler.
						panelTitlebarFinal.revalidate();
						panelFinal.revalidate();
						
						panelTitlebarFinal.repaint();
						panelFinal.repaint();
						
					}
					else{
						
						// open and update
						open(fifoIndex);

						
						panelTitlebarFinal.revalidate();
						panelFinal.revalidate();
						
						panelTitlebarFinal.repaint();
						panelFinal.repaint();
						
					}
				}
			});
			
		}
		
		
		
		// The first call on a new instance, with no earlier addElement, returns 1000000 and leaves
		// the counter at 1000001.
		m_NextNumber++;
		
		return ffi.index;
	}

	public void close(int index)
	{
		FiFoInfo closedPanel = null;
		
		// Only the first entry with this index is changed. If no entry matches, nothing is hidden
		// but the resize notifications still go out.
		for(FiFoInfo ffi : m_FiFo)
		{
			if(ffi.index != index)
				continue;
			
			closedPanel = ffi;
			
			System.out.format("FiFo closed: (%d): panel: %s, title: %s\n", index, ffi.panel != null ? ffi.panel.toString() : "null", 
					ffi.panelTitlebar != null ? ffi.panelTitlebar.toString() : "null");

			// ffi.panel must be non-null here.
			ffi.panel.setVisible(false);
			ffi.filler.setVisible(true);
			
			// Light mode shows the negative of the down arrow; dark mode shows it as loaded.
			if(ffi.label != null)
			{
				if(m_IsDark == false)
					ffi.label.setIcon(UITools.getNegative(m_DownIcon));
				else
					ffi.label.setIcon(m_DownIcon);
			}
			
			if(m_Opened.contains(new Integer(index)))
				m_Opened.remove(new Integer(index));
			
			// The contains check keeps m_Closed free of duplicates, so getClosedSize counts each
			// panel once.
			if (!m_Closed.contains(new Integer(index)))
				m_Closed.add(new Integer(index));
			
			break;
		}

		// For example, m_MaxSize 600 with closed panels 120 and 80 px tall gives 400.
		int availHeight = m_MaxSize - getClosedSize();
		
		System.out.println("PanelFiFo: closed: before onContentResized, m_MaxSize :" + m_MaxSize + " getClosedSize():" + getClosedSize() + " getOpenSize():" + getOpenSize() +  " availHeight:" + availHeight);

		// Update resizables
		for (FiFoInfo ffi : m_FiFo) {
			// A panel that implements IPanelFiFoAction is told directly. Its separate listener is
			// told as well, unless it is the same object, which avoids a double call.
			if(ffi.panel != null && ffi.panel instanceof IPanelFiFoAction)
				((IPanelFiFoAction) ffi.panel).onContentResized(availHeight, m_MaxSize);
			if(ffi.listener != null && ffi.listener != ffi.panel)
				ffi.listener.onContentResized(availHeight, m_MaxSize);
		}
		
		System.out.println("PanelFiFo: closed: after onContentResized, m_MaxSize :" + m_MaxSize + " getClosedSize():" + getClosedSize() + " getOpenSize():" + getOpenSize() +  " availHeight:" + availHeight);
		
		// The toggled panel's listener gets onPanelActivated after every entry has been resized,
		// even when the panel was just closed.
		if(closedPanel != null && closedPanel.listener != null)
			closedPanel.listener.onPanelActivated(availHeight, m_MaxSize);

	}

	public void closeAll()
	{
		for(FiFoInfo ffi : m_FiFo)
		{
			// Each close runs a full round of notifications, so n panels give n rounds.
			close(ffi.index);
		}
	}

	/**
	 * Moves an open panel to the end of the list of open panels.
	 */
	public void closeLast(int index)
	{
		Integer ind = new Integer(index);
		
		// Has no effect on an index that is not open and leaves visibility unchanged. For example,
		// [5, 7, 9] with closeLast(5) becomes [7, 9, 5].
		if(m_Opened.contains(ind))
		{
			m_Opened.remove(ind);
			m_Opened.add(new Integer(index));
		}
	}
	
	public void open(int index)
	{
		FiFoInfo openPanel = null;
		
		// Mirrors close. Only the first match is changed; an unknown index skips the changes but
		// still notifies.
		for(FiFoInfo ffi : m_FiFo)
		{
			if(ffi.index != index)
				continue;
			
			openPanel = ffi;
			
			System.out.format("FiFo open: (%d): panel: %s, title: %s\n", index, ffi.panel != null ? ffi.panel.toString() : "null", 
					ffi.panelTitlebar != null ? ffi.panelTitlebar.toString() : "null");
			
			ffi.panel.setVisible(true);
			ffi.filler.setVisible(false);
			
			if(ffi.label != null)
			{
				if(m_IsDark == false)
					ffi.label.setIcon(UITools.getNegative(m_UpIcon));
				else
					ffi.label.setIcon(m_UpIcon);
			}
			
			// Keeps m_Opened free of duplicates.
			if(!m_Opened.contains(new Integer(index)))
				m_Opened.add(new Integer(index));
			
			if(m_Closed.contains(new Integer(index)))
				m_Closed.remove(new Integer(index));
			
			System.out.format("FiFo opened idx: %d, closedSize: %d, maxSize: %d, getCloseSize: %d, getOpenSize: %d \n", index, m_ClosedSize, m_MaxSize, getClosedSize(),
					getOpenSize());
			
			break;
		}
		
		// Update resizables
		int availHeight = m_MaxSize - getClosedSize();
		
		System.out.println("PanelFiFo: open: before onContentResized, m_MaxSize :" + m_MaxSize + " getClosedSize():" + getClosedSize() + " getOpenSize():" + getOpenSize() +  " availHeight:" + availHeight);
		
		// Unlike close, only registered listeners are notified here; panels that implement
		// IPanelFiFoAction are not called directly.
		for (FiFoInfo ffi : m_FiFo)
		{
			if (ffi != null && ffi.listener != null)
				ffi.listener.onContentResized(availHeight, m_MaxSize);
		}
		
		if(openPanel != null && openPanel.listener != null)
			openPanel.listener.onPanelActivated(availHeight, m_MaxSize);
		
	}
	
	public int getPanelCount()
	{
		// Guard for a null list; the constructors always create it.
		if(m_FiFo == null)
			return 0;
		
		return m_FiFo.size();
	}

	/**
	 * Walks all entries, not the open list, and sums the current heights of visible panels,
	 * including panels that were never opened or closed.
	 */
	public int getCurrentSize()
	{
		int sum = 0;
		
		// Summarize open panels
		for(FiFoInfo ff : m_FiFo)
		{
			if(ff.panel.isVisible())
				sum += ff.panel.getSize().height;
		}
		
		return sum;
	}
	
	/**
	 * Returns current size of all closed panels (not titlebars!) combined
	 */
	public int getClosedSize()
	{
		// Uses current sizes, not preferred sizes, and skips indices that no longer match an
		// entry.
		int sum = 0;

		// Summarize closed panels
		for(Integer idx : m_Closed)
		{
			FiFoInfo ff = getPanel(idx);

			if(ff != null)
				sum += ff.panel.getSize().height;
		}

		return sum;
	}
	
	/**
	 * Returns preferred size of all open panels (not titlebars!) combined
	 */
	public int getOpenSize()
	{
		// Uses preferred heights and counts an index only while its panel is still visible.
		int sum = 0;

		// Summarize open panels
		for(Integer idx : m_Opened)
		{
			FiFoInfo ff = getPanel(idx);

			if(ff != null && ff.panel.isVisible())
				sum += ff.panel.getPreferredSize().height;
		}

		return sum;
	}
	
	/**
	 * Returns the panel for a given index, or null if there is none
	 */
	public FiFoInfo getPanel(int panelIndex)
	{
		// Linear search that returns the first match, so with duplicate indices the earlier entry
		// is returned.
		for(FiFoInfo ff : m_FiFo)
		{
			if(ff.index == panelIndex)
				return ff;
		}
		
		return null;
	}
}
