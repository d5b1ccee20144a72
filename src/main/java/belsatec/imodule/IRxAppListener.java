package belsatec.imodule;

import belsatec.localunit.LocalUnit;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/** Hears the application's changes of module, patient and user, and the dental unit's connection. */
public interface IRxAppListener {

	void moduleChanged(String moduleName);

	void patientChanged(CPatient patient);

	void userChanged(CUser user);

	void dentalUnitConnected(LocalUnit localUnit);
}
