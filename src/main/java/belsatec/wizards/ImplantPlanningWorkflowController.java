/*
 * The FXML loader injects the three buttons and then calls initialize, which gives each button a
 * two-command handler. getName returns a fixed name.
 */
package belsatec.wizards;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;

/** Controller of the implant planning wizard panel: each step opens the explorer module, then runs its 3D command. */
public class ImplantPlanningWorkflowController implements WorkflowWizardController {

	@FXML private Button buttonFitModel;
	@FXML private Button buttonPanoramicCurve;
	@FXML private Button buttonImplant;

	@FXML
	private void initialize() {
		// The explorer module command comes first and the tool command second, so the tool runs in
		// an open module.
		buttonFitModel.setOnAction(event -> RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.ExplorerUI.LAUNCH_FIT_MODEL_DIALOG));
		buttonPanoramicCurve.setOnAction(event -> RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.PanoramicUI.SET_AUTO_FIT_ON));
		buttonImplant.setOnAction(event -> RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.SectionUI.LAUNCH_IMPLANT_LIBRARY));
	}

	@Override
	public String getName() {
		return "Implant Planning";
	}
}
