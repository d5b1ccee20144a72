package belsatec.ui;

/** Receives the grid size a user picks; x <= 0 means the pick was cancelled. */
public interface IGridSizeReceiver {

	void setGridSize(int x, int y, boolean store);
}
