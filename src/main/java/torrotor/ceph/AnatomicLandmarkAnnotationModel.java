package torrotor.ceph;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import torrotor.surgery.SurgeryContainer;

/** A measurement between anatomic landmarks (a distance of two, an angle of three at the second). */
public class AnatomicLandmarkAnnotationModel {

	/** Annotation types of a distance and an angle measurement. */
	public static final int DISTANCE = 2, ANGLE = 3;

	private final CAnnotation m_Annotation;
	private final AnatomicLandmark m_P3;

	public AnatomicLandmarkAnnotationModel(String name, AnatomicLandmark p1, AnatomicLandmark p2, AnatomicLandmark p3) {
		m_Annotation = new CAnnotation(p3 == null ? DISTANCE : ANGLE, name, p1, p2);
		m_P3 = p3;
	}

	public CAnnotation getAnnotation() {
		return m_Annotation;
	}

	/** The distance's line between its landmarks where the surgery plan's segments hold them. */
	public BranchGroup getSurgeryDistanceMeasurementShape(SurgeryContainer container) {
		LineArray line = new LineArray(2, LineArray.COORDINATES);
		line.setCoordinate(0, point(container, m_Annotation.getP1()));
		line.setCoordinate(1, point(container, m_Annotation.getP2()));
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(new Shape3D(line));
		return bg;
	}

	private static Point3d point(SurgeryContainer container, AnatomicLandmark landmark) {
		return SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmark, container.getOwnerSegmentOfAnatomicLandmark(landmark), false, true);
	}
}
