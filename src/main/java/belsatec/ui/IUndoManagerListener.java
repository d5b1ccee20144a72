package belsatec.ui;

/** Hears when an undo manager starts and finishes undoing or redoing. */
public interface IUndoManagerListener {

	void onUndoStarted();

	void onUndoFinished();

	void onRedoStarted();

	void onRedoFinished();
}
