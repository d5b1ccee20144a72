/*
 * Shows the project's photos as a single wrapping row of thumbnails under an optional import
 * panel. updateUI rebuilds the list model from every shell of the project: each face photo, then
 * the intraoral photos filed under its id, then any of the shell's other photos not yet listed. A
 * user selection finds the shell holding the photo and asks the project to open it there. The
 * m_Updating flag mutes the selection listener while the code itself clears or selects rows, so
 * those changes open nothing. A right-click menu sends deactivate or assign requests to the
 * project's UI.
 */
package renvitec.smiledesign.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.imodule.IRxApplication;
import renvitec.smiledesign.Project;
import renvitec.smiledesign.Shell;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import sellemex.types.CDecodedImage;

/**
 * The workspace's photo list: the import tasks above the thumbnails of the project's photos (each
 * face photo followed by its intraoral photos). A click opens the photo's design; the context
 * menu deactivates a photo or assigns it to the open design.
 */
public class SmileDesignImageList {

	private final IRxApplication m_App;
	private final JPanel m_Panel = new JPanel(new BorderLayout());
	private final DefaultListModel<LayerImage> m_Model = new DefaultListModel<>();
	/**
	 * The list shows m_Model directly, so clearing or filling the model redraws the thumbnails.
	 */
	private final JList<LayerImage> m_List = new JList<>(m_Model);
	private Project m_Project;
	/**
	 * While true, selection changes do not reach onSelect.
	 */
	private boolean m_Updating = false;

	public SmileDesignImageList(IRxApplication app, JPanel importTaskPanel) {
		m_App = app;
		m_Panel.setOpaque(false);
		if (importTaskPanel != null)
			m_Panel.add(importTaskPanel, BorderLayout.NORTH);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// one row of thumbnails above the design
		m_List.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		m_List.setVisibleRowCount(1);
		// Caps the panel's height at 200 pixels while its width may grow freely.
		m_Panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
		m_List.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				LayerImage li = (LayerImage) value;
				// A photo without a thumbnail is shown with text only.
				BufferedImage thumb = li.getDecodedImage().getImageThumbnail();
				l.setIcon(thumb != null ? new ImageIcon(thumb) : null);
				// Type 0 is labelled as a face photo; every other type is labelled intraoral and
				// indented by two spaces.
				l.setText(li.getType() == 0 ? "Face " + li.getId() : "  Intraoral " + li.getId());
				return l;
			}
		});
		m_List.addListSelectionListener(e -> {
			// Ignores the interim events of a drag and any change made while m_Updating is set.
			if (!e.getValueIsAdjusting() && !m_Updating)
				onSelect(m_List.getSelectedValue());
		});
		m_List.addMouseListener(new MouseAdapter() {
			// Both press and release are checked because Swing reports the popup trigger on press
			// on some platforms and on release on others.
			@Override
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});
		JScrollPane sp = new JScrollPane(m_List);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.getViewport().setBackground(Color.DARK_GRAY);
		m_List.setBackground(Color.DARK_GRAY);
		m_List.setForeground(Color.WHITE);
		m_Panel.add(sp, BorderLayout.CENTER);
	}

	public JPanel getPanel() {
		return m_Panel;
	}

	public void setProject(Project project) {
		m_Project = project;
		updateUI();
	}

	/**
	 * Returns the first shell whose photos contain li, checked by a linear search, or null when
	 * there is no project or no shell holds it.
	 */
	private Shell shellOf(LayerImage li) {
		if (m_Project == null)
			return null;
		for (IShell s : m_Project.getItems())
			if (((Shell) s).getImages().contains(li))
				return (Shell) s;
		return null;
	}

	private void onSelect(LayerImage li) {
		// A cleared selection or a photo that no shell holds opens nothing.
		Shell shell = li != null ? shellOf(li) : null;
		if (shell != null)
			m_Project.onSelectImage(shell, li);
	}

	private void popup(MouseEvent e) {
		// Only a popup trigger is handled, and only while a project and its UI exist.
		if (!e.isPopupTrigger() || m_Project == null || m_Project.getUI() == null)
			return;
		// locationToIndex gives -1 for an empty list, and otherwise the nearest cell even when the
		// click misses every cell.
		int index = m_List.locationToIndex(e.getPoint());
		if (index < 0)
			return;
		LayerImage li = m_Model.get(index);
		Shell shell = shellOf(li);
		JPopupMenu menu = new JPopupMenu();
		JMenuItem deactivate = new JMenuItem("Deactivate");
		deactivate.addActionListener(a -> m_Project.getUI().onDeactivateImage(shell, li));
		menu.add(deactivate);
		JMenuItem assign = new JMenuItem("Assign to the open design");
		// The photo is assigned to the project's current shell, not to the shell it lies in.
		assign.addActionListener(a -> m_Project.getUI().onAssignPhoto(m_Project.getShell(), li));
		menu.add(assign);
		menu.show(m_List, e.getX(), e.getY());
	}

	/** Shows the project's photos anew, keeping the selection. */
	public void updateUI() {
		m_Updating = true;
		// The selection is read before the model is cleared; it is restored below only if that
		// photo is listed again.
		LayerImage sel = m_List.getSelectedValue();
		m_Model.clear();
		if (m_Project != null)
			for (IShell s : m_Project.getItems()) {
				Shell shell = (Shell) s;
				for (LayerImage face : shell.getFaceImages()) {
					m_Model.addElement(face);
					for (LayerImage intra : shell.getIntraImages(face.getId()))
						m_Model.addElement(intra);
				}
				// Appends photos that are neither listed faces nor their intraorals, so every
				// photo of a shell is shown; contains skips ones already added.
				for (IImage img : shell.getImages())
					if (!m_Model.contains(img))
						m_Model.addElement((LayerImage) img);
			}
		if (sel != null && m_Model.contains(sel))
			m_List.setSelectedValue(sel, true);
		m_Updating = false;
		m_Panel.revalidate();
		m_Panel.repaint();
	}

	/** Selects the thumbnail of that photo without opening it again. */
	public void setSelectedWithImage(CDecodedImage cdimage) {
		m_Updating = true;
		updateUI();
		// updateUI clears the flag when it ends, so it is set again before selecting.
		m_Updating = true;
		// Every row with a matching id is selected in turn, so the last match stays selected.
		for (int i = 0; i < m_Model.size(); i++)
			if (m_Model.get(i).getId() == cdimage.getImageID())
				m_List.setSelectedIndex(i);
		m_Updating = false;
	}

	/** Redraws the selected photo's thumbnail. */
	public void updateSelectedImage() {
		m_List.repaint();
	}

	public void repaint() {
		m_List.repaint();
	}

	public void cleanup() {
		// Clearing the model fires selection changes, which the flag keeps from reaching onSelect.
		m_Updating = true;
		m_Model.clear();
		m_Updating = false;
		m_Project = null;
	}
}
