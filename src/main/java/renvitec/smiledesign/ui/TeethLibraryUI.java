/*
 * A single shared library, made on first use, whose list model holds the five default teeth sets,
 * built from types 0..4 when it is made, and the stored sets added later with type -1. m_Selected
 * holds the current set, starting with the first default. createTeethListDialog puts a JList on
 * that same model, so sets added later appear in any open dialog; a user pick updates m_Selected
 * and tells every listener. setSelectedItem changes the selection without telling the listeners.
 * Each set's icon is drawn on its first display and kept on the element.
 */
package renvitec.smiledesign.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import renvitec.smiledesign.SetRenderingHints;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.TeethLibraryDefault;
import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;

/**
 * The teeth library shared by the workspace: the five default teeth sets and the sets added to
 * it; picking one tells the listeners.
 */
public class TeethLibraryUI {

	/** One teeth set of the library: a default set (type 0..4) or a stored one (type -1). */
	public static class TeethLibraryElement {
		public String title;
		/**
		 * The set's id: the string form of its teeth holder's UUID, matched by setSelectedItem.
		 */
		public String shapeId;
		public int type;
		public TeethHolder teeth;
		/**
		 * The icon drawn on first display; later renders reuse it.
		 */
		private ImageIcon m_Icon;

		public TeethLibraryElement(String title, String shapeId, int type, TeethHolder teeth) {
			this.title = title;
			this.shapeId = shapeId;
			this.type = type;
			this.teeth = teeth;
		}

		@Override
		public String toString() {
			// The list renderer shows this text beside the icon.
			return title;
		}
	}

	/**
	 * The index into this array is the type given to createDefaultList, so the order fixes which
	 * title goes with which default shape.
	 */
	private static final String[] DEFAULT_TITLES = { ResImg.L_STANDARD, "Triangular", "Oval", "Rectangular", "Square" };
	private static TeethLibraryUI s_Instance;

	private final DefaultListModel<TeethLibraryElement> m_Elements = new DefaultListModel<>();
	private final ArrayList<ITeethLibrarySelectionListener> m_Listeners = new ArrayList<>();
	private TeethLibraryElement m_Selected;
	private TeethSelectionListDialog m_Dialog;
	private IRxApplication m_App;
	private Frame m_Frame;

	private TeethLibraryUI() {
		for (int type = 0; type < DEFAULT_TITLES.length; type++) {
			TeethHolder th = new TeethHolder(null);
			th.createDefaultList(type);
			// The new holder is given null and fills itself with the default teeth of that type.
			m_Elements.addElement(new TeethLibraryElement(DEFAULT_TITLES[type], th.getTeethUUID().toString(), type, th));
		}
		// The first default set is selected until something else is picked.
		m_Selected = m_Elements.get(0);
	}

	public static TeethLibraryUI getInstance() {
		// Made on the first call; later calls return the same library.
		if (s_Instance == null)
			s_Instance = new TeethLibraryUI();
		return s_Instance;
	}

	public static void hideLibrary() {
		// Does nothing when the library was never made.
		if (s_Instance != null)
			s_Instance.hide();
	}

	public void setApp(IRxApplication app) {
		m_App = app;
	}

	public void setFrame(Frame frame) {
		m_Frame = frame;
	}

	/** Adds a stored teeth set (its teeth UUID is its id). */
	public void addItem(String title, TeethHolder th) {
		// Type -1 marks a stored set, as distinct from the defaults' 0..4.
		m_Elements.addElement(new TeethLibraryElement(title, th.getTeethUUID().toString(), -1, th));
	}

	public void addActionListener(ITeethLibrarySelectionListener listener) {
		m_Listeners.add(listener);
	}

	/** The type of the selected set: 0..4 a default set, -1 a stored one. */
	public int getSelectedTeethType() {
		// With no selection the standard style is reported.
		return m_Selected != null ? m_Selected.type : TeethLibraryDefault.STYLE_STANDARD;
	}

	/** The teeth of the selected set. */
	public TeethHolder getSelectedItem() {
		return m_Selected != null ? m_Selected.teeth : null;
	}

	/** Selects the set with that id, when the library has it. */
	public void setSelectedItem(String shapeId) {
		// Scans every set; with no match the selection stays, with several the last one wins;
		// listeners and any open list are not updated.
		for (int i = 0; i < m_Elements.size(); i++)
			if (m_Elements.get(i).shapeId.equals(shapeId))
				m_Selected = m_Elements.get(i);
	}

	/** The library's window over the frame given by setFrame. */
	public TeethSelectionListDialog createTeethListDialog(boolean modeless) {
		// The list shares m_Elements, so addItem after this call still shows up in the list.
		JList<TeethLibraryElement> list = new JList<>(m_Elements);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, selected, focus);
				TeethLibraryElement el = (TeethLibraryElement) value;
				// Draws the icon once per element; the drawing copies the teeth, so the set itself
				// is unchanged.
				if (el.m_Icon == null)
					el.m_Icon = new ImageIcon(teethIcon(el.teeth));
				label.setIcon(el.m_Icon);
				return label;
			}
		});
		// Set before the listener is added, so preselecting the current set notifies no one.
		list.setSelectedValue(m_Selected, true);
		list.addListSelectionListener(e -> {
			if (e.getValueIsAdjusting() || list.getSelectedValue() == null)
				return;
			m_Selected = list.getSelectedValue();
			// Walks a copy of the listener list, so a listener may add listeners while being told.
			for (ITeethLibrarySelectionListener l : new ArrayList<>(m_Listeners))
				l.onSelected(m_Selected);
		});
		// Each call makes a new dialog; m_Dialog keeps only the latest one, which is the one hide
		// closes.
		m_Dialog = new TeethSelectionListDialog(m_Frame, list, modeless);
		return m_Dialog;
	}

	public void hide() {
		if (m_Dialog != null)
			m_Dialog.setVisible(false);
	}

	/** The visible teeth of th drawn into a 160x60 icon. */
	private static BufferedImage teethIcon(TeethHolder th) {
		BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_ARGB);
		if (th == null || th.getTeeth().isEmpty())
			return img;
		// The transparency, scale and outline set below are applied to this copy, not to the
		// library's holder.
		th = th.copy();
		Rectangle b = th.getBoundsTeeth();
		// Fits the teeth bounds into 150x50, keeping a 5-pixel margin on each side of the 160x60
		// icon; Math.max(1, …) avoids dividing by zero for a flat bounds. Bounds of 300x40 give
		// min(0.5, 1.25) = 0.5.
		double f = Math.min(150.0 / Math.max(1, b.width), 50.0 / Math.max(1, b.height));
		Graphics2D g = img.createGraphics();
		SetRenderingHints.setRenderingHints(g);
		// Moves the bounds' centre to the icon centre (80, 30): with centre (200, 100) and f =
		// 0.5, the shift is (80 - 100, 30 - 50) = (-20, -20).
		g.translate(80 - b.getCenterX() * f, 30 - b.getCenterY() * f);
		g.scale(f, f);
		th.setTransparency(0);
		th.setViewScale(f);
		th.setOutlineStyle(Color.DARK_GRAY);
		th.drawSimpleShapeStyle(g, null, true);
		g.dispose();
		return img;
	}
}
