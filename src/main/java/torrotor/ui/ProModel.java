package torrotor.ui;

import sellemex.iclient.I3DImagingServices;
import torrotor.module.ImageController;

/** Sends the face model of the image in view: its surface models are written as STL files into a folder. */
public class ProModel extends PlanElementSTLExporter.Dialog {

	private static final long serialVersionUID = 1L;

	public ProModel(I3DImagingServices module, ImageController imageController) {
		super(module, imageController, null, null, 0);
		setTitle("Face model");
	}
}
