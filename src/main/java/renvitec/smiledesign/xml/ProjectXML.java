/*
 * Maps a project to XML and back as a list of shells. On writing, ShellXML and SmileAreaXML copy
 * values out of a live Shell and SmileArea; on reading, getProject builds a new Project, makes one
 * shell per stored entry and adds the rebuilt teeth holder and smile area to it as controls. Every
 * element is optional, so missing parts come back as null, 0, or the field defaults set here.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.Project;
import renvitec.smiledesign.Shell;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.interfaces.IImage;

/** A smile design project as XML: its current shell with teeth, smile area and turn. */
@Root(name = "Project", strict = false)
public class ProjectXML {

	/** One shell: its photos' ids, its teeth holder, its smile area and the angle it was turned by. */
	@Root(name = "Shell", strict = false)
	public static class ShellXML {

		/**
		 * Written as an Images element with one ImageId entry per photo, in the shell's photo
		 * order.
		 */
		@ElementList(required = false, name = "Images", entry = "ImageId")
		public ArrayList<Integer> imageIds = new ArrayList<>();

		@Element(required = false, name = "TeethHolder")
		public TeethHolderXML teethHolder;

		@Element(required = false, name = "SmileArea")
		public SmileAreaXML smileArea;

		/**
		 * Read as 0 when the element is absent.
		 */
		@Element(required = false, name = "RotateAngle")
		public double rotateAngle;

		public ShellXML() {
		}

		public ShellXML(Shell shell) {
			// Each photo is stored only by its id.
			for (IImage img : shell.getImages())
				imageIds.add(img.getId());
			if (shell.getTeethHolder() != null)
				teethHolder = new TeethHolderXML(shell.getTeethHolder());
			if (shell.getSmileArea() != null)
				smileArea = new SmileAreaXML(shell.getSmileArea());
			rotateAngle = shell.getRotateAngle();
		}
	}

	/** The smile area: its outline points and place. */
	@Root(name = "SmileArea", strict = false)
	public static class SmileAreaXML {

		@Element(required = false, name = "Location")
		public PointXML location;

		/**
		 * The defaults of 1.0 for scale and true for visible apply when these elements are absent.
		 */
		@Element(required = false, name = "Scale")
		public double scale = 1.0;

		@Element(required = false, name = "Angle")
		public double angle;

		@Element(required = false, name = "Whitening")
		public int whitening;

		@Element(required = false, name = "Visible")
		public boolean visible = true;

		@ElementList(required = false, name = "Points")
		public ArrayList<PointXML> points = new ArrayList<>();

		public SmileAreaXML() {
		}

		public SmileAreaXML(SmileArea sa) {
			location = new PointXML(sa.getLocation());
			scale = sa.getScale();
			angle = sa.getAngleTotal();
			whitening = sa.getWhiteningValue();
			visible = sa.isVisible();
			for (Point2D p : sa.Points)
				points.add(new PointXML(p));
		}

		public SmileArea get() {
			SmileArea sa = new SmileArea(null);
			// The outline points keep their stored order.
			Point2D[] p = new Point2D[points.size()];
			for (int i = 0; i < p.length; i++)
				p[i] = points.get(i).get();
			sa.setPoints(p);
			if (location != null)
				sa.setLocation(location.get());
			sa.setScale(scale);
			// The stored scale is used as both the current and the initial scale.
			sa.setInitialScale(scale);
			sa.setAngleTotal(angle);
			sa.setWhiteningValue(whitening);
			sa.setVisible(visible);
			// Called last, once the points, location, scale, angle, whitening and visibility have
			// all been set.
			sa.updatePoints();
			return sa;
		}
	}

	@ElementList(required = false, name = "Shells")
	public ArrayList<ShellXML> shells = new ArrayList<>();

	/** A project (without a workspace) holding the stored shells, the first one current. */
	public Project getProject() {
		// The project is built with null, so it has no workspace.
		Project project = new Project(null);
		for (ShellXML xml : shells) {
			// Shells are made in stored order; each one is cast to Shell to add its controls.
			Shell shell = (Shell) project.createShell();
			// A shell without a stored teeth holder or smile area gets no control for it.
			if (xml.teethHolder != null)
				shell.addControls(xml.teethHolder.getTeethHolder());
			if (xml.smileArea != null)
				shell.addControls(xml.smileArea.get());
			shell.setRotateAngle(xml.rotateAngle);
		}
		return project;
	}
}
