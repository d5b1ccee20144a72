package belsatec.uikit;

import java.util.EventObject;

/** Tells that the date of a DateComboBox (the source) has changed. */
public class DateChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public DateChangedEvent(DateComboBox source) {
		super(source);
	}
}
