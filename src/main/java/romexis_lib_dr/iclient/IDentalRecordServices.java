package romexis_lib_dr.iclient;

public interface IDentalRecordServices {

	/** Whether the dental record of the current patient says she is pregnant. */
	boolean isPatientPregnant();
}
