package belsatec.wizards;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

/**
 *  
 *  A WizardFactory is used to build wizard UIs in the form of a Node.
 */
public class WizardFactory {
	
	private final IRxApplication m_app;
	/**
	 * Stays null until first use. Keys are the licensed wizards, and a null value means that
	 * wizard's UI is not loaded yet.
	 */
	private Map<WizardKey, Node> m_availableWizards = null; 

	public WizardFactory(IRxApplication app) {
		m_app = app;
	}
	
	/**
	 * Returns a sorted list (by the order of declaration in the {@link WizardKey} enum) of
	 * the currently available wizards (determined by the available features for the app)
	 * @return Sorted list of available wizards
	 */
	public synchronized List<WizardKey> getAvailableWizards() {
		ensureAvailableWizardsMapExists();
		ArrayList<WizardKey> wizardKeys = new ArrayList<>(m_availableWizards.keySet());
		// Ordinals are small non-negative ints, so the subtraction cannot overflow and the list
		// follows enum declaration order.
		wizardKeys.sort((key1, key2) -> key1.ordinal() - key2.ordinal());
		return wizardKeys;
	}
	
	/**
	 * Returns the UI for the given wizard. A single wizard can only exist once in the app, so
	 * the returned wizard is always the same object instance.
	 * @param key The enum key to identify which wizard
	 * @return The workflow wizard UI
	 */
	public synchronized Node getWizardUI(WizardKey key) {
		ensureAvailableWizardsMapExists();
		// Unlicensed wizards return null and are never loaded.
		if (!m_availableWizards.containsKey(key))
			return null;
		
		Node ui = m_availableWizards.get(key);
		// Loading is lazy and happens once; if loading fails the entry stays null, so the next
		// call tries again.
		if (ui == null) {
			ResourceBundle resources = ResImg.getResourceBundle();
			ui = loadWizard(key.getResourceURL(), resources);
			m_availableWizards.replace(key, ui);
		}
		return ui;
	}
	
	/**
	 * Loads all the currently available wizards in a background thread, in case users want to
	 * quickly change between different wizards and ensure access to the UI without a delay.
	 */
	public void loadAllWizardsInBackground() {
		// Every call goes through the synchronized getWizardUI, so a wizard is never loaded twice,
		// and unlicensed keys just return null.
		new Thread(() -> {
			for (WizardKey key : WizardKey.values()) {
				getWizardUI(key);
			}
		}).start();
	}

	
	/**
	 * Licences are checked only on the first call; later licence changes do not alter the map.
	 */
	private synchronized void ensureAvailableWizardsMapExists() {
		if (m_availableWizards == null) {
			m_availableWizards = new HashMap<>();
			// Only licensed wizards are made available
			if (m_app.isFeatureLicensed(104))
				m_availableWizards.put(WizardKey.IMPLANT_PLANNING, null);
			if (m_app.isFeatureLicensed(152) || m_app.isFeatureLicensed(153))
				m_availableWizards.put(WizardKey.SMILE_DESIGN, null);
		}
	}
	
	/**
	 * Returns null on IOException; the controller receives the app through init() before the node
	 * is handed out.
	 */
	private Node loadWizard(URL url, ResourceBundle resources) {
		FXMLLoader loader = new FXMLLoader(url, resources);
		Node node = null;
		WorkflowWizardController controller = null;
		try {
			node = (Node) loader.load();
			controller = loader.getController();
			controller.init(m_app);
			return node;
		} catch (IOException e) {
			System.out.println("Failed loading a wizard");
			return null;
		}
	}

}
