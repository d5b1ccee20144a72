package torrotor.event;

import java.util.EventListener;

/**
 * A party told of mode changes in the 3D module; ModuleChangeListener narrows it to sub-view
 * changes.
 */
public interface ActionModeChangeListener extends EventListener {
}
