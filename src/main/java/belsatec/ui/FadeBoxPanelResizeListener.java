package belsatec.ui;

/** Hears when a FadeBoxPanel maximizes a box or restores it: before and after the size change. */
public interface FadeBoxPanelResizeListener {

	void prepareToMaximize();

	void setToMaximize();

	void prepareToRestore();

	void setToRestored();
}
