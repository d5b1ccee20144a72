package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import renvitec.smiledesign.interfaces.IControl;

/**
 * The row of upper teeth placed on a photo. Its location is the middle point between the central
 * incisors on the incisal line; left and right points mark the ends of the visible row.
 */
public class TeethHolder extends ControlWithPoints {

	public Point2D LeftPoint = new Point2D.Double();
	public Point2D MiddlePoint = new Point2D.Double();
	public Point2D RightPoint = new Point2D.Double();
	public Point2D RotationPoint = new Point2D.Double();
	public Point2D Offset = new Point2D.Double();
	/** Draws the plain shapes instead of the simulation. */
	public boolean m_forcemac = false;

	private ArrayList<IControl> m_Teeth = new ArrayList<>();
	private UUID m_TeethUUID = TeethLibraryDefault.getUUID(TeethLibraryDefault.STYLE_STANDARD);
	private int m_Type;
	private int m_TeethShapeStyle = 113;
	private int m_TeethShapeLibraryStyle = 113;
	private int m_SimTemp = 50;
	private int m_SimTransparency = 0;
	private int m_Brightness = 30;
	private int m_Highlights = 100;
	private int m_UpperLipShadow = 0;
	private int m_BackTeethShadow = 0;
	private SmileArea m_SmileArea;
	private boolean m_ShowOutlines = true;
	private int m_OutlineStyle = 1;
	private boolean m_ShowBoxes = false;
	private boolean m_ShowEmptyBoxes = false;
	private boolean m_Annotations = true;
	private boolean m_TextFadeOut = false;
	private boolean m_ToothEditEnabled = true;
	private boolean m_GoldenRatioMode = false;
	private boolean m_UserModified = false;
	private int m_ImageWidth, m_ImageHeight;
	private HashMap<Tooth, double[]> m_ScaleBase;
	private Point2D[] m_ScaleBasePoints;
	/** The caliber the teeth's pixel sizes were made for. */
	private double m_SizeCaliber;

	public TeethHolder() {
		this(null);
	}

	public TeethHolder(IControl parent) {
		super(parent);
		m_Transparency = 50;
		m_OutlineColor = Color.WHITE;
	}

	@Override
	public TeethHolder copy() {
		TeethHolder th = new TeethHolder(m_Parent);
		th.set(this);
		return th;
	}

	/** Copies of the given teeth. */
	public ArrayList<IControl> copy(Collection<IControl> teeth) {
		ArrayList<IControl> list = new ArrayList<>();
		for (IControl c : teeth)
			list.add(((Tooth) c).copy());
		return list;
	}

	/** Takes over the whole state of th, its teeth copied. */
	public void set(TeethHolder th) {
		th.copyTo(this);
		LeftPoint = (Point2D) th.LeftPoint.clone();
		MiddlePoint = (Point2D) th.MiddlePoint.clone();
		RightPoint = (Point2D) th.RightPoint.clone();
		RotationPoint = (Point2D) th.RotationPoint.clone();
		Offset = (Point2D) th.Offset.clone();
		m_forcemac = th.m_forcemac;
		m_Teeth = new ArrayList<>();
		for (IControl c : th.m_Teeth)
			addControl(((Tooth) c).copy());
		m_TeethUUID = th.m_TeethUUID;
		m_Type = th.m_Type;
		m_TeethShapeStyle = th.m_TeethShapeStyle;
		m_TeethShapeLibraryStyle = th.m_TeethShapeLibraryStyle;
		m_SimTemp = th.m_SimTemp;
		m_SimTransparency = th.m_SimTransparency;
		m_Brightness = th.m_Brightness;
		m_Highlights = th.m_Highlights;
		m_UpperLipShadow = th.m_UpperLipShadow;
		m_BackTeethShadow = th.m_BackTeethShadow;
		m_SmileArea = th.m_SmileArea;
		m_ShowOutlines = th.m_ShowOutlines;
		m_OutlineStyle = th.m_OutlineStyle;
		m_ShowBoxes = th.m_ShowBoxes;
		m_ShowEmptyBoxes = th.m_ShowEmptyBoxes;
		m_Annotations = th.m_Annotations;
		m_TextFadeOut = th.m_TextFadeOut;
		m_ToothEditEnabled = th.m_ToothEditEnabled;
		m_GoldenRatioMode = th.m_GoldenRatioMode;
		m_UserModified = th.m_UserModified;
		m_ImageWidth = th.m_ImageWidth;
		m_ImageHeight = th.m_ImageHeight;
		m_SizeCaliber = th.m_SizeCaliber;
		m_ScaleBase = null;
	}

	/** Drops the teeth and resets the points. */
	@Override
	public void cleanup() {
		super.cleanup();
		m_Teeth = new ArrayList<>();
		LeftPoint = new Point2D.Double();
		MiddlePoint = new Point2D.Double();
		RightPoint = new Point2D.Double();
		RotationPoint = new Point2D.Double();
		Offset = new Point2D.Double();
		m_ScaleBase = null;
	}

	/** Resets everything that is read back from storage to its start value. */
	public void clearAllStates() {
		m_Scale = m_PreScale = m_InitScale = 1.0;
		m_AngleTotal = 0;
		m_Transparency = 50;
		m_SimTemp = 50;
		m_SimTransparency = 0;
		m_Brightness = 30;
		m_Highlights = 100;
		m_UpperLipShadow = 0;
		m_BackTeethShadow = 0;
		m_Visible = true;
		m_Selected = false;
		m_Modified = false;
		m_UserModified = false;
		Offset = new Point2D.Double();
		m_ScaleBase = null;
	}

	/** Adds a tooth, sized for the holder's present caliber. */
	public void addControl(Tooth t) {
		m_SizeCaliber = m_Caliber;
		t.setControlsHolder(this);
		m_Teeth.add(t);
		m_ScaleBase = null;
	}

	public ArrayList<IControl> getControls() {
		return m_Teeth;
	}

	public ArrayList<IControl> getTeeth() {
		return m_Teeth;
	}

	/** The tooth at position (0 = patient's right second molar), or null. */
	public Tooth getTooth(int position) {
		for (IControl c : m_Teeth)
			if (((Tooth) c).getPosition() == position)
				return (Tooth) c;
		return null;
	}

	public void createDefaultList() {
		createDefaultList(0);
	}

	/** Replaces the teeth by the default set of style (TeethLibraryDefault) around the middle point. */
	public void createDefaultList(int style) {
		m_Teeth = new ArrayList<>();
		for (Tooth t : TeethLibraryDefault.createTeeth(style, m_Caliber)) {
			t.setLocation(MiddlePoint.getX() + t.getLocation().getX() * m_Scale, MiddlePoint.getY() + t.getLocation().getY() * m_Scale);
			t.setScale(m_Scale);
			t.setTransparency(m_Transparency);
			addControl(t);
		}
		if (m_AngleTotal != 0) {
			double a = m_AngleTotal;
			m_AngleTotal = 0;
			calcRotatePoint();
			rotate(a);
		}
		m_TeethUUID = TeethLibraryDefault.getUUID(style);
		updatePoints();
		m_Modified = true;
	}

	/** The shape style code (113 standard .. 117 square) of a default set of the library. */
	public int teethShapeIdFromLibrary(int selType) {
		switch (selType) {
		case TeethLibraryDefault.STYLE_TRIANGULAR: return 116;
		case TeethLibraryDefault.STYLE_OVAL: return 115;
		case TeethLibraryDefault.STYLE_RECTANGULAR: return 114;
		case TeethLibraryDefault.STYLE_SQUARE: return 117;
		default: return 113;
		}
	}

	/** Takes the tooth outlines of a library holder, keeping this holder's place and size. */
	public void setTeethPoints(TeethHolder sel) {
		if (sel == null || sel.getTeeth().isEmpty())
			return;
		double f = m_Scale / (sel.getScale() > 0 ? sel.getScale() : 1.0);
		m_Teeth = new ArrayList<>();
		for (IControl c : sel.getTeeth()) {
			Tooth t = ((Tooth) c).copy();
			t.setLocation(MiddlePoint.getX() + (t.getLocation().getX() - sel.MiddlePoint.getX()) * f,
					MiddlePoint.getY() + (t.getLocation().getY() - sel.MiddlePoint.getY()) * f);
			t.setScale(t.getScale() * f);
			t.setCaliber(m_Caliber);
			addControl(t);
		}
		m_TeethUUID = sel.getTeethUUID();
		OrderTeeth();
		updatePoints();
		m_Modified = true;
	}

	/** Orders the teeth from left to right in the image and numbers their positions. */
	public void OrderTeeth() {
		for (IControl c : m_Teeth)
			((Tooth) c).updateCenter();
		m_Teeth.sort(Comparator.comparingDouble(c -> ((Tooth) c).getCenter().getX()));
		for (int i = 0; i < m_Teeth.size(); i++)
			((Tooth) m_Teeth.get(i)).setPosition(i);
	}

	/** Recomputes each tooth's control point; with reset the teeth lose their own offsets. */
	public void CalculateToothControlsLocation(boolean reset) {
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			if (reset) {
				t.setOffsetX(0);
				t.setOffsetY(0);
			}
			t.updatePoints();
		}
	}

	/** Recomputes the teeth and the left and right ends of the visible row. */
	@Override
	public void updatePoints() {
		for (IControl c : m_Teeth)
			((Tooth) c).updatePoints();
		Rectangle2D b = getBoundsTeeth2D();
		if (!b.isEmpty()) {
			LeftPoint = new Point2D.Double(b.getMinX(), b.getCenterY());
			RightPoint = new Point2D.Double(b.getMaxX(), b.getCenterY());
			ControlPoint = new Point2D.Double(b.getCenterX(), b.getMinY());
		}
	}

	public void calcBoxPoints() {
		for (IControl c : m_Teeth)
			((Tooth) c).updatePoints();
	}

	public void calcRotatePoint() {
		RotationPoint = (Point2D) MiddlePoint.clone();
	}

	@Override
	public Point2D getLocation() {
		return (Point2D) MiddlePoint.clone();
	}

	/** Moves the whole row so that its middle point lies at (x, y). */
	@Override
	public void setLocation(double x, double y) {
		double dx = x - MiddlePoint.getX(), dy = y - MiddlePoint.getY();
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			t.setLocation(t.getLocation().getX() + dx, t.getLocation().getY() + dy);
			t.ControlPoint.setLocation(t.ControlPoint.getX() + dx, t.ControlPoint.getY() + dy);
			t.updateCenter();
		}
		for (Point2D p : new Point2D[] { LeftPoint, MiddlePoint, RightPoint, RotationPoint, ControlPoint })
			p.setLocation(p.getX() + dx, p.getY() + dy);
		Offset = new Point2D.Double(Offset.getX() + dx, Offset.getY() + dy);
		m_ScaleBase = null;
	}

	/** Puts the row back upright (the middle point stays). */
	public void setDefaultPosition() {
		calcRotatePoint();
		rotate(-m_AngleTotal);
	}

	/** Turns the row by angle (radians) about the rotation point. */
	public void rotate(double angle) {
		AffineTransform at = AffineTransform.getRotateInstance(angle, RotationPoint.getX(), RotationPoint.getY());
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			t.setLocation(at.transform(t.getLocation(), null));
			Point2D o = at.deltaTransform(new Point2D.Double(t.getOffsetX(), t.getOffsetY()), null);
			t.setOffsetX(o.getX());
			t.setOffsetY(o.getY());
			t.setAngleTotal(t.getAngleTotal() + angle);
			t.updatePoints();
		}
		for (Point2D p : new Point2D[] { LeftPoint, MiddlePoint, RightPoint, ControlPoint })
			at.transform(p, p);
		m_AngleTotal += angle;
		m_ScaleBase = null;
		m_Modified = true;
	}

	/**
	 * Sizes the teeth for the present caliber (the teeth keep their millimetres when the caliber
	 * changed since they were made) and remembers the row as the base of the next scale(factor).
	 */
	@Override
	public void preScale() {
		if (m_SizeCaliber > 0 && m_Caliber > 0 && m_SizeCaliber != m_Caliber) {
			rememberScale();
			double s = m_Scale;
			scale(m_SizeCaliber / m_Caliber);
			m_Scale = s;
		}
		m_SizeCaliber = m_Caliber;
		rememberScale();
	}

	/** Remembers the row as it is, the base of the next scale(factor). */
	public void rememberScale() {
		m_PreScale = m_Scale;
		m_ScaleBase = new HashMap<>();
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			m_ScaleBase.put(t, new double[] { t.getLocation().getX(), t.getLocation().getY(), t.getScale(), t.getOffsetX(), t.getOffsetY() });
		}
		m_ScaleBasePoints = new Point2D[] { (Point2D) LeftPoint.clone(), (Point2D) RightPoint.clone() };
	}

	/** Scales the remembered row by factor about the middle point. */
	@Override
	public void scale(double factor) {
		if (m_ScaleBase == null)
			rememberScale();
		double mx = MiddlePoint.getX(), my = MiddlePoint.getY();
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			double[] b = m_ScaleBase.get(t);
			if (b == null)
				continue;
			t.setLocation(mx + (b[0] - mx) * factor, my + (b[1] - my) * factor);
			t.setScale(b[2] * factor);
			t.setOffsetX(b[3] * factor);
			t.setOffsetY(b[4] * factor);
			t.updatePoints();
		}
		LeftPoint = new Point2D.Double(mx + (m_ScaleBasePoints[0].getX() - mx) * factor, my + (m_ScaleBasePoints[0].getY() - my) * factor);
		RightPoint = new Point2D.Double(mx + (m_ScaleBasePoints[1].getX() - mx) * factor, my + (m_ScaleBasePoints[1].getY() - my) * factor);
		m_Scale = m_PreScale * factor;
		m_Modified = true;
	}

	/** Scales the row as it is by factor. */
	public void preScaleToScale(double factor) {
		rememberScale();
		scale(factor);
		m_ScaleBase = null;
	}

	@Override
	public void setCaliber(double caliber) {
		super.setCaliber(caliber);
		for (IControl c : m_Teeth)
			((Tooth) c).setCaliber(caliber);
	}

	@Override
	public void setTransparency(int transparency) {
		super.setTransparency(transparency);
		for (IControl c : m_Teeth)
			c.setTransparency(transparency);
	}

	@Override
	public void setViewScale(double scale) {
		super.setViewScale(scale);
		for (IControl c : m_Teeth)
			c.setViewScale(scale);
	}

	/** Shows or hides the row; with all also every tooth. */
	public void setVisible(boolean visible, boolean all) {
		setVisible(visible);
		if (all)
			for (IControl c : m_Teeth)
				c.setVisible(visible);
	}

	/** Shows the ten front teeth (second premolar to second premolar) only. */
	public void setDefaultVisibleSet() {
		for (IControl c : m_Teeth) {
			int p = ((Tooth) c).getPosition();
			c.setVisible(p >= 2 && p <= 11);
		}
	}

	/** Gives every tooth the shade of the guide's name. */
	public void setTeethShade(Color shade, String shadeName) {
		for (IControl c : m_Teeth) {
			((Tooth) c).setShade(shade);
			((Tooth) c).setShadeName(shadeName);
		}
		setModified();
	}

	/** The shade of each tooth as RGB, in the teeth's order. */
	public int[] getToothShades() {
		int[] shades = new int[m_Teeth.size()];
		for (int i = 0; i < shades.length; i++)
			shades[i] = ((Tooth) m_Teeth.get(i)).getShade().getRGB();
		return shades;
	}

	private Rectangle2D getBoundsTeeth2D() {
		Rectangle2D b = null;
		for (IControl c : m_Teeth) {
			if (!c.isVisible())
				continue;
			Rectangle2D r = ((Tooth) c).getBounds2D();
			if (b == null)
				b = r;
			else
				b.add(r);
		}
		return b == null ? new Rectangle2D.Double() : b;
	}

	/** Bounds of the visible teeth in image pixels. */
	public Rectangle getBoundsTeeth() {
		return getBoundsTeeth2D().getBounds();
	}

	/** Bounds of the visible teeth with their outlines. */
	public Rectangle getBoundBox() {
		Rectangle r = getBoundsTeeth();
		int m = (int) Math.ceil(m_Stroke / m_ViewScale);
		r.grow(m, m);
		return r;
	}

	/** Bounds of the visible teeth and the measurement text under them. */
	public Rectangle getBoundsTeethWithText() {
		Rectangle r = getBoundBox();
		if (m_Annotations)
			r.height += (int) Math.ceil(getFontSize() * 2.5);
		return r;
	}

	private float getFontSize() {
		return (float) (12.0 / m_ViewScale);
	}

	@Override
	public Rectangle2D getBounds2D() {
		return getBoundsTeeth2D();
	}

	public Point2D getTeethCenterLocation() {
		Rectangle2D b = getBoundsTeeth2D();
		return b.isEmpty() ? (Point2D) MiddlePoint.clone() : new Point2D.Double(b.getCenterX(), b.getCenterY());
	}

	/** Width of the visible row in image pixels. */
	public double getWidth() {
		return getBoundsTeeth2D().getWidth();
	}

	@Override
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		if (!m_Visible)
			return;
		setViewScale(scale);
		if (m_forcemac)
			drawSimpleShapeStyle(g, rect, m_ShowOutlines);
		else {
			drawPhotorealistic(g);
			if (m_ShowOutlines)
				drawOutlines(g);
		}
		if (m_ShowBoxes || m_OutlineStyle == 2)
			drawBoxes(g, rect);
	}

	public void draw(Graphics2D g, Rectangle rect, int scale) {
		draw(g, rect, (double) scale);
	}

	/** Flat teeth in their shades, outlined when outline is set. */
	public void drawSimpleShapeStyle(Graphics2D g, Rectangle rect, boolean outline) {
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			if (!t.isVisible())
				continue;
			g.setColor(withTransparency(t.getShade(), m_Transparency));
			g.fill(t.getShape());
		}
		if (outline)
			drawOutlines(g);
	}

	private void drawOutlines(Graphics2D g) {
		float w = (float) (m_Stroke / m_ViewScale);
		g.setStroke(m_OutlineStyle == 2 ? new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[] { 4 * w, 3 * w }, 0f)
				: new BasicStroke(w));
		g.setColor(m_Selected ? Color.YELLOW : m_OutlineColor);
		for (IControl c : m_Teeth)
			if (c.isVisible() || m_ShowEmptyBoxes)
				g.draw(((Tooth) c).getShape());
	}

	/**
	 * The simulated teeth: shade lightened by whitening and brightness, warmed or cooled by the
	 * simulation colour, fading towards the gum by the simulation transparency, with highlights,
	 * an upper lip shadow and darker back teeth; clipped to the smile area.
	 */
	public void drawPhotorealistic(Graphics2D g) {
		Shape oldClip = g.getClip();
		Composite oldComposite = g.getComposite();
		if (m_SmileArea != null && m_SmileArea.isVisible() && m_SmileArea.Points.length > 2) {
			Area clip = new Area(m_SmileArea.getShape());
			if (oldClip != null)
				clip.intersect(new Area(oldClip));
			g.setClip(clip);
		}
		int whitening = m_SmileArea != null ? m_SmileArea.getWhiteningValue() : 0;
		float alpha = (100 - Math.max(0, Math.min(100, m_Transparency))) / 100f;
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			if (!t.isVisible() || t.Points.length == 0)
				continue;
			Path2D shape = t.getShape();
			Rectangle2D b = shape.getBounds2D();
			Color base = shade(t.getShade(), whitening);
			int k = t.getPosition() < 7 ? 6 - t.getPosition() : t.getPosition() - 7;
			base = darker(base, m_BackTeethShadow * k / 700f);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			Color neck = withTransparency(darker(base, 0.1f), m_SimTransparency);
			g.setPaint(new GradientPaint((float) b.getCenterX(), (float) b.getMinY(), neck, (float) b.getCenterX(), (float) b.getMaxY(), base));
			g.fill(shape);
			if (m_Highlights > 0) {
				Color hi = new Color(255, 255, 255, Math.min(255, m_Highlights * 90 / 100));
				g.setPaint(new GradientPaint((float) b.getMinX(), 0, new Color(255, 255, 255, 0), (float) b.getCenterX(), 0, hi, true));
				g.fill(new Area(shape) {{ intersect(new Area(new Rectangle2D.Double(b.getMinX() + b.getWidth() * 0.3, b.getMinY(), b.getWidth() * 0.4, b.getHeight() * 0.7))); }});
			}
			if (m_UpperLipShadow > 0) {
				g.setPaint(new GradientPaint(0, (float) b.getMinY(), new Color(0, 0, 0, Math.min(255, m_UpperLipShadow * 2)), 0,
						(float) (b.getMinY() + b.getHeight() * 0.4), new Color(0, 0, 0, 0)));
				g.fill(shape);
			}
		}
		g.setComposite(oldComposite);
		g.setClip(oldClip);
	}

	/** The shade lightened by whitening (0..100) and brightness, tinted by the simulation colour. */
	private Color shade(Color c, int whitening) {
		float w = whitening / 100f * 0.6f;
		float bright = (m_Brightness - 30) / 100f;
		float temp = (m_SimTemp - 50) / 50f;
		int r = (int) (c.getRed() + (255 - c.getRed()) * w + 255 * bright + 20 * temp);
		int gr = (int) (c.getGreen() + (255 - c.getGreen()) * w + 255 * bright);
		int b = (int) (c.getBlue() + (255 - c.getBlue()) * w + 255 * bright - 20 * temp);
		return new Color(clamp(r), clamp(gr), clamp(b));
	}

	private static Color darker(Color c, float f) {
		f = Math.max(0, Math.min(1, f));
		return new Color(clamp((int) (c.getRed() * (1 - f))), clamp((int) (c.getGreen() * (1 - f))), clamp((int) (c.getBlue() * (1 - f))), c.getAlpha());
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	/** Each visible tooth's box with its width in millimetres (and ratio) under the row. */
	public void drawBoxes(Graphics2D g, Rectangle rect) {
		float w = (float) (1.0 / m_ViewScale);
		g.setStroke(new BasicStroke(w));
		g.setFont(g.getFont().deriveFont(getFontSize()));
		Rectangle2D row = getBoundsTeeth2D();
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			if (!t.isVisible() && !m_ShowEmptyBoxes)
				continue;
			Rectangle2D b = t.getBounds2D();
			g.setColor(new Color(255, 255, 0, m_TextFadeOut ? 120 : 220));
			g.draw(b);
			if (m_Annotations && t.isVisible()) {
				String s = String.format("%.1f", t.getBoxWidth());
				int sw = g.getFontMetrics().stringWidth(s);
				g.drawString(s, (float) (b.getCenterX() - sw / 2.0), (float) (row.getMaxY() + getFontSize() * 1.5));
			}
		}
	}

	public void clearCache() {
		m_ScaleBase = null;
	}

	public void clearTransparencyBuffer() {
		m_ScaleBase = null;
	}

	public void setSmileArea(SmileArea sa) {
		m_SmileArea = sa;
	}

	public void setImageSize(int width, int height) {
		m_ImageWidth = width;
		m_ImageHeight = height;
	}

	public void setOutlineStyle(boolean outline) {
		m_ShowOutlines = outline;
	}

	/** 1 plain outline, 2 dashed outline with measurement boxes. */
	public void setOutlineStyle(int style) {
		m_OutlineStyle = style;
	}

	public void setOutlineStyle(Color color) {
		m_OutlineColor = color;
		for (IControl c : m_Teeth)
			((Tooth) c).m_OutlineColor = color;
	}

	public void setShowOutlines(boolean show) {
		m_ShowOutlines = show;
	}

	public void setShowBoxes(boolean show) {
		m_ShowBoxes = show;
	}

	public void setShowEmptyBoxes(boolean show) {
		m_ShowEmptyBoxes = show;
	}

	public void setAnnotations(boolean annotations) {
		m_Annotations = annotations;
	}

	public void setTextFadeOut(boolean fade) {
		m_TextFadeOut = fade;
	}

	public void setToothEditEnabled(boolean enabled) {
		m_ToothEditEnabled = enabled;
	}

	public boolean isToothEditEnabled() {
		return m_ToothEditEnabled;
	}

	public boolean getGoldenRatioMode() {
		return m_GoldenRatioMode;
	}

	public void setGoldenRatioMode(boolean on) {
		m_GoldenRatioMode = on;
	}

	@Override
	public boolean isModified() {
		if (m_Modified)
			return true;
		for (IControl c : m_Teeth)
			if (((Tooth) c).isModified())
				return true;
		return false;
	}

	@Override
	public void clearModified() {
		super.clearModified();
		for (IControl c : m_Teeth)
			((Tooth) c).clearModified();
	}

	public void setUserModified(boolean modified) {
		m_UserModified = modified;
	}

	public UUID getTeethUUID() {
		return m_TeethUUID;
	}

	public int getType() {
		return m_Type;
	}

	/** 0 placed on the face photo, 1 on the intraoral photo. */
	public void setType(int type) {
		m_Type = type;
	}

	public void setTeethShapeStyle(int style) {
		m_TeethShapeStyle = style;
	}

	public int getTeethShapeLibraryStyle() {
		return m_TeethShapeLibraryStyle;
	}

	public void setTeethShapeLibraryStyle(int style) {
		m_TeethShapeLibraryStyle = style;
	}

	public float getStroke() {
		return m_Stroke;
	}

	public int getSimTemp() {
		return m_SimTemp;
	}

	public void setSimTemp(int v) {
		m_SimTemp = v;
	}

	public int getSimTransparency() {
		return m_SimTransparency;
	}

	public void setSimTransparency(int v) {
		m_SimTransparency = v;
	}

	public int getBrightnessValue() {
		return m_Brightness;
	}

	public void setBrightnessValue(int v) {
		m_Brightness = v;
	}

	public int getHighlightsValue() {
		return m_Highlights;
	}

	public void setHighlightsValue(int v) {
		m_Highlights = v;
	}

	public int getUpperLipShadowValue() {
		return m_UpperLipShadow;
	}

	public void setUpperLipShadowValue(int v) {
		m_UpperLipShadow = v;
	}

	public int getBackTeethShadowValue() {
		return m_BackTeethShadow;
	}

	public void setBackTeethShadowValue(int v) {
		m_BackTeethShadow = v;
	}

	public void dumpPos() {
		for (IControl c : m_Teeth) {
			Tooth t = (Tooth) c;
			System.out.println(t.getId() + " pos: " + t.getPosition() + " loc: " + t.getLocation() + " scale: " + t.getScale());
		}
	}

	public void dumpControlPoints2() {
		System.out.println("TeethHolder left: " + LeftPoint + " middle: " + MiddlePoint + " right: " + RightPoint + " rotation: " + RotationPoint);
		for (IControl c : m_Teeth)
			System.out.println(((Tooth) c).getId() + " control point: " + ((Tooth) c).ControlPoint);
	}
}
