package belsatec.wizards;

import belsatec.imodule.IRxApplication;

/**
 *  
 *  A workflow wizard controller is a controller that takes care of loading a logic behind a workflow UI
 */
public interface WorkflowWizardController {

	/**
	 * Returns the name of the workflow variant, like "Smile Design".
	 * @return Workflow name
	 */
	public String getName();

	/**
	 * For a specific controller you can define more logic regarding initialization of the UI, if default is not sufficient.
	 * 
	 * @param app the application the wizard belongs to
	 */
	default void init(IRxApplication app) {
		// The default only logs. WizardFactory calls init(app) right after the FXML loads, so
		// override it when the app is needed.
		System.out.println(getName() + " wizard initialized with default init()");
	};
}
