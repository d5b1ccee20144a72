package romexis_lib_resource.iclient;

public interface IPatientModule {

	/** Reads the patient list again, e.g. after a patient was added. */
	void refreshPatientList();
}
