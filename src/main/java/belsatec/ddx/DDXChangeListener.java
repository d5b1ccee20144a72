/*
 * The callback that Cases and CasesBulk call with a DDXChangeEvent, whose ID tells which selection
 * happened.
 */
package belsatec.ddx;

import java.util.EventListener;

public interface DDXChangeListener extends EventListener {

	void ddxChangeActionPerformed(DDXChangeEvent event);
}
