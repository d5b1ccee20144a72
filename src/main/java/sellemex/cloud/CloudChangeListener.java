package sellemex.cloud;

import java.util.EventListener;

/** Told of changes of the cloud case list and of case progress. */
public interface CloudChangeListener extends EventListener {

	public void cloudChangeActionPerformed(CloudChangeEvent event);
}
