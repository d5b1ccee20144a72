package sellemex.types;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashMap;

/**
 * An operation on an image: levels (code 2: gray range, gamma, sharpening, optionally for the
 * region of an annotation), rotate and scale (code 14) or crop (code 15). Status 1 is active.
 */
public class CImageOp implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Numbers of the parameters of crop and rotate-and-scale operations. */
	static final int P_CROP_X = 1;
	static final int P_CROP_Y = 2;
	static final int P_CROP_WIDTH = 3;
	static final int P_CROP_HEIGHT = 4;
	static final int P_CROP_TYPE = 5;
	static final int P_ANGLE = 13;
	static final int P_CENTER_X = 14;
	static final int P_CENTER_Y = 15;
	static final int P_SCALE = 16;

	private int m_ImageID;
	private int m_OperationCode;
	private int m_Status = 1;
	private int m_AnnotationNumber;
	private int m_MinVal;
	private int m_MaxVal;
	private double m_Gamma = 1.0;
	private double m_FilterAmount;
	private HashMap<Integer, Double> m_Params = new HashMap<Integer, Double>();

	public CImageOp(int operationCode) {
		m_OperationCode = operationCode;
	}

	/** An operation for the region of the annotation (null: the whole image). */
	public CImageOp(int operationCode, CAnnotation region) {
		this(operationCode);
		if (region != null) {
			m_AnnotationNumber = region.getAnnotationID();
		}
	}

	public CImageOp cloneImageOp() {
		CImageOp copy = new CImageOp(m_OperationCode);
		copy.m_ImageID = m_ImageID;
		copy.m_Status = m_Status;
		copy.m_AnnotationNumber = m_AnnotationNumber;
		copy.m_MinVal = m_MinVal;
		copy.m_MaxVal = m_MaxVal;
		copy.m_Gamma = m_Gamma;
		copy.m_FilterAmount = m_FilterAmount;
		copy.m_Params = new HashMap<Integer, Double>(m_Params);
		return copy;
	}

	public void setImageID(int imageID) {
		m_ImageID = imageID;
	}

	public int getOperationCode() {
		return m_OperationCode;
	}

	public void setStatus(int status) {
		m_Status = status;
	}

	public int getStatus() {
		return m_Status;
	}

	/** The id of the annotation whose region the operation is for, 0 for the whole image. */
	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}

	public int getMinVal() {
		return m_MinVal;
	}

	public void setMinVal(int minVal) {
		m_MinVal = minVal;
	}

	public int getMaxVal() {
		return m_MaxVal;
	}

	public void setMaxVal(int maxVal) {
		m_MaxVal = maxVal;
	}

	public double getGamma() {
		return m_Gamma;
	}

	public void setGamma(double gamma) {
		m_Gamma = gamma;
	}

	/** Sharpening in percent. */
	public double getFilterAmount() {
		return m_FilterAmount;
	}

	public void setFilterAmount(double filterAmount) {
		m_FilterAmount = filterAmount;
	}

	/** A parameter by number, 0 if not set. */
	public double getParam(int paramNumber) {
		Double value = m_Params.get(paramNumber);
		return value != null ? value : 0.0;
	}

	/** Turn by the angle (radians) and scale around the centre. */
	public void setRotateAndScale(double angle, double centerX, double centerY, double scale) {
		m_Params.put(P_ANGLE, angle);
		m_Params.put(P_CENTER_X, centerX);
		m_Params.put(P_CENTER_Y, centerY);
		m_Params.put(P_SCALE, scale);
	}

	public void setCrop(int x, int y, int width, int height, int cropType) {
		m_Params.put(P_CROP_X, (double) x);
		m_Params.put(P_CROP_Y, (double) y);
		m_Params.put(P_CROP_WIDTH, (double) width);
		m_Params.put(P_CROP_HEIGHT, (double) height);
		m_Params.put(P_CROP_TYPE, (double) cropType);
	}

	Rectangle getCropRectangle() {
		return new Rectangle((int) getParam(P_CROP_X), (int) getParam(P_CROP_Y), (int) getParam(P_CROP_WIDTH), (int) getParam(P_CROP_HEIGHT));
	}
}
