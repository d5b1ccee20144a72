package belsatec.imodule;

import javafx.scene.layout.VBox;
import romexis_lib_resource.types.CPatient;
import sellemex.types.CImage;

public interface IPatientPanelFx {

	/** Starts loading the patient's image previews into the box; returns the loading thread. */
	Thread startImageLoading(VBox box, CPatient cpatient);

	/** False while images are still loading. */
	boolean canClose();

	/** Makes the patient the selected one, showing the image when one is given (reloaded when reload); whenDone runs after. */
	void selectPatient(CPatient cpatient, CImage cimage, boolean reload, Runnable whenDone);
}
