package belsatec.imodule;

import javafx.concurrent.Task;

/** A module or sub-view with work to finish before it is left. */
public interface IModuleLifeCycle {

	/** The work to run when the user leaves; null when there is none. */
	Task<Void> getOnLeaveModuleTask();
}
