/*
 * Shows three labelled sliders in the dialog's outer panel and leaves all image work to change
 * listeners that a caller attaches. Values reach those listeners only through JSlider change
 * events, which come from user moves, setSliders, reset or mouseDragged. A listener tells the
 * sliders apart by their "Romexis.SliderType" property, and all three sliders start at 0.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;

/**
 * Contrast, brightness and sharpness sliders. Each slider carries its kind ("C", "B" or "S") in
 * the client property "Romexis.SliderType"; the change listeners turn the values into levels.
 */
public class ContrastBrightnessDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Contrast and brightness run from -50 to 50 with 0 in the middle; sharpness runs from 0 to
	 * 100, so 0 is its lowest value.
	 */
	private final JSlider m_Contrast = createSlider("C", -50, 50);
	private final JSlider m_Brightness = createSlider("B", -50, 50);
	private final JSlider m_Sharpness = createSlider("S", 0, 100);

	public ContrastBrightnessDlg(Frame owner, Component parent, boolean modal, ImageControl ic, BufferedImage image, ImageView view,
			CAnnotation roi, boolean bSliders) {
		super(owner, ResImg.L_IMAGE_ADJUST, modal);
		m_OutermostPanel.setLayout(new GridBagLayout());
		m_OutermostPanel.setOpaque(false);
		addRow(0, "Contrast", m_Contrast);
		addRow(1, "Brightness", m_Brightness);
		addRow(2, "Sharpness", m_Sharpness);
		pack();
	}

	/**
	 * The label and the slider take the next free columns of the row, and only the slider gets the
	 * spare width.
	 */
	private void addRow(int row, String label, JSlider slider) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.WEST;
		m_OutermostPanel.add(new JLabel(label), gbc);
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		m_OutermostPanel.add(slider, gbc);
	}

	private static JSlider createSlider(String type, int min, int max) {
		JSlider slider = new JSlider(min, max, 0);
		slider.setName(type);
		slider.putClientProperty("Romexis.SliderType", type);
		slider.setOpaque(false);
		// Only the width is fixed at 150; the height stays the look and feel's.
		slider.setPreferredSize(new Dimension(150, slider.getPreferredSize().height));
		return slider;
	}

	/**
	 * The same listener hears all three sliders, and removeChangeListeners takes it off them
	 * again.
	 */
	public void addChangeListeners(ChangeListener listener) {
		m_Contrast.addChangeListener(listener);
		m_Brightness.addChangeListener(listener);
		m_Sharpness.addChangeListener(listener);
	}

	public void removeChangeListeners(ChangeListener listener) {
		m_Contrast.removeChangeListener(listener);
		m_Brightness.removeChangeListener(listener);
		m_Sharpness.removeChangeListener(listener);
	}

	/**
	 * Each setValue that changes a value fires a change event, so listeners may see up to three
	 * events, in the order contrast, brightness, sharpness.
	 */
	public void setSliders(int contrast, int brightness, int sharpness) {
		m_Contrast.setValue(contrast);
		m_Brightness.setValue(brightness);
		m_Sharpness.setValue(sharpness);
	}

	public void reset() {
		setSliders(0, 0, 0);
	}

	/**
	 * Moves contrast by dX and brightness by dY, or sets them to dX and dY when absolute.
	 */
	public void mouseDragged(int dX, int dY, boolean absolute) {
		// JSlider keeps values inside its range, so contrast at 45 moved by a dX of 10 ends at 50,
		// not 55.
		m_Contrast.setValue(absolute ? dX : m_Contrast.getValue() + dX);
		m_Brightness.setValue(absolute ? dY : m_Brightness.getValue() + dY);
	}

	public void clear() {
		// Disposing frees the dialog's window, but the listeners stay on the sliders until they
		// are removed.
		dispose();
	}
}
