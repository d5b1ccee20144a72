/*
 * Exports the smile design view as a PNG by painting the image control into an off-screen ARGB
 * image, cutting out the region where the displayed image sits, and writing that region to a file.
 * The image control is fetched from the UI given to the constructor on each export.
 */
package renvitec.smiledesign;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import belsatec.ui.ImageControl;

import sellemex.tools.ImageView;

public class SmileDesignProjectExport {

	private final SmileDesignUI m_UI;
	
	public SmileDesignProjectExport(SmileDesignUI ui) {
		m_UI = ui;
	}

	public void onExportImage() {
		onExportImage(null);
	}

	/**
	 * Paints the whole control, copies the region starting at the on-screen image's origin into an
	 * image no larger than that image or the control, and writes it. A null exportFilename uses
	 * the timestamped default name, and ".png" is appended when the name lacks it.
	 */
	public void onExportImage(String exportFilename) {

		Date today = Calendar.getInstance().getTime();

		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH.mm.ss");

		String timestamp = formatter.format(today);
		ImageControl ctrl = m_UI.getImageControl();
		ImageView view = ctrl.getImageView();
		Dimension ctrDim = ctrl.getSize();
		BufferedImage controlImage;
		Graphics g;

		Rectangle rect = view.getScreenImageSize();
		int w = (int)rect.getWidth();
		int h = (int)rect.getHeight();
		
		w = view.getImageWidth();
		h = view.getImageHeight();

		// The canvas takes the control's size, the last of the three assignments to w and h.
		w = ctrDim.width;
		h = ctrDim.height;

		controlImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		g = controlImage.getGraphics();
		
		ctrl.paint(g);
		
		g.dispose();
		
		
		// The output is the smaller of the image rect and the control on each axis. For example, a
		// rect of 1000 by 600 in an 800 by 700 control gives 800 by 600.
		int w2 = (int)Math.min(rect.width, ctrDim.getWidth());
		int h2 = (int)Math.min(rect.height, ctrDim.getHeight());
		int offset = 0;
		
		h2 += offset;
		int sx1, sy1, sw2, sh2;
		
		// A negative image origin is clamped to 0 so getSubimage starts inside the raster.
		sx1 = Math.max(0, rect.x);
		sy1 = Math.max(0, rect.y);
		
		sw2 = Math.max(0, controlImage.getWidth() - sx1);
		sh2 = Math.max(0, controlImage.getHeight() - sy1);
		
		// Width is capped to the remaining raster, e.g. width 800 and sx1 100 give
		// 700. This keeps getSubimage inside bounds.
		sw2 = Math.min(sx1+sw2, controlImage.getWidth() - sx1);
		sh2 = Math.min(sy1+sh2, controlImage.getHeight() - sy1);
		
		BufferedImage image = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB);
		g = image.getGraphics();
		
		((Graphics2D)g).addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
		((Graphics2D)g).addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
		((Graphics2D)g).addRenderingHints(new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC));

		System.out.println("ExportImage: ctrl dim : " + ctrDim.getWidth() + "," + ctrDim.getHeight());
		System.out.println("ExportImage: img dim : " + controlImage.getWidth() + "," + controlImage.getHeight());
		System.out.println("ExportImage: work area size: : (" + rect.getX() + "," + rect.getY() + ")" + "(" + w  + "," + h + ")");
		System.out.println("subImage: (" + sx1 + "," + sy1 + ")" + "(" + sw2 + "," + sh2 + ")");
		
		// When the region is empty, nothing is drawn and a fully transparent w2 by h2 image is
		// written.
		if (sw2 > 0 && sh2 > 0)
			g.drawImage(controlImage.getSubimage(sx1, sy1, sw2, sh2), 0, 0, null);

		g.dispose();
		
		String filename = "romexis_smiledesign_export_";
				
		filename += timestamp + ".png";

		if(exportFilename != null)
			filename = exportFilename;
		
		if(!filename.endsWith(".png"))
			filename = filename + ".png";
		
		File file = new File(filename);
		
		// Write errors are printed and passed on; the success message below prints only after a write.
		try {
			ImageIO.write(image, "png", file);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("SmileDesign export failed: " + file.getAbsolutePath(), ex);
		}
		
		System.out.println("SmileDesign exported to file: " + file.getAbsolutePath());
	}
}
