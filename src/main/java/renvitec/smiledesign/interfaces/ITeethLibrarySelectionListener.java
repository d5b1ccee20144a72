package renvitec.smiledesign.interfaces;

import renvitec.smiledesign.ui.TeethLibraryUI;

/** Hears which teeth set was picked in the teeth library. */
public interface ITeethLibrarySelectionListener {

	void onSelected(TeethLibraryUI.TeethLibraryElement element);
}
