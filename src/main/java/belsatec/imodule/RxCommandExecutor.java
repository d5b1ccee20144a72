package belsatec.imodule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ralradex.tools.RxLogWriter;

/** Commands by key: a part registers its commands, any other part executes them by key. */
public class RxCommandExecutor {

	private static final Map<IRxCommandKey, IRxCommand> m_Commands = new ConcurrentHashMap<IRxCommandKey, IRxCommand>();

	/** A later registration under the same key replaces the earlier one. */
	public static void register(IRxCommandKey key, IRxCommand command) {
		m_Commands.put(key, command);
	}

	/** Executes the commands of the keys in order; a key with no command is logged and passed over. */
	public static void execute(IRxCommandKey... keys) {
		for (IRxCommandKey key : keys) {
			IRxCommand command = m_Commands.get(key);
			if (command == null)
				RxLogWriter.writeLogMsg("No command registered for " + key);
			else
				command.execute();
		}
	}
}
