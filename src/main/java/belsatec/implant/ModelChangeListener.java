package belsatec.implant;

import java.util.EventListener;

/** A party told of changes of the planning models. */
public interface ModelChangeListener extends EventListener {

	void modelChangePerformed(ModelChangeEvent event);
}
