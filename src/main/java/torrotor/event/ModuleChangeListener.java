package torrotor.event;

/**
 * A sub-view of the 3D module, told when the module switches sub-views or turns a mode on or off.
 */
public interface ModuleChangeListener extends ActionModeChangeListener {

	/** The key of the sub-view's UI; the listener whose key is the new sub-view's is told last. */
	String getUIKey();

	void moduleChangePerformed(ModuleChangeEvent event);
}
