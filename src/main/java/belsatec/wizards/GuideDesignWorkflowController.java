package belsatec.wizards;

/** Controller of the guide design wizard panel, which has no steps of its own yet. */
public class GuideDesignWorkflowController implements WorkflowWizardController {

	@Override
	public String getName() {
		return "Guide Design";
	}
}
