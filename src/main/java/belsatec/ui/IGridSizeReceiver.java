package belsatec.ui;

/** Receives the grid size a user picks; x <= 0 means the pick was cancelled. */
public interface IGridSizeReceiver {

	void setGridSize(int x, int y, boolean store);

	/** Shows or hides the receiver's glass panel while the grid picker is open. */
	void setGlassPanelVisible(boolean visible);
}
