package ralradex.tools;

import java.util.HashMap;
import java.util.Map;

import ralradex.interfaces.IUndoCommandExecute;

/**
 * One step of an undo history: the object it acts on ("Object"), its new value ("Value") and
 * the value it takes back ("UndoValue"), carried out by its executor.
 */
public class UndoCommand {

	private final Map<String, Object> m_Values = new HashMap<String, Object>();
	private String m_CommandId;
	private String m_Desc;
	private IUndoCommandExecute m_Executor;

	/** A history entry that only shows its title, e.g. the starting point. */
	public UndoCommand(String title) {
		m_CommandId = title;
		m_Desc = title;
	}

	public static UndoCommand createCmd(Object obj, String commandId, Object value, Object undoValue) {
		UndoCommand cmd = new UndoCommand(commandId);
		cmd.m_Desc = null;
		cmd.m_Values.put("Object", obj);
		cmd.m_Values.put("Value", value);
		cmd.m_Values.put("UndoValue", undoValue);
		return cmd;
	}

	public Object getValue(String key) {
		return m_Values.get(key);
	}

	public void setValue(String key, Object value) {
		m_Values.put(key, value);
	}

	public String getCommandId() {
		return m_CommandId;
	}

	public void setDesc(String desc) {
		m_Desc = desc;
	}

	public String getCommandTitleString() {
		return m_Desc != null ? m_Desc : m_CommandId;
	}

	public void setExecutor(IUndoCommandExecute executor) {
		m_Executor = executor;
	}

	public IUndoCommandExecute getExecutor() {
		return m_Executor;
	}

	/** The same command acting on the same object. */
	public boolean sameCommand(UndoCommand cmd) {
		return cmd != null && m_CommandId.equals(cmd.m_CommandId) && getValue("Object") == cmd.getValue("Object");
	}

	/** The earlier history point takes over the new value of the same command. */
	public void onSameCommand(UndoCommand cmd, UndoCommand lastCmd) {
		lastCmd.m_Values.put("Value", cmd.getValue("Value"));
	}

	public void Execute() {
		if (m_Executor != null)
			m_Executor.Redo(this);
	}

	public void Undo() {
		if (m_Executor != null)
			m_Executor.Undo(this);
	}

	public void Dispose() {
		if (m_Executor != null)
			m_Executor.Dispose(this);
	}

	@Override
	public String toString() {
		return getCommandTitleString();
	}
}
