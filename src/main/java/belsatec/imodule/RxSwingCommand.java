package belsatec.imodule;

import javax.swing.SwingUtilities;

/** A command that runs its action on the Swing event thread, in the order the commands were executed. */
public class RxSwingCommand implements IRxCommand {

	private final Runnable m_Action;

	public RxSwingCommand(Runnable action) {
		m_Action = action;
	}

	@Override
	public void execute() {
		SwingUtilities.invokeLater(m_Action);
	}
}
