package renvitec.smiledesign.ui;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import renvitec.smiledesign.interfaces.IImage;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * A photo in a smile design shell with its view state: for the face photo (type 0) the view
 * offset, scale and rotation; for an intraoral photo (type 1) where it lies on the face photo
 * (offset of its centre, scale, angle in radians about its rotation point), the point pairs it
 * was fitted with, its transparency and visibility.
 */
public class LayerImage implements IImage {

	private final CDecodedImage m_Image;
	private int m_Type;
	private CAnnotation m_Annotation;
	private LayerImage m_Parent;
	private SmileDesignFacialAnalysisFeatureData m_FeatureData;

	private Point m_ViewOffset = new Point();
	private double m_ViewScale = 1.0;
	private double m_RotationAngle;
	private double m_RotationPointX, m_RotationPointY;

	private double m_IntraOffsetX, m_IntraOffsetY;
	private double m_IntraScale = 1.0;
	private double m_IntraAngle;
	private double m_IntraRotationPointX, m_IntraRotationPointY;
	private ArrayList<Point> m_MappingPointsFace = new ArrayList<>();
	private ArrayList<Point> m_MappingPointsIntra = new ArrayList<>();
	private int m_Transparency = 50;
	private boolean m_Visible = true;

	public LayerImage(CDecodedImage image) {
		m_Image = image;
	}

	/** A photo that is not stored yet (a picture of its own, image id 0). */
	/** A new photo of the picture; its file is the picture as PNG, as the database stores it. */
	public LayerImage(BufferedImage image) {
		ImageInfo info = new ImageInfo();
		info.setImageType(4);
		m_Image = new CDecodedImage(new CImage(info, ImageTools.getImageAsByteArr(image, "png")));
		m_Image.setImage(image, false);
	}

	public CDecodedImage getDecodedImage() {
		return m_Image;
	}

	@Override
	public int getId() {
		return m_Image.getImageID();
	}

	@Override
	public int getType() {
		return m_Type;
	}

	public void setType(int type) {
		m_Type = type;
	}

	public BufferedImage getOriginalImage() {
		return m_Image.getOrigImage();
	}

	/** Makes the shown picture anew from the photo and its image operations. */
	public void updateDisplayImage() {
		m_Image.regenerateImage();
	}

	/** Width of the shown picture. */
	public int getWidth() {
		BufferedImage img = m_Image.getDisplayImage(true);
		return img != null ? img.getWidth() : m_Image.getWidth();
	}

	public int getHeight() {
		BufferedImage img = m_Image.getDisplayImage(true);
		return img != null ? img.getHeight() : m_Image.getHeight();
	}

	public CAnnotation getAnnotation() {
		return m_Annotation;
	}

	public void setAnnotation(CAnnotation annotation) {
		m_Annotation = annotation;
	}

	/** The face photo an intraoral photo lies on. */
	public LayerImage getParentImage() {
		return m_Parent;
	}

	public void setParentImage(LayerImage parent) {
		m_Parent = parent;
	}

	public SmileDesignFacialAnalysisFeatureData getSmileDesignFacialAnalysisFeatureData() {
		return m_FeatureData;
	}

	public void setSmileDesignFacialAnalysisFeatureData(SmileDesignFacialAnalysisFeatureData data) {
		m_FeatureData = data;
	}

	public Point getImageViewOffset() {
		return m_ViewOffset;
	}

	public void setImageViewOffset(Point offset) {
		m_ViewOffset = offset;
	}

	public double getImageViewScale() {
		return m_ViewScale;
	}

	public void setImageViewScale(double scale) {
		m_ViewScale = scale;
	}

	public double getScale() {
		return m_ViewScale;
	}

	public double getRotationAngle() {
		return m_RotationAngle;
	}

	public void setRotationAngle(double angle) {
		m_RotationAngle = angle;
	}

	public double getRotationPointX() {
		return m_RotationPointX;
	}

	public double getRotationPointY() {
		return m_RotationPointY;
	}

	public void setRotationPoint(double x, double y) {
		m_RotationPointX = x;
		m_RotationPointY = y;
	}

	public Point2D getIntraImageOffset() {
		return new Point2D.Double(m_IntraOffsetX, m_IntraOffsetY);
	}

	public double getIntraImageOffsetX() {
		return m_IntraOffsetX;
	}

	public double getIntraImageOffsetY() {
		return m_IntraOffsetY;
	}

	public void setIntraImageOffset(double x, double y) {
		m_IntraOffsetX = x;
		m_IntraOffsetY = y;
	}

	public double getIntraImageScale() {
		return m_IntraScale;
	}

	public void setIntraImageScale(double scale) {
		m_IntraScale = scale;
	}

	public double getIntraImageAngle() {
		return m_IntraAngle;
	}

	public void setIntraImageAngle(double angle) {
		m_IntraAngle = angle;
	}

	public double getIntraImageRotationPointX() {
		return m_IntraRotationPointX;
	}

	public double getIntraImageRotationPointY() {
		return m_IntraRotationPointY;
	}

	public void setIntraImageRotationPointX(double x) {
		m_IntraRotationPointX = x;
	}

	public void setIntraImageRotationPointY(double y) {
		m_IntraRotationPointY = y;
	}

	public ArrayList<Point> getMappingPointsFace() {
		return m_MappingPointsFace;
	}

	public void setMappingPointsFace(ArrayList<Point> points) {
		m_MappingPointsFace = points;
	}

	public ArrayList<Point> getMappingPointsIntra() {
		return m_MappingPointsIntra;
	}

	public void setMappingPointsIntra(ArrayList<Point> points) {
		m_MappingPointsIntra = points;
	}

	public int getTransparency() {
		return m_Transparency;
	}

	public void setTransparency(int transparency) {
		m_Transparency = transparency;
	}

	public boolean isVisible() {
		return m_Visible;
	}

	public void setVisible(boolean visible) {
		m_Visible = visible;
	}

	public String getDebugIntraDumpInfo() {
		return String.format("image %d type %d: intra offset (%.3f,%.3f) scale %.5f angle %.5f rotation point (%.3f,%.3f) face points %s intra points %s",
				getId(), m_Type, m_IntraOffsetX, m_IntraOffsetY, m_IntraScale, m_IntraAngle, m_IntraRotationPointX, m_IntraRotationPointY,
				m_MappingPointsFace, m_MappingPointsIntra);
	}

	public void debugIntraDumpInfo() {
		System.out.println(getDebugIntraDumpInfo());
	}
}
