package belsatec.wizards;

import java.net.URL;

/** The workflow wizards, in the order they are offered, with the view each one loads. */
public enum WizardKey {
	IMPLANT_PLANNING("/belsatec/wizards/ImplantPlanningWorkflowPanel.fxml"),
	SMILE_DESIGN("/belsatec/wizards/SmileDesignWorkflowPanel.fxml");

	private final String m_Resource;

	WizardKey(String resource) {
		m_Resource = resource;
	}

	public URL getResourceURL() {
		return WizardKey.class.getResource(m_Resource);
	}
}
