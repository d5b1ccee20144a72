/*
 * Draws undo history entries in a list by handing the default renderer each command's title string
 * instead of the command object.
 */
package belsatec.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ralradex.tools.UndoCommand;

/** Shows an undo history entry by its title. */
class UndoListRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Values other than UndoCommand, such as null, pass through unchanged.
		Object text = value instanceof UndoCommand ? ((UndoCommand) value).getCommandTitleString() : value;
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
