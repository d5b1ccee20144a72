package belsatec.imodule;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/** A module of the program: the application starts it, shows its panel and tells it of user and patient changes. */
public interface IRxModule {

	void initModule(IRxApplication app) throws Exception;

	void loadServices();

	void createUI();

	boolean createUIDone();

	void exitModule();

	String getName();

	int getHelpCode();

	void setSelected();

	JComponent getMainPanel();

	IAdminModule getAdminModule();

	boolean hasAdminModule();

	boolean canClose();

	void setPatient(CPatient cpatient);

	void setUser(CUser cuser);

	boolean needsPatient();

	/** Why the module cannot be left now, or null when it can. */
	String isBusyOnBackground();
}
