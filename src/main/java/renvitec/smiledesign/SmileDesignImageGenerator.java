/*
 * Renders teeth and smile overlays from a TeethHolder into BufferedImages, either burned onto a
 * photo's display image or drawn on a transparent canvas, and computes the largest rectangle that
 * fits inside a rotated image. Each rendering method calls th.copy(), reconfigures the display
 * flags of the returned object, calls calcBoxPoints after those setters, then draws through a
 * Graphics2D that it disposes before any cropping. The photo-based methods size their canvas from
 * current.getDisplayImage(true). The holder-only methods place and scale the teeth themselves,
 * measure their bounds and crop the drawn canvas with ImageTools.cropImage, which takes two corner
 * points rather than a width and height.
 */
package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import belsatec.ui.ImageControlHandler;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;

public class SmileDesignImageGenerator {

	public static BufferedImage getAnnotationsImage(CDecodedImage current, ImageControlHandler imageControlHandler) {
		
		BufferedImage img = null;
		
		return img;
	}

	/**
	 * Burns the smile overlay at view scale 0.1 onto an ARGB copy of the display image and crops
	 * it to the teeth. Returns null when th is null, even though the uncropped image was built. sa
	 * is set on the holder before calcBoxPoints runs.
	 */
	public static BufferedImage getSmileImage(CDecodedImage current, TeethHolder th, SmileArea sa) {
		
		BufferedImage img = null;
		BufferedImage disp = current.getDisplayImage(true);
		BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(),BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g2 = burned.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);		
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, 
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		// The photo is drawn first so the overlay from th.draw lands on top of it.
		g2.drawImage(disp, 0, 0, null);

		// The clip and the rect passed to draw both cover exactly the display image's raster.
		g2.setClip(0, 0, disp.getWidth(), disp.getHeight());
		
		Rectangle rect = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
		
		if(th != null) {
			
			// Every setter below acts on the object returned by copy(), not on the reference the
			// caller passed in.
			th = th.copy();
			th.setViewScale(0.1);
			th.setOutlineStyle(false);
			th.setAnnotations(false);
			th.setToothEditEnabled(false);
			th.setShowEmptyBoxes(false);
			th.setSmileArea(sa);
			th.calcBoxPoints();
			
			if (th != null)
				th.draw(g2, rect, 0.1);
		}
		
		g2.dispose();

		img = burned;
		
		if(th != null) {

			Rectangle r = th.getBoundBox();
			double ps = th.getCaliber();
			
			// The bound box grows with the caliber. With ps 0.01 it moves 20 px left and up and
			// gains 40 px of width and 60 px of height, which leaves margins of 20 px left, right
			// and above, and 40 px below.
			r.x = (int)(r.x - ps*20*100);
			r.y = (int)(r.y - ps*20*100);
			r.height = (int)(r.height + ps*60*100);
			r.width = (int)(r.width + ps*40*100);
			
			System.out.println("getSmileImage: crop: pos:(" + r.x + "," + r.y + "), size:(" + r.width + "," + r.height + ")");
			// cropImage is given the right and bottom corner, hence r.x+r.width and r.y+r.height
			// rather than the size.
			img = ImageTools.cropImage(burned, r.x, r.y, r.x+r.width, r.y+r.height, true);

		}
		else
			img = null;
		
		return img;
	}
	
	/**
	 * Draws the annotated, outlined teeth onto a transparent canvas that has the display image's
	 * size. The photo is not drawn; only its dimensions are used. Returns the uncropped canvas, or
	 * null when th is null.
	 */
	public static BufferedImage getTeethImage(CDecodedImage current, TeethHolder th) {
		
		BufferedImage img = null;
		BufferedImage disp = current.getDisplayImage(true);
		BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(),BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g2 = burned.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);		
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);

		Rectangle rect = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
		
		if(th != null) {
			
			th = th.copy();
			th.setViewScale(0.1);
			th.setOutlineStyle(true);
			th.setAnnotations(true);
			th.setToothEditEnabled(false);
			th.setShowEmptyBoxes(false);
			th.setShowBoxes(true);
			th.setShowOutlines(true);
			th.setSimTransparency(0);
			th.setTransparency(0);
			th.setSmileArea(null);
			th.calcBoxPoints();

			if (th != null) {
				th.draw(g2, rect, 1);
			}
		}			
		
		g2.dispose();

		img = burned;
		
		if(th != null) {

			// Here the bound box is only logged; unlike getSmileImage, this method returns the
			// image without cropping it.
			Rectangle r = th.getBoundBox();

			System.out.println("getSmileImage: crop: pos:(" + r.x + "," + r.y + "), size:(" + r.width + "," + r.height + ")");

		}
		else
			img = null;
		
		return img;
	}

	/**
	 * Burns two passes of the holder onto the photo: outlines and boxes at view scale 1.0, then
	 * the annotated outline at 0.1 on top. Unlike the other photo methods, it returns the bare
	 * photo when th is null.
	 */
	public static BufferedImage getIntraImage(CDecodedImage current, TeethHolder th) {
		
		BufferedImage img = null;
		BufferedImage disp = current.getDisplayImage(true);
		BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g2 = burned.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);		
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);

		Rectangle rect = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());

		//draw all points
		g2.drawImage(disp, 0, 0, null);
		if(th != null) {
			
			th = th.copy();
			th.setVisible(true, true);
			th.setViewScale(1.0);
			th.setAnnotations(false);
			th.setToothEditEnabled(false);
			th.setShowEmptyBoxes(false);
			th.setShowBoxes(false);
			th.setShowOutlines(true);
			th.setSimTransparency(0);
			th.setTransparency(0);
			th.setSmileArea(null);
			th.calcBoxPoints();

			th.draw(g2, rect, 1);
			// drawBoxes is called directly after draw, while this copy has setShowBoxes(false).
			th.drawBoxes(g2, rect);
		}		
		
		if(th != null) {
			
			// The second pass takes a fresh copy of the first pass's holder, switches it to view
			// scale 0.1 with annotations and boxes on, and draws over the first pass.
			th = th.copy();
			th.setViewScale(0.1);
			th.setOutlineStyle(true);
			th.setAnnotations(true);
			th.setToothEditEnabled(false);
			th.setShowEmptyBoxes(false);
			th.setShowBoxes(true);
			th.setShowOutlines(true);
			th.setSimTransparency(0);
			th.setTransparency(0);
			th.setSmileArea(null);
			th.calcBoxPoints();

			if (th != null) {
				th.draw(g2, rect, 1);
			}
		}			
		
		g2.dispose();

		img = burned;
		
		return img;
	}
	
	public static BufferedImage getTeethImage(TeethHolder th) {
		// Flat rendering at full size: with both target sizes 0, every scale factor stays 1.0.
		return getTeethImage(th, true, 0, 0, false);
	}

	public static BufferedImage getTeethIconImage(TeethHolder th) {
		// Icon variant with height 50, width 0 and photorealistic drawing, so only the Y factor
		// applies. For example, teeth 200 px tall are scaled by 40/200 = 0.2.
		return getTeethImage(th, true, 0, 50, true);
	}
	
	/**
	 * Renders the holder without a photo on an 800 by 800 transparent canvas, with the holder
	 * located at (400, 400), then crops to the teeth bounds. imageWidth and imageHeight only steer
	 * the scale factor, so the returned crop is not resized to them.
	 */
	public static BufferedImage getTeethImage(TeethHolder th, boolean prescale, int imageWidth, int imageHeight, boolean photorealistic) {
		th = th.copy();

		th.setDefaultPosition();

		th.setLocation(new Point2D.Double(400, 400));
		
		th.m_forcemac = false;

		th.setVisible(true);
		th.setOutlineStyle(true);
		th.setAnnotations(true);
		th.setToothEditEnabled(false);
		th.setShowEmptyBoxes(false);
		th.setShowBoxes(true);
		th.setShowOutlines(true);
		th.setSimTransparency(0);
		th.setTransparency(70);
		th.setSmileArea(null);
		th.calcBoxPoints();
		th.setTextFadeOut(false);
		th.setViewScale(1.0);
		
		if (photorealistic) {
			th.setSimTemp(50);
			th.setSimTransparency(70);
			th.setTransparency(30);
		}
		
		// prescale passes the reciprocal of the current scale; for example, a scale of 2.5 gives
		// 0.4.
		if (prescale)
			th.preScaleToScale(1.0 / th.getScale());

		th.calcRotatePoint();
		
		//if no tooth is visible (possible is black)
		th.setVisible(true);
		// Visible teeth are counted over th.copy(th.getTeeth()). When none is visible,
		// setDefaultVisibleSet is called so the drawing is not empty.
		int visibles = 0;
		
		for (IControl c : th.copy(th.getTeeth())) {
			if (c.isVisible())
				visibles++;
		}
		if (visibles == 0)
			th.setDefaultVisibleSet();
		
		th.updatePoints(); //needed to reset box points
		
		Rectangle bounds = th.getBoundsTeeth();
		
		double scaleFactor = 1.0, scaleFactorX = 1.0, scaleFactorY = 1.0;
		
		if (imageWidth > 0)
			scaleFactorX = (imageWidth-10.0)/bounds.getWidth();
		if (imageHeight > 0)
			scaleFactorY = (imageHeight-10.0)/bounds.getHeight();
		
		// Uses the larger factor when both sizes are set, otherwise the factor of the set axis.
		// Example: bounds height 110 and imageHeight 50 with width 0 apply Y = 40/110.
		scaleFactor = (imageWidth > 0 && imageHeight > 0) ? Math.max(scaleFactorX, scaleFactorY) : (imageWidth > 0 ? scaleFactorX : scaleFactorY);
		
		th.preScaleToScale(scaleFactor);
		
		// Bounds are read again after scaling, because the crop below uses the scaled positions.
		bounds = th.getBoundsTeeth();
		
		int width = (int)bounds.getWidth();
		int height = (int)bounds.getHeight();
		
		width = 800;
		height = 800;

		BufferedImage burned = new BufferedImage(width, height,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = burned.createGraphics();
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);		
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		
		Rectangle rect = new Rectangle(width, height);

		if (photorealistic)
			th.drawPhotorealistic(g2);
		else
			th.drawSimpleShapeStyle(g2, rect, false);
		
		g2.dispose();

		// Crop corners come from the bounds minus 2 px, clamped to the canvas. For example, bounds
		// x 395 with width 120 give x0 393 and wx 393+120+2 = 515, and bounds x 1 gives x0 0.
		int x0 = bounds.x-2;
		if (x0 < 0)
			x0 = 0;
		int y0 = bounds.y-2;
		if (y0 < 0)
			y0 = 0;
		int wx = x0+bounds.width+2;
		if (wx > burned.getWidth())
			wx = burned.getWidth();
		int wy = y0+bounds.height+2;
		if (wy > burned.getHeight())
			wy = burned.getHeight();
		
		BufferedImage cropped = burned;
		
		if (x0 >= 0 && y0 >= 0 && wx > 1 && wy > 1)
			cropped = ImageTools.cropImage(burned, x0, y0, wx, wy, true);
		
		int h = (imageHeight > 0) ? imageHeight : cropped.getHeight();
		int w = (imageWidth > 0) ? imageWidth : cropped.getWidth();
		
		return cropped;
	}
	
	/**
	 * Fits the holder to a target size in three passes, each on a fresh ARGB canvas: a measuring
	 * draw, a draw after scaling to fit imageWidth-10 by imageHeight-10, and a final draw on a
	 * canvas sized to the text-inclusive bounds plus 20 px, which is then cropped with a 10 px
	 * margin. Both target sizes must be positive, since the BufferedImage constructor throws for a
	 * zero or negative size.
	 */
	public static BufferedImage getTeethImage2(TeethHolder th, boolean prescale, int imageWidth, int imageHeight, boolean photorealistic) {
		BufferedImage burned = null, cropped;
		int width, height;

		int x0, y0, wx, wy, h, w, visibles;
		double scaleFactor = 1.0, scaleFactorX = 1.0, scaleFactorY = 1.0;
		Rectangle bounds, rect;
		Graphics2D g2;
		Point2D loc;
		
		burned = new BufferedImage(imageWidth, imageHeight,BufferedImage.TYPE_INT_ARGB);
		g2 = burned.createGraphics();
		SetRenderingHints.setRenderingHints(g2);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		rect = new Rectangle(imageWidth, imageHeight);
		th.getInitScale();
		th.getScale();
		
		//prepare smile design
		th = th.copy();
		th.setToothEditEnabled(false);
		th.setDefaultPosition();
		// The first two passes start with the holder at the target canvas centre; the final pass
		// moves it.
		th.setLocation(new Point2D.Double(imageWidth/2, imageHeight/2));
		th.m_forcemac = false;
		th.setOutlineStyle(true);
		th.setAnnotations(true);
		th.setToothEditEnabled(false);
		th.setShowEmptyBoxes(false);
		th.setShowBoxes(true);
		th.setShowOutlines(true);
		th.setSimTransparency(0);
		th.setTransparency(0);
		th.setSmileArea(null);
		th.calcBoxPoints();
		th.setTextFadeOut(false);
		th.setViewScale(0.5);
		th.setOutlineStyle(Color.DARK_GRAY);
		
		if (photorealistic) {
			th.setSimTemp(50);
			th.setSimTransparency(70);
			th.setTransparency(30);
		}
		
		if (prescale)
			th.preScaleToScale(1.0 / th.getScale());

		th.calcRotatePoint();
		
		//if no tooth is visible (possible is black)
		th.setVisible(true);
		visibles = 0;
		
		for (IControl c : th.copy(th.getTeeth())) {
			if (c.isVisible())
				visibles++;
		}
		if (visibles == 0)
			th.setDefaultVisibleSet();
		
		th.updatePoints(); //needed to reset box points
		
		//draw to determine image size

		if (photorealistic)
			th.drawPhotorealistic(g2);
		else
			th.drawSimpleShapeStyle(g2, rect, true);
		
		// Bounds are read straight after each draw and include the text, not only the teeth.
		bounds = th.getBoundsTeethWithText();
		
		g2.dispose();
		
		//draw to get actual scale factors
		//prepare img

		burned = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		g2 = burned.createGraphics();
		SetRenderingHints.setRenderingHints(g2);
		
		bounds = th.getBoundsTeethWithText();

		scaleFactor = 1.0;
		scaleFactorX = 1.0;
		scaleFactorY = 1.0;
		
		scaleFactorX = (((double)(imageWidth-10))/bounds.getWidth());
		scaleFactorY = (((double)(imageHeight-10))/bounds.getHeight());
		
		// min keeps both axes inside the target. A 400 by 200 target with bounds of 600 by 150
		// gives X 390/600 = 0.65 and Y 190/150 ≈ 1.27, so 0.65 is used. getTeethImage takes the
		// max instead.
		scaleFactor = Math.min(scaleFactorX, scaleFactorY);
		
		th.preScaleToScale(scaleFactor);
		
		//draw to get image bounds
		
		if (photorealistic)
			th.drawPhotorealistic(g2);
		else
			th.drawSimpleShapeStyle(g2, rect, false);
		
		bounds = th.getBoundsTeethWithText();
		
		g2.dispose();

		//image size: the bounds are those of the scaled teeth already, with a 10 px margin
		width = bounds.width + 20;
		height = bounds.height + 20;
		
		//prepare img
		burned = new BufferedImage(width, height,BufferedImage.TYPE_INT_ARGB);
		g2 = burned.createGraphics();
		SetRenderingHints.setRenderingHints(g2);
		rect = new Rectangle(width, height);

		//draw
		th.setViewScale(0.9);
		
		// The teeth are moved into the new image, centred, their top at the margin.
		loc = th.getLocation();
		// For example, bounds with centre x 300, top 50 and width 240 give a canvas 260 wide. The
		// location then shifts by -300+130 = -170 in x and by -50+10 = -40 in y.
		loc.setLocation(loc.getX() - bounds.getCenterX() + width/2, loc.getY() - bounds.y + 10);
		th.setLocation(loc);
		
		if (photorealistic)
			th.drawPhotorealistic(g2);
		else {
			th.drawSimpleShapeStyle(g2, rect, true);
			// Boxes are drawn explicitly only in the flat style, after the shapes.
			th.drawBoxes(g2, rect);
		}
		
		bounds = th.getBoundsTeethWithText();
		
		g2.dispose();

		// A 10 px crop margin is taken around the final bounds, and each corner is clamped to the
		// canvas edges.
		x0 = bounds.x-10;
		if (x0 < 0)
			x0 = 0;
		y0 = bounds.y-10;
		if (y0 < 0)
			y0 = 0;
		wx = x0+bounds.width+20;
		if (wx > burned.getWidth())
			wx = burned.getWidth();
		wy = y0+bounds.height+20;
		if (wy > burned.getHeight())
			wy = burned.getHeight();
		
		cropped = burned;
		
		if (x0 >= 0 && y0 >= 0 && wx > 1 && wy > 1)
			cropped = ImageTools.cropImage(burned, x0, y0, wx, wy, true);
		
		h = (imageHeight > 0) ? imageHeight : cropped.getHeight();
		w = (imageWidth > 0) ? imageWidth : cropped.getWidth();
		
		return cropped;
	}
	
	
	/**
	 * Builds a pure translation that cancels the y of the transformed origin and the x of the
	 * transformed bottom-left corner (0, height). For example, if at maps (0,0) to (5,30) and
	 * (0,h) to (-40,90), the result translates by (40,-30).
	 */
	private AffineTransform findTranslation(AffineTransform at, BufferedImage bi) {
		Point2D p2din, p2dout;

		p2din = new Point2D.Double(0.0, 0.0);
		p2dout = at.transform(p2din, null);
		double ytrans = p2dout.getY();

		p2din = new Point2D.Double(0, bi.getHeight());
		p2dout = at.transform(p2din, null);
		double xtrans = p2dout.getX();

		AffineTransform tat = new AffineTransform();
		tat.translate(-xtrans, -ytrans);
		return tat;

	}
	
	/*
	 * type:
	 * 0 - max area
	 * 1 - min area
	 * 2 - max width possible
	 * 3 - max height possible
	 */
	public static Rectangle getLargestRectangle(double imageWidth, double imageHeight, double rotAngDeg, int type) {
		
		// Any type other than 0 to 3 leaves rect null and returns it. Angles 0 and 180 return the
		// unrotated size, and 90 returns the swapped size, whatever the type.
		Rectangle rect = null;
		double rotateAngleRad;
		// The angle is folded into [0, 180); for example, -30 becomes -30+360 = 330, then 330 %
		// 180 = 150.
		double rotateAngleDeg = rotAngDeg % 180;

		if (rotateAngleDeg < 0) {
			rotateAngleDeg += 360;
			rotateAngleDeg = rotateAngleDeg % 180;
		}

		double imgWidth = imageWidth, imgHeight = imageHeight;
		
		if (rotateAngleDeg != 0 && rotateAngleDeg != 180) {
			
			if (rotateAngleDeg == 90) {
				rect = new Rectangle(0, 0, (int)imgHeight, (int)imgWidth);
				return rect;
			} else {
				// Angles above 90 are mirrored, so 150 becomes 30, because θ and 180-θ give
				// mirror-image rotated shapes.
				if (rotateAngleDeg > 90) {
					rotateAngleDeg = 90 - (rotateAngleDeg - 90);
				}
			}

			rotateAngleRad = Math.toRadians(rotateAngleDeg);
			
			double sinRotAng, cosRotAng, tanRotAng;
			sinRotAng = Math.sin(rotateAngleRad);
			cosRotAng = Math.cos(rotateAngleRad);
			tanRotAng = Math.tan(rotateAngleRad);

			// corners of the rotated image rectangle
			double x1, x2, x3, x4, y1, y2, y3, y4;

			// For example, a 400 by 300 image at 30° gives x1 150, x2 ≈ 496.4, y2 200, x3 ≈ 346.4,
			// y3 ≈ 459.8 and y4 ≈ 259.8, with its midpoint at about (248.2, 229.9).
			x1 = sinRotAng * imgHeight;
			y1 = 0;

			x2 = x1 + cosRotAng * imgWidth;
			y2 = sinRotAng * imgWidth;

			x3 = x2 - x1;
			y3 = y2 + cosRotAng * imgHeight;

			x4 = 0;
			y4 = y3 - y2;

			// midpoint
			double midx, midy;

			midx = x2 / 2.0;
			midy = y3 / 2.0;

			double imgAngle = Math.atan(imgHeight/imgWidth),
			imgRotAngle = Math.atan(imgWidth/imgHeight),
			tanImgAng = Math.tan(imgAngle),
			tanImgRotAng = Math.tan(imgRotAngle);

			//imgrect rotated point radius
			double ibx1 = (midy)/tanImgAng + midx;
			double ibx2 = (midy)*tanImgAng + midx;

			//boundary box
			double a = y2 / x3; //tanRotAng
			// The top edge is the line y = a·x + b through (x1, 0) with slope tan θ. Each
			// candidate corner is where this line meets a line of slope -h/w, and then -w/h. The
			// corner's distances from the midpoint give that candidate's half-width and
			// half-height.
			double b = tanRotAng * (-x1);
			double c = -imgHeight / imgWidth;
			double d = tanImgAng * ibx1;
			double ix1 = (d - b) / (a - c);
			double iy1 = a * ix1 + b;

			c = (-imgWidth / imgHeight);
			d = tanImgRotAng * ibx2;
			double ix2 = (d-b)/(a-c);
			double iy2 = a*ix2 + b;

			double radx1 = Math.abs(midx - ix1);
			double rady1 = Math.abs(midy - iy1);

			double radx2 = Math.abs(midx - ix2);
			double rady2 = Math.abs(midy - iy2);

			double area1 = (radx1 * rady1);
			double area2 = (radx2 * rady2);
			
			// Both candidates are centred on the midpoint, with position and size rounded to whole
			// pixels.
			Rectangle rect1 = new Rectangle((int)Math.round(midx-radx1), (int)Math.round(midy-rady1), (int)Math.round(radx1*2.0), (int)Math.round(rady1*2.0));			
			Rectangle rect2 = new Rectangle((int)Math.round(midx-radx2), (int)Math.round(midy-rady2), (int)Math.round(radx2*2.0), (int)Math.round(rady2*2.0));			
			
			switch (type) {
				case 0: rect = area1 > area2 ? rect1 : rect2;
					break;
				case 1: rect = area1 < area2 ? rect1 : rect2;
					break;
				case 2: rect = radx1 > radx2 ? rect1 : rect2;
					break;
				case 3: rect = rady1 > rady2 ? rect1 : rect2;
					break;
			}
		}
		else
			rect = new Rectangle(0, 0, (int)imgWidth, (int)imgHeight);
		
		return rect;
	}
}
