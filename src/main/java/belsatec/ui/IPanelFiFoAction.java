package belsatec.ui;

/** A panel in a PanelFiFo that hears when it is opened or when the room for it changes. */
public interface IPanelFiFoAction {

	void onContentResized(int ysize, int ymax);

	void onPanelActivated(int ysize, int ymax);
}
