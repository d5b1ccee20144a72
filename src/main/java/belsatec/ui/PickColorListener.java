/*
 * Handles mouse input on an image view: it reads the colour of the image pixel under a press and
 * reports it to an ActionListener. While it is active it also draws a translucent circular cursor
 * over the image through a paint listener. m_State controls that drawing: 0 draws nothing, 1 draws
 * a circle at the pointer, and 2 draws the circle plus an outer ring after a press. Mouse
 * positions become image pixels by subtracting the view offset and dividing by the zoom factor.
 * register repeats the constructor's attach steps, and unregister reverses them.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.tools.ImageView;

public class PickColorListener extends ImgListener {
	/**
	 * Pointer position in component coordinates, stored on each press; -1 before the first press.
	 */
	private int m_MousePressedX = -1;
	private int m_MousePressedY = -1;
	/**
	 * Pointer position in component coordinates that the paint listener uses to place the cursor
	 * circle.
	 */
	private int m_MouseMovedX = -1;
	private int m_MouseMovedY = -1;
	private ActionListener m_Listener;
	private Component m_Component;
	
	/**
	 * ActionEvent ids sent to the listener: 1 when a colour has been picked, 2 from setToOff.
	 */
	public static final int PICKCOLOR_SELECTED = 1;
	public static final int PICKCOLOR_DESELECTED = 2;
	/**
	 * Overlay scale reported through imageContolScale; it multiplies DOT_SIZE, the circle diameter
	 * in px before scaling.
	 */
	private double m_ImageScale = 1.0;
	private double DOT_SIZE = 10.0;
	private int m_State = 0;
	private Color color = Color.BLUE;
	private IImageControlPaintListener m_PaintListener;
	private ImageView m_ImageView;
	private Cursor m_DrawingCursor;
	private ImageControlHandler m_ImageControlHandler;
	
	public PickColorListener(Component cmp, ImageView imageView, Cursor drawingCursor, ImageControlHandler imageControlHandler){
		m_ImageView = imageView;
		m_DrawingCursor = drawingCursor;
		m_ImageControlHandler = imageControlHandler;
		m_Component = cmp;
		
		// Attaching the listeners here makes the tool active as soon as it is built.
		m_Component.addMouseMotionListener(this);
		m_Component.addMouseListener(this);
		
		m_Component.setCursor(m_DrawingCursor);
		
		System.out.println("PickColorListener::PickColorListener()");
		
		m_PaintListener = new IImageControlPaintListener()
		{
			@Override
			public void imageContolPaint(ImageControlPaintData paintData)
			{
				// Draws nothing while m_State is 0, or when there is no graphics context or view.
				if (m_State > 0 && paintData.g != null && m_ImageView != null)
				{					
					// Transform to image coordinates
					Point offset = m_ImageView.getOffset();
					
					// Do not allow vectors beyond limits (no subpixel precision here, needs correction)
					double zoomFactor = m_ImageView.getZoomFactor();
					
					// For example, the pointer at x 210 with offset 10 and zoom 2 gives image x
					// 100. The plain cast truncates toward zero, whereas mousePressed uses floor,
					// so -0.5 becomes 0 here but -1 there.
					int x2 = (int) ((m_MouseMovedX - offset.x) / zoomFactor);
					int y2 = (int) ((m_MouseMovedY - offset.y) / zoomFactor);
					
					Graphics2D g2d = paintData.g;
					Composite old = g2d.getComposite();
					
					Point2D startPoint = new Point2D.Double(x2,y2);
					
					// For example, scale 1.5 gives a 15 px diameter and s = 7, so the circle spans
					// from x2-7 to x2+8.
					double size = m_ImageScale * DOT_SIZE;
					int s = (int) (m_ImageScale * DOT_SIZE / 2f);
					
					g2d.setColor(color);
					
					// Draws at 80% opacity over the image.
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
					
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					
					switch (m_State)
					{
						// Cursor circle
						case 1:
						{							
							g2d.drawOval(
									x2-s,
									y2-s,
									(int) size,
									(int) size);
							
							break;
						}
						// Pressed: cursor circle with an outer ring
						case 2:
						{
							g2d.drawOval(
									x2-s,
									y2-s,
									(int) size,
									(int) size);
							
							// Outer ring with radius equal to size, centred on the same point. The
							// cast happens before doubling, so a size of 15.5 gives a diameter of
							// 30.
							g2d.drawOval(
									(int) (x2-size),
									(int) (y2-size),
									(int) size * 2,
									(int) size * 2);
							break;
						}
					}
					
					// Restores the composite so later painters on the same context are not drawn
					// translucent.
					g2d.setComposite(old);
				}
			}
			
			@Override
			public void imageContolScale(double scale)
			{
				m_ImageScale = scale;
			}
		};
		
		// Register for these paint sessions
		if (m_ImageControlHandler != null)
		{
			m_ImageControlHandler.registerPaintListener(m_PaintListener, 1);
		}
				
		// State 1 makes the cursor circle visible from the next repaint.
		m_State = 1;
	}
	
	public void register()
	{		
		System.out.println("PickColorListener::register()");
		
		m_Component.addMouseMotionListener(this);
		m_Component.addMouseListener(this);
		
		m_Component.setCursor(m_DrawingCursor);
		
		if (m_ImageControlHandler != null)
		{
			System.out.println("PickColorListener::registerPaintListener()");
			m_ImageControlHandler.registerPaintListener(m_PaintListener, 1);
		}
		
		m_State = 1;
	}
	
	public void unregister()
	{
		System.out.println("PickColorListener::unregister()");
		
		m_Component.removeMouseMotionListener(this);
		m_Component.removeMouseListener(this);
		
		// Puts back the default cursor in place of the picking cursor; the paint listener is
		// removed as well.
		m_Component.setCursor(Cursor.getDefaultCursor());
		
		if (m_ImageControlHandler != null)
		{
			System.out.println("PickColorListener::unregisterPaintListener()");
			m_ImageControlHandler.unregisterPaintListener(m_PaintListener);
		}
	}
	
	public void setToOff()
	{
		System.out.println("PickColorListener::setToOff()");
		
		if (m_Listener != null)
		{
			// Sends a deselect event; the listeners and cursor stay as they are.
			final ActionEvent action = new ActionEvent(this, PICKCOLOR_DESELECTED, null);
			
			// Notify the listener on the EDT
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again because setListener may have cleared the listener before the
					// queued task runs.
					if (m_Listener != null)
						m_Listener.actionPerformed(action);
				}
			});
		}
	}
	
	public void setListener(ActionListener l)
	{
		m_Listener = l;
	}
		
	@Override
	public void mousePressed(MouseEvent e)
	{
		
		final int x = e.getX();
		final int y = e.getY();
		
		m_MousePressedX = x;
		m_MousePressedY = y;
		m_MouseMovedX = x;
		m_MouseMovedY = y;
		
		if (m_Listener != null)
		{
			if (m_ImageView != null)
			{
				// The pressed ring is drawn only when a listener and a view are present.
				m_State = 2;
				
				Point offset = m_ImageView.getOffset();
				double zoomFactor = m_ImageView.getZoomFactor();
				
				// floor maps small negative offsets to -1, which the bounds check below rejects.
				// For example, offset (10, 20), zoom 0.5 and a click at (15, 30) give pixel (10,
				// 20).
				int x2 = (int) Math.floor((e.getX() - offset.x) / zoomFactor);
				int y2 = (int) Math.floor((e.getY() - offset.y) / zoomFactor);

				if (m_ImageView != null && m_ImageView.getViewImage() != null)
				{
					BufferedImage img = m_ImageView.getViewImage().getImage();
                    
					// Do not act if coordinates are outside the image
					if (img != null)
						if (x2 > -1 && x2 < img.getWidth() && y2 > -1 && y2 < img.getHeight())
						{
							// new Color(int) ignores the alpha byte of getRGB, so the picked
							// colour is always opaque.
							final Color c = new Color(img.getRGB(x2, y2));

							System.out.println("RGB IMAGE PICK COLOR: " + c.getRed() + "," + c.getGreen() + "," + c.getBlue());

							// The colour travels in the event's modifiers field as c.getRGB(),
							// with alpha 255, and listeners read it with getModifiers().
							final ActionEvent action = new ActionEvent(this, PICKCOLOR_SELECTED, null, c.getRGB());
							
							// Notify the listener on the EDT
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									if (m_Listener != null)
										m_Listener.actionPerformed(action);
								}
							});				
						}
					
					// The cursor resets after any press while an image is loaded, whether or not
					// the press was inside its bounds.
					m_Component.setCursor(Cursor.getDefaultCursor());
				}
			}
		}
		
		updateComponent();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// After a release, the circle stays only if the pointer is still over the component.
		m_State = m_Component.contains(e.getPoint()) ? 1 : 0;
		updateComponent();
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		final int x = e.getX();
		final int y = e.getY();
		
		m_MouseMovedX = x;
		m_MouseMovedY = y;
		
		m_State = 1;
		updateComponent();
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		final int x = e.getX();
		final int y = e.getY();
		
		m_MouseMovedX = x;
		m_MouseMovedY = y;
		
		m_State = 1;
		updateComponent();
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		final int x = e.getX();
		final int y = e.getY();
		
		// Zeroing the position together with state 0 hides the cursor overlay until the next enter
		// or move.
		m_MouseMovedX = 0;
		m_MouseMovedY = 0;
		
		m_State = 0;
		updateComponent();
	}
	
	// Schedule a repaint
	private void updateComponent()
	{
		// Repaints the component so the overlay follows the new state; nothing happens while no
		// component is set.
		if (m_Component != null)
			m_Component.repaint();

	}
}
