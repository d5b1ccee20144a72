/*
 * FXML controller for the Smile Design workflow panel. Once JavaFX has injected the seven buttons,
 * initialize gives each one a click handler and registers it for usage tracking under the
 * "SD_Wizard" group. Each handler gives RxCommandExecutor the key that opens the Smile Design
 * module together with one Smile Design UI key, so the panel keeps no state of its own and only
 * dispatches commands. getName supplies the label shown for this workflow in selection lists.
 */
package belsatec.wizards;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.tools.UsageTrackingTools;

public class SmileDesignWorkflowController implements WorkflowWizardController {
	
	// Main workflow buttons
    @FXML private Button buttonSelectData;
    @FXML private Button buttonAlignSmile;
    @FXML private Button buttonCalibrate;
    @FXML private Button buttonTeethSilhouette;
    @FXML private Button buttonSmileArea;
    @FXML private Button buttonCompare;
    @FXML private Button buttonCreateReport;
    
    // Buttons description
    @FXML private AnimatedImageView imageViewAlignAndCrop;
    @FXML private AnimatedImageView imageViewSilhouette;
    @FXML private AnimatedImageView imageViewSmileArea;
    @FXML private AnimatedImageView imageViewPhotorealism;
    
    @FXML
    private void initialize() {
    	// Add button listeners
    	buttonSelectData.setOnAction(event -> onButtonSelectDataClicked(event));
    	buttonAlignSmile.setOnAction(event -> onButtonAlignSmileClicked());
    	buttonCalibrate.setOnAction(event -> onButtonCalibrateClicked());
    	buttonTeethSilhouette.setOnAction(event -> onButtonTeethSilhouetteClicked());
    	buttonSmileArea.setOnAction(event -> onButtonSmileAreaClicked());
    	buttonCompare.setOnAction(event -> onButtonCompareClicked());
    	buttonCreateReport.setOnAction(event -> onButtonCreateReportClicked());

    	// Register workflow buttons for usage tracking
        UsageTrackingTools.register(buttonSelectData, "ResImg.T_IMPORT_SMILE", "SD_Wizard");
        UsageTrackingTools.register(buttonAlignSmile, "ResImg.T_ALIGN_AND_CROP", "SD_Wizard");
        UsageTrackingTools.register(buttonCalibrate, "ResImg.T_CALIBRATE", "SD_Wizard");
        UsageTrackingTools.register(buttonTeethSilhouette, "ResImg.T_SILHOUETTE", "SD_Wizard");
        UsageTrackingTools.register(buttonSmileArea, "ResImg.T_SMILE_AREA", "SD_Wizard");
        UsageTrackingTools.register(buttonCompare, "ResImg.T_COMPARISON", "SD_Wizard");
        UsageTrackingTools.register(buttonCreateReport, "ResImg.T_CREATE_REPORT", "SD_Wizard");

    }
    
    private void onButtonSelectDataClicked(ActionEvent event) {
		// Every handler passes the same module-opening key first and a step-specific SmileDesignUI
		// key second; only the second key differs between buttons.
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.OPEN_SD_IMPORT_DLG);
    }

    private void onButtonAlignSmileClicked() {
        System.out.println("AlignSmile clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_ALIGN_SMILE_ON);
    }

    private void onButtonCalibrateClicked() {
        System.out.println("Calibrate clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_CALIBRATE_ON);
    }

    private void onButtonTeethSilhouetteClicked() {
        System.out.println("TeethSilhouette clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_TEETH_SILHOUETTE_ON);
    }

    private void onButtonSmileAreaClicked() {
        System.out.println("SmileArea clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_DEFINE_SMILE_AREA_ON);

    }

    private void onButtonCompareClicked() {
        System.out.println("Compare clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_SHOW_COMPARE_ON);
    }

    private void onButtonCreateReportClicked() {
        System.out.println("CreateReport clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.CREATE_SD_REPORT);
    }
    
    /**
     * WorkflowSelectionController shows this text in its combo box list and its closed button.
     * This class does not override init, so the interface default only logs this name.
     */
    @Override
    public String getName() {
        return "Smile Design";
    }

}
