package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import belsatec.ui.ImageControl;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.ui.LayerImage;

/**
 * The intraoral photo drawn over the face photo: its centre at the offset, scaled and turned back
 * by its angle, so that a face point F and an intraoral point I meet where
 * F = offset + scale * R(-angle) * (I - centre).
 */
public class IntraImageOverlay implements IControl {

	private final ImageControl m_ImageControl;
	private final BufferedImage m_Image;
	private double m_OffsetX, m_OffsetY, m_Scale = 1.0, m_Angle;
	private int m_Transparency = 50;
	private boolean m_Visible = true;
	private boolean m_Selected;

	public IntraImageOverlay(ImageControl imageControl, BufferedImage image) {
		m_ImageControl = imageControl;
		m_Image = image;
	}

	/** Takes the place the intraoral photo was fitted to on the face photo. */
	public void restoreIntraPosition(LayerImage intra, LayerImage face) {
		m_OffsetX = intra.getIntraImageOffsetX();
		m_OffsetY = intra.getIntraImageOffsetY();
		m_Scale = intra.getIntraImageScale();
		m_Angle = intra.getIntraImageAngle();
		m_Transparency = intra.getTransparency();
		m_Visible = intra.isVisible();
	}

	/** Maps intraoral image pixels to face image pixels. */
	public AffineTransform getTransform() {
		AffineTransform at = AffineTransform.getTranslateInstance(m_OffsetX, m_OffsetY);
		at.rotate(-m_Angle);
		at.scale(m_Scale, m_Scale);
		at.translate(-m_Image.getWidth() / 2, -m_Image.getHeight() / 2);
		return at;
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		if (!m_Visible || m_Image == null)
			return;
		Composite old = g.getComposite();
		float alpha = (100 - Math.max(0, Math.min(100, m_Transparency))) / 100f;
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g.drawImage(m_Image, getTransform(), null);
		g.setComposite(old);
	}

	@Override
	public void setTransparency(int transparency) {
		m_Transparency = transparency;
		if (m_ImageControl != null)
			m_ImageControl.repaint();
	}

	@Override
	public void setViewScale(double scale) {
	}

	@Override
	public boolean isSelected() {
		return m_Selected;
	}

	@Override
	public void setSelected(boolean selected) {
		m_Selected = selected;
	}

	@Override
	public boolean isVisible() {
		return m_Visible;
	}

	@Override
	public void setVisible(boolean visible) {
		m_Visible = visible;
	}

	@Override
	public void cleanup() {
	}
}
