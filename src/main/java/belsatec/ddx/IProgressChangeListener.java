/*
 * The callback for ProgressChangeEvent objects: the one method a progress listener implements.
 */
package belsatec.ddx;

import java.util.EventListener;

public interface IProgressChangeListener extends EventListener {

	void progressChangeActionPerformed(ProgressChangeEvent event);
}
