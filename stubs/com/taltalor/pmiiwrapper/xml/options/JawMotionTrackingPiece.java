// Stand-in for the jaw tracker vendor's capture API (a device): the marker piece fixed on one jaw.
package com.taltalor.pmiiwrapper.xml.options;

import java.util.List;

public class JawMotionTrackingPiece {
	public String model;
	public List<Sphere> spheres;
}
