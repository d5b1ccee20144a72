/*
 * Lets the user switch between workflow panels through a combo box. initialize loads each workflow
 * FXML once and keeps every node that loaded with a controller in a map keyed by that controller.
 * It then fills the combo box with the map's keys and labels them through getName. Choosing an
 * entry swaps the matching preloaded node into the content pane, so switching reuses the same node
 * instead of reloading it.
 */
package belsatec.wizards;

import java.io.IOException;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import belsatec.res.img.ResImg;

public class WorkflowSelectionController {
	
    @FXML private Pane contentPane;
    @FXML private ComboBox<WorkflowWizardController> workflowSelectionBox;
	
	private WorkflowWizardController m_currentController;
	/**
	 * Maps each controller to its loaded root node. A panel that failed to load has no entry, so
	 * it never appears in the combo box.
	 */
	private final HashMap<WorkflowWizardController, Node> m_wizards = new HashMap<>();
	
	@FXML
	private void initialize() {
		
		// First load all possible workflows
		loadWorkflowUIAndGetController("/belsatec/wizards/ImplantPlanningWorkflowPanel.fxml");
		loadWorkflowUIAndGetController("/belsatec/wizards/SmileDesignWorkflowPanel.fxml");
		loadWorkflowUIAndGetController("/belsatec/wizards/GuideDesignWorkflowPanel.fxml");

		// The next couple of sectors are for displaying the workflow names properly
		// in the combo box
		
		// Create a ListCell which displays the correct name from WorkflowWizardController 
        workflowSelectionBox.setCellFactory(new Callback<ListView<WorkflowWizardController>, ListCell<WorkflowWizardController>>() {
        	
			@Override
			public ListCell<WorkflowWizardController> call(ListView<WorkflowWizardController> param) {

				ListCell<WorkflowWizardController> cell = new ListCell<WorkflowWizardController>() {
					@Override
					public void updateItem(WorkflowWizardController item, boolean empty) {
						super.updateItem(item, empty);
						// Empty cells receive a null item, and reused cells must drop their old
						// text, so the text is cleared rather than left as it was.
						if (item != null) {
							setText(item.getName());
						} else {
							setText(null);
						}
					}
				};
				return cell;
			}
		});
		
        // Combo box will display the name of the selected workflow
        workflowSelectionBox.setConverter(new StringConverter<WorkflowWizardController>() {

			@Override
			public String toString(WorkflowWizardController controller) {
				// The converter supplies the text of the closed combo box button. A null value, as
				// before any choice is made, shows as an empty string.
				return controller == null? "" : controller.getName();
			}

			@Override
			public WorkflowWizardController fromString(String string) {
				return null;
			}
		});
        
        ObservableList<WorkflowWizardController> workflowControllers = FXCollections.observableArrayList();
        // Items come from the HashMap's key set, so their order follows hash iteration, not the
        // order in which the panels were loaded above.
        workflowControllers.addAll(m_wizards.keySet());
        workflowSelectionBox.setItems(workflowControllers);
        workflowSelectionBox.setOnAction(event -> onSelectedWorkflowChanged(event));
	}
	
	private void onSelectedWorkflowChanged(ActionEvent event) {
		System.out.println("Workflow selected : " + (workflowSelectionBox.getValue() != null ? workflowSelectionBox.getValue().getName() : null));
		// Each preloaded node is reused, so the pane is cleared first. Adding a node that is
		// already in the children list would throw, and without clearing, earlier panels would
		// pile up.
		contentPane.getChildren().clear();
		
		// Show the preloaded UI of the selected workflow
		m_currentController = workflowSelectionBox.getValue();
		if (m_currentController != null)
			contentPane.getChildren().add(m_wizards.get(m_currentController));
	}
	
	// Loads a workflow UI and stores it with its controller
	private void loadWorkflowUIAndGetController(String resourcePath) {
		WorkflowWizardController controller = null;
		Node node = null;
		try {
			FXMLLoader loader = new FXMLLoader (getClass().getResource(resourcePath), ResImg.getResourceBundle());
			node = loader.load();
			controller = loader.getController();	
		} catch (IOException e) {
			System.out.println("Could not load fxml document from path " + resourcePath);
			System.out.println(e);
		}
		if (controller != null && node != null)
			m_wizards.put(controller, node);
	}

}
