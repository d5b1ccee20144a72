package belsatec.imodule;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/** Hears the application's changes of module, patient and user. */
public interface IRxAppListener {

	void moduleChanged(String moduleName);

	void patientChanged(CPatient patient);

	void userChanged(CUser user);
}
