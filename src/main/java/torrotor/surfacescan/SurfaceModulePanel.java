package torrotor.surfacescan;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.renderer.RendererPanelRT;

import romexis_laf.LAFConstants;

/**
 * Abstract top level container panel for any surface scan mode. Surface scan
 * contains a  ribbon menubar at the top and two complementary panels at 
 * the left and right side. Both of the complementary panels may have different
 * implementation and their own inner panels.
 * 
 */
abstract class SurfaceModulePanel extends JPanel {

	/**
	 * Parent Document container 
	 */
	protected SurfaceScanUI m_Container;

	/**
	 * Simple vertical alignment panel used to position ribbon in vertical direction
	 * as a center aligned panel.
	 */
	protected JPanel m_Vertical_center = PanelFactory.createEmptyPanel(1);

	/**
	 * Left side container panel. This container is used to contain two or more panels
	 * which can be modules or visualiztion containers.
	 */
	protected JPanel m_ContainerS;
	
	/**
	 * Right side container panel. This container is used to contain one or more
	 * renderer panels.
	 */
	protected JPanel m_ContainerR;
	
	/**
	 * Constructor
	 * @param container parent document container
	 * @param renderingEnabled rendering flag
	 */
	public SurfaceModulePanel(SurfaceScanUI container, boolean renderingEnabled) {
		m_Container = container;
		m_Vertical_center.setBackground(new Color(255, 255, 255));
		// The strut is 104 px by default and 74 px in small-Y mode.
		if (UITools.isMac()) {//to position to center of ribbon component with enough place for menu panel
			int yoff = 104;
			if (UITools.isInSmallYMode())
				yoff = 74;
			m_Vertical_center.add(Box.createVerticalStrut(yoff));
		}
		
			m_ContainerS = createSurfacePanel();
			m_ContainerS.setOpaque(true);
			m_ContainerR = PanelFactory.createEmptyPanel(1);
	        m_ContainerR.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_ContainerR.setOpaque(true);

	}
	
    /**
	 * Creates the left side panel painted with a dark vertical gradient.
	 * @return the panel
	 */
	private JPanel createSurfacePanel() {
	    // The gradient fills the whole panel on every paint, so it follows resizing.
	    // super.paintComponent runs first so the default painting is done before the gradient.
	    JPanel panel =  new JPanel() {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
								 RenderingHints.VALUE_ANTIALIAS_ON);
			GradientPaint gp = new GradientPaint(0, 0, new Color(22, 23, 25), 0, getHeight(), new Color(103, 116, 131));
			g2d.setPaint(gp);
			g2d.fillRect(0, 0, getWidth(), getHeight());
		}
	    };

		// Children stack top to bottom, aligned to the top left.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setAlignmentY(TOP_ALIGNMENT);
		
		return panel;
	}
	    
	/**
	 * Sets the complementary panels for the surface scan. 
	 * @param rendererPanel
	 * @param canvas
	 */
    public void addPanels(RendererPanelRT rendererPanel, SurfaceCanvas3D canvas) {
		// The renderer goes into the right container, and the canvas goes into the left one.
		m_ContainerR.add(rendererPanel);
		m_ContainerS.add(canvas);
    }

	/**
	 * Removes the complementary panels. Note that this method does not close
	 * and dispose the panels.
	 */
    public void removePanels(RendererPanelRT rendererPanel, SurfaceCanvas3D canvas) {
		m_ContainerR.remove(rendererPanel);
		m_ContainerS.remove(canvas);
    }

    /**
	 * Restores panels to their current status.
	 * @param size
	 * @param renderingEnabled
	 */
    public abstract void restorePanels(Dimension size, boolean renderingEnabled);

    /*
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
    public void paint(Graphics g) {
		// The border is drawn after super.paint, so it lies over the children. The 5 px outer
		// stroke starts at -2, so part of it falls outside the bounds and is clipped. A thinner
		// 1.5 px line is drawn just inside it.
		super.paint(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2.setColor(LAFConstants.TAB_BLUE);
		g2.setStroke(new BasicStroke(5));
		g2.drawRoundRect(-2, -2, getWidth() + 3, getHeight() + 3, 12, 12);
	
		g2.setStroke(new BasicStroke(1.5f));
		g2.setColor(LAFConstants.DARK_BLUE);
		g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
	
	}
    /**
	 * Resets the cursor back to default. This methods re-calls again the method
	 * with the same name of {@link Component#setCursor(Cursor)} by passing null
	 */
	protected void resetCursor() {
		// Passing null makes the component inherit its parent's cursor.
		setCursor(null);
	}

}
