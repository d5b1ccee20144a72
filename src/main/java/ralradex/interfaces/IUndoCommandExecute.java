package ralradex.interfaces;

import ralradex.tools.UndoCommand;

/** Carries out, takes back and releases an undo command. */
public interface IUndoCommandExecute {

	void Redo(UndoCommand cmd);

	void Undo(UndoCommand cmd);

	void Dispose(UndoCommand cmd);
}
