/*
 * Runs the workflow wizards under JavaFX. The test app's combo box must show one panel for each
 * workflow, and a button in the Smile Design panel runs its two commands in order. A second test
 * starts a local RMI server from StandInServer with SSL turned off, connects an RxClient on the
 * Swing thread, and expects WizardFactory to offer no wizards while the server refuses the
 * features.
 */
package belsatec.wizards;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.client.RxClient;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import standin.StandInServer;

/** The workflow wizards: the test app's panel switching, a smile design step, and the licence gate of the factory. */
class WorkflowWizardTest {

	@TempDir
	Path m_Dir;

	@BeforeAll
	static void startFx() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running.
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started by another test
		}
		// Keeps the FX thread alive after the last stage closes, so later tests can still open
		// stages.
		Platform.setImplicitExit(false);
	}

	/**
	 * Runs the call on the FX thread and waits up to 20 seconds for it. A failure inside, an
	 * assertion included, comes back out of get wrapped in an ExecutionException, so the test
	 * fails with it.
	 */
	private static <T> T onFx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	@Test
	void comboSwitchesThePanelsAndAStepRunsItsSmileDesignCommand() throws Exception {
		Stage stage = onFx(() -> {
			Stage s = new Stage();
			new WorkflowWizardTestApp().start(s);
			return s;
		});
		try {
			ComboBox<WorkflowWizardController> combo = onFx(() -> (ComboBox<WorkflowWizardController>) stage.getScene().lookup("#workflowSelectionBox"));
			Pane content = onFx(() -> (Pane) stage.getScene().lookup("#contentPane"));
			List<String> names = new ArrayList<>();
			// The items are copied on the FX thread so the loop can run off it.
			for (WorkflowWizardController c : onFx(() -> new ArrayList<>(combo.getItems()))) {
				names.add(c.getName());
				Node panel = onFx(() -> {
					// Selecting a workflow must leave exactly one child in the content pane.
					combo.getSelectionModel().select(c);
					assertEquals(1, content.getChildren().size());
					return content.getChildren().get(0);
				});
				assertNotNull(panel);
			}
			// Sorted because the combo's order is not part of the check.
			names.sort(null);
			assertEquals(List.of("Guide Design", "Implant Planning", "Smile Design"), names);

			List<Object> ran = new ArrayList<>();
			// Plain commands run on the calling thread, here the FX thread, so the list is
			// complete when onFx returns.
			RxCommandExecutor.register(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, () -> ran.add(RxCommandKey.OPEN_SMILE_DESIGN_MODULE));
			RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_TEETH_SILHOUETTE_ON, () -> ran.add(RxCommandKey.SmileDesignUI.SET_TEETH_SILHOUETTE_ON));
			onFx(() -> {
				for (WorkflowWizardController c : combo.getItems())
					if (c.getName().equals("Smile Design"))
						combo.getSelectionModel().select(c);
				for (Node n : content.lookupAll(".button"))
					if ("Teeth silhouette".equals(((Button) n).getText()))
						((Button) n).fire();
				return null;
			});
			// Selecting Smile Design runs the open-module command, and the Teeth silhouette button
			// then runs its own command after it.
			assertEquals(List.of(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_TEETH_SILHOUETTE_ON), ran);
		} finally {
			onFx(() -> {
				stage.close();
				return null;
			});
		}
	}

	@Test
	void factoryOffersNoWizardWhileTheServerRefusesTheFeatures() throws Exception {
		// Turns SSL off on both sides so the client and the server use plain sockets.
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		int port;
		// Port 0 asks the system for a free port, which is released before the server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Registry registry = new StandInServer(m_Dir.resolve("data").toFile()).start(port);
		RxClient[] client = new RxClient[1];
		try {
			String p = Integer.toString(port);
			// The client is built on the Swing event thread, and any failure is rethrown
			// unchecked.
			SwingUtilities.invokeAndWait(() -> {
				try {
					client[0] = new RxClient("127.0.0.1", p);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			WizardFactory factory = new WizardFactory(client[0]);
			// With the features refused, no wizard is listed and asking for one by key gives null.
			assertTrue(factory.getAvailableWizards().isEmpty());
			assertNull(factory.getWizardUI(WizardKey.SMILE_DESIGN));
			assertNull(factory.getWizardUI(WizardKey.IMPLANT_PLANNING));
		} finally {
			// Disposes the client's frame on the event thread and force-unexports the registry so
			// the port is freed.
			if (client[0] != null)
				SwingUtilities.invokeAndWait(() -> client[0].getMainFrame().dispose());
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
