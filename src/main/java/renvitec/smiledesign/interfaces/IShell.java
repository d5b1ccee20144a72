package renvitec.smiledesign.interfaces;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.ui.LayerImage;

/** One design: a face photo with its intraoral photos, teeth holder and smile area. */
public interface IShell {

	void addImage(LayerImage image);

	TeethHolder getTeethHolder();

	/** The angle (radians) the design was turned by. */
	double getRotateAngle();

	/** Turns the design's controls by angle (radians) about the teeth's middle point. */
	void scalableRotate(double angle);
}
