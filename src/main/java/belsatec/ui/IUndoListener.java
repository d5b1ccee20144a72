package belsatec.ui;

/** Hears the undo, redo and revert of an image control's operations. */
public interface IUndoListener {

	void undoDone();

	void redoDone();

	void revertToOriginalDone();

	void repaintFrame();
}
