/*
 * Keeps its own copies of five slider values (0..100) and the eye state, and rebuilds the slider
 * rows from them in updateContent whenever the shell changes or the workspace sets a value. The
 * rows exist only while the shell has a teeth holder; otherwise the group is hidden and holds no
 * rows. A user's slider move comes back through sliderValueChanged, which stores the value by
 * slider id and passes it to SmileDesignUI without rebuilding. The eye and delete buttons in the
 * header pass straight to SmileDesignUI.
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

/** The "Teeth" group of the object browser: show, delete and the look sliders of the teeth silhouette. */
public class SilhuetteObjectBrowserGroup extends ObjectSelectionGroup {

	private final SmileDesignUI m_UI;
	/**
	 * The starting slider values, shown until the workspace or the user sets others; each lies in
	 * the sliders' 0..100 range.
	 */
	private int m_Transparency = 50;
	private int m_SimTransparency = 0;
	private int m_SimTemp = 50;
	private int m_Highlights = 100;
	private int m_Brightness = 30;
	/**
	 * Remembered so the header's eye button shows the same state after each rebuild.
	 */
	private boolean m_EyeSelected = true;
	private JPanel m_ObjectBrowserPanel;

	public SilhuetteObjectBrowserGroup(SmileDesignUI smileDesignUI) {
		// The group takes the main frame, uses the tool holder's width as its maximum width, and
		// has a white background.
		super(smileDesignUI.getMainImageFrame().getMainFrame(), smileDesignUI.getMainImageFrame().getToolsHolderPanelWidth(), Color.WHITE, false);
		m_UI = smileDesignUI;
	}

	@Override
	protected void createToolPanels() {
		// The header element carries only the delete and eye buttons; it has no color button and
		// no check box.
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, false);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.setHeaderGradient(false);
		m_ToolElement.createToolPanel("Teeth");
		// Delete acts at once, without a confirmation question.
		m_ToolElement.setAskDeleteConfirmation(false);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);
		// Runs the visibility check right away, so a shell without teeth starts with the group
		// hidden.
		updateContent();
	}

	public void createObjectBrowserGroup() {
		// Wraps the group's base panel in a vertical, centred, borderless panel.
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

	/** Shows the sliders while the shell has a teeth silhouette, else hides the group. */
	public void updateContent() {
		// A fresh map on each call drops the previous slider rows, so repeated calls do not stack
		// duplicate rows.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		// Needs the UI, its shell and the shell's teeth holder all non-null; any null hides the
		// group.
		boolean present = m_UI != null && m_UI.getShell() != null && m_UI.getShell().getTeethHolder() != null;
		// Skips panels that are still null.
		if (m_ToolPanel != null)
			m_ToolPanel.setVisible(present);
		if (m_BasePanel != null) {
			m_BasePanel.setVisible(present);
			m_BasePanel.revalidate();
			m_BasePanel.repaint();
		}
		if (!present) {
			// With no teeth, the elements are laid out from the empty map, which leaves no slider
			// rows.
			updateElements(false, false);
			return;
		}
		if (m_ToolElement != null)
			m_ToolElement.setEyeSelected(m_EyeSelected);
		// Each slider's first argument is its id, the same number sliderValueChanged switches on;
		// all five run 0..100 from the stored value.
		ObjectSelectionElement se0 = new ObjectSelectionElement(this, m_MaxWidth, false);
		se0.setPadding(16, 5, 16, 5);
		se0.createImageSliderElementPanel(0, ResImg.loadIcon("i_slider_transparency_20.png", false), 0, 100, m_Transparency, 3, "Teeth transparency", "Teeth transparency", null, 1.0);
		addElement("default", se0);
		ObjectSelectionElement se1 = new ObjectSelectionElement(this, m_MaxWidth, false);
		se1.setPadding(16, 5, 16, 5);
		se1.createImageSliderElementPanel(1, ResImg.loadIcon("i_slider_transparency_20.png", false), 0, 100, m_SimTransparency, 3, "Simulation transparency", "Simulation transparency", null, 1.0);
		addElement("default", se1);
		ObjectSelectionElement se2 = new ObjectSelectionElement(this, m_MaxWidth, false);
		se2.setPadding(16, 5, 16, 5);
		se2.createImageSliderElementPanel(2, ResImg.loadIcon("i_slider_color_20.png", false), 0, 100, m_SimTemp, 3, "Simulation color", "Simulation color", null, 1.0);
		addElement("default", se2);
		ObjectSelectionElement se3 = new ObjectSelectionElement(this, m_MaxWidth, false);
		se3.setPadding(16, 5, 16, 5);
		se3.createImageSliderElementPanel(3, ResImg.loadIcon("i_slider_highlights_20.png", false), 0, 100, m_Highlights, 3, "Highlights", "Highlights", null, 1.0);
		addElement("default", se3);
		ObjectSelectionElement se4 = new ObjectSelectionElement(this, m_MaxWidth, false);
		se4.setPadding(16, 5, 16, 5);
		se4.createImageSliderElementPanel(4, ResImg.loadIcon("i_slider_brightness_20.png", false), 0, 100, m_Brightness, 3, "Brightness", "Brightness", null, 1.0);
		addElement("default", se4);
		// Lays out the five rows just added under the "default" group.
		updateElements(false, false);
	}

	/**
	 * Used by the workspace to mirror a value; storing it first lets the rebuild show it on the
	 * new slider.
	 */
	public void setTransparencySliderValue(int val) {
		m_Transparency = val;
		updateContent();
	}

	public void setSimTransparencySliderValue(int val) {
		m_SimTransparency = val;
		updateContent();
	}

	public void setSimTempSliderValue(int val) {
		m_SimTemp = val;
		updateContent();
	}

	public void setHighlightsSliderValue(int val) {
		m_Highlights = val;
		updateContent();
	}

	public void setBrightnessSliderValue(int val) {
		m_Brightness = val;
		updateContent();
	}

	/**
	 * Only the header's eye button changes; unlike eyeSelected, SmileDesignUI is not told.
	 */
	public void setEyeButtonSelected(boolean selected) {
		m_EyeSelected = selected;
		if (m_ToolElement != null)
			m_ToolElement.setEyeSelected(selected);
	}

	@Override
	public void sliderValueChanged(int id, int val) {
		// Ids 0..4 match the rows built in updateContent; any other id changes nothing.
		switch (id) {
		case 0:
			m_Transparency = val;
			m_UI.setTransparencySliderValue(val);
			break;
		case 1:
			m_SimTransparency = val;
			m_UI.setSimTransparencySliderValue(val);
			break;
		case 2:
			m_SimTemp = val;
			m_UI.setSimTempSliderValue(val);
			break;
		case 3:
			m_Highlights = val;
			m_UI.setHighlightsSliderValue(val);
			break;
		case 4:
			m_Brightness = val;
			m_UI.setBrightnessSliderValue(val);
			break;
		}
	}

	@Override
	public void eyeSelected(boolean selected) {
		m_EyeSelected = selected;
		// SmileDesignUI gets 1 to show the teeth and 0 to hide them.
		m_UI.onShowHideTeeth(selected ? 1 : 0);
	}

	@Override
	public void deleteSelected() {
		m_UI.deleteTeeth();
		// Rechecks the teeth holder afterwards, so the group hides once the shell has none.
		updateContent();
	}

	@Override
	public void deleteElement(int elementId, int elementType) {
		// Element ids and types are ignored; any element delete deletes the teeth.
		deleteSelected();
	}
}
