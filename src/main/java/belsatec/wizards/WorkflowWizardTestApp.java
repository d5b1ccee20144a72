/*
 * Standalone JavaFX launcher that shows the workflow wizard panel without the full application.
 * Before loading WorkflowWizardPanel.fxml into the stage, it registers a printing command for each
 * key of four command-key enums, so clicking a wizard button that uses those keys logs the key it
 * would run.
 */
package belsatec.wizards;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import belsatec.imodule.IRxCommand;
import belsatec.imodule.IRxCommandKey;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;

public class WorkflowWizardTestApp extends Application {

	@Override
	public void start(Stage primaryStage) {
		// Register dummy commands that only print their key
		registerCommands(RxCommandKey.Module3D.OPEN_EXPLORER_MODULE);
		registerCommands(RxCommandKey.ExplorerUI.LAUNCH_FIT_MODEL_DIALOG);
		registerCommands(RxCommandKey.SectionUI.LAUNCH_IMPLANT_LIBRARY);
		registerCommands(RxCommandKey.PanoramicUI.SET_AUTO_FIT_ON);
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/belsatec/wizards/WorkflowWizardPanel.fxml"));
			Parent root = loader.load();
			Scene scene = new Scene(root);
			primaryStage.setScene(scene);
			primaryStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Takes one constant and walks every constant of its class, registering those that implement
	 * IRxCommandKey, so passing a single key covers its whole enum.
	 */
	private void registerCommands(Object obj) {
		for (Object key : obj.getClass().getEnumConstants()) {
			if (key instanceof IRxCommandKey) {
				RxCommandExecutor.register((IRxCommandKey) key, new IRxCommand() {
					@Override
					public void execute() {
						System.out.println("Executed command: " + key);
					}
				});
			}
		}
	}
}
