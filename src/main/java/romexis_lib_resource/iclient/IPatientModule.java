package romexis_lib_resource.iclient;

import belsatec.imodule.IPatientPanelFx;
import romexis_lib_resource.types.CPatient;

public interface IPatientModule {

	/** Reads the patient list again, e.g. after a patient was added. */
	void refreshPatientList();

	/** Shows the changed patient (e.g. reactivated or renamed by an import). */
	void updatePatient(CPatient cpatient);

	/** The patient panel with the patient's image list. */
	IPatientPanelFx getPatientPanelFx();
}
