/*
 * Clamps found eye and nose positions into a width by height photo and keeps them in a fresh
 * feature data object.
 */
package renvitec.smiledesign.controllers;

import java.awt.geom.Point2D;

import belsatec.ui.ImageControl;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;

/** The face features of a facial analysis, kept inside the photo of the given size. */
public class FacialAnalysCalc {

	private final SmileDesignFacialAnalysisFeatureData m_Data;

	public FacialAnalysCalc(ImageControl imageControl, SmileDesignFacialAnalysisFeatureData features, int width, int height) {
		m_Data = new SmileDesignFacialAnalysisFeatureData();
		// Null features leave that object without positions rather than null.
		if (features == null)
			return;
		m_Data.setEyePosition(inside(features.getLeftEyePosition(), width, height), inside(features.getRightEyePosition(), width, height));
		m_Data.setNosePointPosition(inside(features.getNosePointPosition(), width, height));
	}

	private static Point2D inside(Point2D p, int width, int height) {
		if (p == null)
			return null;
		// For a 640 wide photo, x = 700 becomes 639 and x = -5 becomes 0.
		return new Point2D.Double(Math.max(0, Math.min(width - 1, p.getX())), Math.max(0, Math.min(height - 1, p.getY())));
	}

	public SmileDesignFacialAnalysisFeatureData getData() {
		return m_Data;
	}
}
