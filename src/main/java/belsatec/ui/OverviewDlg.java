/*
 * Draws the view's display image, scaled down, in an inner panel and frames in orange the part the
 * view now shows. Each paint reads the view's image, zoom factor, offset and size anew, so
 * refreshImage only needs to repaint. Nothing is drawn while the view has no image.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import sellemex.tools.ImageView;

/** The whole image in small, with the part that the view shows framed. */
public class OverviewDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private final ImageView m_View;
	private final JPanel m_InnerPanel;

	public OverviewDlg(Frame owner, MultiImageFrame frame, Component parent, ImageControl ic, ImageView view, int width) {
		super(owner, ResImg.L_IMAGE_OVERVIEW, false);
		m_View = view;
		m_InnerPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintOverview(g, getWidth(), getHeight());
			}
		};
		m_InnerPanel.setPreferredSize(new Dimension(width, 102));
		m_OutermostPanel.add(m_InnerPanel, BorderLayout.CENTER);
	}

	public JPanel getInnerPanel() {
		return m_InnerPanel;
	}

	/** Shows the view's image anew. */
	public void refreshImage() {
		m_InnerPanel.repaint();
	}

	private void paintOverview(Graphics g, int w, int h) {
		BufferedImage image = m_View.getViewImage() != null ? m_View.getViewImage().getDisplayImage(true) : null;
		if (image == null)
			return;
		// The scale fits the whole image into the panel and keeps its aspect ratio. For example, a
		// 400x200 image in a 200x102 panel gives s = min(0.5, 0.51) = 0.5, so it is drawn 200x100
		// with y0 = 1.
		double s = Math.min(w / (double) image.getWidth(), h / (double) image.getHeight());
		int x0 = (int) (w - image.getWidth() * s) / 2;
		int y0 = (int) (h - image.getHeight() * s) / 2;
		g.drawImage(image, x0, y0, (int) (image.getWidth() * s), (int) (image.getHeight() * s), null);
		// the part in view: the view's corners in image coordinates, cut to the image
		double zoom = m_View.getZoomFactor();
		Point offset = m_View.getOffset();
		// Example: with zoom 2, offset.x -100 and a view 300 wide, the frame spans image x 50 to
		// min(width, 200).
		int vx = (int) (Math.max(0, -offset.x / zoom) * s);
		int vy = (int) (Math.max(0, -offset.y / zoom) * s);
		int vw = (int) (Math.min(image.getWidth(), (m_View.getWidth() - offset.x) / zoom) * s) - vx;
		int vh = (int) (Math.min(image.getHeight(), (m_View.getHeight() - offset.y) / zoom) * s) - vy;
		g.setColor(Color.ORANGE);
		// drawRect covers one pixel more than its width and height, so -1 keeps the outline inside
		// vw by vh.
		g.drawRect(x0 + vx, y0 + vy, vw - 1, vh - 1);
	}

	public void clear() {
		dispose();
	}
}
