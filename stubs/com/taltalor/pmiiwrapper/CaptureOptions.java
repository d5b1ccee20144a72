// Stand-in for the jaw tracker vendor's capture API (a device): what a capture is asked to do.
package com.taltalor.pmiiwrapper;

import java.util.ArrayList;
import java.util.List;

import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;

public class CaptureOptions {
	public PmiiDevice device;
	public List<EnabledFeature> enabledFeatures = new ArrayList<EnabledFeature>();
	public JawMotionTrackingPiece jawMotionTrackingPieceUpper;
	public JawMotionTrackingPiece jawMotionTrackingPieceLower;
	public PersonInfo patientInfo;
}
