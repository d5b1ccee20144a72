package belsatec.imodule;

import belsatec.localunit.LocalUnit;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/** An application listener that ignores every change; subclasses pick the ones they need. */
public class RxAppListenerAdapter implements IRxAppListener {

	@Override
	public void moduleChanged(String moduleName) {
	}

	@Override
	public void patientChanged(CPatient patient) {
	}

	@Override
	public void userChanged(CUser user) {
	}

	@Override
	public void dentalUnitConnected(LocalUnit localUnit) {
	}
}
