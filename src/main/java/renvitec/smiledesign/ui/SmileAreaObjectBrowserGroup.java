/*
 * Keeps its own whitening and upper lip shadow values (0..100) and the eye state, and rebuilds the
 * two slider rows from them in updateContent. The rows exist only while the shell has a smile
 * area; otherwise the group is hidden. Slider moves, the eye button and delete go back to
 * SmileDesignUI, and the workspace pushes values in through the setters, which rebuild.
 */
package renvitec.smiledesign.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.ui.ObjectSelectionElement;
import renvitec.ui.ObjectSelectionGroup;
import romexis_laf.LAFConstants;

/** The "Smile area" group of the object browser: show, delete, whitening and upper lip shadow. */
public class SmileAreaObjectBrowserGroup extends ObjectSelectionGroup {

	private final SmileDesignUI m_UI;
	/**
	 * Starting values until the workspace or the user sets others: full whitening and no lip
	 * shadow.
	 */
	private int m_Whitening = 100;
	private int m_UpperLipShadow = 0;
	private boolean m_EyeSelected = true;
	private JPanel m_ObjectBrowserPanel;

	public SmileAreaObjectBrowserGroup(SmileDesignUI smileDesignUI) {
		super(smileDesignUI.getMainImageFrame().getMainFrame(), smileDesignUI.getMainImageFrame().getToolsHolderPanelWidth(), Color.WHITE, false);
		m_UI = smileDesignUI;
	}

	@Override
	protected void createToolPanels() {
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, false);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.setHeaderGradient(false);
		m_ToolElement.createToolPanel("Smile area");
		// Delete acts at once, without a confirmation question.
		m_ToolElement.setAskDeleteConfirmation(false);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);
		updateContent();
	}

	public void createObjectBrowserGroup() {
		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(getBasePanel());
		m_ObjectBrowserPanel.setOpaque(false);
		m_ObjectBrowserPanel.setAlignmentX(0.5f);
		m_ObjectBrowserPanel.setBorder(BorderFactory.createEmptyBorder());
		updateContent();
	}

	@Override
	public Color getColumnBackgroudColor() {
		return LAFConstants.GREY1;
	}

	@Override
	public Color getHeaderBackgroudColor() {
		return LAFConstants.GREY0;
	}

	/** Shows the sliders while the shell has a smile area, else hides the group. */
	public void updateContent() {
		// A fresh map each call drops the old rows, so rebuilding does not duplicate them.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		// Needs the UI, its shell and the shell's smile area all non-null; any null hides the
		// group.
		boolean present = m_UI != null && m_UI.getShell() != null && m_UI.getShell().getSmileArea() != null;
		if (m_ToolPanel != null)
			m_ToolPanel.setVisible(present);
		if (m_BasePanel != null) {
			m_BasePanel.setVisible(present);
			m_BasePanel.revalidate();
			m_BasePanel.repaint();
		}
		if (!present) {
			// With no smile area, the layout is built from the empty map, leaving no rows.
			updateElements(false, false);
			return;
		}
		if (m_ToolElement != null)
			m_ToolElement.setEyeSelected(m_EyeSelected);
		ObjectSelectionElement se0 = new ObjectSelectionElement(this, m_MaxWidth, false);
		se0.setPadding(16, 5, 16, 5);
		// Slider id 0 is whitening and id 1 the upper lip shadow; sliderValueChanged uses the same
		// ids.
		se0.createImageSliderElementPanel(0, ResImg.loadIcon("i_slider_whitening_20.png", false), 0, 100, m_Whitening, 3, "Whitening", "Whitening", null, 1.0);
		addElement("default", se0);
		ObjectSelectionElement se1 = new ObjectSelectionElement(this, m_MaxWidth, false);
		se1.setPadding(16, 5, 16, 5);
		se1.createImageSliderElementPanel(1, ResImg.loadIcon("i_slider_shadow_20.png", false), 0, 100, m_UpperLipShadow, 3, "Upper lip shadow", "Upper lip shadow", null, 1.0);
		addElement("default", se1);
		updateElements(false, false);
	}

	/**
	 * Stores the value before the rebuild so the new slider starts at it.
	 */
	public void setWhiteningValue(int val) {
		m_Whitening = val;
		updateContent();
	}

	public void setUpperLipShadowSliderValue(int val) {
		m_UpperLipShadow = val;
		updateContent();
	}

	/**
	 * Changes only the header button; SmileDesignUI is not told.
	 */
	public void setEyeButtonSelected(boolean selected) {
		m_EyeSelected = selected;
		if (m_ToolElement != null)
			m_ToolElement.setEyeSelected(selected);
	}

	/** The workspace removed the smile area: the group hides. */
	public void deleteSmileArea() {
		// updateContent rechecks the smile area, so once the shell has none the group hides.
		updateContent();
	}

	@Override
	public void sliderValueChanged(int id, int val) {
		// Stores the value and forwards it without rebuilding; ids other than 0 and 1 change
		// nothing.
		switch (id) {
		case 0:
			m_Whitening = val;
			m_UI.setWhiteningSliderValue(val);
			break;
		case 1:
			m_UpperLipShadow = val;
			m_UI.setUpperLipShadowSliderValue(val);
			break;
		}
	}

	@Override
	public void eyeSelected(boolean selected) {
		m_EyeSelected = selected;
		m_UI.showSmile(selected);
	}

	@Override
	public void deleteSelected() {
		m_UI.deleteSmileArea();
		// Rechecks the smile area after the delete so the group hides once it is gone.
		updateContent();
	}

	@Override
	public void deleteElement(int elementId, int elementType) {
		// Element ids and types are ignored; any element delete removes the whole smile area.
		deleteSelected();
	}
}
