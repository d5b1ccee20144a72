package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;

/** User interface helpers. */
public class UITools {

	public static final Color DEFAULT_BACKGROUND_COLOR = LAFConstants.BACKGROUND;
	/** Buttons in a row of the vertical toolbars. */
	public static final int DEFAULT_BUTTONS_PER_ROW = 6;

	/** Layouts for narrow (X) or low (Y) screens. */
	private static boolean m_bSmallXMode = false;
	private static boolean m_bSmallYMode = false;

	public static boolean isInSmallXMode() {
		return m_bSmallXMode;
	}

	public static void setSmallXMode(boolean bSmall) {
		m_bSmallXMode = bSmall;
	}

	public static boolean isInSmallYMode() {
		return m_bSmallYMode;
	}

	public static void setSmallYMode(boolean bSmall) {
		m_bSmallYMode = bSmall;
	}

	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/** True when running as the Smile Design standalone program (-Drx.is_smiledesign_standalone=true). */
	public static boolean isSmileDesignStandalone() {
		return Boolean.getBoolean("rx.is_smiledesign_standalone");
	}

	private static GraphicsConfiguration getConfiguration(Component c) {
		if (c != null && c.getGraphicsConfiguration() != null)
			return c.getGraphicsConfiguration();
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	/** The size of the screen the frame is on (the main screen for null). */
	public static Dimension getScreenSize(Frame frame) {
		return getConfiguration(frame).getBounds().getSize();
	}

	/** The screen size less the task bars and menu bars of the system. */
	public static Dimension getUsableScreenSize(Frame frame) {
		GraphicsConfiguration gc = getConfiguration(frame);
		Rectangle bounds = gc.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Dimension(bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
	}

	/** Places the window over the middle of the component, kept on the screen. */
	public static void centerOnComponent(Component parent, Window window) {
		if (parent == null || !parent.isShowing()) {
			window.setLocationRelativeTo(null);
			return;
		}
		Point p = parent.getLocationOnScreen();
		Rectangle screen = getConfiguration(parent).getBounds();
		int x = p.x + (parent.getWidth() - window.getWidth()) / 2;
		int y = p.y + (parent.getHeight() - window.getHeight()) / 2;
		x = Math.max(screen.x, Math.min(x, screen.x + screen.width - window.getWidth()));
		y = Math.max(screen.y, Math.min(y, screen.y + screen.height - window.getHeight()));
		window.setLocation(x, y);
	}

	/** The width in pixels of the text in the font. */
	public static int calculateStringLength(String text, Font font) {
		return new JLabel().getFontMetrics(font).stringWidth(text);
	}

	/** True when a modal dialog of the program is on the screen. */
	public static boolean isModalDialogShowing() {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing())
				return true;
		}
		return false;
	}

	/** The panel between two 4 px struts, in a transparent panel aligned as the panel. */
	public static JPanel wrapInStrutPanel(JPanel panel) {
		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
		wrapper.setOpaque(false);
		wrapper.setAlignmentX(panel.getAlignmentX());
		wrapper.setAlignmentY(panel.getAlignmentY());
		wrapper.add(Box.createHorizontalStrut(4));
		wrapper.add(panel);
		wrapper.add(Box.createHorizontalStrut(4));
		return wrapper;
	}

	/**
	 * A toolbar button: the icon, the rollover icon, the tooltip and text; bToggle makes a toggle
	 * button. The tracking name is the button's name.
	 */
	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon rolloverIcon, String tooltip,
			boolean bToggle, String text, String trackingName) {
		AbstractButton button = bToggle ? new JToggleButton(action) : new JButton(action);
		button.setIcon(icon);
		button.setRolloverIcon(rolloverIcon);
		button.setSelectedIcon(rolloverIcon);
		button.setToolTipText(tooltip);
		button.setText(text);
		button.setName(trackingName);
		button.setVerticalTextPosition(AbstractButton.BOTTOM);
		button.setHorizontalTextPosition(AbstractButton.CENTER);
		button.setFocusPainted(false);
		return button;
	}

	/** An icon-only button of a fixed size, with its rollover and pressed icons. */
	public static JButton createButton(AbstractAction action, ImageIcon icon, ImageIcon rolloverIcon, ImageIcon pressedIcon,
			String tooltip, String trackingName, Dimension size) {
		JButton button = new JButton(action);
		button.setIcon(icon);
		button.setRolloverIcon(rolloverIcon);
		button.setPressedIcon(pressedIcon);
		button.setToolTipText(tooltip);
		button.setName(trackingName);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setBorder(BorderFactory.createEmptyBorder());
		LayoutTools.setComponentSize(button, size.width, size.height);
		return button;
	}

	/** As the 11-argument form, asking before a save overwrites a file. */
	public static File[] openFileChooser(Component parent, FileFilter filter, File folder, String title, String approveText,
			boolean bMultiSelection, boolean bOpen, boolean bDirectoriesOnly, boolean bFilesAndDirectories, boolean bAcceptAll) {
		return openFileChooser(parent, filter, folder, title, approveText, bMultiSelection, bOpen, bDirectoriesOnly,
				bFilesAndDirectories, bAcceptAll, true);
	}

	/**
	 * Lets the user pick files: an open dialog (bOpen) or a save dialog, starting in the folder.
	 * bAcceptAll keeps the "all files" choice next to the filter. Returns null when cancelled.
	 */
	public static File[] openFileChooser(Component parent, FileFilter filter, File folder, String title, String approveText,
			boolean bMultiSelection, boolean bOpen, boolean bDirectoriesOnly, boolean bFilesAndDirectories, boolean bAcceptAll,
			boolean bConfirmOverwrite) {
		JFileChooser chooser = new JFileChooser(folder);
		if (title != null)
			chooser.setDialogTitle(title);
		chooser.setMultiSelectionEnabled(bMultiSelection);
		if (bDirectoriesOnly)
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		else if (bFilesAndDirectories)
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setAcceptAllFileFilterUsed(bAcceptAll || filter == null);
		if (filter != null)
			chooser.setFileFilter(filter);
		int ret;
		if (approveText != null)
			ret = chooser.showDialog(parent, approveText);
		else if (bOpen)
			ret = chooser.showOpenDialog(parent);
		else
			ret = chooser.showSaveDialog(parent);
		if (ret != JFileChooser.APPROVE_OPTION)
			return null;
		File[] files = bMultiSelection ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
		if (!bOpen && bConfirmOverwrite && files.length == 1 && files[0].exists()
				&& JOptionPane.showConfirmDialog(parent, RxText.Q_FILE_EXISTS_OVERWRITE, title, JOptionPane.YES_NO_OPTION)
						!= JOptionPane.YES_OPTION)
			return null;
		return files;
	}

	/** Switches to the program's own look and feel. */
	public static void setRomexisLookAndFeel() {
		try {
			UIManager.setLookAndFeel(new RomexisLookAndFeel());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cannot set the look and feel: " + e);
		}
	}

	/** Switches to the platform's look and feel, e.g. for its native file dialogs. */
	public static void setSystemLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cannot set the system look and feel: " + e);
		}
	}

	/** The icon with its colours inverted and its transparency kept. */
	public static ImageIcon getNegative(ImageIcon icon) {
		int w = Math.max(1, icon.getIconWidth()), h = Math.max(1, icon.getIconHeight());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = img.getRGB(x, y);
				img.setRGB(x, y, (argb & 0xff000000) | (~argb & 0x00ffffff));
			}
		}
		return new ImageIcon(img);
	}
}
