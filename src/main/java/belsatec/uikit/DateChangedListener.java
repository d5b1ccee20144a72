package belsatec.uikit;

import java.util.EventListener;

/** Hears when the date of a DateComboBox changes. */
public interface DateChangedListener extends EventListener {

	void dateChanged(DateChangedEvent evt);
}
