package torrotor.ui;

import java.util.LinkedList;

/**
 * A part of a 3D view that adds its own groups to the view's tool popup: the list holds, group by
 * group, a title (String) followed by the group's component.
 */
public interface IPopupMenuButtons {

	LinkedList<Object> getPopupMenuButtons();
}
