/*
 * Opens a window in which the shown photo and the smile design image share one fitted rectangle,
 * the photo left of a border and the designed image right of it, a 0 to 100 slider placing the
 * border. create takes the photo from the image control, has the workspace build the smile images,
 * then paints both from an anonymous panel that each slider change repaints; onCloseWindow
 * disposes the window.
 */
package renvitec.smiledesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;

import belsatec.ui.ImageControl;

/**
 * The before/after window: the photo as taken and with the designed smile, one over the other,
 * the slider moving the border between them.
 */
public class SmileDesignPresentation {

	private final SmileDesignUI m_UI;
	private JFrame m_Window;

	public SmileDesignPresentation(SmileDesignUI ui) {
		m_UI = ui;
	}

	public void create() {
		ImageControl ctrl = m_UI.getImageControl();
		// Without a shown view image there is nothing to compare, so no window opens.
		if (ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null)
			return;
		final BufferedImage before = ctrl.getImageView().getViewImage().getDisplayImage(true);
		m_UI.createSmileImagesForPresentation();
		// When no designed image exists, the photo stands on both sides of the border.
		final BufferedImage after = m_UI.getAfterImage() != null ? m_UI.getAfterImage() : before;
		final JSlider slider = new JSlider(0, 100, 50);
		JPanel view = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// z fits the photo in the panel with its aspect kept; e.g. a 1000x500 photo in a
				// 900x600 panel gives z 0.9, a 900x450 picture drawn at x 0, y 75.
				double z = Math.min(getWidth() / (double) before.getWidth(), getHeight() / (double) before.getHeight());
				int w = (int) (before.getWidth() * z), h = (int) (before.getHeight() * z);
				int x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
				// The border lies at the slider's percentage of the drawn width; at 50 it is x +
				// w/2.
				int split = x + w * slider.getValue() / 100;
				Graphics2D g2 = (Graphics2D) g.create();
				SetRenderingHints.setRenderingHints(g2);
				// Each side is painted from its own graphics copy, so one side's clip never limits
				// the other.
				g2.clipRect(x, y, split - x, h);
				g2.drawImage(before, x, y, w, h, null);
				g2.dispose();
				g2 = (Graphics2D) g.create();
				SetRenderingHints.setRenderingHints(g2);
				g2.clipRect(split, y, x + w - split, h);
				g2.drawImage(after, x, y, w, h, null);
				g2.setClip(null);
				g2.setColor(Color.WHITE);
				g2.drawLine(split, y, split, y + h);
				g2.dispose();
			}
		};
		view.setBackground(Color.BLACK);
		slider.addChangeListener(e -> view.repaint());
		m_Window = new JFrame("Before / after");
		m_Window.getContentPane().add(view, BorderLayout.CENTER);
		m_Window.getContentPane().add(slider, BorderLayout.SOUTH);
		m_Window.setSize(900, 700);
		m_Window.setLocationRelativeTo(ctrl);
		m_Window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		m_Window.setVisible(true);
	}

	public void onCloseWindow() {
		if (m_Window != null)
			m_Window.dispose();
		m_Window = null;
	}
}
